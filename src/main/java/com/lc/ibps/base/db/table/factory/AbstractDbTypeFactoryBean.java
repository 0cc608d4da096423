/*
 * Base for Spring factory beans that build one database-specific product for the configured
 * dbType. Spring sets dbType and the shared JdbcTemplate, common DAO and dialect through the
 * setters. getObject then calls the subclass's create once and hands out the same instance
 * afterwards.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.base.BaseDbType;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IDialect;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <pre>
 * 描述：按数据库类型创建产品的FactoryBean基类，产品只创建一次
 * </pre>
 * @param <T> 产品类型
 */
public abstract class AbstractDbTypeFactoryBean<T> implements FactoryBean<T> {
	protected String dbType;
	protected ICommonDao<?> commonDao;
	protected JdbcTemplate jdbcTemplate;
	protected IDialect dialect;
	private T object;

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
	public synchronized T getObject() {
		// Synchronized lazy creation means concurrent first calls build one product. If create
		// throws, object stays null and the next call tries again.
		if (object == null) {
			object = create();
		}
		return object;
	}

	/**
	 * 按dbType创建产品，不支持的类型抛出unsupported()
	 */
	protected abstract T create();

	/**
	 * 给产品设置JdbcTemplate、通用Dao与方言
	 */
	protected <D extends BaseDbType> D init(D product) {
		product.setJdbcTemplate(jdbcTemplate);
		product.setCommonDao(commonDao);
		product.setDialect(dialect);
		return product;
	}

	/**
	 * Returned rather than thrown, so subclasses write throw unsupported() and the compiler still
	 * sees that branch end.
	 */
	protected BaseException unsupported() {
		return new BaseException("不支持的数据库类型：" + dbType);
	}
}
