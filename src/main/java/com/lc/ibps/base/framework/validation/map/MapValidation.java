package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.framework.validation.Validation;

/**
 * <pre>
 * 描述：Map数据的校验规则
 * </pre>
 */
public interface MapValidation extends Validation {
}
