/*
 * Defines DDL operations on tables: create and drop, changing the table comment, adding or
 * changing columns one at a time or in batches, and adding or dropping foreign keys.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.List;

/**
 * <pre>
 * 描述：表操作
 * </pre>
 */
public interface ITableOperator {
	void createTable(Table table) throws SQLException;

	void dropTable(String tableName) throws SQLException;

	void updateTableComment(String tableName, String comment) throws SQLException;

	void addColumn(String tableName, Column column) throws SQLException;

	/**
	 * The batch form of addColumn: every column in the list is added to the same table.
	 */
	void addColumnBatch(String tableName, List<Column> columns) throws SQLException;

	void updateColumn(String tableName, String columnName, Column column) throws SQLException;

	/**
	 * The batch form of updateColumn. It takes the existing column names and the new definitions
	 * as two separate lists.
	 */
	void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException;

	/**
	 * Unlike the other operations, the two foreign-key methods declare no SQLException.
	 */
	void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField);

	void dropForeignKey(String tableName, String keyName);
}
