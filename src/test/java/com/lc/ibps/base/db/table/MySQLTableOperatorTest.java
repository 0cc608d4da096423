/*
 * Drives ITableOperator DDL against a real MariaDB schema and checks each outcome in
 * information_schema. Each test first drops both tables, then builds T_DDL_MAIN through createMain
 * from DefaultColumn values made by col, key and table. The helpers column, tableComment and index
 * read the catalog back for the assertions.
 */
package com.lc.ibps.base.db.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Table DDL on MariaDB through the context's ITableOperator (db.dbType=mysql), read back from information_schema.
 */
@SpringBootTest
class MySQLTableOperatorTest {
	private static final String MAIN = "T_DDL_MAIN";
	private static final String CHILD = "T_DDL_CHILD";

	@Autowired
	private ITableOperator operator;
	@Autowired
	private ITableMeta tableMeta;
	@Autowired
	private JdbcTemplate jdbc;

	@BeforeEach
	void dropTables() {
		// Child is listed before main, and "if exists" keeps the first run from failing on missing
		// tables.
		jdbc.execute("drop table if exists " + CHILD + ", " + MAIN);
	}

	@Test
	void createTableMakesKeyDefaultsCommentsAndForeignKeyIndex() throws SQLException {
		createMain();
		assertEquals("主表", tableComment(MAIN));
		Map<String, Object> id = column(MAIN, "ID_");
		assertEquals("PRI", id.get("COLUMN_KEY"));
		assertEquals("NO", id.get("IS_NULLABLE"));
		Map<String, Object> name = column(MAIN, "NAME_");
		assertEquals("varchar(32)", name.get("COLUMN_TYPE"));
		// Default it's \ ok comes back in MariaDB's quoted form, with both the quote and the
		// backslash doubled.
		assertEquals("'it''s \\\\ ok'", name.get("COLUMN_DEFAULT"));
		assertEquals("名称's", name.get("COLUMN_COMMENT"));
		assertEquals("YES", name.get("IS_NULLABLE"));
		Map<String, Object> amount = column(MAIN, "AMOUNT_");
		assertEquals("decimal(12,2)", amount.get("COLUMN_TYPE"));
		// intLen 10 plus decimalLen 2 gives decimal(12,2), and default 1.5 is shown at scale 2 as
		// 1.50.
		assertEquals("1.50", amount.get("COLUMN_DEFAULT"));
		assertEquals("NO", amount.get("IS_NULLABLE"));
		// A column flagged isFk gets an index named idx_<table>_<column> whose comment is the
		// column comment followed by -索引.
		assertEquals(List.of("PARENT_ID_ 上级-索引"), index(MAIN, "idx_" + MAIN + "_PARENT_ID_"));
		Map<String, Object> created = column(MAIN, "CREATED_");
		assertEquals("NO", created.get("IS_NULLABLE"));
		// A not-null datetime column with no default gets current_timestamp().
		assertEquals("current_timestamp()", created.get("COLUMN_DEFAULT"));
		// The date column's default keeps its time part, 03:04:05.
		assertEquals("'2020-01-02 03:04:05'", column(MAIN, "BIRTH_").get("COLUMN_DEFAULT"));
	}

	@Test
	void dropTableRemovesItAndIgnoresAMissingOne() throws SQLException {
		createMain();
		operator.dropTable(MAIN);
		assertFalse(tableMeta.isTableExist(MAIN));
		// A second drop of the now missing table must not throw.
		operator.dropTable(MAIN);
	}

	@Test
	void updateTableCommentChangesTheComment() throws SQLException {
		createMain();
		operator.updateTableComment(MAIN, "新's注释");
		assertEquals("新's注释", tableComment(MAIN));
	}

	@Test
	void addColumnAndAddColumnBatchAddTheColumns() throws SQLException {
		createMain();
		operator.addColumn(MAIN, col("CODE_", "varchar", "N", "x", "编码"));
		operator.addColumnBatch(MAIN, List.of(col("QTY_", "int", "Y", "3", null), col("MEMO_", "clob", "Y", null, "备注")));
		Map<String, Object> code = column(MAIN, "CODE_");
		assertEquals("NO", code.get("IS_NULLABLE"));
		assertEquals("'x'", code.get("COLUMN_DEFAULT"));
		assertEquals("编码", code.get("COLUMN_COMMENT"));
		// Type int is created as bigint(20).
		assertEquals("bigint(20)", column(MAIN, "QTY_").get("COLUMN_TYPE"));
		assertEquals("3", column(MAIN, "QTY_").get("COLUMN_DEFAULT"));
		// Type clob becomes longtext, and QTY_ with a null comment is added without error.
		assertEquals("longtext", column(MAIN, "MEMO_").get("DATA_TYPE"));
		assertEquals("备注", column(MAIN, "MEMO_").get("COLUMN_COMMENT"));
	}

	@Test
	void updateColumnAndUpdateColumnBatchChangeAndRename() throws SQLException {
		createMain();
		DefaultColumn title = col("TITLE_", "varchar", "N", "t", "标题");
		title.setCharLen(100);
		// Renames NAME_ to TITLE_ and applies the new length, nullability and comment in one call.
		// column() returns an empty map once the old name is gone.
		operator.updateColumn(MAIN, "NAME_", title);
		assertTrue(column(MAIN, "NAME_").isEmpty());
		assertEquals("varchar(100)", column(MAIN, "TITLE_").get("COLUMN_TYPE"));
		assertEquals("NO", column(MAIN, "TITLE_").get("IS_NULLABLE"));
		assertEquals("标题", column(MAIN, "TITLE_").get("COLUMN_COMMENT"));
		DefaultColumn id = col("ID_", "varchar", "N", null, "主键");
		id.setIsPk("Y");
		id.setCharLen(64);
		// Old names and new definitions are paired by position: ID_ stays the primary key at
		// length 64, and AMOUNT_ becomes TOTAL_.
		operator.updateColumnBatch(MAIN, List.of("ID_", "AMOUNT_"), List.of(id, total()));
		assertEquals("varchar(64)", column(MAIN, "ID_").get("COLUMN_TYPE"));
		assertEquals("PRI", column(MAIN, "ID_").get("COLUMN_KEY"));
		Map<String, Object> total = column(MAIN, "TOTAL_");
		assertEquals("YES", total.get("IS_NULLABLE"));
		// TOTAL_ keeps col's intLen 10 with decimalLen 2, so default 2 reads back as 2.00.
		assertEquals("2.00", total.get("COLUMN_DEFAULT"));
		assertEquals("合计", total.get("COLUMN_COMMENT"));
	}

	@Test
	void addForeignKeyAndDropForeignKey() throws SQLException {
		createMain();
		DefaultTable child = table(CHILD, "子表", key(CHILD), col("MAIN_ID_", "varchar", "Y", null, null));
		operator.createTable(child);
		// Arguments are the referenced table, the referencing table, the referenced key and the
		// referencing column.
		operator.addForeignKey(MAIN, CHILD, "ID_", "MAIN_ID_");
		List<Map<String, Object>> fks = jdbc.queryForList("select constraint_name, referenced_table_name, delete_rule from information_schema.referential_constraints where constraint_schema = database() and table_name = ?", CHILD);
		assertEquals(1, fks.size());
		// The constraint is named fk_<child table> and cascades on delete.
		assertEquals("fk_" + CHILD, fks.get(0).get("CONSTRAINT_NAME"));
		assertEquals(MAIN, fks.get(0).get("REFERENCED_TABLE_NAME"));
		assertEquals("CASCADE", fks.get(0).get("DELETE_RULE"));
		operator.dropForeignKey(CHILD, "fk_" + CHILD);
		// No FOREIGN KEY constraint remains on the child.
		assertEquals(0, jdbc.queryForObject("select count(*) from information_schema.table_constraints where table_schema = database() and table_name = ? and constraint_type = 'FOREIGN KEY'", Integer.class, CHILD));
	}

	private void createMain() throws SQLException {
		DefaultColumn name = col("NAME_", "varchar", "Y", "it's \\ ok", "名称's");
		// For number columns, intLen and decimalLen set the digits before and after the point.
		DefaultColumn amount = col("AMOUNT_", "number", "N", "1.5", null);
		amount.setIntLen(10);
		amount.setDecimalLen(2);
		DefaultColumn parent = col("PARENT_ID_", "varchar", "Y", null, "上级");
		// isFk is what makes createTable add the idx_ index checked in the first test.
		parent.setIsFk("Y");
		operator.createTable(table(MAIN, "主表", key(MAIN), name, amount, parent,
				col("CREATED_", "datetime", "N", null, null), col("BIRTH_", "date", "Y", "2020-01-02 03:04:05", null)));
	}

	private static DefaultColumn total() {
		DefaultColumn total = col("TOTAL_", "number", "Y", "2", "合计");
		total.setDecimalLen(2);
		return total;
	}

	private static DefaultTable table(String name, String comment, Column... columns) {
		DefaultTable table = new DefaultTable();
		table.setName(name);
		table.setComment(comment);
		for (Column column : columns) {
			((DefaultColumn) column).setTableName(name);
		}
		table.setColumnList(List.of(columns));
		return table;
	}

	private static DefaultColumn key(String tableName) {
		DefaultColumn id = col("ID_", "varchar", "N", null, "主键");
		id.setIsPk("Y");
		id.setTableName(tableName);
		return id;
	}

	/**
	 * Package-private so the SQL Server test reuses it. Every column starts with charLen 32,
	 * intLen 10 and table MAIN, and isNull takes Y or N.
	 */
	static DefaultColumn col(String name, String type, String isNull, String defaultValue, String comment) {
		DefaultColumn column = new DefaultColumn(name.toLowerCase(), name, comment);
		column.setColumnType(type);
		column.setCharLen(32);
		column.setIntLen(10);
		column.setIsNull(isNull);
		column.setDefaultValue(defaultValue);
		column.setTableName(MAIN);
		return column;
	}

	private Map<String, Object> column(String table, String name) {
		List<Map<String, Object>> rows = jdbc.queryForList("select column_type, data_type, column_default, column_comment, is_nullable, column_key from information_schema.columns where table_schema = database() and table_name = ? and column_name = ?", table, name);
		// Returns an empty map instead of throwing, so tests can assert that a column no longer
		// exists.
		return rows.isEmpty() ? Map.of() : rows.get(0);
	}

	private String tableComment(String table) {
		return jdbc.queryForObject("select table_comment from information_schema.tables where table_schema = database() and table_name = ?", String.class, table);
	}

	private List<String> index(String table, String index) {
		return jdbc.queryForList("select concat(column_name, ' ', index_comment) from information_schema.statistics where table_schema = database() and table_name = ? and index_name = ? order by seq_in_index", String.class, table, index);
	}
}
