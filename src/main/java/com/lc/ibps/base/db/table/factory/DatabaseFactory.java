/*
 * Picks the table metadata class for a type string, matched exactly and case-sensitively. Only
 * mysql and sqlserver are known; anything else throws BaseException. Each call creates a new
 * instance, which TableMetaFactoryBean then wires.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableMeta;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTableMeta;

/**
 * <pre>
 * 描述：按数据库类型创建表元数据
 * </pre>
 */
public class DatabaseFactory {
	public static BaseTableMeta getTableMetaByDbType(String dbType) {
		if ("mysql".equals(dbType)) {
			return new MySQLTableMeta();
		}
		if ("sqlserver".equals(dbType)) {
			return new SQLServerTableMeta();
		}
		throw new BaseException("不支持的数据库类型：" + dbType);
	}
}
