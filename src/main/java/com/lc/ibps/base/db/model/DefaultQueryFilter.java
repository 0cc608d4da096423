/*
 * Collects conditions, sort fields and a page for a mapper query. Conditions go into a
 * DefaultFieldLogic, which is AND by default, and its values map is placed in params under
 * whereValues. The mapper gets both the where SQL and those values from this filter.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 描述：查询过滤器，条件默认以AND组合
 * </pre>
 */
public class DefaultQueryFilter implements QueryFilter {
	private final Map<String, Object> params = new HashMap<String, Object>();
	private final List<FieldSort> fieldSortList = new ArrayList<FieldSort>();
	private DefaultFieldLogic fieldLogic;
	private Page page;

	public DefaultQueryFilter() {
		setFieldLogic(new DefaultFieldLogic(FieldRelation.AND));
	}

	public void setFieldLogic(DefaultFieldLogic fieldLogic) {
		this.fieldLogic = fieldLogic;
		// Stores the logic's own map rather than a copy, so values that getSql writes later are
		// visible through params. Swapping the logic replaces this entry.
		params.put(DefaultFieldLogic.PARAMS_KEY, fieldLogic.getValues());
	}

	public void setPage(Page page) {
		this.page = page;
	}

	/**
	 * 增加条件，name为字段（列）名
	 */
	public void addFilter(String name, Object value, QueryOP op) {
		// The column name doubles as the display name used by DefaultQueryField.toString.
		fieldLogic.getWhereClauses().add(new DefaultQueryField(name, name, op, value));
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public FieldLogic getFieldLogic() {
		return fieldLogic;
	}

	@Override
	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public boolean hasFilter() {
		// Tenant IN clauses count too, so a filter holding only a tenant condition still reports
		// true.
		return !fieldLogic.getWhereClauses().isEmpty();
	}
}
