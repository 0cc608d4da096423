/*
 * Read-only view of a table definition: its name, comment and ordered columns.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * <pre>
 * 描述：表
 * </pre>
 */
public interface Table {
	String getName();

	String getComment();

	List<Column> getColumnList();
}
