/*
 * Reads a field's value by name through Hutool reflection and turns null into an empty string.
 */
package com.lc.ibps.base.framework.validation.utils;

import cn.hutool.core.util.ReflectUtil;

/**
 * <pre>
 * 描述：反射工具
 * </pre>
 */
public class ReflectionUtil {
	/**
	 * 字段值，为null时返回空字符串
	 */
	public static Object getFieldValueIfNullReturnDefault(Object object, String fieldName) {
		Object value = ReflectUtil.getFieldValue(object, fieldName);
		// Null becomes "", so a caller cannot tell a null field from one that holds an empty
		// string.
		return value == null ? "" : value;
	}
}
