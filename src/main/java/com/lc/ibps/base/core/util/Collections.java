/*
 * Null-safe collection emptiness check. The class name clashes with java.util.Collections on
 * import.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;

/**
 * <pre>
 * 描述：集合工具
 * </pre>
 */
public class Collections {
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
