/*
 * Builds a SQL Server ITableOperator by hand from the factory beans, all sharing one
 * RecordingJdbcTemplate, and checks the exact DDL strings it records. Nothing is run against a
 * database. The statement and query lists are taken from the recorder once and cleared before each
 * test. oldDefault lets one test feed a row set to the lookup of an existing default constraint. A
 * small context with db.dbType=sqlserver, AppUtil and the tableMeta bean is started before the
 * operator is made.
 */
package com.lc.ibps.base.db.table;

import static com.lc.ibps.base.db.table.MySQLTableOperatorTest.col;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.table.factory.IndexOperatorFactoryBean;
import com.lc.ibps.base.db.table.factory.TableMetaFactoryBean;
import com.lc.ibps.base.db.table.factory.TableOperatorFactoryBean;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.stub.RecordingJdbcTemplate;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Table DDL for SQL Server: the statements given to the stand-in that records them instead of running them.
 */
class SQLServerTableOperatorTest {
	private static final String T = "T_DDL_MAIN";
	/**
	 * The recorder's own list of executed statements: tests read it, and clear() empties it.
	 */
	private static List<String> SQL;
	/**
	 * The recorder's list of queries, for example the lookup of a column's default constraint.
	 */
	private static List<String> QUERIES;
	/**
	 * When set, queryForRowSet returns it instead of the recorder's result, so a column appears to
	 * have an existing default constraint.
	 */
	private static SqlRowSet oldDefault;
	private static ITableOperator operator;

	@BeforeAll
	static void start() {
		RecordingJdbcTemplate recording = new RecordingJdbcTemplate() {
			@Override
			public SqlRowSet queryForRowSet(String sql) {
				// super still runs, so the query lands in QUERIES even when the result is swapped.
				SqlRowSet noRows = super.queryForRowSet(sql);
				return oldDefault == null ? noRows : oldDefault;
			}
		};
		SQL = recording.getStatements();
		QUERIES = recording.getQueries();
		TableMetaFactoryBean meta = new TableMetaFactoryBean();
		meta.setDbType("sqlserver");
		meta.setJdbcTemplate(recording);
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("db.dbType", "sqlserver")));
		context.register(AppUtil.class);
		context.registerBean("tableMeta", TableMetaFactoryBean.class, () -> meta);
		context.refresh();
		IndexOperatorFactoryBean index = new IndexOperatorFactoryBean();
		index.setDbType("sqlserver");
		index.setJdbcTemplate(recording);
		TableOperatorFactoryBean table = new TableOperatorFactoryBean();
		table.setDbType("sqlserver");
		table.setJdbcTemplate(recording);
		// Gives the table operator the index operator that writes the CREATE INDEX for foreign-key
		// columns.
		table.setIndexOperator(index.getObject());
		operator = table.getObject();
	}

	@BeforeEach
	void clear() {
		SQL.clear();
		QUERIES.clear();
		// Reset so only the test that sets it sees a default constraint.
		oldDefault = null;
	}

	@Test
	void createTableGivesTableColumnCommentsAndForeignKeyIndex() throws SQLException {
		DefaultColumn id = col("ID_", "varchar", "N", null, "主键");
		id.setIsPk("Y");
		DefaultColumn parent = col("PARENT_ID_", "varchar", "Y", null, "上's级");
		parent.setIsFk("Y");
		DefaultTable table = new DefaultTable();
		table.setName(T);
		table.setComment("主's表");
		table.setColumnList(List.of(id, col("NAME_", "varchar", "N", "a'b", null), col("QTY_", "int", "Y", "3", null), parent));
		operator.createTable(table);
		// Four statements: the create batch with the table comment, one comment for each commented
		// column (ID_ and PARENT_ID_), and the index on the foreign-key column. NAME_ and QTY_
		// have no comment, so they add nothing.
		assertEquals(4, SQL.size());
		String create = SQL.get(0);
		// varchar becomes nvarchar(charLen) and int becomes bigint, and a'b is quoted with the
		// quote doubled. The key column has no NULL clause, and the key becomes constraint
		// PK_<table>.
		assertTrue(create.startsWith("CREATE TABLE [T_DDL_MAIN] (\n    [ID_]    nvarchar(32) ,    [NAME_]    nvarchar(32)  DEFAULT 'a''b'  NOT NULL ,"
				+ "    [QTY_]    bigint  DEFAULT 3 NULL ,    [PARENT_ID_]    nvarchar(32)  NULL ,    CONSTRAINT [PK_T_DDL_MAIN] PRIMARY KEY ([ID_])\n\n)"), create);
		// The same batch inspects the table-level extended properties (MINOR_ID 0) before adding
		// the description.
		assertTrue(create.contains("WHERE MAJOR_ID = OBJECT_ID('[T_DDL_MAIN]') AND MINOR_ID = 0)"), create);
		// The table comment 主's表 appears with its quote doubled.
		assertTrue(create.endsWith("EXECUTE SP_ADDEXTENDEDPROPERTY 'MS_Description',\n'主''s表','user', @CURRENTUSER, 'table', 'T_DDL_MAIN'\n"), create);
		assertEquals(columnComment("sp_addextendedproperty", "主键", "ID_"), SQL.get(1));
		// Column comments are escaped the same way: 上's级 becomes 上''s级.
		assertEquals(columnComment("sp_addextendedproperty", "上''s级", "PARENT_ID_"), SQL.get(2));
		assertEquals("CREATE INDEX [idx_T_DDL_MAIN_PARENT_ID_] ON [T_DDL_MAIN] ([PARENT_ID_])", SQL.get(3));
	}

	@Test
	void notNullColumnWithoutDefaultIsRefused() {
		DefaultTable table = new DefaultTable();
		table.setName(T);
		table.setColumnList(List.of(col("CODE_", "varchar", "N", null, null)));
		// A not-null column without a default is refused by both createTable and addColumn with
		// the same message.
		assertEquals("字段不允许为空时必须设置默认值！", assertThrows(BaseException.class, () -> operator.createTable(table)).getMessage());
		assertEquals("字段不允许为空时必须设置默认值！", assertThrows(BaseException.class, () -> operator.addColumn(T, col("CODE_", "datetime", "N", null, null))).getMessage());
		// The refusal comes before any statement is recorded.
		assertTrue(SQL.isEmpty());
	}

	@Test
	void dropTableAndUpdateTableComment() throws SQLException {
		operator.dropTable(T);
		operator.updateTableComment(T, "新's注释");
		// The drop is guarded by OBJECT_ID, so a missing table is skipped. The comment change uses
		// sp_updateextendedproperty, not the add procedure.
		assertEquals(List.of("IF OBJECT_ID(N'[T_DDL_MAIN]', N'U') IS NOT NULL  DROP TABLE [T_DDL_MAIN]",
				"EXEC sys.sp_updateextendedproperty @name=N'MS_Description', @value=N'新''s注释' ,@level0type=N'SCHEMA', @level0name=N'dbo', @level1type=N'TABLE', @level1name=N'T_DDL_MAIN'"), SQL);
	}

	@Test
	void addColumnAndAddColumnBatch() throws SQLException {
		operator.addColumn(T, col("CODE_", "varchar", "N", "x", "编码"));
		operator.addColumnBatch(T, List.of(col("QTY_", "int", "Y", null, null), col("BIRTH_", "date", "Y", "2020-01-02", null)));
		// addColumn sends its comment right after its ALTER. A null default emits no DEFAULT
		// clause, and the date column becomes datetime with a quoted default.
		assertEquals(List.of("ALTER TABLE [T_DDL_MAIN] ADD [CODE_] nvarchar(32) DEFAULT 'x'  NOT NULL \n", columnComment("sp_addextendedproperty", "编码", "CODE_"),
				"ALTER TABLE [T_DDL_MAIN] ADD [QTY_] bigint NULL \n", "ALTER TABLE [T_DDL_MAIN] ADD [BIRTH_] datetime DEFAULT '2020-01-02' NULL \n"), SQL);
	}

	@Test
	void updateColumnRenamesChangesTypeAndReplacesTheDefault() throws SQLException {
		oldDefault = mock(SqlRowSet.class);
		// One row: the column's current default constraint is named DF_NAME.
		when(oldDefault.next()).thenReturn(true, false);
		when(oldDefault.getString("constraintname")).thenReturn("DF_NAME");
		operator.updateColumn(T, "NAME_", col("TITLE_", "varchar", "N", "t", "标题"));
		// Order: rename, then alter the type under the new name, then drop the old default and add
		// the new one in one BEGIN/END block. Finally the comment is updated if it exists and
		// added if not.
		assertEquals(List.of("EXEC sp_rename '[T_DDL_MAIN].[NAME_]','TITLE_', 'COLUMN'", "ALTER TABLE [T_DDL_MAIN] ALTER COLUMN [TITLE_] nvarchar(32) NOT NULL ",
				"BEGIN\nALTER TABLE [T_DDL_MAIN] DROP CONSTRAINT [DF_NAME]\nALTER TABLE [T_DDL_MAIN] ADD DEFAULT ('t') for [TITLE_] with values\nEND",
				"IF EXISTS (SELECT 1 FROM sys.fn_listextendedproperty(N'MS_Description', N'SCHEMA', N'dbo', N'TABLE', N'T_DDL_MAIN', N'COLUMN', N'TITLE_'))\n"
						+ columnComment("sp_updateextendedproperty", "标题", "TITLE_") + "\nELSE " + columnComment("sp_addextendedproperty", "标题", "TITLE_")), SQL);
		// The lookup searches default constraints (xtype 'D') on the old column name NAME_.
		assertTrue(QUERIES.get(0).contains("where const.id = object_id('[T_DDL_MAIN]') \nand col.name = 'NAME_'\nand obj.xtype='D'"), QUERIES.get(0));
	}

	@Test
	void updateColumnBatchKeepsKeysAndSendsNoEmptyBlock() throws SQLException {
		// In updateColumnBatch, a not-null column without a default (ID_, CODE_) is not refused.
		DefaultColumn id = col("ID_", "varchar", "N", null, null);
		id.setIsPk("Y");
		operator.updateColumnBatch(T, List.of("ID_", "QTY_", "CODE_", "BIRTH_"), List.of(id, col("QTY_", "int", "Y", "5", null), col("CODE_", "varchar", "N", null, null),
				col("BIRTH_", "date", "Y", "2020-01-02", null)));
		// Columns without a default get no BEGIN block. Nullable columns' ALTER carries no NULL
		// clause, 5 stays unquoted and the date is quoted. No comments are given, so no comment
		// statements follow.
		assertEquals(List.of("ALTER TABLE [T_DDL_MAIN] ALTER COLUMN [ID_] nvarchar(32) NOT NULL ", "ALTER TABLE [T_DDL_MAIN] ALTER COLUMN [QTY_] bigint",
				"BEGIN\nALTER TABLE [T_DDL_MAIN] ADD DEFAULT (5) for [QTY_] with values\nEND", "ALTER TABLE [T_DDL_MAIN] ALTER COLUMN [CODE_] nvarchar(32) NOT NULL ",
				"ALTER TABLE [T_DDL_MAIN] ALTER COLUMN [BIRTH_] datetime", "BEGIN\nALTER TABLE [T_DDL_MAIN] ADD DEFAULT ('2020-01-02') for [BIRTH_] with values\nEND"), SQL);
		// Three default-constraint lookups for the four columns.
		assertEquals(3, QUERIES.size());
	}

	@Test
	void addForeignKeyAndDropForeignKey() {
		operator.addForeignKey(T, "W_T_DDL_CHILD", "ID_", "MAIN_ID_");
		operator.dropForeignKey("W_T_DDL_CHILD", "fk_T_DDL_CHILD");
		// The constraint is named fk_ plus the child table name without its W_ prefix, and it
		// cascades on delete. The drop uses the given constraint name as is.
		assertEquals(List.of("  ALTER TABLE [W_T_DDL_CHILD] ADD CONSTRAINT [fk_T_DDL_CHILD] FOREIGN KEY ([MAIN_ID_]) REFERENCES [T_DDL_MAIN] ([ID_])   ON DELETE CASCADE",
				"ALTER   TABLE   [W_T_DDL_CHILD]   DROP   CONSTRAINT  [fk_T_DDL_CHILD]"), SQL);
	}

	/**
	 * Expected column-level comment call on T_DDL_MAIN in schema dbo. The comment is inserted
	 * verbatim, so callers pass quotes already doubled.
	 */
	private static String columnComment(String procedure, String comment, String column) {
		return "EXEC sys." + procedure + " @name=N'MS_Description', @value=N'" + comment + "' ,@level0type=N'SCHEMA', @level0name=N'dbo', @level1type=N'TABLE', @level1name=N'T_DDL_MAIN', @level2type=N'COLUMN', @level2name=N'" + column + "'";
	}
}
