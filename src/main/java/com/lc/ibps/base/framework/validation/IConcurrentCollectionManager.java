/*
 * Returns a map from string keys to long values, looked up by name. The same name gives the same
 * map, so separate callers can share it.
 */
package com.lc.ibps.base.framework.validation;

import java.util.Map;

/**
 * <pre>
 * 描述：并发集合管理器，同名的调用方共用同一个Map
 * </pre>
 */
public interface IConcurrentCollectionManager {
	Map<String, Long> getMap(String name);
}
