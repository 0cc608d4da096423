/*
 * Condition operators. op() gives the SQL operator text, so both IN kinds render as in.
 */
package com.lc.ibps.api.base.query;

/**
 * <pre>
 * 描述：查询操作符
 * IN的值为逗号分隔的字符串，INSTEAD_IN的值为集合
 * </pre>
 */
public enum QueryOP {
	EQUAL("="), IN("in"), INSTEAD_IN("in");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	public String op() {
		return op;
	}
}
