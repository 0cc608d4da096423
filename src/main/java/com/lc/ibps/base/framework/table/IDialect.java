/*
 * Describes a database's paging support and rewrites a query so it returns limit rows starting at
 * offset.
 */
package com.lc.ibps.base.framework.table;

/**
 * <pre>
 * 描述：分页方言
 * </pre>
 */
public interface IDialect {
	boolean supportsLimit();

	boolean supportsLimitOffset();

	String getLimitString(String sql, int offset, int limit);
}
