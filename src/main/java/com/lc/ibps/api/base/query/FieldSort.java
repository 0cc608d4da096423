/*
 * Immutable sort key made of a column name and a direction string, which DefaultQueryFilter
 * collects in its sort list. The direction is not checked here.
 */
package com.lc.ibps.api.base.query;

/**
 * <pre>
 * 描述：排序字段，方向为ASC或DESC
 * </pre>
 */
public class FieldSort {
	private final String field;
	private final String direction;

	public FieldSort(String field, String direction) {
		this.field = field;
		this.direction = direction;
	}

	public String getField() {
		return field;
	}

	public String getDirection() {
		return direction;
	}
}
