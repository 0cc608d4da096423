/*
 * In-process implementation of IConcurrentCollectionManager. It keeps one ConcurrentHashMap for
 * each name inside an outer ConcurrentHashMap.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 * 描述：本进程内的并发集合管理器
 * </pre>
 */
public class DefaultConcurrentCollectionManager implements IConcurrentCollectionManager {
	private final Map<String, Map<String, Long>> maps = new ConcurrentHashMap<String, Map<String, Long>>();

	@Override
	public Map<String, Long> getMap(String name) {
		// computeIfAbsent creates the inner map atomically, so two threads asking for the same new
		// name receive the same map.
		return maps.computeIfAbsent(name, key -> new ConcurrentHashMap<String, Long>());
	}
}
