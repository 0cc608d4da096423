/*
 * Exercises JdbcTemplateProvider against the database of the Spring Boot test context. It covers
 * auto-increment inserts, transactional statement lists, batch, row-set and row-mapper queries,
 * and template lookup by data source alias. Each test starts from an empty T_TEST_SEQ, and the
 * rows of one test are told apart by a LIKE prefix on NAME_.
 */
package com.lc.ibps.base.db.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.db.table.colmap.MapRowMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.rowset.SqlRowSet;

@SpringBootTest
class JdbcTemplateProviderTest {
	/**
	 * ID_ is left for the database to generate, and insertAndGetAutoIncrementId returns it.
	 */
	private static final String INSERT = "insert into T_TEST_SEQ (NAME_) values (?)";

	@Autowired
	private JdbcTemplateProvider provider;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private ConfigurableApplicationContext context;

	@BeforeEach
	void clean() {
		// Emptying the table makes counts such as count("tx%") independent of test order.
		jdbcTemplate.update("delete from T_TEST_SEQ");
	}

	@Test
	void insertReturnsTheGeneratedId() {
		int first = provider.insertAndGetAutoIncrementId(jdbcTemplate, INSERT, new Object[] {"id1"});
		int second = provider.insertAndGetAutoIncrementId(jdbcTemplate, INSERT, new Object[] {"id2"});
		// The second key must find the row holding id2, which shows the returned int is the key of
		// that very insert.
		assertTrue(second > first);
		assertEquals("id2", jdbcTemplate.queryForObject("select NAME_ from T_TEST_SEQ where ID_ = ?", String.class, second));
	}

	@Test
	void statementsInOneTransactionAreAllRolledBackWhenOneFails() {
		// LinkedHashMap keeps insertion order, so the failing statement runs after tx1 and tx2 and
		// must undo them.
		Map<String, List<Object[]>> sqls = new LinkedHashMap<String, List<Object[]>>();
		sqls.put(INSERT, List.of(new Object[] {"tx1"}, new Object[] {"tx2"}));
		// A null parameter list runs the SQL as written. The test expects this insert to fail.
		sqls.put("insert into T_TEST_SEQ (NAME_) values (null)", null);
		assertThrows(RuntimeException.class, () -> provider.executeSqlsInTranscation(sqls));
		// A single multi-row statement whose second row fails, so tx3 must not survive either.
		assertThrows(RuntimeException.class, () -> provider.executeSqlInTranscation("insert into T_TEST_SEQ (NAME_) values ('tx3'), (null)", null));
		// Zero rows proves that both calls rolled back.
		assertEquals(0, count("tx%"));
		sqls.remove("insert into T_TEST_SEQ (NAME_) values (null)");
		provider.executeSqlsInTranscation(sqls);
		provider.executeSqlInTranscation(INSERT, Collections.singletonList(new Object[] {"tx3"}));
		// tx1 and tx2 from the list plus tx3 from the single call give 3.
		assertEquals(3, count("tx%"));
	}

	@Test
	void batchRowSetAndQueryRunTheirStatements() {
		provider.batchUpdate(INSERT, List.of(new Object[] {"b1"}, new Object[] {"b2"}));
		SqlRowSet rowSet = provider.queryForRowSet("select count(*) c from T_TEST_SEQ where NAME_ like ?", "b%");
		rowSet.next();
		assertEquals(2, rowSet.getInt("c"));
		List<Map> rows = provider.query(new MapRowMapper(), "select NAME_ from T_TEST_SEQ where NAME_ like ? order by NAME_", "b%");
		// MapRowMapper keys come out as the lower-case column name name_, and the ORDER BY fixes
		// b1 before b2.
		assertEquals(List.of("b1", "b2"), rows.stream().map(row -> row.get("name_")).collect(Collectors.toList()));
	}

	@Test
	void aTemplatePerDataSourceAlias() {
		assertSame(jdbcTemplate, provider.getJdbcTemplate("dataSource"));
		// Both the alias dataSource and the empty alias resolve to the context's default template.
		assertSame(jdbcTemplate, provider.getJdbcTemplate(""));
		// A bean registered at runtime is found by its alias. It gets its own template, and the
		// same instance is returned on the next call.
		context.getBeanFactory().registerSingleton("reportDataSource", new DriverManagerDataSource("jdbc:mariadb://localhost:3306/ibps_test", "ibps", "ibps"));
		JdbcTemplate report = provider.getJdbcTemplate("reportDataSource");
		assertNotSame(jdbcTemplate, report);
		assertSame(report, provider.getJdbcTemplate("reportDataSource"));
		// T_TEST_DICT in that database holds exactly one row, which shows the new template really
		// queries it.
		assertEquals(1, report.queryForObject("select count(*) from T_TEST_DICT", Integer.class));
		// An alias with no matching bean raises DataSourceException.
		assertThrows(DataSourceException.class, () -> provider.getJdbcTemplate("noSuchDataSource"));
	}

	private int count(String name) {
		return jdbcTemplate.queryForObject("select count(*) from T_TEST_SEQ where NAME_ like ?", Integer.class, name);
	}
}
