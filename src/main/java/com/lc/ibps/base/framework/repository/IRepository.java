/*
 * Read access to a repository, by id or by query filter. A per-thread switch lets the current
 * thread bypass the cache.
 */
package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.query.QueryFilter;

import java.util.List;

/**
 * <pre>
 * 描述：仓储
 * </pre>
 */
public interface IRepository {
	Object get(String id);

	List<?> query(QueryFilter queryFilter);

	/**
	 * 当前线程跳过缓存
	 */
	void setSkipCache();

	/**
	 * Turns the skip off again. Call it after setSkipCache so the thread's later reads use the
	 * cache.
	 */
	void removeSkipCache();
}
