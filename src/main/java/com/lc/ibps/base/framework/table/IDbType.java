package com.lc.ibps.base.framework.table;

/**
 * <pre>
 * 描述：与数据库类型相关的操作
 * </pre>
 */
public interface IDbType {
	void setDialect(IDialect dialect);
}
