/*
 * Holds the collaborators that table and index operators share for running SQL: a JdbcTemplate, a
 * common DAO and a dialect, each injected through a setter and read by subclasses as protected
 * fields, plus the current database type taken from DbUtil.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IDbType;
import com.lc.ibps.base.framework.table.IDialect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库实现基本类。
 *
 */
public class BaseDbType implements IDbType {
	protected Logger logger =  LoggerFactory.getLogger(getClass());
	
    protected JdbcTemplate jdbcTemplate;
    
	protected ICommonDao<?> commonDao;
	
	protected Dialect dialect;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setCommonDao(ICommonDao<?> commonDao) {
		this.commonDao = commonDao;
	}
	
	@Override
	public void setDialect(IDialect dialect) {
		// The argument must be a Dialect instance, or the cast throws ClassCastException.
		this.dialect = (Dialect) dialect;
	}
	
	protected String getDbType(){
		return  DbUtil.getCurDBtype();
	}
}
