/*
 * Mutable bean that implements Table. It holds a table name, a comment and the ordered list of its
 * columns.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 描述：表
 * </pre>
 */
public class DefaultTable implements Table {
	private String name;
	private String comment;
	/**
	 * Starts as an empty ArrayList, so getColumnList returns null only after setColumnList(null).
	 * The live list is returned, so callers can add columns to it directly.
	 */
	private List<Column> columnList = new ArrayList<Column>();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public List<Column> getColumnList() {
		return columnList;
	}

	public void setColumnList(List<Column> columnList) {
		this.columnList = columnList;
	}
}
