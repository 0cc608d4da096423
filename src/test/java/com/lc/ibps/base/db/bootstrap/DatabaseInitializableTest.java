/*
 * Integration test that starts the application against a freshly recreated database. It checks
 * that startup runs the table scripts and then the data scripts, that a second startup does not
 * add the data again, and that tenant mode creates nothing.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.TestApplication;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class DatabaseInitializableTest {
	/**
	 * Passed as a command-line argument, which overrides the configured datasource URL. The app
	 * then uses ibps_init, while the JdbcTemplate below connects to ibps_test and reaches
	 * ibps_init by qualified names.
	 */
	private static final String URL = "--spring.datasource.url=jdbc:mariadb://localhost:3306/ibps_init";
	private final JdbcTemplate jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://localhost:3306/ibps_test", "ibps", "ibps"));

	@BeforeEach
	void emptySchema() {
		// Dropping and recreating the database before each test gives every test an empty schema.
		jdbcTemplate.execute("drop database if exists ibps_init");
		jdbcTemplate.execute("create database ibps_init");
	}

	@Test
	void emptySchemaGetsTheTableScriptsThenTheDataScriptsOnce() {
		start();
		// After the first start, the table scripts have created three tables.
		assertEquals(3, countTables());
		start();
		// After the second start the row with VALUE_ 'yes' is still counted once, so the data
		// scripts did not run again.
		assertEquals(1, jdbcTemplate.queryForObject("select count(*) from ibps_init.T_TEST_DICT where VALUE_ = 'yes'", Integer.class));
	}

	@Test
	void tenantModeLeavesTheSchemaAlone() {
		start("--db.tenant.enabled=true");
		assertEquals(0, countTables());
	}

	private void start(String... args) {
		// ArrayUtils.add puts the URL after any extra arguments. close shuts the context, so the
		// next start builds a new one.
		new SpringApplicationBuilder(TestApplication.class).run(ArrayUtils.add(args, URL)).close();
	}

	private int countTables() {
		return jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema = 'ibps_init'", Integer.class);
	}
}
