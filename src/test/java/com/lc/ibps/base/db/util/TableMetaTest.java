/*
 * Checks table metadata against the Spring Boot test database, which the data source alias
 * dataSource serves as MySQL metadata. It also checks how each database dialect renders the
 * platform's column types, built by a helper from a type name plus char, integer and decimal
 * lengths.
 */
package com.lc.ibps.base.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableMeta;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.ITableMeta;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class TableMetaTest {
	@Autowired
	private ITableMeta tableMeta;

	@Test
	void metaSeesTheTablesOfTheCurrentSchema() {
		// The test schema holds T_TEST_USER and T_TEST_DICT, so the metadata is not empty.
		assertFalse(tableMeta.isEmpty());
		assertTrue(tableMeta.isTableExist("T_TEST_USER"));
		assertFalse(tableMeta.isTableExist("T_NO_SUCH_TABLE"));
	}

	@Test
	void columnTypesPerDatabase() {
		ITableMeta mysql = DatabaseFactory.getTableMetaByDbType("mysql");
		ITableMeta sqlserver = DatabaseFactory.getTableMetaByDbType("sqlserver");
		assertEquals("varchar(50)", mysql.getColumnType(column("varchar", 50, 0, 0)));
		assertEquals("nvarchar(50)", sqlserver.getColumnType(column("varchar", 50, 0, 0)));
		// Precision is the integer length plus the decimal length: 10 + 2 gives decimal(12,2) here
		// and numeric(12,2) on SQL Server.
		assertEquals("decimal(12,2)", mysql.getColumnType(column("number", 0, 10, 2)));
		assertEquals("numeric(12,2)", sqlserver.getColumnType(column("number", 0, 10, 2)));
		// An int with integer length 10 maps to bigint.
		assertEquals("bigint", mysql.getColumnType(column("int", 0, 10, 0)));
		assertEquals("datetime", mysql.getColumnType(column("date", 0, 0, 0)));
		assertEquals("datetime", sqlserver.getColumnType(column("datetime", 0, 0, 0)));
		assertEquals("longtext", mysql.getColumnType(column("clob", 0, 0, 0)));
		assertEquals("varbinary(max)", sqlserver.getColumnType(column("blob", 0, 0, 0)));
		// An unmapped type name throws rather than passing through as raw text.
		assertThrows(BaseException.class, () -> mysql.getColumnType(column("geometry", 0, 0, 0)));
	}

	@Test
	void tableMetaUtilServesAKnownAliasAndNamesAnUnknownOne() {
		BaseTableMeta meta = TableMetaUtil.getTableMetaByDsAlias("dataSource");
		assertInstanceOf(MySQLTableMeta.class, meta);
		assertTrue(meta.isTableExist("T_TEST_DICT"));
		// The JDBC template for the same alias reads the single row the test data puts in
		// T_TEST_DICT.
		assertEquals(1, TableMetaUtil.getJdbcTemplateByDsAlias("dataSource").queryForObject("select count(*) from T_TEST_DICT", Integer.class));
		DataSourceException e = assertThrows(DataSourceException.class, () -> TableMetaUtil.getTableMetaByDsAlias("nope"));
		// An unknown alias is reported with the alias itself at the start of the message.
		assertEquals("nope 此数据源无效，请检查配置", e.getMessage());
		assertThrows(DataSourceException.class, () -> TableMetaUtil.getJdbcTemplateByDsAlias("nope"));
	}

	/**
	 * Builds a bare column from a type name and the three lengths the type tests vary; a length a
	 * type does not use is passed as 0.
	 */
	private static DefaultColumn column(String type, int charLen, int intLen, int decimalLen) {
		DefaultColumn column = new DefaultColumn();
		column.setColumnType(type);
		column.setCharLen(charLen);
		column.setIntLen(intLen);
		column.setDecimalLen(decimalLen);
		return column;
	}
}
