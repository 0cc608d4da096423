package com.lc.ibps.base.framework.validation;

/**
 * <pre>
 * 描述：由校验规则产生的错误
 * </pre>
 * @param <V> 校验规则
 */
public interface IValidationObjectError<V extends Validation> {
	V getValidation();
}
