/*
 * Builds table metadata through DatabaseFactory, then injects the shared JdbcTemplate, common DAO
 * and dialect through init.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.framework.table.ITableMeta;

/**
 * <pre>
 * 描述：按数据库类型创建表元数据
 * </pre>
 */
public class TableMetaFactoryBean extends AbstractDbTypeFactoryBean<ITableMeta> {
	@Override
	protected ITableMeta create() {
		return init(DatabaseFactory.getTableMetaByDbType(dbType));
	}

	@Override
	public Class<?> getObjectType() {
		return ITableMeta.class;
	}
}
