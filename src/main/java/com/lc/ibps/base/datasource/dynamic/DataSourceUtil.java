/*
 * Looks up DataSource beans by bean name through the context stored in AppUtil.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.AppUtil;

import javax.sql.DataSource;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * <pre>
 * 描述：数据源，别名即数据源Bean的名称
 * </pre>
 */
public class DataSourceUtil {
	/**
	 * 默认数据源别名：Spring Boot的数据源Bean
	 */
	private static final String DEFAULT_DS_ALIAS = "dataSource";

	public static String getDefaultDsAlias() {
		return DEFAULT_DS_ALIAS;
	}

	/**
	 * 按别名取数据源，未知别名为null
	 */
	public static DataSource getDataSourceByAlias(String alias) {
		// A missing bean and a bean of another type both give null. Other bean creation errors
		// still propagate.
		try {
			Object bean = AppUtil.getBean(alias);
			return bean instanceof DataSource ? (DataSource) bean : null;
		} catch (NoSuchBeanDefinitionException e) {
			return null;
		}
	}
}
