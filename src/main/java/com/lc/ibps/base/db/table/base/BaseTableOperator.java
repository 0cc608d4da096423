/*
 * Base for table operators: it builds the shared parts of column DDL and sends every statement
 * through tenant-aware rewriting before JdbcTemplate runs it. Subclasses compose CREATE or ALTER
 * text and call setDefaultValue, which picks a DEFAULT clause by column type through overridable
 * hooks and then appends the nullability clause. Queries go through DML rewriting, while execute
 * and batchUpdate use DDL rewriting. batchUpdate also splits large batches into pages of a
 * configured size.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * 表基类。
 *
 */
public abstract class BaseTableOperator extends BaseDbType implements ITableOperator {
	protected ITableMeta tableMeta;
	protected IIndexOperator indexOperator;

	public void setIndexOperator(IIndexOperator indexOperator) {
		this.indexOperator = indexOperator;
	}

	public ITableMeta getTableMeta() {
		return AppUtil.getBean(ITableMeta.class);
	}

	/**
	 * Empty here, so on a subclass that does not override it the call returns without running any
	 * SQL.
	 */
	@Override
	public void addColumnBatch(String tableName, List< Column > columns) throws SQLException {
	}
	
	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
	}
	
	/**
	 * Appends a DEFAULT clause chosen by column type, then NULL or NOT NULL. Example: type int,
	 * default 0, isNull N gives " DEFAULT 0 NOT NULL ". Type varchar with default a'b gives "
	 * DEFAULT 'a''b'  NOT NULL ". A blank default goes to handlerException, which appends nothing
	 * here but may throw.
	 */
	protected void setDefaultValue(Column column, StringBuilder sqlBuilder){
		String columnName = column.getName();
		String defaultValue = column.getDefaultValue();
		LoggerFactory.getLogger(getClass()).debug("column {} is null {} default value is \"{}\" format value is \"{}\".", new Object[]{columnName, column.getIsNull(), defaultValue, column.getFormat()});
		if(StringUtil.isBlank(defaultValue)){
			handlerException(column, sqlBuilder);
		}else if("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())){
			setNumberDefaultValue(sqlBuilder, defaultValue);
		}else if("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())){
			setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
		}else{
			setOtherDefaultValue(sqlBuilder, defaultValue);
		}
        // Any value other than Y in any case, null included, yields NOT NULL.
        if("Y".equalsIgnoreCase(column.getIsNull())){
        	sqlBuilder.append(" NULL ");
        }else{
        	sqlBuilder.append(" NOT NULL ");
        }
	}
	
	/**
	 * Throws when a column is declared not null (N, any case) with no default, unless it is blob
	 * or clob. Nullable columns pass without output.
	 */
	protected void handlerException(Column column, StringBuilder sqlBuilder){
        if("N".equalsIgnoreCase(column.getIsNull()) && !"blob".equals(column.getColumnType()) && !"clob".equals(column.getColumnType())){
        	throw new BaseException("字段不允许为空时必须设置默认值！");
        }
	}
	
	/**
	 * Appended unquoted, so the value must already be a valid numeric literal.
	 */
	protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue){
		sqlBuilder.append(" DEFAULT ");
		sqlBuilder.append(defaultValue);
	}
	
	/**
	 * With quotes true the value is wrapped in single quotes with embedded quotes doubled. With
	 * false it is appended raw, as for expressions.
	 */
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes){
		sqlBuilder.append(" DEFAULT ");
		if(quotes){
			sqlBuilder.append("'");
			sqlBuilder.append(quoteLiteral(defaultValue));
			sqlBuilder.append("'");
		}else{
			sqlBuilder.append(defaultValue);
		}
	}
	
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue){
		sqlBuilder.append(" DEFAULT ");//default value should be quote sign
		sqlBuilder.append("'");
		sqlBuilder.append(quoteLiteral(defaultValue));
		sqlBuilder.append("' ");//default value should be quote sign
	}

	/**
	 * Doubles single quotes so the value stays one SQL string literal. Null passes through as
	 * null.
	 */
	private static String quoteLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Builds a single-column index named idx_<table>_<column>, so table t_order with column
	 * user_id gives idx_t_order_user_id. It delegates to the injected index operator, which must
	 * be set before this is called.
	 */
	protected void createIndex(Column column) throws SQLException{
        Index idx = new DefaultIndex();
        idx.setTableName(column.getTableName());
        idx.setIndexComment(column.getComment() + "-索引");
        idx.setIndexName("idx_" + column.getTableName() + "_" + column.getName());
        
        List<String> colList = new ArrayList<String>();
        colList.add(column.getName());
        idx.setColumnList(colList);
        indexOperator.createIndex(idx);
	}
	
	
	/**
	 * The DML utility rewrites the query for the current tenant and provider before it runs.
	 */
	protected  <T> T queryForObject(String sql, Class<T> requiredType) {
		sql =   TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(),  TenantUtil.getProviderId(), sql);
		 return jdbcTemplate.queryForObject(sql,  requiredType);
	}
	
 
	protected SqlRowSet queryForRowSet(String sql){
		sql =  TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		return this.jdbcTemplate.queryForRowSet(sql);
	}
	
    protected void execute(String sql) {
		sql =  TenantUtil.TenantSchemaDdlUtil.getSchemaDdlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		this.jdbcTemplate.execute(sql);
    }


	protected void batchUpdate(List<String> sqls) {
		batchUpdate( sqls.toArray(new String[sqls.size()]) );
	}


	/**
	 * The page size comes from business.table.batch.update.size and defaults to 1000. With 2500
	 * statements and size 1000, PageUtils splits them into pages, each sent as its own JDBC batch.
	 * With 1000 or fewer, a single batch is sent.
	 */
	protected void batchUpdate(String[] sqls) {
		int size = AppUtil.getProperty("business.table.batch.update.size", Integer.class, 1000); 
		if( sqls.length > size){
			List<String[]> allSqlPageDatas = PageUtils.getAllPageDatas(size,sqls);
			for(String[] sqlPageData : allSqlPageDatas){
				transferSchemaDdlSql(sqlPageData);
				jdbcTemplate.batchUpdate( sqlPageData );
			} 
		}else{
			transferSchemaDdlSql(sqls);
			jdbcTemplate.batchUpdate( sqls  );
		}
	}


	/**
	 * Rewrites the array in place, so afterwards the caller's array holds the tenant-adjusted SQL.
	 */
	private void transferSchemaDdlSql(String[] sqls) {
		int len = sqls.length;
		for(int i=0;i<len;i++){
			sqls[i] = TenantUtil.TenantSchemaDdlUtil.getSchemaDdlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sqls[i]);
		}
	}
}
