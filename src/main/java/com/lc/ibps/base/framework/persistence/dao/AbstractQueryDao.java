/*
 * Base class for read DAOs of one persistent-object type. Subclasses implement lookups by key, the
 * last record, and named queries with or without parameters. ParamsBuilder builds the parameter
 * maps for those queries.
 */
package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * 描述：查询Dao基类
 * </pre>
 * @param <PK> 主键类型
 * @param <P> 持久化对象
 */
public abstract class AbstractQueryDao<PK extends Serializable, P extends PO<PK>> {
	public abstract P get(PK id);

	public abstract P getLast();

	public abstract P getByKey(String sqlKey);

	public abstract P getByKey(String sqlKey, Object params);

	/**
	 * 构建查询参数：b().a(key, value).p()
	 */
	protected ParamsBuilder b() {
		return new ParamsBuilder();
	}

	public static class ParamsBuilder {
		/**
		 * Each builder owns a fresh map. A repeated key overwrites the earlier value, and p
		 * returns this same map, not a copy.
		 */
		private final Map<String, Object> params = new HashMap<String, Object>();

		public ParamsBuilder a(String key, Object value) {
			params.put(key, value);
			return this;
		}

		public Map<String, Object> p() {
			return params;
		}
	}
}
