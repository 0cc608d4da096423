/*
 * Creates an index from an Index description and exposes the table metadata of the same database.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Index;

import java.sql.SQLException;

/**
 * <pre>
 * 描述：索引操作
 * </pre>
 */
public interface IIndexOperator {
	void createIndex(Index index) throws SQLException;

	ITableMeta getTableMeta();
}
