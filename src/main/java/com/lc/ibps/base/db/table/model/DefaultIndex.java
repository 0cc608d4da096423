/*
 * Mutable bean that implements Index. It holds the table name, index name, comment and the ordered
 * column names. SQLServerIndexOperator joins those names into the column list of its statement.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Index;

import java.util.List;

/**
 * <pre>
 * 描述：索引
 * </pre>
 */
public class DefaultIndex implements Index {
	private String tableName;
	private String indexName;
	private String indexComment;
	/**
	 * Stays null until it is set. The list is kept by reference, so later changes the caller makes
	 * to it appear here too. The order of the names is the column order of the index.
	 */
	private List<String> columnList;

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	@Override
	public String getIndexComment() {
		return indexComment;
	}

	@Override
	public void setIndexComment(String indexComment) {
		this.indexComment = indexComment;
	}

	@Override
	public List<String> getColumnList() {
		return columnList;
	}

	@Override
	public void setColumnList(List<String> columnList) {
		this.columnList = columnList;
	}
}
