package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.framework.validation.ValidationErrors;

/**
 * <pre>
 * 描述：Map数据的校验错误集合
 * </pre>
 */
public class MapValidationErrors extends ValidationErrors {
}
