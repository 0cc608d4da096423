/*
 * Gives the SQL Server parts of table metadata. It supplies the query that counts base tables in
 * the current database, and it maps the generic column types to SQL Server column types.
 */
package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.table.model.Column;

/**
 * <pre>
 * 描述：SQL Server表元数据，以当前库为范围。
 * </pre>
 */
public class SQLServerTableMeta extends BaseTableMeta {
	@Override
	protected String getCountTablesSql() {
		return "select count(*) from information_schema.tables where table_type = 'BASE TABLE'";
	}

	@Override
	public String getColumnType(Column column) {
		switch (column.getColumnType()) {
			case "varchar":
				return "nvarchar(" + column.getCharLen() + ")";
			case "number":
				// Precision is the integer digits plus the decimal digits. For example, intLen 10
				// and decimalLen 2 give numeric(12,2).
				return "numeric(" + (column.getIntLen() + column.getDecimalLen()) + "," + column.getDecimalLen() + ")";
			case "int":
				// int always becomes bigint, and intLen is ignored.
				return "bigint";
			case "date":
			case "datetime":
				return "datetime";
			case "clob":
				return "nvarchar(max)";
			case "blob":
				return "varbinary(max)";
			default:
				// Any other type name ends here. A null type never gets this far, because a switch
				// on a null String throws NullPointerException.
				throw new BaseException("不支持的字段类型：" + column.getColumnType());
		}
	}
}
