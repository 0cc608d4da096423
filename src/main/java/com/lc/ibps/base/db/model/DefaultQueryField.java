/*
 * One condition on a column. It can render itself as JDBC SQL with a single ?, or as MyBatis SQL
 * whose values it appends to a shared map. field goes into the SQL; name only appears in toString.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryOP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 描述：查询条件字段，field为字段（列）名
 * </pre>
 */
public class DefaultQueryField implements QueryField {
	private final String field;
	private final String name;
	private final QueryOP op;
	private final Object value;

	public DefaultQueryField(String field, String name, QueryOP op, Object value) {
		this.field = field;
		this.name = name;
		this.op = op;
		this.value = value;
	}

	@Override
	public String getJdbcSql() {
		return field + " " + op.op() + " ? ";
	}

	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * MyBatis条件语句：每个值放入values，以 #{paramsKey.键} 引用
	 */
	String getSql(String paramsKey, Map<String, Object> values) {
		List<String> refs = new ArrayList<String>();
		for (Object v : getValues()) {
			// Keys follow the map's size, so fields sharing one map get v0, v1 and so on without
			// clashes. For example, an IN of a,b after one EQUAL adds v1 and v2.
			String key = "v" + values.size();
			values.put(key, v);
			refs.add("#{" + paramsKey + "." + key + "}");
		}
		if (QueryOP.EQUAL == op) {
			// EQUAL has one value, so only the first reference is used.
			return field + " = " + refs.get(0);
		}
		return field + " in (" + String.join(",", refs) + ")";
	}

	/**
	 * IN条件：当前用户的租户ID
	 */
	boolean isTenantIn() {
		// True only for op IN on the exact column text (TENANT_ID_), parentheses included.
		return QueryOP.IN == op && "(TENANT_ID_)".equals(field);
	}

	/**
	 * IN的值为逗号分隔的字符串，INSTEAD_IN的值为集合
	 */
	private Collection<?> getValues() {
		if (QueryOP.IN == op) {
			// The split does not trim, so "a, b" yields "a" and " b".
			return Arrays.asList(value.toString().split(","));
		}
		if (QueryOP.INSTEAD_IN == op) {
			// INSTEAD_IN values must be a Collection for this cast to succeed.
			return (Collection<?>) value;
		}
		return Collections.singletonList(value);
	}

	@Override
	public String toString() {
		return name + " " + op.op() + " " + value;
	}
}
