/*
 * Creates MySQL indexes by building CREATE INDEX text and running it with the inherited execute.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.framework.table.model.Index;

/**
 * <pre>
 * 描述：MySQL索引操作。
 * </pre>
 */
public class MySQLIndexOperator extends BaseIndexOperator {
	@Override
	public void createIndex(Index index) {
		StringBuilder sql = new StringBuilder("CREATE INDEX ").append(index.getIndexName())
				.append(" ON ").append(index.getTableName())
				.append(" (").append(String.join(",", index.getColumnList())).append(")");
		if (StringUtil.isNotEmpty(index.getIndexComment())) {
			// Backslashes are doubled first, then quotes, so the comment it's a\b becomes 'it''s
			// a\\b' inside the literal.
			sql.append(" COMMENT '").append(index.getIndexComment().replace("\\", "\\\\").replace("'", "''")).append("'");
		}
		execute(sql.toString());
	}
}
