/*
 * Runs read-only MyBatis statements for one entity type. Each statement id is the subclass's
 * namespace, a dot, and an operation key. Most calls first inject the database type into the
 * parameter object. The QueryFilter methods (count, list and query) build the same parameter map
 * in the same order: they add a tenant restriction, turn the filter into whereSql and orderBySql
 * entries, then run the statement, paged or unpaged. Subclasses supply getNamespace, and their
 * mapper must define every key passed to these methods.
 */
package com.lc.ibps.base.db.ddd.dao;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.persistence.dao.AbstractQueryDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Resource;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Generic over the primary key type PK and the persistent type P; each subclass binds one mapper
 * namespace through getNamespace.
 */
public abstract class MyBatisQueryDaoImpl<PK extends Serializable,P extends PO<PK>> extends AbstractQueryDao<PK,P> implements Serializable{
	/**
	 * Built from getClass() rather than the class literal, so log entries carry the concrete
	 * subclass name.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Resource
	protected SqlSessionTemplate sqlSessionTemplate;
	/**
	 * getTenantId and getTenantIds tolerate a missing context, but find and the filter methods
	 * call it directly, so it must be injected whenever tenancy is enabled.
	 */
	@Resource
	protected CurrentContext  currentContext;

	/**
	 * These suffixes follow the namespace and a dot; with namespace "a.B", OP_GET becomes the
	 * statement id "a.B.get".
	 */
	protected static final String OP_GET="get";
	protected static final String OP_GET_LAST="getLast";
	protected static final String OP_COUNT_ALL="countAll";
	protected static final String OP_FIND_BY_IDS="findByIds";
	protected static final String OP_FIND="find";
	protected static final String OP_FIND_IDS="findIds";
	protected static final String OP_QUERY="query";
	protected static final String OP_QUERY_IDS="queryIds";
	/**
	 * 获取当前租户ID
	 */
	protected String getTenantId(){
		// Stays null when no context is injected.
		String tenantId = null;
		if(null !=  currentContext){
			tenantId = currentContext.getCurrentTenantId();
		}
		return tenantId;
	}
	/**
	 * 获取当前租户IDS
	 */
	protected List<String> getTenantIds(){
		String tenantIds = null;
		if(null !=  currentContext){
			tenantIds = currentContext.getCurrentTenantIds();
		}
		// Returns null rather than an empty list when the ids are blank. Values are split on
		// commas without trimming: "t1,t2" gives [t1, t2] and "t1, t2" keeps " t2". The list from
		// Arrays.asList cannot change size.
		List<String> tenantIdArr = null;
		if (StringUtil.isNotBlank(tenantIds)) {
			tenantIdArr = Arrays.asList(tenantIds.split(","));
		}
		return tenantIdArr;
	}
	
	public abstract String getNamespace();
	
	@Override
	public P get(PK id){
		// The id goes through as the whole parameter object; addDbTypeParam only acts on
		// AbstractPo or Map, so a plain key gets no dbType.
		return this.getByKey(OP_GET, id);
	}
	@Override
	public P getLast() {
		return this.getByKey(OP_GET_LAST);
	}
	@Override
	public P getByKey(String sqlKey) {
		// Passes no parameters, so there is no dbType injection here.
		return sqlSessionTemplate.selectOne(getNamespace() + "." + sqlKey);
	}
	@Override
	public P getByKey(String sqlKey, Object params) {
		this.addDbTypeParam(params);
		
		return sqlSessionTemplate.selectOne(getNamespace() + "." + sqlKey, params);
	}

	public Integer countAll() {
		
		// countAll and count share the OP_COUNT_ALL statement; only count passes parameters.
		return sqlSessionTemplate.selectOne(getNamespace() + "." + OP_COUNT_ALL);
	}

	public Integer count(Object params) {
		this.addDbTypeParam(params);
		
		return sqlSessionTemplate.selectOne(getNamespace() + "." + OP_COUNT_ALL, params);
	}

	public Integer countByKey(String sqlKey, Object params) {
		this.addDbTypeParam(params);
		
		return sqlSessionTemplate.selectOne(getNamespace() + "." + sqlKey, params);
	}

	public Integer countByQueryFilter(String sqlKey, QueryFilter queryFilter) {
		// This map belongs to the filter and is changed in place: dbType, whereSql and orderBySql
		// are added, so reusing the filter carries them into the next call.
		Map<String, Object> params = queryFilter.getParams();
		this.addDbTypeParam(params);
		
		// 租户标识，默认字段
		boolean hasTenantId = false;
		String field="TENANT_ID_";
		// Case-insensitive check on the keys; if the caller already supplies a TENANT_ID_ key in
		// any case, no automatic tenant clause is added.
		for (Entry<String, Object> entry : params.entrySet()) {
			if (field.equalsIgnoreCase(entry.getKey())) {
				hasTenantId = true;
				break;
			}
		}
		// In tenant mode, a missing user throws. Super users stay unrestricted. Any other user
		// gets an IN clause over their comma-separated tenant ids, and a blank id string throws.
		if (AppUtil.isTenant()  && !hasTenantId) {
			if (currentContext.getCurrentUser() == null) {
				throw new BaseException("用户未登录！");
			}
			if (!currentContext.getCurrentUser().isSuper()) {
				String value = currentContext.getCurrentTenantIds();
				if (StringUtil.isBlank(value)) {
					throw new BaseException("用户无组织，无法获取租户信息");
				}
				// Appended to the filter's own clause list before getSql is rendered below, so it
				// shows up in whereSql. It also stays in the filter afterwards.
				queryFilter.getFieldLogic().getWhereClauses().add(new DefaultQueryField("("+field+")", "("+field+")", QueryOP.IN, value));
			}
		}
		
		String dynamicWhereSql = queryFilter.getFieldLogic().getSql();
		// Joins defaultWhere to the filter SQL with " and ": "a=1" plus "b=2" gives "a=1 and b=2".
		// With no filter SQL, defaultWhere alone is used.
		String defaultWhere = params.containsKey("defaultWhere") ? params.get("defaultWhere").toString() : "";
		if (StringUtil.isNotEmpty(defaultWhere)) {
			dynamicWhereSql = StringUtil.isNotEmpty(dynamicWhereSql) ? dynamicWhereSql + " and " + defaultWhere : defaultWhere;
		}
		// whereSql is only put when non-empty, so the mapper must cope with it being absent.
		if (StringUtil.isNotEmpty(dynamicWhereSql)) {
			params.put("whereSql", dynamicWhereSql);
		}

		if (BeanUtils.isNotEmpty(queryFilter.getFieldSortList())) {
			StringBuffer sb = new StringBuffer();
			for (FieldSort fieldSort : queryFilter.getFieldSortList()) {
				sb.append(fieldSort.getField()).append(" ").append(fieldSort.getDirection()).append(",");
			}
			// Drops the trailing comma: sorts name ASC and id DESC give "name ASC,id DESC".
			sb.deleteCharAt(sb.length()-1);
			params.put("orderBySql", sb.toString());
		}
		// Counts are never paged, even when the filter carries a page.
		return sqlSessionTemplate.selectOne(getNamespace() + "." + sqlKey, params);
	}


	public Object getOne(String sqlKey, Object params) {
		this.addDbTypeParam(params);
		return sqlSessionTemplate.selectOne(getNamespace() + "." + sqlKey, params);
	}

	public List<P> findAll(){
		// Runs OP_QUERY with null parameters, so no dbType and no tenant restriction apply.
		return sqlSessionTemplate.selectList(this.getNamespace() + "." + OP_QUERY, null);
	}

	@SuppressWarnings("unchecked")
	public List<P> find() {
		
		// 租户标识，默认字段
		List<String> tenantIdArr = null;
		// tenantIdArr stays null when tenancy is off, for super users, or when the context's ids
		// are blank; the OP_FIND statement receives that null.
		if (AppUtil.isTenant()) {
			if (currentContext.getCurrentUser() == null) {
				throw new BaseException("用户未登录！");
			}
			if (!currentContext.getCurrentUser().isSuper()) {
				tenantIdArr=getTenantIds();
			}
		}
		
		return sqlSessionTemplate.selectList(this.getNamespace() + "." + OP_FIND, b().a("tenantIds",tenantIdArr).p());
	}


	public List<P> findAllIds(Object params) {
		this.addDbTypeParam(params);
		
		return sqlSessionTemplate.selectList(this.getNamespace() + "." + OP_FIND_IDS, params);
	}

	public List<P> findAll(Object params) {
		this.addDbTypeParam(params);
		
		return sqlSessionTemplate.selectList(this.getNamespace() + "." + OP_FIND, params);
	}

	public List<P> findPaged(Page page) {
		// The Page must actually be a DefaultPage, or the cast throws ClassCastException; it is
		// passed where selectList expects RowBounds.
		return sqlSessionTemplate.selectList(this.getNamespace() + "." + OP_FIND, null,(DefaultPage)page);
	}

	public List<P> findIdsPaged(Object params, Page page) {
		this.addDbTypeParam(params);
		
		return sqlSessionTemplate.selectList(this.getNamespace() + "." + OP_FIND_IDS, params, (DefaultPage)page);
	}

	public List<P> findPaged(Object params,Page page){
		this.addDbTypeParam(params);
		
		return sqlSessionTemplate.selectList(this.getNamespace() + "." + OP_FIND, params, (DefaultPage)page);
	}

	@SuppressWarnings("unchecked")
	public List<P> findByIds(List<PK> ids){
		// An empty list returns a new empty ArrayList without touching the database.
		if(ids.size()>0){
			return sqlSessionTemplate.selectList(this.getNamespace() + "." + OP_FIND_BY_IDS, b().a("ids", ids).p());
		}
		return new ArrayList<P>();
	}

	@SuppressWarnings("unchecked")
	public List<P> findByKey(String sqlKey) {
		// No parameters, so no dbType injection.
		return sqlSessionTemplate.selectList(getNamespace() + "." + sqlKey);
	}

	public List<P> findByKey(String sqlKey, Object params) {
		return findByKey(sqlKey, params, null);
	}

	@SuppressWarnings("unchecked")
	public List<P> findByKey(String sqlKey, Object params, Page page) {
		this.addDbTypeParam(params);
		sqlKey = getNamespace() + "." + sqlKey;
		// A null page means unpaged. Otherwise a plain RowBounds skips startIndex rows and returns
		// at most pageSize rows: startIndex 20 and pageSize 10 give rows 21 to 30.
		if (page == null) {
			return sqlSessionTemplate.selectList(sqlKey, params);
		}else {
			return sqlSessionTemplate.selectList(sqlKey, params, new RowBounds(page.getStartIndex(), page.getPageSize()));
		}
	}

	/**
	 * Returns an untyped list for statements whose result type is not P.
	 */
	public List<?> findList(String sqlKey) {
		return findList(sqlKey, null);
	}

	public List<?> findList(String sqlKey, Object params) {
		return findList(sqlKey, params, null);
	}

	public List<?> findList(String sqlKey, Object params, Page page) {
		this.addDbTypeParam(params);
		sqlKey = getNamespace() + "." + sqlKey;
		if (page == null) {
			return sqlSessionTemplate.selectList(sqlKey, params);
		}else {
			return sqlSessionTemplate.selectList(sqlKey, params, new RowBounds(page.getStartIndex(), page.getPageSize()));
		}
	}
	

	/**
	 * Same tenant, where and sort steps as countByQueryFilter, followed by optional paging.
	 */
	public List<?> findListByQueryFilter(String sqlKey, QueryFilter queryFilter) {
		Map<String, Object> params = queryFilter.getParams();
		this.addDbTypeParam(params);
		
		// 租户标识，默认字段
		boolean hasTenantId = false;
		String field="TENANT_ID_";
		for (Entry<String, Object> entry : params.entrySet()) {
			if (field.equalsIgnoreCase(entry.getKey())) {
				hasTenantId = true;
				break;
			}
		}
		if (AppUtil.isTenant()  && !hasTenantId) {
			if (currentContext.getCurrentUser() == null) {
				throw new BaseException("用户未登录！");
			}
			if (!currentContext.getCurrentUser().isSuper()) {
				String value = currentContext.getCurrentTenantIds();
				if (StringUtil.isBlank(value)) {
					throw new BaseException("用户无组织，无法获取租户信息");
				}
				queryFilter.getFieldLogic().getWhereClauses().add(new DefaultQueryField("("+field+")", "("+field+")", QueryOP.IN, value));
			}
		}
		
		String dynamicWhereSql = queryFilter.getFieldLogic().getSql();
		String defaultWhere = params.containsKey("defaultWhere") ? params.get("defaultWhere").toString() : "";
		if (StringUtil.isNotEmpty(defaultWhere)) {
			dynamicWhereSql = StringUtil.isNotEmpty(dynamicWhereSql) ? dynamicWhereSql + " and " + defaultWhere : defaultWhere;
		}
		if (StringUtil.isNotEmpty(dynamicWhereSql)) {
			params.put("whereSql", dynamicWhereSql);
		}

		if (BeanUtils.isNotEmpty(queryFilter.getFieldSortList())) {
			StringBuffer sb = new StringBuffer();
			for (FieldSort fieldSort : queryFilter.getFieldSortList()) {
				sb.append(fieldSort.getField()).append(" ").append(fieldSort.getDirection()).append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			params.put("orderBySql", sb.toString());
		}
		
		// The filter's page is copied into a new DefaultPage, so the caller's Page object is not
		// the one passed to MyBatis.
		if (queryFilter.getPage() == null) {
			return sqlSessionTemplate.selectList(getNamespace() + "." + sqlKey, params);
		}
		DefaultPage p = new DefaultPage(new RowBounds(queryFilter.getPage().getStartIndex(), queryFilter.getPage().getPageSize()));
		return sqlSessionTemplate.selectList(getNamespace() + "." + sqlKey, params, p);
	}

	public List<P> query(String sqlKey) {
		return query(sqlKey, null, null);
	}

	public List<P> query(String sqlKey, Object params) {
		return query(sqlKey, params, null);
	}

	public List<P> query(String sqlKey, Object params, Page page) {
		this.addDbTypeParam(params);
		
		// Paged calls wrap the bounds in DefaultPage, unlike findByKey and findList, which pass a
		// bare RowBounds.
		if (page == null) {
			return sqlSessionTemplate.selectList(getNamespace() + "." + sqlKey, params);
		}
		DefaultPage p = new DefaultPage(new RowBounds(page.getStartIndex(), page.getPageSize()));
		return sqlSessionTemplate.selectList(getNamespace() + "." + sqlKey, params, p);
	}

	public List<P> queryIdsByQueryFilter(QueryFilter queryFilter){
		 // Shares the whole filter pipeline and only swaps in the OP_QUERY_IDS statement.
		 return queryByQueryFilter(OP_QUERY_IDS,queryFilter);
	}

	public List<P> queryByQueryFilter(QueryFilter queryFilter) {
		 return queryByQueryFilter(OP_QUERY,queryFilter);
	}
	
	/**
	 * The central filter query, used by both queryByQueryFilter overloads; its tenant, where, sort
	 * and page handling match findListByQueryFilter.
	 */
	public List<P> queryByQueryFilter(String sqlKey, QueryFilter queryFilter) {
		Map<String, Object> params = queryFilter.getParams();
		this.addDbTypeParam(params);
		
		// 租户标识，默认字段
		boolean hasTenantId = false;
		String field="TENANT_ID_";
		for (Entry<String, Object> entry : params.entrySet()) {
			if (field.equalsIgnoreCase(entry.getKey())) {
				hasTenantId = true;
				break;
			}
		}
		if (AppUtil.isTenant()  && !hasTenantId) {
			if (currentContext.getCurrentUser() == null) {
				throw new BaseException("用户未登录！");
			}
			if (!currentContext.getCurrentUser().isSuper()) {
				String value = currentContext.getCurrentTenantIds();
				if (StringUtil.isBlank(value)) {
					throw new BaseException("用户无组织，无法获取租户信息");
				}
				queryFilter.getFieldLogic().getWhereClauses().add(new DefaultQueryField("("+field+")", "("+field+")", QueryOP.IN, value));
			}
		}
		
		String dynamicWhereSql = queryFilter.getFieldLogic().getSql();
		String defaultWhere = params.containsKey("defaultWhere") ? params.get("defaultWhere").toString() : "";
		if (StringUtil.isNotEmpty(defaultWhere)) {
			dynamicWhereSql = StringUtil.isNotEmpty(dynamicWhereSql) ? dynamicWhereSql + " and " + defaultWhere : defaultWhere;
		}
		if (StringUtil.isNotEmpty(dynamicWhereSql)) {
			params.put("whereSql", dynamicWhereSql);
		}
		
		if (BeanUtils.isNotEmpty(queryFilter.getFieldSortList())) {
			StringBuffer sb = new StringBuffer();
			for (FieldSort fieldSort : queryFilter.getFieldSortList()) {
				sb.append(fieldSort.getField()).append(" ").append(fieldSort.getDirection()).append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			params.put("orderBySql", sb.toString());
		}

		if (queryFilter.getPage() == null) {
			return sqlSessionTemplate.selectList(getNamespace() + "." + sqlKey, params);
		}
		DefaultPage p = new DefaultPage(new RowBounds(queryFilter.getPage().getStartIndex(), queryFilter.getPage().getPageSize()));
		return sqlSessionTemplate.selectList(getNamespace() + "." + sqlKey, params, p);
	}

	public List<P>  queryAll() {
		
		// Null parameters pass through addDbTypeParam unchanged, because instanceof is false for
		// null.
		return query(OP_QUERY,null,null);
	}

	public List<P> query(Object params) {
		
		return query(OP_QUERY,params,null);
	}

	public List<P> query(Object params, Page page) {
		return query(OP_QUERY,params,page);
	}
	
	
	
	/**
	 * 注入数据库类型参数到参数对象中。
	 * 
	 * @see DbUtil
	 * 
	 * @param params
	 */
	private void addDbTypeParam(Object params) {
		// Any other parameter type, including a plain key, list or null, is left untouched.
		if (params instanceof AbstractPo) {
			addDbTypeParamByPo((AbstractPo) params);
		} else if (params instanceof Map) {
			// Unchecked cast: the map must accept String keys and must allow changes, or put
			// fails.
			addDbTypeParamByMap((Map<String, Object>) params);
		}
	}

	private void addDbTypeParamByPo(AbstractPo po) {
		// The JdbcTemplate is looked up in the application context on every call, and the type
		// comes from its data source, not from sqlSessionTemplate.
		JdbcTemplate jdbcTemplate = AppUtil.getBean(JdbcTemplate.class);
		try {
			String dbtype = DbUtil.getDbTypeByDataSource(jdbcTemplate.getDataSource());
			po.setDbType(dbtype);
		} catch (SQLException e) {
			// On SQLException the warning is logged and the query goes ahead, so the PO keeps any
			// earlier dbType.
			logger.warn("{}", e.getMessage(), e);
		}
	}

	private void addDbTypeParamByMap(Map<String, Object> params) {
		JdbcTemplate jdbcTemplate = AppUtil.getBean(JdbcTemplate.class);
		try {
			String dbtype = DbUtil.getDbTypeByDataSource(jdbcTemplate.getDataSource());
			// Statements read the type under the key "dbType"; after a SQLException the key is
			// left unset or keeps an earlier value.
			params.put("dbType", dbtype);
		} catch (SQLException e) {
			logger.warn("{}", e.getMessage(), e);
		}
	}
}
