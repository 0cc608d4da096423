/*
 * Builds the table operator for mysql or sqlserver. It wires the operator with the index operator
 * plus the shared JdbcTemplate, common DAO and dialect.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableOperator;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTableOperator;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableOperator;

/**
 * <pre>
 * 描述：按数据库类型创建表操作
 * </pre>
 */
public class TableOperatorFactoryBean extends AbstractDbTypeFactoryBean<ITableOperator> {
	/**
	 * Must be set before the first getObject call; the product is built once, so a later setter
	 * call does not reach it.
	 */
	private IIndexOperator indexOperator;

	public void setIndexOperator(IIndexOperator indexOperator) {
		this.indexOperator = indexOperator;
	}

	@Override
	protected ITableOperator create() {
		BaseTableOperator tableOperator;
		if ("mysql".equals(dbType)) {
			tableOperator = new MySQLTableOperator();
		} else if ("sqlserver".equals(dbType)) {
			tableOperator = new SQLServerTableOperator();
		} else {
			// The type is checked before any wiring, so an unsupported dbType fails without
			// touching indexOperator.
			throw unsupported();
		}
		tableOperator.setIndexOperator(indexOperator);
		return init(tableOperator);
	}

	@Override
	public Class<?> getObjectType() {
		return ITableOperator.class;
	}
}
