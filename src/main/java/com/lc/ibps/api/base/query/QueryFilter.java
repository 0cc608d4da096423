/*
 * Query description handed to mapper calls: the bound parameters, the combined conditions, the
 * sort fields and an optional page.
 */
package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 描述：查询过滤器
 * </pre>
 */
public interface QueryFilter {
	/**
	 * 传给Mapper的参数
	 */
	Map<String, Object> getParams();

	FieldLogic getFieldLogic();

	List<FieldSort> getFieldSortList();

	Page getPage();

	boolean hasFilter();
}
