package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.framework.validation.IValidator;

/**
 * <pre>
 * 描述：Map数据的校验器
 * </pre>
 * @param <V> 校验规则
 */
public interface IMapValidator<V extends MapValidation> extends IValidator<V> {
}
