/*
 * Builds the paging dialect for dbType, covering mysql, oracle, postgres and sqlserver.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.mybatis.dialect.MySQLDialect;
import com.lc.ibps.base.db.mybatis.dialect.OracleDialect;
import com.lc.ibps.base.db.mybatis.dialect.PostgreSQLDialect;
import com.lc.ibps.base.db.mybatis.dialect.SQLServer2005Dialect;

/**
 * <pre>
 * 描述：按数据库类型创建分页方言，sqlserver为可任意偏移分页的SQLServer2005Dialect
 * </pre>
 */
public class DialectFactoryBean extends AbstractDbTypeFactoryBean<Dialect> {
	@Override
	protected Dialect create() {
		// dbType must be set before getObject, because a String switch on null throws
		// NullPointerException. Unknown names throw the BaseException from unsupported().
		switch (dbType) {
			case "mysql":
				// Dialects get no init call, so no JdbcTemplate or DAO is injected into them.
				return new MySQLDialect();
			case "oracle":
				return new OracleDialect();
			case "postgres":
				return new PostgreSQLDialect();
			case "sqlserver":
				return new SQLServer2005Dialect();
			default:
				throw unsupported();
		}
	}

	@Override
	public Class<?> getObjectType() {
		return Dialect.class;
	}
}
