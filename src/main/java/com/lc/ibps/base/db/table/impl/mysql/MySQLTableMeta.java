/*
 * MySQL table metadata: it counts tables in the connection's current schema and maps generic
 * column types to MySQL types.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.table.model.Column;

/**
 * <pre>
 * 描述：MySQL表元数据，以当前库（database()）为范围。
 * </pre>
 */
public class MySQLTableMeta extends BaseTableMeta {
	@Override
	protected String getCountTablesSql() {
		return "select count(*) from information_schema.tables where table_schema = database()";
	}

	@Override
	public String getColumnType(Column column) {
		switch (column.getColumnType()) {
			case "varchar":
				return "varchar(" + column.getCharLen() + ")";
			case "number":
				// Total digits are the integer plus the decimal length, so intLen 10 and
				// decimalLen 2 give decimal(12,2).
				return "decimal(" + (column.getIntLen() + column.getDecimalLen()) + "," + column.getDecimalLen() + ")";
			case "int":
				// Every int column becomes bigint, and date and datetime both map to datetime.
				return "bigint";
			case "date":
			case "datetime":
				return "datetime";
			case "clob":
				return "longtext";
			case "blob":
				return "longblob";
			default:
				throw new BaseException("不支持的字段类型：" + column.getColumnType());
		}
	}
}
