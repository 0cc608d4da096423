package com.lc.ibps.api.base.query;

/**
 * <pre>
 * 描述：查询条件字段
 * </pre>
 */
public interface QueryField {
	/**
	 * JDBC条件语句，如 column = ?，以getValue()绑定
	 */
	String getJdbcSql();

	/**
	 * For IN this is the whole comma-separated string, not the split values.
	 */
	Object getValue();
}
