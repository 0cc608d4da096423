/*
 * A RowBounds copy that also answers the Page interface. For example, RowBounds(0, 10) gives start
 * index 0 and page size 10.
 */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.page.Page;

import org.apache.ibatis.session.RowBounds;

/**
 * <pre>
 * 描述：分页，即MyBatis的RowBounds
 * </pre>
 */
public class DefaultPage extends RowBounds implements Page {
	public DefaultPage(RowBounds rowBounds) {
		super(rowBounds.getOffset(), rowBounds.getLimit());
	}

	@Override
	public int getStartIndex() {
		return getOffset();
	}

	@Override
	public int getPageSize() {
		return getLimit();
	}
}
