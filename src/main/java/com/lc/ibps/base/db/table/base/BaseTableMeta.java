/*
 * Answers schema questions with a table count query supplied by the subclass.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.framework.table.ITableMeta;

/**
 * <pre>
 * 描述：表元数据基类。
 * </pre>
 */
public abstract class BaseTableMeta extends BaseDbType implements ITableMeta {
	/**
	 * 统计当前库中表数的语句
	 */
	protected abstract String getCountTablesSql();

	@Override
	public boolean isEmpty() {
		return jdbcTemplate.queryForObject(getCountTablesSql(), Integer.class) == 0;
	}

	@Override
	public boolean isTableExist(String tableName) {
		// Appends an extra condition to the count query, so that query must end in a where clause.
		// The table name is bound as a parameter, not concatenated.
		return jdbcTemplate.queryForObject(getCountTablesSql() + " and table_name = ?", Integer.class, tableName) > 0;
	}
}
