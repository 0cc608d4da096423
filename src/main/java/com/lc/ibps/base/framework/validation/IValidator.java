package com.lc.ibps.base.framework.validation;

/**
 * <pre>
 * 描述：校验器
 * </pre>
 * @param <V> 校验规则
 */
public interface IValidator<V extends Validation> {
	V getValidation();

	void setValidation(V validation);
}
