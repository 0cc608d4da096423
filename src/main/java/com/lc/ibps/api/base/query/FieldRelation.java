/*
 * Logical connectives between conditions; value() yields the SQL keyword that DefaultFieldLogic
 * puts between joined conditions.
 */
package com.lc.ibps.api.base.query;

/**
 * <pre>
 * 描述：条件之间的关系
 * </pre>
 */
public enum FieldRelation {
	AND("AND"), OR("OR");

	private final String value;

	FieldRelation(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
