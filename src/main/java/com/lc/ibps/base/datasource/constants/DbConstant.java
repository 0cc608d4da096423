package com.lc.ibps.base.datasource.constants;

/**
 * <pre>
 * 描述：数据库常量
 * </pre>
 */
public class DbConstant {
	/**
	 * 建表脚本的类路径目录，如 db/mysql/ddl
	 */
	public static String getDirAutoDDLSQL(String dbType) {
		// dbType is inserted unchanged, so it must match the folder name, e.g. "mysql".
		return "db/" + dbType + "/ddl";
	}

	/**
	 * 初始数据脚本的类路径目录，如 db/mysql/dml
	 */
	public static String getDirAutoDMLSQL(String dbType) {
		return "db/" + dbType + "/dml";
	}
}
