/*
 * Builds the index operator for dbType. Only mysql and sqlserver are supported, and init injects
 * the shared JdbcTemplate, common DAO and dialect before the operator is returned.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerIndexOperator;
import com.lc.ibps.base.framework.table.IIndexOperator;

/**
 * <pre>
 * 描述：按数据库类型创建索引操作
 * </pre>
 */
public class IndexOperatorFactoryBean extends AbstractDbTypeFactoryBean<IIndexOperator> {
	@Override
	protected IIndexOperator create() {
		if ("mysql".equals(dbType)) {
			return init(new MySQLIndexOperator());
		}
		if ("sqlserver".equals(dbType)) {
			return init(new SQLServerIndexOperator());
		}
		throw unsupported();
	}

	@Override
	public Class<?> getObjectType() {
		return IIndexOperator.class;
	}
}
