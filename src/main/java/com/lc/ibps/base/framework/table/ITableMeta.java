package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Column;

/**
 * <pre>
 * 描述：表元数据
 * </pre>
 */
public interface ITableMeta {
	/**
	 * 当前库中没有表
	 */
	boolean isEmpty();

	boolean isTableExist(String tableName);

	/**
	 * 字段的数据库类型，如 varchar(50)
	 */
	String getColumnType(Column column);
}
