/*
 * Stand-in for SQL Server, which does not run here: a JdbcTemplate that records each statement
 * (execute, batchUpdate) and each query (queryForRowSet) instead of running them; a query finds
 * no rows. The SQL Server DDL tests give it to SQLServerTableOperator and its index operator.
 */
package com.lc.ibps.stub;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSet;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class RecordingJdbcTemplate extends JdbcTemplate {
	private final List<String> statements = new ArrayList<String>();
	private final List<String> queries = new ArrayList<String>();

	public List<String> getStatements() {
		return statements;
	}

	public List<String> getQueries() {
		return queries;
	}

	@Override
	public void execute(String sql) {
		statements.add(sql);
	}

	@Override
	public int[] batchUpdate(String... sql) {
		statements.addAll(List.of(sql));
		// The counts here are all zero, whereas Spring's JdbcTemplate returns the driver's row
		// counts.
		return new int[sql.length];
	}

	@Override
	public SqlRowSet queryForRowSet(String sql) {
		queries.add(sql);
		try {
			CachedRowSet noRows = RowSetProvider.newFactory().createCachedRowSet();
			noRows.setMetaData(new RowSetMetaDataImpl());
			return new ResultSetWrappingSqlRowSet(noRows);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
