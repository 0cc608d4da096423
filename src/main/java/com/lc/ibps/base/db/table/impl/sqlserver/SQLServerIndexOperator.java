/*
 * Builds a SQL Server CREATE INDEX statement from an Index and passes it to the inherited execute,
 * putting the index, table and each column name in square brackets.
 */
package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.framework.table.model.Index;

/**
 * <pre>
 * 描述：SQL Server索引操作。
 * </pre>
 */
public class SQLServerIndexOperator extends BaseIndexOperator {
	@Override
	public void createIndex(Index index) {
		// The join puts "],[" between names, so columns [A, B] give "[A],[B]". An empty list gives
		// "[]".
		String columns = "[" + String.join("],[", index.getColumnList()) + "]";
		execute("CREATE INDEX [" + index.getIndexName() + "] ON [" + index.getTableName() + "] (" + columns + ")");
	}
}
