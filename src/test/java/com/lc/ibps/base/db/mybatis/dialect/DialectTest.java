/*
 * Pins the exact paging SQL that each dialect's getLimitString builds, for plain queries and for
 * queries marked with {{pageSqlStart}}/{{pageSqlEnd}}. Offsets are zero-based and limits are row
 * counts. The markers never reach the output.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DialectTest {
	private static final String SQL = "select * from t_user";
	/**
	 * For most dialects only the text between the markers is rewritten, so the outer select and
	 * alias a stay as they are.
	 */
	private static final String MARKED = "select * from ({{pageSqlStart}}select id_ from t_user{{pageSqlEnd}}) a";

	@Test
	void mysqlPagesWithLimit() {
		MySQLDialect dialect = new MySQLDialect();
		// Offset 0 yields a one-argument limit. Offset 20 with limit 10 yields "limit 20,10",
		// offset first.
		assertEquals(SQL + " limit 10", dialect.getLimitString(SQL, 0, 10));
		assertEquals(SQL + " limit 20,10", dialect.getLimitString(SQL, 20, 10));
		// The five-argument form writes the given placeholder strings instead of the numbers,
		// giving "limit ?,?" for bind parameters.
		assertEquals("select * from (select id_ from t_user limit ?,?) a", dialect.getLimitString(MARKED, 20, "?", 10, "?"));
	}

	@Test
	void postgresPagesWithLimitThenOffset() {
		PostgreSQLDialect dialect = new PostgreSQLDialect();
		assertEquals(SQL + " limit 10", dialect.getLimitString(SQL, 0, 10));
		// PostgreSQL writes the count first and the offset after it.
		assertEquals(SQL + " limit 10 offset 20", dialect.getLimitString(SQL, 20, 10));
		assertEquals("select * from (select id_ from t_user limit 10) a", dialect.getLimitString(MARKED, 0, 10));
	}

	@Test
	void oracleWrapsWithRownumAndKeepsForUpdateOutside() {
		OracleDialect dialect = new OracleDialect();
		// Without an offset, Oracle only bounds rownum around the query.
		assertEquals("select * from ( " + SQL + " ) where rownum <= 10", dialect.getLimitString(SQL, 0, 10));
		// With an offset, each row gets rownum_ and the window is rownum_ > 20 and <= 20+10, with
		// the sum left as text. The trailing for update is moved outside the wrapper.
		assertEquals("select * from ( select row_.*, rownum rownum_ from ( " + SQL + " ) row_ ) where rownum_ <= 20+10 and rownum_ > 20 for update",
				dialect.getLimitString(SQL + " for update", 20, 10));
		assertEquals("select * from (select * from ( select id_ from t_user ) where rownum <= 10) a", dialect.getLimitString(MARKED, 0, 10));
	}

	@Test
	void sqlServer2005NumbersRowsAtAnyOffset() {
		SQLServer2005Dialect dialect = new SQLServer2005Dialect();
		// Row numbers are 1-based: offset 20 and limit 10 give BETWEEN 21 AND 30. With no ORDER
		// BY, the rows are numbered over CURRENT_TIMESTAMP.
		assertEquals("SELECT * FROM ( SELECT TOP 100 PERCENT ROW_NUMBER() OVER (ORDER BY CURRENT_TIMESTAMP) as __row_number__,  * from t_user"
				+ " ) query WHERE query.__row_number__ BETWEEN 21 AND 30 ORDER BY query.__row_number__", dialect.getLimitString(SQL, 20, 10));
		// The query's ORDER BY is copied into OVER(...) in lower case and also stays on the inner
		// select. The leading SELECT is replaced by the numbering select.
		assertEquals("SELECT * FROM ( SELECT TOP 100 PERCENT ROW_NUMBER() OVER (order by name_) as __row_number__,  id_ from t_user order by name_"
				+ " ) query WHERE query.__row_number__ BETWEEN 1 AND 10 ORDER BY query.__row_number__", dialect.getLimitString("SELECT id_ from t_user ORDER BY name_", 0, 10));
		// Unlike the other dialects, markers here are simply removed and the whole query is
		// numbered. Offset 10 and limit 5 give rows 11 to 15.
		assertEquals("SELECT * FROM ( SELECT TOP 100 PERCENT ROW_NUMBER() OVER (ORDER BY CURRENT_TIMESTAMP) as __row_number__,  * from (select id_ from t_user) a"
				+ " ) query WHERE query.__row_number__ BETWEEN 11 AND 15 ORDER BY query.__row_number__", dialect.getLimitString(MARKED, 10, 5));
		// When the markers enclose the entire query, its ORDER BY ID_ drives OVER(...).
		assertEquals("SELECT * FROM ( SELECT TOP 100 PERCENT ROW_NUMBER() OVER (order by ID_) as __row_number__,  ID_, NAME_ from T order by ID_"
				+ " ) query WHERE query.__row_number__ BETWEEN 1 AND 10 ORDER BY query.__row_number__", dialect.getLimitString("{{pageSqlStart}}select ID_, NAME_ from T order by ID_{{pageSqlEnd}}", 0, 10));
	}

	@Test
	void sqlServer2005KeepsDistinctAndOrdersOnTheOuterOrderBy() {
		SQLServer2005Dialect dialect = new SQLServer2005Dialect();
		// Shared tail of every expectation in this test: offset 10 and limit 5 give rows 11 to 15.
		String end = "  ) query WHERE query.__row_number__ BETWEEN 11 AND 15 ORDER BY query.__row_number__";
		// A DISTINCT query is wrapped as derived table ttt and selects ttt.* plus
		// CURRENT_TIMESTAMP curTime. Leading whitespace is trimmed, and u.id_ in the ORDER BY
		// loses its table prefix.
		assertEquals("SELECT * FROM ( SELECT DISTINCT TOP 100 PERCENT ROW_NUMBER() OVER (ORDER BY name_, id_) as __row_number__, ttt.*, CURRENT_TIMESTAMP curTime"
				+ " from (SELECT DISTINCT  u.id_, u.name_ from t_user u ) ttt ORDER BY name_, id_" + end,
				dialect.getLimitString("\n  SELECT DISTINCT u.id_, u.name_ from t_user u ORDER BY name_, u.id_", 10, 5));
		// An ORDER BY in a nested distinct subquery gets "top 100 percent" inserted, since SQL
		// Server allows ORDER BY in a derived table only with TOP. Only the outermost ORDER BY
		// feeds OVER.
		assertEquals("SELECT * FROM ( SELECT DISTINCT TOP 100 PERCENT ROW_NUMBER() OVER (ORDER BY id_) as __row_number__, ttt.*, CURRENT_TIMESTAMP curTime"
				+ " from (SELECT DISTINCT  a.id_ from ( select distinct top 100 percent id_ from t_user order by id_) a ) ttt ORDER BY id_" + end,
				dialect.getLimitString("select distinct a.id_ from ( select distinct id_ from t_user order by id_) a order by a.id_", 10, 5));
		// With no outer ORDER BY, the nested one is not used, and CURRENT_TIMESTAMP orders both
		// OVER and the wrapper.
		assertEquals("SELECT * FROM ( SELECT DISTINCT TOP 100 PERCENT ROW_NUMBER() OVER (ORDER BY CURRENT_TIMESTAMP) as __row_number__, ttt.*, CURRENT_TIMESTAMP curTime"
				+ " from (SELECT DISTINCT  a.id_ from (select distinct top 100 percent id_ from t_user order by id_) a) ttt ORDER BY CURRENT_TIMESTAMP" + end,
				dialect.getLimitString("select distinct a.id_ from (select distinct id_ from t_user order by id_) a", 10, 5));
	}

	@Test
	void sqlServerUsesTopAndRefusesAnOffset() {
		SQLServerDialect dialect = new SQLServerDialect();
		// This dialect only inserts "top n" after the first select, keeping the original case and
		// any leading whitespace.
		assertEquals("select top 10 * from t_user", dialect.getLimitString(SQL, 0, 10));
		assertEquals("select * from (select top 10 id_ from t_user) a", dialect.getLimitString(MARKED, 0, 10));
		assertEquals("  SELECT top 5 ID_, NAME_ FROM T", dialect.getLimitString("  SELECT ID_, NAME_ FROM T", 0, 5));
		// Any nonzero offset is unsupported.
		assertThrows(UnsupportedOperationException.class, () -> dialect.getLimitString(SQL, 10, 10));
	}
}
