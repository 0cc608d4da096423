/*
 * Base for paging dialects, whose subclasses write the offset and limit text into a query.
 */
package com.lc.ibps.base.db.mybatis;

import com.lc.ibps.base.framework.table.IDialect;

/**
 * <pre>
 * 描述：分页方言基类
 * </pre>
 */
public abstract class Dialect implements IDialect {
	/**
	 * 以数字本身作占位符生成分页语句
	 */
	@Override
	public String getLimitString(String sql, int offset, int limit) {
		// For example, offset 20 and limit 10 pass "20" and "10" as the placeholders, so the
		// numbers appear literally in the SQL.
		return getLimitString(sql, offset, Integer.toString(offset), limit, Integer.toString(limit));
	}

	/**
	 * 生成分页语句，offsetPlaceholder与limitPlaceholder写入语句中
	 */
	public abstract String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder);
}
