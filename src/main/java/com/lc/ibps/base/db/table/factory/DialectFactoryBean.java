package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.mybatis.dialect.MySQLDialect;
import com.lc.ibps.base.db.mybatis.dialect.OracleDialect;
import com.lc.ibps.base.db.mybatis.dialect.PostgreSQLDialect;
import com.lc.ibps.base.db.mybatis.dialect.SQLServer2005Dialect;

import org.springframework.beans.factory.FactoryBean;

/**
 * <pre>
 * 描述：按数据库类型创建分页方言，sqlserver为可任意偏移分页的SQLServer2005Dialect
 * </pre>
 */
public class DialectFactoryBean implements FactoryBean<Dialect> {
	private String dbType;
	private Dialect dialect;

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	@Override
	public synchronized Dialect getObject() {
		if (dialect == null) {
			dialect = create();
		}
		return dialect;
	}

	private Dialect create() {
		switch (dbType) {
			case "mysql":
				return new MySQLDialect();
			case "oracle":
				return new OracleDialect();
			case "postgres":
				return new PostgreSQLDialect();
			case "sqlserver":
				return new SQLServer2005Dialect();
			default:
				throw new BaseException("不支持的数据库类型：" + dbType);
		}
	}

	@Override
	public Class<?> getObjectType() {
		return Dialect.class;
	}
}
