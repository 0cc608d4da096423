package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.framework.validation.IValidationObjectError;

/**
 * <pre>
 * 描述：由Map校验规则产生的错误
 * </pre>
 * @param <V> 校验规则
 */
public interface IMapValidationObjectError<V extends MapValidation> extends IValidationObjectError<V> {
}
