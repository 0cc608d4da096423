/*
 * Checks the map-based uniqueness validator, a shared Spring bean whose rule, JDBC template,
 * single-value flag and update flag are set before each call and released by processAfterInvoke.
 * Each test starts from one stored row of T_TEST_USER (id 1, name n, code x, tenant t1) and
 * validates rows given as maps. The result's text is empty when nothing clashes; otherwise it
 * holds one message per clash, separated by commas. The validate helper pairs each call with
 * processAfterInvoke, so values claimed by one call do not leak into the next.
 */
package com.lc.ibps.base.framework.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidation;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class MapUniquePropertyValidatorTest {
	private static final String CODE_X_EXISTS = "数据表[用户]数据['编码'='x']已存在！";
	private static final Column CODE = new DefaultColumn("code", "CODE_", "编码");
	private static final Column NAME = new DefaultColumn("name", "NAME_", "名称");

	@Autowired
	private MapUniquePropertyValidator validator;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@BeforeEach
	void storedRow() {
		jdbcTemplate.update("delete from T_TEST_USER");
		jdbcTemplate.update("insert into T_TEST_USER (ID_, NAME_, CODE_, TENANT_ID_) values ('1', 'n', 'x', 't1')");
		// The bean keeps these flags between tests, so each test is put back in combined, insert
		// mode.
		validator.setSingleUniqueValue(false);
		validator.setUpdate(false);
	}

	@Test
	void duplicatesInsideOneCallAreAllReported() {
		// Two rows sharing y clash with each other, and each one is reported.
		assertEquals("数据表[用户]数据['编码'='y']已存在！,数据表[用户]数据['编码'='y']已存在！", validate(List.of(CODE), null, row("2", "a", "y"), row("3", "b", "y")));
	}

	@Test
	void rowWithoutAUniqueValueIsNotChecked() {
		Map<String, Object> noCode = row(null, "b", "x");
		// With the code key gone, this row is skipped, even though its code x would match the
		// stored row.
		noCode.remove("code");
		assertEquals("", validate(List.of(CODE), null, row(null, "a", "y"), noCode));
	}

	@Test
	void storedValueIsReportedForInsertAndForUpdateOfAnotherRow() {
		assertEquals(CODE_X_EXISTS, validate(List.of(CODE), null, row(null, "a", "x")));
		validator.setUpdate(true);
		assertEquals(CODE_X_EXISTS, validate(List.of(CODE), null, row("2", "a", "x")));
		validator.setUpdate(true);
		// Updating row 1 itself keeps its own code x without a clash, because the row with the
		// same id is not counted.
		assertEquals("", validate(List.of(CODE), null, row("1", "renamed", "x")));
	}

	@Test
	void singleUniqueModeChecksEachColumnAlone() {
		// Combined mode compares code and name together: (y, n) differs from the stored (x, n), so
		// it passes.
		assertEquals("", validate(List.of(CODE, NAME), null, row("2", "n", "y")));
		validator.setSingleUniqueValue(true);
		assertEquals("数据表[用户]数据['名称'='n']已存在！", validate(List.of(CODE, NAME), null, row("2", "n", "y")));
		// The same row passes again, so single mode held only for the call before.
		assertEquals("", validate(List.of(CODE, NAME), null, row("2", "n", "y")));
	}

	@Test
	void filterFieldLimitsTheRowsCompared() {
		// The filter limits the compared rows to tenant t2, which has no rows, so x is free.
		assertEquals("", validate(List.of(CODE), List.of(new DefaultQueryField("TENANT_ID_", "TENANT_ID_", QueryOP.EQUAL, "t2")), row(null, "a", "x")));
		assertEquals(CODE_X_EXISTS, validate(List.of(CODE), List.of(new DefaultQueryField("TENANT_ID_", "TENANT_ID_", QueryOP.EQUAL, "t1")), row(null, "a", "x")));
		// A filter column can be an SQL expression; LENGTH(CODE_) of x is 1, so the stored row
		// still counts.
		assertEquals(CODE_X_EXISTS, validate(List.of(CODE), List.of(new DefaultQueryField("LENGTH(CODE_)", "LENGTH(CODE_)", QueryOP.EQUAL, 1), new DefaultQueryField("TENANT_ID_", "TENANT_ID_", QueryOP.EQUAL, "t1")), row(null, "a", "x")));
	}

	@Test
	void singleUniqueModeFindsStoredValuesInBatchesOverTenRows() {
		validator.setSingleUniqueValue(true);
		Map[] rows = new Map[11];
		for (int i = 0; i < 10; i++) {
			rows[i] = row(null, "a" + i, "c" + i);
		}
		// The eleventh row carries the stored code, past the first ten rows.
		rows[10] = row(null, "b", "x");
		assertEquals(CODE_X_EXISTS, validate(List.of(CODE), null, rows));
	}

	@Test
	void valueClaimedByAnUnfinishedCallIsReported() throws Exception {
		guard(List.of(CODE), null);
		// No processAfterInvoke is called here, so z stays claimed by this unfinished call.
		assertFalse(validator.validate(List.of(row("2", "a", "z"))).hasError());
		// Runs on another thread, which sees z as taken by the unfinished call.
		assertEquals("数据表[用户]数据['编码'='z']已存在！", CompletableFuture.supplyAsync(() -> validate(List.of(CODE), null, row("3", "b", "z"))).get());
		validator.processAfterInvoke();
		// Once the claim is released, the same row passes.
		assertEquals("", validate(List.of(CODE), null, row("3", "b", "z")));
	}

	private String validate(List<Column> uniqueColumns, List<QueryField> filters, Map... rows) {
		guard(uniqueColumns, filters);
		try {
			return validator.validate(List.of(rows)).toString();
		} finally {
			validator.processAfterInvoke();
		}
	}

	private void guard(List<Column> uniqueColumns, List<QueryField> filters) {
		DefaultTable table = new DefaultTable();
		table.setName("T_TEST_USER");
		table.setComment("用户");
		// The table comment becomes the bracketed table name at the start of each message.
		validator.setValidation(MapUniquePropertyValidation.createMapUniquePropertyValidation(table, null, "user", "TestUser", uniqueColumns, filters));
		validator.setJdbcTemplate(jdbcTemplate);
	}

	/**
	 * Map.of refuses nulls, so the id, which may be null, is put in afterwards.
	 */
	private static Map<String, Object> row(String id, String name, String code) {
		Map<String, Object> row = new HashMap<String, Object>(Map.of("name", name, "code", code));
		row.put("id", id);
		return row;
	}
}
