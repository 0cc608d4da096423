package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerIndexOperator;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IDialect;
import com.lc.ibps.base.framework.table.IIndexOperator;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <pre>
 * 描述：按数据库类型创建索引操作
 * </pre>
 */
public class IndexOperatorFactoryBean implements FactoryBean<IIndexOperator> {
	private String dbType;
	private ICommonDao<?> commonDao;
	private JdbcTemplate jdbcTemplate;
	private IDialect dialect;
	private BaseIndexOperator indexOperator;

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

	@Override
	public synchronized IIndexOperator getObject() {
		if (indexOperator == null) {
			if ("mysql".equals(dbType)) {
				indexOperator = new MySQLIndexOperator();
			} else if ("sqlserver".equals(dbType)) {
				indexOperator = new SQLServerIndexOperator();
			} else {
				throw new BaseException("不支持的数据库类型：" + dbType);
			}
			indexOperator.setJdbcTemplate(jdbcTemplate);
			indexOperator.setCommonDao(commonDao);
			indexOperator.setDialect(dialect);
		}
		return indexOperator;
	}

	@Override
	public Class<?> getObjectType() {
		return IIndexOperator.class;
	}
}
