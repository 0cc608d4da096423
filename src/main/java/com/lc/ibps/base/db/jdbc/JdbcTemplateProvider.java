/*
 * Hands out JdbcTemplates by data-source alias and runs SQL through them. The injected template
 * serves the default alias, and other aliases are looked up once and then cached in a per-thread
 * map that child threads inherit and that remove clears. Queries, batch updates and auto-increment
 * inserts first pass their SQL through the tenant schema rewriter for the current tenant. The two
 * transaction methods pass their SQL unchanged to callback objects and rethrow any error those
 * return.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.lang.Nullable;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcTemplateProvider {
    private final static Logger LOGGER= LoggerFactory.getLogger(JdbcTemplateProvider.class);

    @Resource
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    private TransactionTemplate transactionTemplate;
    /**
     * 其他数据源的jdbcTemplate池（按线程）
     */
    private ThreadLocal<Map<String, JdbcTemplate>> jdbcTemplate4otherDsMap = new InheritableThreadLocal<Map<String, JdbcTemplate>>();

    public JdbcTemplateProvider() {
    }

    public JdbcTemplateProvider(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
    
    /**
     * Clears only the calling thread's cache, so the next getJdbcTemplate on this thread looks
     * every non-default alias up again.
     */
    public void remove(){
    	jdbcTemplate4otherDsMap.remove();
    }

    /**
     * Creates a ConcurrentHashMap on first access. Because the holder is an
     * InheritableThreadLocal, a thread started after this map exists gets a reference to the same
     * map, not a copy.
     */
    public Map<String, JdbcTemplate> getJdbcTemplate4otherDsMap() {
        if (jdbcTemplate4otherDsMap.get() == null) {
            Map<String, JdbcTemplate> map = new ConcurrentHashMap<String, JdbcTemplate>();
            jdbcTemplate4otherDsMap.set(map);
        }
        return jdbcTemplate4otherDsMap.get();
    }

    /**
     * An empty alias or the default alias, matched ignoring case, returns the injected template.
     * Any other alias, such as "ds2", is resolved through TableMetaUtil on the first call and
     * served from the thread's map after that.
     */
    public JdbcTemplate getJdbcTemplate(String dsAlias) {
        if ((!StringUtil.isEmpty(dsAlias)) && (!DataSourceUtil.getDefaultDsAlias().equalsIgnoreCase(dsAlias))) {
            Map<String, JdbcTemplate> map = getJdbcTemplate4otherDsMap();
            if (map.containsKey(dsAlias)) {
                return map.get(dsAlias);
            } else {
                JdbcTemplate jdbcTemplateOther = TableMetaUtil.getJdbcTemplateByDsAlias(dsAlias);
                map.put(dsAlias, jdbcTemplateOther);
                return jdbcTemplateOther;
            }
        } else {
            return jdbcTemplate;
        }
    }
    
	/**
	 * The SQL is rewritten for the current tenant before it is prepared, and the statement must
	 * yield a single generated key, whose value is narrowed to int.
	 */
	public int insertAndGetAutoIncrementId(final JdbcTemplate jdbcTemplate, final String insertSql,final Object [] values){
		LOGGER.debug("before insert sql={}",insertSql);
		 final String insertSqlAfter=TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), insertSql);
		 LOGGER.debug("after insert sql={}",insertSqlAfter);
	     KeyHolder keyHolder = new GeneratedKeyHolder();  
	     jdbcTemplate.update(new PreparedStatementCreator() {  
	        @Override  
	        public PreparedStatement createPreparedStatement(Connection con) throws SQLException {  
	            PreparedStatement ps= con.prepareStatement(insertSqlAfter, Statement.RETURN_GENERATED_KEYS);  
	            // Binds values in order to 1-based JDBC parameters: values {"a", 5} set parameter
	            // 1 to "a" and parameter 2 to 5.
	            for (int i = 0; i <=values.length-1; i++) {  
	            	 ps.setObject(i+1, values[i]);
	            }  
	            return ps;  
	        }  
	    }, keyHolder);  
	   
	     LOGGER.debug("ID={}",keyHolder.getKey().intValue());
	     return  keyHolder.getKey().intValue();
	}

	/**
	 * Runs on the injected default template with no tenant rewriting. The callback marks rollback
	 * and returns the Throwable instead of throwing it, so a non-null result is rethrown here
	 * inside a RuntimeException.
	 */
	public void executeSqlInTranscation(String sql,List<Object[]> args) {
		Throwable result =transactionTemplate.execute(new TransactionCallbackForSql(jdbcTemplate,sql,args));
		if(null!=result){
			throw new RuntimeException(result);
		}
	}

	/**
	 * All entries of the map run in one transaction, so a failure in any statement rolls back
	 * every one of them.
	 */
	public void executeSqlsInTranscation(Map<String, List<Object[]>> sqls) {
		Throwable result =transactionTemplate.execute(new TransactionCallbackForSqls(jdbcTemplate,sqls));
		if(null!=result){
			throw new RuntimeException(result);
		}
	}
	
	public void batchUpdate(String sql, List<Object[]> args){
		batchUpdate(jdbcTemplate, sql, args);
	}	
	/**
	 * Rewrites the SQL for the current tenant, then runs it once per argument array.
	 */
	public void batchUpdate(JdbcTemplate jdbcTemplate,String sql, List<Object[]> args){
		sql=TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		jdbcTemplate.batchUpdate(sql, args);
	}
	
	public SqlRowSet queryForRowSet(String sql,@Nullable Object... args){
		return queryForRowSet(jdbcTemplate, sql, args);
	}
	
	/**
	 * Rewrites the SQL for the current tenant before querying.
	 */
	public SqlRowSet queryForRowSet(JdbcTemplate jdbcTemplate, String sql,@Nullable Object... args){
		sql=TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		return jdbcTemplate.queryForRowSet(sql, args);
	}
	
	public <R> List<R> query(RowMapper<R> r, String sql,@Nullable Object... args){
		return query(jdbcTemplate, r, sql, args);
	}
	
	public <R> List<R> query(JdbcTemplate jdbcTemplate,RowMapper<R> r, String sql,@Nullable Object... args){
		sql=TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		return jdbcTemplate.query(sql, args,r);
	}
}
