package com.lc.ibps.api.base.page;

/**
 * <pre>
 * 描述：分页
 * </pre>
 */
public interface Page {
	/**
	 * Rows to skip before the page starts. DefaultPage returns the RowBounds offset here.
	 */
	int getStartIndex();

	int getPageSize();
}
