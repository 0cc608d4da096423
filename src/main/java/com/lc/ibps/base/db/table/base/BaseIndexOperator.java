/*
 * Base for index operators: it inherits the injected JdbcTemplate and runs DDL after rewriting it
 * for the current tenant.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * 索引基类。
 * 
 */
public abstract class BaseIndexOperator extends BaseDbType implements IIndexOperator {
	protected ITableMeta tableMeta;

	@Override
	public ITableMeta getTableMeta() {
		// Looked up from the application context on every call.
		return AppUtil.getBean(ITableMeta.class);
	}

	protected void execute(String sql) {
		// The tenant schema DDL utility rewrites the statement using the current tenant id and
		// provider id before JdbcTemplate runs it.
		sql =  TenantUtil.TenantSchemaDdlUtil.getSchemaDdlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		this.jdbcTemplate.execute(sql);
	}
	
}
