package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.ITableMeta;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <pre>
 * 描述：按数据库类型创建表元数据
 * </pre>
 */
public class TableMetaFactoryBean implements FactoryBean<ITableMeta> {
	private String dbType;
	private ICommonDao<?> commonDao;
	private JdbcTemplate jdbcTemplate;
	private BaseTableMeta tableMeta;

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setCommonDao(ICommonDao<?> commonDao) {
		this.commonDao = commonDao;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public synchronized ITableMeta getObject() {
		if (tableMeta == null) {
			tableMeta = DatabaseFactory.getTableMetaByDbType(dbType);
			tableMeta.setJdbcTemplate(jdbcTemplate);
			tableMeta.setCommonDao(commonDao);
		}
		return tableMeta;
	}

	@Override
	public Class<?> getObjectType() {
		return ITableMeta.class;
	}
}
