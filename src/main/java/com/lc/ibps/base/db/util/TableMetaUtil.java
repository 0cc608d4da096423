/*
 * Resolves a configured data source by its alias and wraps it for JDBC work, either as a bare
 * JdbcTemplate or as a table-metadata object chosen by the data source's database type with a
 * JdbcTemplate attached. Both methods treat a missing data source as an error and rethrow every
 * failure as a DataSourceException whose message carries the alias.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class TableMetaUtil {
	/**
	 * 根据数据源别名获取数据源对应JdbcTemplate
	 */
	public static JdbcTemplate getJdbcTemplateByDsAlias(String dsAlias) {
		DataSource ds = null;
		try {
			ds = DataSourceUtil.getDataSourceByAlias(dsAlias);
			if (null == ds) {
				// Thrown inside the try so the catch below rewraps it with the alias in the
				// message, like a lookup failure.
				throw new DataSourceException("数据源为空");
			}
		} catch (DataSourceException e) {
			throw new DataSourceException(dsAlias + " 此数据源无效，请检查配置", e);
		}
		return new JdbcTemplate(ds);
	}
	/**
	 * 根据数据源别名获取表元数据操作对象
	 * 
	 * @return 表元数据操作对象
	 */
	public static BaseTableMeta getTableMetaByDsAlias(String dsAlias) {
		BaseTableMeta meta = null;
		try {
			DataSource ds = DataSourceUtil.getDataSourceByAlias(dsAlias);
			if (null == ds) {
				throw new DataSourceException("数据源为空");
			}
			// The metadata implementation is picked from the database type read off the data
			// source, so each alias gets the variant matching its own database.
			meta = DatabaseFactory.getTableMetaByDbType(DbUtil.getDbTypeByDataSource(ds));
			// The metadata object runs its queries through this template, so it is bound to the
			// same data source the type was read from.
			meta.setJdbcTemplate(new JdbcTemplate(ds));
		} catch (DataSourceException e) {
			throw new DataSourceException(dsAlias + " 此数据源无效，请检查配置", e);
		} catch (SQLException e) {
			throw new DataSourceException(dsAlias + " 此数据源无效，请检查配置", e);
		} catch (Exception e) {
			throw new DataSourceException(dsAlias + " 此数据源无效，请检查配置", e);
		}
		return meta;
	}
}
