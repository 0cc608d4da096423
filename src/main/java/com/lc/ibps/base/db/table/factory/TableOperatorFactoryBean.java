package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableOperator;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTableOperator;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IDialect;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableOperator;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <pre>
 * 描述：按数据库类型创建表操作
 * </pre>
 */
public class TableOperatorFactoryBean implements FactoryBean<ITableOperator> {
	private String dbType;
	private ICommonDao<?> commonDao;
	private JdbcTemplate jdbcTemplate;
	private IDialect dialect;
	private IIndexOperator indexOperator;
	private BaseTableOperator tableOperator;

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setCommonDao(ICommonDao<?> commonDao) {
		this.commonDao = commonDao;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setDialect(IDialect dialect) {
		this.dialect = dialect;
	}

	public void setIndexOperator(IIndexOperator indexOperator) {
		this.indexOperator = indexOperator;
	}

	@Override
	public synchronized ITableOperator getObject() {
		if (tableOperator == null) {
			if ("mysql".equals(dbType)) {
				tableOperator = new MySQLTableOperator();
			} else if ("sqlserver".equals(dbType)) {
				tableOperator = new SQLServerTableOperator();
			} else {
				throw new BaseException("不支持的数据库类型：" + dbType);
			}
			tableOperator.setJdbcTemplate(jdbcTemplate);
			tableOperator.setCommonDao(commonDao);
			tableOperator.setDialect(dialect);
			tableOperator.setIndexOperator(indexOperator);
		}
		return tableOperator;
	}

	@Override
	public Class<?> getObjectType() {
		return ITableOperator.class;
	}
}
