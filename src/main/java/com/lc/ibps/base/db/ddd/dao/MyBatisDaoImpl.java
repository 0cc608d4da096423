/*
 * Generic MyBatis DAO base class. A subclass supplies the namespace, and each statement is
 * addressed as namespace + "." + key, such as "create", "update" or "remove". Single writes call
 * the uniqueness validator first, tag the log MDC with the operation, log the parameters as JSON
 * and then run through the SqlSessionTemplate. Batch writes either send one JDBC batch built from
 * the mapped statement's SQL or queue rows on a BATCH-executor SqlSession that is committed once.
 * Before insert or update, AbstractPo entities get their audit fields filled in. Every validated
 * path calls processAfterInvoke in a finally block.
 */
package com.lc.ibps.base.db.ddd.dao;

import cn.hutool.core.util.ReflectUtil;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.persistence.dao.AbstractDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.saas.context.TenantContext;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 基于MyBatis的Dao操作基类。
 * @param <PK>
 * @param <T>
 */
public abstract class MyBatisDaoImpl<PK extends Serializable, T extends PO<PK>> extends AbstractDao<PK, T> implements Serializable{
	/**
	 * Because the logger is made from getClass(), each subclass logs under its own name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass()); //日志
	@Resource
	protected SqlSessionFactory sqlSessionFactory;
	@Resource
	protected SqlSessionTemplate sqlSessionTemplate;

	@Resource
	protected JdbcTemplate jdbcTemplate;
	
	@Resource
    protected JdbcTemplateProvider jdbcTemplateProvider;

	@Resource
	protected CurrentContext currentContext;

	/**
	 * Statement IDs are built from this value. For example, "a.UserDao" with key "create" becomes
	 * "a.UserDao.create".
	 */
	public abstract String getNamespace();
	
	@Resource
	protected UniquePropertyValidator uniquePropertyValidator;

	/**
	 * 获取唯一性验证处理器。
	 * @return	UniquePropertyValidator
	 */
	@Override
	public UniquePropertyValidator getUniquePropertyValidator() {
		return this.uniquePropertyValidator;
	}
	
	
	/**
	 * OP_DATA plus an operation gives the MDC values "data.create", "data.update" and
	 * "data.remove".
	 */
	protected final static String OP_DATA = "data.";

	protected final static String OP_DELETE = "remove";

	protected final static String OP_UPDTE = "update";
	
	protected final static String OP_CREATE = "create";

	/**
	 * @see com.lc.ibps.base.framework.persistence.dao.AbstractDao#create(com.lc.ibps.base.framework.persistence.entity.PO)
	 */
	@Override
	public void create(final T entity) {
		// Audit fields are filled before validation, so the validator already sees the generated
		// id.
		this.setCreateFix(entity);
		createByKey(OP_CREATE, entity);
	}
	
	/**
	 * <pre>
	 * 创建新对象。CREATE操作
	 * </pre>
	 */
	public void createByKey(String sqlKey, final Object params) {
		try {
			// The validator receives the parameters wrapped in a one-element array.
			ValidationErrors errors = this.uniquePropertyValidator.validate(new Object[]{params});
			if (null != errors && errors.hasError()) {
				throw new BaseException(errors.toString());
			}

			Map<String, String> outContextMap = new HashMap<String, String>();
			outContextMap.put("operation", (OP_DATA+OP_CREATE));
			LogUtil.setMDC(outContextMap);

			// 正常日志
			logger.debug("{}", JacksonUtil.toJsonString(params));

			sqlSessionTemplate.insert(getNamespace() + "." + sqlKey, params);
		}catch (Exception e) {
			// Every failure, including the validation BaseException thrown above, is wrapped in
			// another BaseException.
			throw new BaseException(e);
		}finally{
			this.uniquePropertyValidator.processAfterInvoke();
		}
	}



	/**
	 * <pre>
	 * 以Jdbc的结构进行批量创建
	 * </pre>
	 */
	public void createJdbcBatch(final List<T> entitys) {
		try {

			MappedStatement mappedStatement = this.sqlSessionFactory.getConfiguration()
					.getMappedStatement(getNamespace() + "." + OP_CREATE);
			// The SQL is taken once with a null parameter object and reused for every row. Its ?
			// placeholders are matched by position to the parameter mappings.
			BoundSql boundSql = mappedStatement.getBoundSql(null);
			String sql = boundSql.getSql();

			// boundCreate fills in audit fields while it builds the rows, so this happens before
			// validation here.
			List<Object[]> args = boundCreate(entitys, boundSql, sql);

			ValidationErrors errors = this.uniquePropertyValidator.validate(new Object[]{entitys});
			if (null != errors && errors.hasError()) {
				throw new BaseException(errors.toString());
			}
			
			// One Object[] row per entity is sent as a single JDBC batch.
			jdbcTemplateProvider.batchUpdate(sql, args);
		}catch (Exception e) {
			throw new BaseException(e);
		}finally{
			this.uniquePropertyValidator.processAfterInvoke();
		}
	}

	/**
	 * @param entitys
	 * @param boundSql
	 * @param sql
	 * @return
	 */
	private List<Object[]> boundCreate(final List<T> entitys, BoundSql boundSql, String sql) {
		// For each entity, it reads by reflection the field named by each parameter mapping, in
		// placeholder order. For example, mappings [id, name] give the row {entity.id,
		// entity.name}.
		logger.debug("mappedStatement create sql ==> {}", sql);
		List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
		List<Object[]> args = new ArrayList<>();
		int sz = entitys.size();
		T entity;
		for (int i = 0; i < sz; i++) {
			entity = entitys.get(i);	
			setCreateFix(entity);
			Object[] arg = new Object[parameterMappings.size()];
			int j = 0;
			for (ParameterMapping parameterMapping : parameterMappings) {
				Object value = ReflectUtil.getFieldValue(entity, parameterMapping.getProperty());
				arg[j++] = value;
			}						
			args.add(arg);
		}
		return args;
	}

	/**
	 * 通过Mybatis批量创建对象
	 * @param entitys	对象
	 */
	public void createMybatisBatch(List<T> entitys) {
		// The BATCH executor queues the inserts until commit. Any failure, validation included,
		// rolls back, and the session is always closed.
		SqlSession sqlSession = this.sqlSessionFactory.openSession(ExecutorType.BATCH);
		try {
			ValidationErrors errors = this.uniquePropertyValidator.validate(new Object[]{entitys});
			if (null != errors && errors.hasError()) {
				throw new BaseException(errors.toString());
			}
			
            int sz = entitys.size();
            T entity;
            for (int i = 0; i < sz; i++) {
            	entity = entitys.get(i);
            	// Here audit fields are filled after validation, unlike the JDBC batch path.
            	setCreateFix(entity);
                createByKey(sqlSession, OP_CREATE, entity);
            }
            sqlSession.commit();
		}catch (Exception e) {
			sqlSession.rollback();
			throw new BaseException(e);
		}finally{
			sqlSession.close();
			this.uniquePropertyValidator.processAfterInvoke();
		}
	}

	/**
	 * @param sqlSession
	 * @param sqlKey
	 * @param params
	 */
	private void createByKey(SqlSession sqlSession, final String sqlKey, final Object params) {
		// This overload uses the caller's session and does no validation or exception wrapping.
		// createMybatisBatch handles both.
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", (OP_DATA+OP_CREATE));
		LogUtil.setMDC(outContextMap);

		// 正常日志
		logger.debug("{}", JacksonUtil.toJsonString(params));

		sqlSession.insert(getNamespace() + "." + sqlKey, params);
	}
	
	/**
     * 设置创建时补充字段
     * @param entity
     */
	private void setCreateFix(T entity){
		// Only AbstractPo entities are changed, and only empty fields are filled. For example, an
		// id of "  " is blank and gets a new one from idGenerator, while a non-null non-String id
		// is kept. The user, IP and tenant are set only when a CurrentContext is injected,
		// although the tenant id comes from TenantContext.
		if (entity instanceof AbstractPo) {
			AbstractPo<PK> po = (AbstractPo<PK>) entity;
			
			if (po.getId() == null || (po.getId() instanceof String && StringUtil.isBlank(po.getId()+ "") )) {
				po.setId(idGenerator.getId());
			}
			if (po.getCreateTime() == null) {
				po.setCreateTime(new Date());
			}

			if (StringUtil.isEmpty(po.getCreateBy()) && currentContext != null) {
				po.setCreateBy(currentContext.getCurrentUserId());
			}

			if (StringUtil.isEmpty(po.getIp()) && currentContext != null) {
				po.setIp(currentContext.getCurrentUserIp());
			}

			if (StringUtil.isEmpty(po.getTenantId()) && currentContext != null) {
				po.setTenantId(TenantContext.getCurrentTenantId());
			}

			/**
			 * 获取当前数据源数据库类型
			 */
			String dbtype= null;
			try {
				// 判断数据库是否是Postgres数据库
				dbtype = DbUtil.getDbTypeByDataSource(jdbcTemplate.getDataSource());
				if(dbtype.equals("postgres")){
					po.setDbType(dbtype);
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(),e);
			}


		}
	}
	

	


	/**
	 * @see com.lc.ibps.base.framework.persistence.dao.AbstractDao#update(com.lc.ibps.base.framework.persistence.entity.PO)
	 */
	@Override
	public void update(final T entity) {
		this.setUpdateFix(entity);
		// Update fields are set before updateByKey validates and runs the "update" statement.
		updateByKey(OP_UPDTE, entity);
	}

	/**
	 * <pre>
	 * 更新对象
	 * </pre>
	 */
	public void updateByKey(final String sqlKey, final Object params) {
		try {
			// The validator is switched to update mode before it validates.
			this.uniquePropertyValidator.setUpdate(true);
			ValidationErrors errors = this.uniquePropertyValidator.validate(new Object[]{params});
			if (null != errors && errors.hasError()) {
				throw new BaseException(errors.toString());
			}

			Map<String, String> outContextMap = new HashMap<String, String>();
			outContextMap.put("operation", (OP_DATA+OP_UPDTE));
			LogUtil.setMDC(outContextMap);
			logger.debug("after:{}", JacksonUtil.toJsonString(params));
			sqlSessionTemplate.update(getNamespace() + "." + sqlKey, params);
		}catch (Exception e) {
			throw new BaseException(e);
		}finally{
			this.uniquePropertyValidator.processAfterInvoke();
		}
	}

	/**
	 * <pre>
	 * 以Jdbc的结构进行批量更新
	 * </pre>
	 */
	public void updateJdbcBatch(final List<T> entitys) {
		try {
			MappedStatement mappedStatement = this.sqlSessionFactory.getConfiguration()
					.getMappedStatement(getNamespace() + "." + OP_UPDTE);
			BoundSql boundSql = mappedStatement.getBoundSql(null);
			String sql = boundSql.getSql();

			// bound fills in update fields on each entity before validation, just as boundCreate
			// does for create.
			List<Object[]> args = bound(entitys, boundSql, sql);

			this.uniquePropertyValidator.setUpdate(true);
			ValidationErrors errors = this.uniquePropertyValidator.validate(new Object[]{entitys});
			if (null != errors && errors.hasError()) {
				throw new BaseException(errors.toString());
			}

			jdbcTemplateProvider.batchUpdate(sql, args);
		}catch (Exception e) {
			throw new BaseException(e);
		}finally{
			this.uniquePropertyValidator.processAfterInvoke();
		}
	}

	/**
	 * @param entitys
	 * @param boundSql
	 * @param sql
	 * @return
	 */
	private List<Object[]> bound(final List<T> entitys, BoundSql boundSql, String sql) {
		logger.debug("mappedStatement update sql ==> {}", sql);
		List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
		List<Object[]> args = new ArrayList<>();
		int sz = entitys.size();
		T entity;
		for (int i = 0; i < sz; i++) {
			entity = entitys.get(i);	
			setUpdateFix(entity);
			Object[] arg = new Object[parameterMappings.size()];
			int j = 0;
			for (ParameterMapping parameterMapping : parameterMappings) {
				Object value = ReflectUtil.getFieldValue(entity, parameterMapping.getProperty());
				arg[j++] = value;
			}						
			args.add(arg);
		}
		return args;
	}

	/**
	 * 通过Mybatis批量更新
	 * @param entitys
	 */
	public void updateMybatisBatch(List<T> entitys) {
		// Same flow as createMybatisBatch: validate, queue every update, then commit once, rolling
		// back on any failure.
		SqlSession sqlSession = this.sqlSessionFactory.openSession(ExecutorType.BATCH);
		try {
			this.uniquePropertyValidator.setUpdate(true);
			ValidationErrors errors = this.uniquePropertyValidator.validate(new Object[]{entitys});
			if (null != errors && errors.hasError()) {
				throw new BaseException(errors.toString());
			}
			
            for (T entity : entitys) {
            	setUpdateFix(entity);
            	// Update fields are filled after validation on this path.
            	updateByKey(sqlSession, OP_UPDTE, entity);
            }
            
            sqlSession.commit();
		}catch (Exception e) {
			sqlSession.rollback();
			throw new BaseException(e);
		}finally{
			sqlSession.close();
			this.uniquePropertyValidator.processAfterInvoke();
		}
	}

	/**
	 * @param sqlSession
	 * @param sqlKey
	 * @param params
	 */
	private void updateByKey(SqlSession sqlSession, final String sqlKey, final Object params) {
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", (OP_DATA+OP_UPDTE));
		LogUtil.setMDC(outContextMap);
		logger.debug("after:{}", JacksonUtil.toJsonString(params));
		sqlSession.update(getNamespace() + "." + sqlKey, params);
	}
	
	/**
     * 设置更新时补充字段
     * @param entity	实体
     */
	private void setUpdateFix(T entity){
		// Unlike the create fill, updateTime is always replaced. updateBy and ip are overwritten
		// whenever a context exists, even if they are already set.
		if (entity instanceof AbstractPo) {
			AbstractPo<PK> po = (AbstractPo<PK>) entity;
			po.setUpdateTime(new Date());
			if (currentContext != null) {
				po.setUpdateBy(currentContext.getCurrentUserId());
				po.setIp(currentContext.getCurrentUserIp());
			}

			/**
			 * 获取当前数据源数据库类型
			 */
			String dbtype= null;
			try {
				// 判断数据库是否是Postgres数据库
				dbtype = DbUtil.getDbTypeByDataSource(jdbcTemplate.getDataSource());
				if(dbtype.equals("postgres")){
					po.setDbType(dbtype);
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(),e);
			}

		}
	}
	
	/**
	 * @see com.lc.ibps.base.framework.persistence.dao.AbstractDao#delete(java.io.Serializable)
	 */
	@Override
	public void delete(final PK id) {
		// deleteByKey sets the same MDC tag and debug log again.
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", (OP_DATA+OP_DELETE));
		LogUtil.setMDC(outContextMap);
		logger.debug("{}", JacksonUtil.toJsonString(id));

		deleteByKey(OP_DELETE, id);
	}

	/**
	 * <pre>
	 * 删除对象
	 * </pre>
	 */
	public void deleteByKey(String sqlKey, Object params) {
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", (OP_DATA+OP_DELETE));
		LogUtil.setMDC(outContextMap);

		logger.debug("{}", JacksonUtil.toJsonString(params));

		// Deletes skip the uniqueness validator and do not wrap exceptions.
		sqlSessionTemplate.delete(getNamespace() + "." + sqlKey, params);
	}
	
	/**
	 * @see com.lc.ibps.base.framework.persistence.dao.AbstractDao#deleteByIds(java.io.Serializable[])
	 */
	@Override
	public void deleteByIds(final PK... ids) {
		// A null array does nothing. Otherwise each id is deleted by its own statement through
		// delete.
		if (ids == null) {
			return;
		}
		for (PK id : ids) {
			this.delete(id);
		}
	}
}
