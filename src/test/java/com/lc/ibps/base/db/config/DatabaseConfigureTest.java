/*
 * Boots the application with db.dbType=mysql and checks that the database layer matches that type.
 * It covers the dialect, table metadata, index and table operators, a live JdbcTemplate, the
 * MyBatis session factory and template, the transaction template, both unique-property validators,
 * the tenant context and id generation. A second test checks that the factory beans reject a
 * database type they do not know.
 */
package com.lc.ibps.base.db.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.id.UniqueIdUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.mybatis.dialect.MySQLDialect;
import com.lc.ibps.base.db.table.factory.DialectFactoryBean;
import com.lc.ibps.base.db.table.factory.TableOperatorFactoryBean;
import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableMeta;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableOperator;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest(properties = "db.dbType=mysql")
class DatabaseConfigureTest {
	@Autowired
	private ApplicationContext context;

	@Test
	void startsWithTheDatabaseLayerOfItsDbType() {
		assertInstanceOf(MySQLDialect.class, context.getBean(Dialect.class));
		assertInstanceOf(MySQLTableMeta.class, context.getBean(ITableMeta.class));
		assertInstanceOf(MySQLIndexOperator.class, context.getBean(IIndexOperator.class));
		assertInstanceOf(MySQLTableOperator.class, context.getBean(ITableOperator.class));
		// "select 1" returning 1 shows the JdbcTemplate reaches a live database.
		assertEquals(1, context.getBean(JdbcTemplate.class).queryForObject("select 1", Integer.class));
		assertNotNull(context.getBean(SqlSessionFactory.class).getConfiguration());
		// Two lookups returning different objects show that SqlSessionTemplate is not a singleton:
		// each getBean gives a new instance.
		assertNotSame(context.getBean(SqlSessionTemplate.class), context.getBean(SqlSessionTemplate.class));
		assertNotNull(context.getBean(JdbcTemplateProvider.class));
		assertNotNull(context.getBean(TransactionTemplate.class));
		// The same check for UniquePropertyValidator: each lookup yields a new instance.
		assertNotSame(context.getBean(UniquePropertyValidator.class), context.getBean(UniquePropertyValidator.class));
		assertNotNull(context.getBean(MapUniquePropertyValidator.class));
		assertNotNull(context.getBean(ITenantContext.class));
		// UniqueIdUtil is called statically. A non-null id shows that id generation works once
		// startup has finished.
		assertNotNull(UniqueIdUtil.getId());
	}

	@Test
	void factoriesKeyedByDbTypeRefuseAnUnknownOne() throws Exception {
		// The factory beans are built with new, outside the context, so only dbType is set.
		// getObject is where the type is checked.
		TableOperatorFactoryBean tableOperator = new TableOperatorFactoryBean();
		// "oracle" is refused by the table operator factory and "db2" by the dialect factory, both
		// with BaseException.
		tableOperator.setDbType("oracle");
		assertThrows(BaseException.class, tableOperator::getObject);
		DialectFactoryBean dialect = new DialectFactoryBean();
		dialect.setDbType("db2");
		assertThrows(BaseException.class, dialect::getObject);
	}
}
