/*
 * Row mapper that hands each row to Spring's ColumnMapRowMapper, which builds a
 * LinkedCaseInsensitiveMap keyed by column label. One delegate is reused across rows.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;

/**
 * <pre>
 * 描述：一行为 列标签 → 值 的Map（按列名取值时不分大小写）。
 * </pre>
 */
@SuppressWarnings("rawtypes")
public class MapRowMapper implements RowMapper<Map> {
	private final ColumnMapRowMapper columnMapRowMapper = new ColumnMapRowMapper();

	@Override
	public Map mapRow(ResultSet rs, int rowNum) throws SQLException {
		return columnMapRowMapper.mapRow(rs, rowNum);
	}
}
