/*
 * Builds SQL Server DDL text and runs it through the inherited batchUpdate, execute and
 * queryForRowSet helpers. It creates and drops tables, adds or alters columns, sets table and
 * column descriptions, and adds or drops foreign keys. Identifiers go through quoteName and values
 * inside string literals go through escapeLiteral. Column changes are first built as statement
 * lists, so single and batch calls send the same text in one batch. Column descriptions are stored
 * as MS_Description extended properties under schema dbo.
 */
package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class SQLServerTableOperator extends BaseTableOperator {


	/**
	 * Sends the CREATE TABLE and table-description script as the first batch statement, followed
	 * by one sp_addextendedproperty per commented column. The column properties must follow
	 * because the table has to exist first. Indexes for columns whose isFk is "Y" are created only
	 * after batchUpdate returns.
	 */
	public void createTable(Table table) throws SQLException {

		List<Column> columnList = table.getColumnList();

		StringBuilder sqlBuilder = new StringBuilder();
		// Collects the quoted names of all "Y" key columns, joined by commas. For example, id and
		// code give "[id],[code]", which makes a composite key.
		String pkColumn = null;
		List<String> sqls = new ArrayList<String>();
		List<String> partSqls = new ArrayList<String>();

		sqlBuilder.append("CREATE TABLE " + quoteName(table.getName()) + " (\n");
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			sqlBuilder.append("    ").append(quoteName(column.getName())).append("    ");
			// 获取字段类型。
			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");

			// Key columns get no default clause; every other column goes through the inherited
			// setDefaultValue.
			if ("Y".equals(column.getIsPk())) {
				if (pkColumn == null) {
					pkColumn = quoteName(column.getName());
				} else {
					pkColumn = pkColumn + "," + quoteName(column.getName());
				}
			} else {
				super.setDefaultValue(column, sqlBuilder);
			}

			// 表字段备注。
			if (column.getComment() != null && column.getComment().length() > 0) {
				StringBuilder comment = new StringBuilder("EXEC sys.sp_addextendedproperty @name=N'MS_Description', @value=N'");
				comment.append(escapeLiteral(column.getComment())).append("' ,@level0type=N'SCHEMA', @level0name=N'dbo', @level1type=N'TABLE', @level1name=N'").append(escapeLiteral(table.getName())).append("', @level2type=N'COLUMN', @level2name=N'").append(escapeLiteral(column.getName())).append("'");
				partSqls.add(comment.toString());
			}

			sqlBuilder.append(",");
		}

		// Every column line ended with a comma. With a key, the CONSTRAINT line follows that
		// comma; without one, the trailing comma is cut.
		if (pkColumn != null) {
			// The constraint name is "PK_" plus the table name, so table t_user gives [PK_t_user].
			sqlBuilder.append("    CONSTRAINT ").append(quoteName("PK_" + table.getName())).append(" PRIMARY KEY (").append(pkColumn).append(")\n");
		} else {
			// 删除最后一个逗号
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}
		// If the table already has any extended property at MINOR_ID 0, the script drops
		// MS_Description and then adds it again. The value is the table comment, or the table name
		// when the comment is empty. @CURRENTUSER is declared inside BEGIN but is still usable
		// afterwards, because T-SQL variables live for the whole batch.
		sqlBuilder.append("\n)");
		//为了表加注释
		sqlBuilder.append("\nIF EXISTS (SELECT 1 FROM  SYS.EXTENDED_PROPERTIES ").append(
				"WHERE MAJOR_ID = OBJECT_ID('" + escapeLiteral(quoteName(table.getName())) + "') AND MINOR_ID = 0)\n")
				.append("BEGIN\n")
				.append("DECLARE @CURRENTUSER SYSNAME\n")
				.append("SELECT @CURRENTUSER = USER_NAME()\n")
				.append("EXECUTE SP_DROPEXTENDEDPROPERTY 'MS_Description', 'user', @CURRENTUSER, 'table', '" + escapeLiteral(table.getName()) + "'\n")
				.append("END\n")
				.append("SELECT @CURRENTUSER = USER_NAME() \n")
				.append("EXECUTE SP_ADDEXTENDEDPROPERTY 'MS_Description',\n")
				.append("'" + escapeLiteral(StringUtil.isNotEmpty(table.getComment()) ? table.getComment() : table.getName()) + "','user', @CURRENTUSER, 'table', '" + escapeLiteral(table.getName()) + "'\n");

		// TODO 是否可以为空。

		sqls.add(sqlBuilder.toString());
		sqls.addAll(partSqls);

		batchUpdate(sqls.toArray(new String[sqls.size()]));

		// 索引的创建。
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			if ("Y".equals(column.getIsFk())) {
				this.createIndex(column);
			}
		}
	}

	public void dropTable(String tableName) throws SQLException {
		// OBJECT_ID with N'U' matches only user tables, so the drop runs only when the table
		// exists. The bracketed name sits inside a literal and is escaped twice: O'x becomes
		// '[O''x]'.
		String sql = "IF OBJECT_ID(N'" + escapeLiteral(quoteName(tableName)) + "', N'U') IS NOT NULL  DROP TABLE " + quoteName(tableName);
		execute(sql);
	}

	/**
	 * Updates the table's MS_Description under schema dbo; sp_updateextendedproperty raises an
	 * error when that property does not exist.
	 */
	public void updateTableComment(String tableName, String comment) throws SQLException {
		StringBuilder commentSql = new StringBuilder("EXEC sys.sp_updateextendedproperty @name=N'MS_Description', @value=N'");
		commentSql.append(escapeLiteral(comment)).append("' ,@level0type=N'SCHEMA', @level0name=N'dbo', @level1type=N'TABLE', @level1name=N'").append(escapeLiteral(tableName)).append("'");
		execute(commentSql.toString());
	}

	public void addColumn(String tableName, Column column) throws SQLException {
		List<String> sqls = getAddColumnSql(tableName, column);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		for (Column column : columns) {
			sqls.addAll(getAddColumnSql(tableName, column));
		}
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	/**
	 * Returns an ALTER TABLE ADD statement with the type and the inherited default clause. When
	 * the comment is non-empty, a second statement adds the column description.
	 */
	private List<String> getAddColumnSql(String tableName, Column column) {
		List<String> sqls = new ArrayList<String>();

		StringBuilder sqlBuilder = new StringBuilder();

		sqlBuilder.append("ALTER TABLE ").append(quoteName(tableName));
		sqlBuilder.append(" ADD ");
		sqlBuilder.append(quoteName(column.getName())).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		super.setDefaultValue(column, sqlBuilder);
		sqlBuilder.append("\n");

		sqls.add(sqlBuilder.toString());

		if (column.getComment() != null && column.getComment().length() > 0) {
			StringBuilder comment = new StringBuilder("EXEC sys.sp_addextendedproperty @name=N'MS_Description', @value=N'");
			comment.append(escapeLiteral(column.getComment())).append("' ,@level0type=N'SCHEMA', @level0name=N'dbo', @level1type=N'TABLE', @level1name=N'").append(escapeLiteral(tableName)).append("', @level2type=N'COLUMN', @level2name=N'").append(escapeLiteral(column.getName())).append("'");
			sqls.add(comment.toString());
		}
		return sqls;
	}

	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		List<String> sqls = getUpdateColumnSql(tableName, columnName, column);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		int i = 0;
		for (Column column : columns) {
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i++), column));
		}
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	/**
	 * The rename comes first so that ALTER COLUMN and the description use the new name. NOT NULL
	 * is emitted only for isNull "N"; otherwise no nullability clause is written.
	 */
	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		List<String> sqls = new ArrayList<String>();

		// 修改字段之前的名称。
		if (!columnName.equals(column.getName())) {
			// sp_rename takes the old name as bracketed 'table.column' and the new name
			// unbracketed. Renaming a to b in t gives EXEC sp_rename '[t].[a]','b', 'COLUMN'.
			StringBuilder modifyName = new StringBuilder("EXEC sp_rename '");
			modifyName
					.append(escapeLiteral(quoteName(tableName) + "." + quoteName(columnName)))
					.append("','")
					.append(escapeLiteral(column.getName()))
					.append("', 'COLUMN'");
			sqls.add(modifyName.toString());
		}

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(quoteName(tableName));

		sqlBuilder.append(" ALTER COLUMN " + quoteName(column.getName())).append(" ");

		sqlBuilder.append(getTableMeta().getColumnType(column));
		if ("N".equals(column.getIsNull())) {
			// TODO 注意，修改成是否为空，有可能修改成不为空后，这个字段的值都为空。
			sqlBuilder.append(" NOT NULL ");
		}

		sqls.add(sqlBuilder.toString());

		// The builder is reused because its text is already stored in the list. Default handling
		// runs only when isPk is exactly "N", so a null isPk skips it.
		if ("N".equals(column.getIsPk())) {
			sqlBuilder.setLength(0);
			// The old name is passed because the lookup query runs now, before the batch performs
			// the rename.
			setDefaultValue(column, columnName, sqlBuilder);
			// The builder stays empty when there is no existing constraint, no default, and isNull
			// is not "Y".
			if (sqlBuilder.length() > 0) {
				sqls.add(sqlBuilder.toString());
			}
		}

		// 表字段备注：已有备注时更新，否则新增。
		if (column.getComment() != null && column.getComment().length() > 0) {
			// Both branches share this argument text. fn_listextendedproperty decides whether to
			// update an existing description or add a new one.
			StringBuilder comment = new StringBuilder(" @name=N'MS_Description', @value=N'");
			comment.append(escapeLiteral(column.getComment())).append("' ,@level0type=N'SCHEMA', @level0name=N'dbo', @level1type=N'TABLE', @level1name=N'").append(escapeLiteral(tableName)).append("', @level2type=N'COLUMN', @level2name=N'").append(escapeLiteral(column.getName())).append("'");
			sqls.add("IF EXISTS (SELECT 1 FROM sys.fn_listextendedproperty(N'MS_Description', N'SCHEMA', N'dbo', N'TABLE', N'" + escapeLiteral(tableName) + "', N'COLUMN', N'" + escapeLiteral(column.getName()) + "'))\n"
					+ "EXEC sys.sp_updateextendedproperty" + comment + "\nELSE EXEC sys.sp_addextendedproperty" + comment);
		}
		return sqls;
	}

	// oldName：改名前的字段名，按它查找原默认值约束；无语句时不生成BEGIN END。
	private void setDefaultValue(Column column, String oldName, StringBuilder sqlBuilder) {
		// The table name comes from the column itself, not from the caller's tableName.
		String tableName = column.getTableName();
		String columnName = column.getName();
		String defaultValue = column.getDefaultValue();

		LoggerFactory.getLogger(this.getClass()).debug("tablename {} column {} default value is \"{}\".", new Object[]{tableName, columnName, defaultValue});

		// Queries the old catalog views for a default constraint (xtype 'D') on the column under
		// its old name. This query runs immediately, unlike the statements appended to the
		// builder.
		StringBuilder constSql = new StringBuilder();
		constSql.append("select obj.name constraintname from sysconstraints const \n");
		constSql.append("INNER JOIN syscolumns col on const.colid = col.colid and const.id = col.id\n");
		constSql.append("INNER JOIN sysobjects obj on obj.id = const.constid\n");
		constSql.append("where const.id = object_id('").append(escapeLiteral(quoteName(tableName))).append("') \n");
		constSql.append("and col.name = '").append(escapeLiteral(oldName)).append("'\n");
		constSql.append("and obj.xtype='D'"); //type=D表示默认值约束。

		SqlRowSet rowSet = queryForRowSet(constSql.toString());
		// start marks where this method's text begins, so BEGIN can be inserted there even if the
		// builder already holds text.
		int start = sqlBuilder.length();
		// Only the first row is used, since SQL Server allows at most one default constraint per
		// column.
		if (rowSet.next()) {
			sqlBuilder.append("ALTER TABLE ").append(quoteName(tableName)).append(" DROP CONSTRAINT ").append(quoteName(rowSet.getString("constraintname"))).append("\n");
		}

		// 增加默认值。
		if (StringUtil.isNotBlank(defaultValue)) {
			// "number" and "int" defaults are written raw, e.g. 5 gives DEFAULT (5). Other types
			// are quoted and escaped, e.g. abc gives DEFAULT ('abc').
			if ("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())) {
				sqlBuilder.append("ALTER TABLE ").append(quoteName(tableName)).append(" ADD DEFAULT (");
				sqlBuilder.append(defaultValue);
				sqlBuilder.append(") for ").append(quoteName(columnName)).append(" with values\n");
			} else {
				sqlBuilder.append("ALTER TABLE ").append(quoteName(tableName)).append(" ADD DEFAULT (");
				sqlBuilder.append("'");
				sqlBuilder.append(escapeLiteral(defaultValue));
				sqlBuilder.append("'");
				sqlBuilder.append(") for ").append(quoteName(columnName)).append(" with values\n");
			}
		} else if ("Y".equalsIgnoreCase(column.getIsNull())) {
			sqlBuilder.append("ALTER TABLE ").append(quoteName(tableName)).append(" ADD DEFAULT (");
			sqlBuilder.append("NULL");
			sqlBuilder.append(") for ").append(quoteName(columnName)).append(" with values\n");
		}

		// Wraps the statements in BEGIN…END only if something was appended, so the caller's length
		// check still sees an empty builder.
		if (sqlBuilder.length() > start) {
			sqlBuilder.insert(start, "BEGIN\n").append("END");
		}
	}

	/*
	 * 添加外键。
	 */
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		// Removes the first "W_" in the name, ignoring case and wherever it occurs. w_order gives
		// constraint fk_order.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
		// ON DELETE CASCADE deletes child rows when their referenced parent row is deleted.
		String sql = "  ALTER TABLE " + quoteName(fkTableName)
				+ " ADD CONSTRAINT " + quoteName("fk_" + shortTableName)
				+ " FOREIGN KEY (" + quoteName(fkField) + ")"
				+ " REFERENCES " + quoteName(pkTableName) + " (" + quoteName(pkField) + ")   ON DELETE CASCADE";
		execute(sql);
	}

	/*
	 * 删除外键
	 */
	public void dropForeignKey(String tableName, String keyName) {
		String sql = "ALTER   TABLE   " + quoteName(tableName) + "   DROP   CONSTRAINT  " + quoteName(keyName);
		execute(sql);
	}

	// 转义SQL字符串字面量中的单引号。
	private static String escapeLiteral(String value) {
		// Doubles single quotes, e.g. it's becomes it''s; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	// 以方括号界定SQL标识符。
	private static String quoteName(String name) {
		// Brackets the name and doubles any closing bracket, so a]b becomes [a]]b], which keeps
		// the identifier intact; null passes through.
		return name == null ? null : "[" + name.replace("]", "]]") + "]";
	}
}
