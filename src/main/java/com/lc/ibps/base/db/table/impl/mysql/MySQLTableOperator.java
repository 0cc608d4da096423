/*
 * Generates and runs MySQL DDL to create and drop tables, change table comments, add or change
 * columns, and add or drop foreign keys. Each method builds statement text using the metadata bean
 * for column types and the base class for default and nullability clauses. It then hands the text
 * to execute or batchUpdate for tenant rewriting. Comments and default values are escaped for
 * MySQL string literals. After a table is created, each column flagged as a foreign key gets its
 * own index.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.List;

public class MySQLTableOperator extends BaseTableOperator {

	/**
	 * Builds CREATE TABLE with one entry per column, each ended by a comma. Primary-key columns
	 * are collected into one list for a trailing PRIMARY KEY clause.
	 */
	@Override
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();
		StringBuilder sqlBuilder = new StringBuilder();
		
		String pkColumn = null;

		sqlBuilder.append("CREATE TABLE " + table.getName() + " (\n");

        for (int i = 0; i < columnList.size(); i++) {
            Column column = columnList.get(i);
            sqlBuilder.append(column.getName()).append(" ");
            // 字段类型
            sqlBuilder.append(getTableMeta().getColumnType(column));
            sqlBuilder.append(" ");
            
			// Primary-key columns get no DEFAULT and no NULL or NOT NULL clause. Two key columns,
			// id and code, give PRIMARY KEY (id,code).
			if("Y".equals(column.getIsPk())){
				if (pkColumn == null) {
					pkColumn = column.getName();
				} else {
					pkColumn = pkColumn + "," + column.getName();
				}
			} else {	// 创建主键时，不设置默认值
				setDefaultValue(column, sqlBuilder);
			}
			
			if(StringUtil.isNotEmpty(column.getComment())){
				sqlBuilder.append(" COMMENT '" + escapeLiteral(column.getComment()) + "'");
			}
			sqlBuilder.append(",");//字段结尾加逗号
		}

		// With a key, the PRIMARY KEY clause follows the last comma. Without one, that trailing
		// comma is cut off.
		if (pkColumn != null) {
			sqlBuilder.append(" PRIMARY KEY (" + pkColumn + ")");
		} else {
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}
		sqlBuilder.append("\n)");
		
		if(StringUtil.isNotEmpty(table.getComment())){
			sqlBuilder.append(" COMMENT='" + escapeLiteral(table.getComment()) + "'");
		}
		
		sqlBuilder.append(";");

		execute(sqlBuilder.toString());
		
		// 增加外键索引
		for(int i=0; i<columnList.size(); i++) {
			Column column = columnList.get(i);
			if("Y".equals(column.getIsFk())) createIndex(column);
		}
		
	}
	
	/**
	 * Replaces the base check, so a blank default never throws here. A not-null date or datetime
	 * column gets an unquoted DEFAULT current_timestamp, and any other column gets no default
	 * clause.
	 */
	protected void handlerException(Column column, StringBuilder sqlBuilder){
        if("N".equalsIgnoreCase(column.getIsNull()) && ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType()))){
			setDateDefaultValue(sqlBuilder, "current_timestamp", column.getFormat(), false);
        }
	}

	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes){
		if(quotes){
			sqlBuilder.append(" DEFAULT ");
			sqlBuilder.append("'");
			sqlBuilder.append(escapeLiteral(defaultValue));
			sqlBuilder.append("'");
		}else{
			super.setDateDefaultValue(sqlBuilder, defaultValue, format, false);
		}
	}

	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue){
		sqlBuilder.append(" DEFAULT ");
		sqlBuilder.append("'");
		sqlBuilder.append(escapeLiteral(defaultValue));
		sqlBuilder.append("' ");
	}

	/**
	 * Backslash starts an escape inside MySQL string literals, so backslashes are doubled along
	 * with single quotes. For example, a\'b becomes a\\''b. Null passes through.
	 */
	private static String escapeLiteral(String value){
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public void dropTable(String tableName) throws SQLException {
		// A missing table is skipped, so the call returns without error.
		if(!getTableMeta().isTableExist(tableName)){
			return;
		}
		String sql = "drop table " + tableName;
		execute(sql);
	}

	@Override
	public void updateTableComment(String tableName, String comment) throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ");
		sqlBuilder.append(tableName).append(" COMMENT '").append(escapeLiteral(comment)).append("';\n");
		execute(sqlBuilder.toString());
	}

	@Override
	public void addColumn(String tableName, Column column) throws SQLException {
		execute(getAddColumnSql(tableName, column));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
		// Builds one ALTER statement per column and sends them together through batchUpdate, which
		// pages them by the configured size.
		String[] sqls = new String[columns.size()];
		int i = 0;
		for(Column column : columns){
			sqls[i++] = getAddColumnSql(tableName, column);
		}

		batchUpdate( sqls );
	}

	/**
	 * 添加列语句
	 */
	private String getAddColumnSql(String tableName, Column column){
		// Produces text of the form ALTER TABLE t ADD (name type ...). The default and nullability
		// clauses come from setDefaultValue, and an optional escaped COMMENT follows.
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ");
		sqlBuilder.append(tableName);
		sqlBuilder.append(" ADD (");
		sqlBuilder.append(column.getName()).append(" ");
        // 字段类型
        sqlBuilder.append(getTableMeta().getColumnType(column));
        // 设置默认值
        setDefaultValue(column, sqlBuilder);
     // 是否允许为空
		if ("N".equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}

		if(StringUtil.isNotEmpty(column.getComment())){
			sqlBuilder.append(" COMMENT '" + escapeLiteral(column.getComment()) + "'");
		}
		sqlBuilder.append(")");
		logger.debug("add column sql==========>{}", sqlBuilder.toString());
		return sqlBuilder.toString();
	}
	
	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		execute(getUpdateColumnSql(tableName, columnName, column));
	}
	
	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		// Names and columns are paired by position, so columnNames.get(i) is the existing name for
		// the i-th column. columnNames must be at least as long as columns.
		String[] sqls = new String[columns.size()];
		int i = 0;
		for(Column column : columns){
			sqls[i] = getUpdateColumnSql(tableName, columnNames.get(i), column);
			i++;
		}

		batchUpdate(sqls);
	}

	/**
	 * 更新列语句
	 */
	private String getUpdateColumnSql(String tableName, String columnName, Column column){
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ");
		sqlBuilder.append(tableName);
		// CHANGE takes the old name and then the full new definition, so a rename and a retype
		// happen in one statement. Passing the same name keeps the column's name.
		sqlBuilder.append(" CHANGE ");
		sqlBuilder.append(columnName).append(" ").append(column.getName());
		sqlBuilder.append(" ").append(getTableMeta().getColumnType(column));
		
		//主键字段不需要设置默认值
		if("N".equals(column.getIsPk())){
			setDefaultValue(column, sqlBuilder);
		}
        // 是否允许为空
 		if("N".equals(column.getIsNull())){
 			sqlBuilder.append(" NOT NULL ");
 		}
 		
 		if(column.getComment() != null && column.getComment().length() > 0) {
 			sqlBuilder.append(" COMMENT '" + escapeLiteral(column.getComment()) + "'");
 		}
 		sqlBuilder.append("");
 		logger.debug("update column sql==========>{}", sqlBuilder.toString());
 		return sqlBuilder.toString();
	}
	

	@Override
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		// Drops the first W_ match, in any case, to form the constraint name: W_ORDER gives
		// fk_ORDER. Deleting a referenced row also deletes the rows that point at it.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
        String sql = "ALTER TABLE " + fkTableName + " ADD CONSTRAINT fk_"+shortTableName+" "
                     + "FOREIGN KEY (" + fkField + ")"
                     + " REFERENCES " + pkTableName + " (" + pkField + ")"
                     + " ON DELETE CASCADE";
		execute(sql);
	}

	@Override
	public void dropForeignKey(String tableName, String keyName) {
		// keyName is a constraint name, such as the fk_ name that addForeignKey builds.
		String sql = "ALTER TABLE " + tableName +" DROP FOREIGN KEY "+keyName;
		execute(sql);
	}
}
