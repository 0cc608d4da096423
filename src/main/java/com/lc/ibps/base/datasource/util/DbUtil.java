/*
 * Resolves the database type, either from configuration or by asking a live connection for its
 * product name.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * <pre>
 * 描述：数据库类型：mysql、oracle、postgres、sqlserver
 * </pre>
 */
public class DbUtil {
	/**
	 * 当前配置的数据库类型（db.dbType，默认mysql）
	 */
	public static String getCurDBtype() {
		return AppUtil.getProperty("db.dbType", "mysql");
	}

	/**
	 * 由连接的元数据取得数据库类型
	 */
	public static String getDbTypeByDataSource(DataSource dataSource) throws SQLException {
		String productName;
		// The connection is borrowed only to read metadata, and try-with-resources closes it.
		try (Connection connection = dataSource.getConnection()) {
			productName = connection.getMetaData().getDatabaseProductName().toLowerCase();
		}
		// Substring checks run on the lowercased name, so MariaDB reports as mysql and Microsoft
		// SQL Server as sqlserver. Any other product returns its lowercased name unchanged.
		if (productName.contains("mysql") || productName.contains("mariadb")) {
			return "mysql";
		}
		if (productName.contains("postgresql")) {
			return "postgres";
		}
		if (productName.contains("oracle")) {
			return "oracle";
		}
		if (productName.contains("sql server")) {
			return "sqlserver";
		}
		return productName;
	}
}
