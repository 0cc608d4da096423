package com.lc.ibps.base.framework.validation;

/**
 * <pre>
 * 描述：校验规则
 * </pre>
 */
public interface Validation {
	String getName();
}
