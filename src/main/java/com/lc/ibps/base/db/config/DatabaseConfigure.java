/*
 * Spring configuration for the database layer. It is active unless com.lc.db.mybatis.enabled is
 * set to a value other than "true". It builds one JdbcTemplate and a MyBatis session factory whose
 * XML config is picked by tenant mode. It also builds the dialect, table-meta, index and table
 * operator factory beans, each set up with db.dbType (default "mysql"), along with the startup
 * schema initializer, the uniqueness validators and ID generation. The dialect feeds the index
 * operator, and both feed the table operator. Several failures in wiring end the JVM through
 * System.exit(-1) rather than failing the bean.
 */
package com.lc.ibps.base.db.config;

import cn.hutool.core.io.resource.ResourceUtil;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.bootstrap.DatabaseInitializable;
import com.lc.ibps.base.db.id.DefaultIdGenerator;
import com.lc.ibps.base.db.id.UniqueIdUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.mybatis.CommonDao;
import com.lc.ibps.base.db.mybatis.spring.MybatisSqlSessionFactoryBean;
import com.lc.ibps.base.db.table.factory.DialectFactoryBean;
import com.lc.ibps.base.db.table.factory.IndexOperatorFactoryBean;
import com.lc.ibps.base.db.table.factory.TableMetaFactoryBean;
import com.lc.ibps.base.db.table.factory.TableOperatorFactoryBean;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.impl.DefaultTenantContext;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.impl.DefaultConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * <pre> 
 * 描述：ibps-base-db的Spring配置
 * </pre>
 */
@Configuration
@ConditionalOnProperty(prefix = "com.lc.db.mybatis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class DatabaseConfigure {
	/**
	 * Source of the db.dbType property, which the four factory-bean methods below read.
	 */
	@Autowired
	private Environment env;

    /**
     * <pre> 
     * 构建JdbcTemplate
     * </pre>
     * @param dataSource
     * @return
     */
    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource){
		// This single JdbcTemplate is shared by the table meta, the index and table operators, the
		// provider and the schema initializer.
		return new JdbcTemplate(dataSource);
	}
    
    /**
     * 构建sqlSessionFactory
     * @param dataSource
     * @return
     */
    @Bean
    public MybatisSqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) {
    	MybatisSqlSessionFactoryBean factory = new MybatisSqlSessionFactoryBean();
    	factory.setDataSource(dataSource);
    	try {
    		Resource configLocation = null;
    		// Tenant mode picks the SaaS MyBatis config. The mapping-all XML is the same in both
    		// modes.
    		if(TenantUtil.isTenantEnabled()){
    			configLocation = new FileUrlResource(ResourceUtil.getResource("conf/ibps-saas-base-db-config.xml"));
			}else {
				configLocation = new FileUrlResource(ResourceUtil.getResource("conf/ibps-base-db-config.xml"));
			}
			factory.setConfigLocation(configLocation);
        	// The mapping-all file is handed over as a one-element array.
        	Resource[] mappingAllLocation=new Resource[]{new FileUrlResource(ResourceUtil.getResource("conf/ibps-mapping-all.xml"))};
        	factory.setMappingAllLocation(mappingAllLocation);
		} catch (Exception e) {
			// A missing configuration resource is logged, then ends the JVM outright instead of
			// surfacing a bean creation error.
			LoggerFactory.getLogger(getClass()).error("加载MyBatis配置失败", e);
			System.exit(-1);//终止springboot启动类
		}
    	
        return factory;
    }
    
    /**
     * <pre> 
     * 构建SqlSessionTemplate
     * </pre>
     * @param sqlSessionFactory
     * @return
     */
    @Bean
	@Scope("prototype")
    public SqlSessionTemplate sqlSessionTemplate(MybatisSqlSessionFactoryBean sqlSessionFactory) {
    	// Because the scope is prototype, each injection point gets a new SqlSessionTemplate, but
    	// all of them wrap the SqlSessionFactory produced by the same factory bean. The trailing
    	// null return only satisfies the compiler after the catch.
    	try {
			return new SqlSessionTemplate(sqlSessionFactory.getObject());
		} catch (Exception e) {
			System.exit(-1);//终止springboot启动类
		}
    	
    	return null;
    }
    
    /**
     * <pre> 
     * 构建DatabaseInitializable
     * </pre>
     * @return
     */
    @Bean(initMethod = "initialize")
	@DependsOn("j2CacheUtil")
    public DatabaseInitializable databaseInitializable(){
   	 	// @DependsOn forces the j2CacheUtil bean to be created first, and initMethod then runs the
   	 	// schema scripts right after construction.
   	 	return new DatabaseInitializable();
	}

    /**
     * <pre> 
     * 构建CommonDao
     * </pre>
     * @return
     */
    @Bean
    public CommonDao<?> commonDao(){
   	 	return new CommonDao<>();
	}
    
    /**
     * 方言
     * @return
     */
    @Bean
    public DialectFactoryBean dialect() {
    	DialectFactoryBean factory = new DialectFactoryBean();
		// db.dbType falls back to "mysql". The same lookup is repeated in tableMeta, indexOperator
		// and tableOperator, so all four factories get the same type.
		String dbType=env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		return factory;
    }
    
    /**
     * 表元数据
     * @param jdbcTemplate
     * @param commonDao
     * @return
     */
    @Bean
    public TableMetaFactoryBean tableMeta(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao) {
    	TableMetaFactoryBean factory = new TableMetaFactoryBean();
		String dbType=env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		return factory;
    }
    
    /**
     * 索引语句处理类
     * @param jdbcTemplate
     * @param commonDao
     * @param dialect
     * @return
     */
    @Bean
    public IndexOperatorFactoryBean indexOperator(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao, DialectFactoryBean dialect) {
    	IndexOperatorFactoryBean factory = new IndexOperatorFactoryBean();
		String dbType=env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		try {
			// getObject builds the dialect product from its factory bean. If that fails, the JVM
			// exits.
			factory.setDialect(dialect.getObject());
		} catch (Exception e) {
			System.exit(-1);
		}
		return factory;
    }
    
    /**
     * 表相关语句处理类
     * @param jdbcTemplate
     * @param commonDao
     * @param dialect
     * @param indexOperator
     * @return
     */
    @Bean
    public TableOperatorFactoryBean tableOperator(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao, DialectFactoryBean dialect, IndexOperatorFactoryBean indexOperator) {
    	TableOperatorFactoryBean factory = new TableOperatorFactoryBean();
		String dbType=env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		try {
			// The index operator's product goes into the table operator, so the creation order is
			// dialect, then index operator, then table operator.
			factory.setIndexOperator(indexOperator.getObject());
			factory.setDialect(dialect.getObject());
		} catch (Exception e) {
			System.exit(-1);
		}
		return factory;
    }
    
    @Bean
    public JdbcTemplateProvider jdbcTemplateProvider(JdbcTemplate jdbcTemplate){
    	return new JdbcTemplateProvider(jdbcTemplate);
	}
    
    /**
     * 获取 TransactionTemplate 
     * 
     * @param transactionManager 使用基础平台公用的事务管理器
     * @return TransactionTemplate
     */
    @Bean
    public TransactionTemplate getTransactionTemplate(DataSourceTransactionManager transactionManager) {
    	// Needs a DataSourceTransactionManager bean, which this class does not declare.
    	return new TransactionTemplate(transactionManager);
	}

    /**
     * <pre> 
     * 默认校验唯一
     * </pre>
     * @param concurrentCollectionManager - 并发处理
     * @return
     */
	@Bean
	@Scope("prototype")
    public UniquePropertyValidator uniquePropertyValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager) {
    	// As a prototype, each DAO gets its own validator instance with its own update flag. All
    	// instances still share the single defaultConcurrentCollectionManager singleton, chosen by
    	// qualifier.
    	return new UniquePropertyValidator(concurrentCollectionManager);
    }
	
    /**
     * <pre> 
     * 默认校验唯一
     * </pre>
     * @param concurrentCollectionManager - 并发处理
     * @return
     */
	@Bean
	@Scope("prototype")
    public MapUniquePropertyValidator mapUniquePropertyValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager) {
    	return new MapUniquePropertyValidator(concurrentCollectionManager);
    }
	
	@Bean
	@Scope("prototype")
	public ITenantContext defaultTenantContext(){
		// Each lookup returns a new DefaultTenantContext.
		return new DefaultTenantContext();
	}

	/**
	 * <pre> 
	 * 供静态调用的Spring上下文，先于其他Bean取得
	 * </pre>
	 * @return
	 */
	@Bean
	public static AppUtil appUtil() {
		// Declaring the method static lets Spring create this bean without first instantiating the
		// configuration class.
		return new AppUtil();
	}

	/**
	 * <pre> 
	 * ID生成器
	 * </pre>
	 * @return
	 */
	@Bean
	@SuppressWarnings("deprecation")
	public IdGenerator idGenerator() {
		return new DefaultIdGenerator();
	}

	/**
	 * <pre> 
	 * 静态ID工具，取得ID生成器
	 * </pre>
	 * @param idGenerator
	 * @return
	 */
	@Bean
	@SuppressWarnings("deprecation")
	public UniqueIdUtil uniqueIdUtil(IdGenerator idGenerator) {
		UniqueIdUtil uniqueIdUtil = new UniqueIdUtil();
		// The static ID utility is given the IdGenerator bean through this setter.
		uniqueIdUtil.setIdGenerator(idGenerator);
		return uniqueIdUtil;
	}

	/**
	 * <pre> 
	 * 唯一校验共用的并发集合
	 * </pre>
	 * @return
	 */
	@Bean
	public IConcurrentCollectionManager defaultConcurrentCollectionManager() {
		// A singleton shared by both validator prototypes above.
		return new DefaultConcurrentCollectionManager();
	}
}
