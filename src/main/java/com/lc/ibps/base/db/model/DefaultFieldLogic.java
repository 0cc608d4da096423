/*
 * Turns a list of conditions into a MyBatis where clause whose values live in a side map. getSql
 * rebuilds both the SQL and the values map on each call. DefaultQueryFilter exposes that same map
 * in its params, so getSql must run before the mapper reads the parameters.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 描述：按同一关系组合的条件。
 * getSql()生成的where子句不含值：值放入getValues()，查询参数中以PARAMS_KEY引用
 * </pre>
 */
public class DefaultFieldLogic implements FieldLogic {
	/**
	 * 条件值在查询参数中的键
	 */
	public static final String PARAMS_KEY = "whereValues";

	private final FieldRelation relation;
	private final List<QueryField> whereClauses = new ArrayList<QueryField>();
	private final Map<String, Object> values = new HashMap<String, Object>();

	public DefaultFieldLogic(FieldRelation relation) {
		this.relation = relation;
	}

	@Override
	public List<QueryField> getWhereClauses() {
		return whereClauses;
	}

	/**
	 * 条件按relation组合；当前用户租户ID的IN条件以AND限定整个子句
	 */
	@Override
	public String getSql() {
		values.clear();
		List<String> parts = new ArrayList<String>();
		List<String> tenantParts = new ArrayList<String>();
		for (QueryField clause : whereClauses) {
			// Every clause must be a DefaultQueryField, because the cast is needed to reach its
			// package-level getSql and isTenantIn.
			DefaultQueryField field = (DefaultQueryField) clause;
			(field.isTenantIn() ? tenantParts : parts).add(field.getSql(PARAMS_KEY, values));
		}
		if (!parts.isEmpty()) {
			// For example, relation OR with A = 1, B = 2 and a tenant IN gives ((A =
			// #{whereValues.v0} OR B = #{whereValues.v1}) AND (TENANT_ID_) in
			// (#{whereValues.v2})). With no clauses the result is empty.
			tenantParts.add(0, join(relation, parts));
		}
		return join(FieldRelation.AND, tenantParts);
	}

	private static String join(FieldRelation relation, List<String> parts) {
		String sql = String.join(" " + relation.value() + " ", parts);
		// A single part is returned without parentheses; two or more are wrapped so the joined
		// group binds as one term.
		return parts.size() > 1 ? "(" + sql + ")" : sql;
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
