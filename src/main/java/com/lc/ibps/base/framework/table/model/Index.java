/*
 * Describes an index as a table name, an index name, a comment and ordered column names. It has
 * setters so a caller can fill one in place.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * <pre>
 * 描述：索引
 * </pre>
 */
public interface Index {
	String getTableName();

	void setTableName(String tableName);

	String getIndexName();

	void setIndexName(String indexName);

	String getIndexComment();

	void setIndexComment(String indexComment);

	/**
	 * The order of this list is the column order of the index.
	 */
	List<String> getColumnList();

	void setColumnList(List<String> columnList);
}
