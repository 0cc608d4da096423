/*
 * Exercises the tenant utilities that pick a tenant service through the service loader and rewrite
 * {{schema}} markers in SQL per tenant. One Spring context, started once, registers AppUtil over a
 * property source that wraps the static PROPERTIES map, so a test that changes the map changes the
 * live configuration. That is why the tenant-mode test restores the map in a finally block. The
 * tests expect SchemaTenantService, named by class, to turn tenant t1 into schema ibps_t1, while
 * the default service leaves SQL unchanged.
 */
package com.lc.ibps.base.db.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.base.db.tenant.spi.impl.DefaultSpiTenantService;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.SpiTenantUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDdlUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDmlUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class TenantUtilTest {
	private static final String SQL = "select * from {{schema}}.t_user";
	private static final String SCHEMA_SERVICE = SchemaTenantService.class.getName();
	/**
	 * Mutable copy, because Map.of is immutable and the tests add and remove keys at run time.
	 */
	private static final Map<String, Object> PROPERTIES = new HashMap<String, Object>(Map.of("spring.application.name", "app"));

	@BeforeAll
	static void start() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// addFirst gives these values precedence over every other source, and MapPropertySource
		// reads the map it wraps, so later puts are seen without a refresh.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", PROPERTIES));
		context.register(AppUtil.class);
		context.refresh();
	}

	@Test
	void servicesAreFoundThroughServiceLoader() {
		assertInstanceOf(DefaultSpiTenantService.class, SpiTenantUtil.loadDefault());
		assertInstanceOf(SchemaTenantService.class, SpiTenantUtil.loadByClassName(SCHEMA_SERVICE));
		// An unknown class name falls back to the default service rather than failing.
		assertInstanceOf(DefaultSpiTenantService.class, SpiTenantUtil.loadByClassName("no.such.Service"));
		assertInstanceOf(DefaultSpiTenantService.class, SpiTenantUtil.load());
	}

	@Test
	void sqlIsRewrittenByTenantIdOrNameThroughTheNamedService() {
		assertEquals("select * from ibps_t1.t_user", TenantSchemaDdlUtil.getSchemaDdlSqlByTenantIdClassName("t1", "app", SQL, SCHEMA_SERVICE));
		assertEquals("select * from ibps_t1.t_user", TenantSchemaDmlUtil.getSchemaDmlSqlByTenantNameClassName("t1", SQL, SCHEMA_SERVICE));
		assertEquals("ibps_t1", TenantSchemaUtil.getSchemaNameByClassName("t1", SCHEMA_SERVICE));
		// The real schema name is built from the application name passed in, giving app_t1 instead
		// of ibps_t1.
		assertEquals("app_t1", TenantSchemaUtil.getRealSchemaNameByClassName("t1", "app", SCHEMA_SERVICE));
		// by db type: the default service leaves the SQL as it is
		assertEquals(SQL, TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId("t1", "app", SQL));
		assertEquals(SQL, TenantSchemaDdlUtil.getSchemaDdlSqlByTenantName("t1", SQL));
	}

	@Test
	void blankTenantThrowsOnlyWhenAsked() {
		// A blank id counts as no tenant, and the variants that take no flag throw.
		BaseException e = assertThrows(BaseException.class, () -> TenantSchemaDmlUtil.getSchemaDmlSqlByTenantIdClassName(" ", "app", SQL, SCHEMA_SERVICE));
		assertEquals("当前不是租户", e.getMessage());
		// The trailing false turns the throw off, and the SQL comes back unchanged; with that flag
		// a null tenant yields an empty schema name.
		assertEquals(SQL, TenantSchemaDdlUtil.getSchemaDdlSqlByTenantIdClassName(" ", "app", SQL, SCHEMA_SERVICE, false));
		assertEquals("", TenantSchemaUtil.getSchemaNameByClassName(null, SCHEMA_SERVICE, false));
		// Outside tenant mode the db-type lookup uses the default service, which does not throw on
		// a null tenant.
		assertEquals(SQL, TenantSchemaDdlUtil.getSchemaDdlSqlByTenantId(null, "app", SQL));
	}

	@Test
	void tenantModeRefusesABlankTenantOrAMissingServiceUnlessIgnored() {
		// With tenant mode on, a blank tenant is an error even through the db-type lookup.
		PROPERTIES.putAll(Map.of("db.tenant.enabled", "true", "db.dbType", "schema-test"));
		try {
			assertEquals("当前不是租户", assertThrows(BaseException.class, () -> TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(" ", "app", SQL)).getMessage());
			PROPERTIES.put("db.dbType", "mysql");
			// In tenant mode a db type with no matching service makes load throw rather than fall
			// back.
			assertThrows(IllegalStateException.class, () -> SpiTenantUtil.load());
			// The ignore flag lets a missing tenant through, and the SQL is returned unchanged.
			PROPERTIES.put("db.tenant.no-tenant-ignore", "true");
			assertEquals(SQL, TenantSchemaDdlUtil.getSchemaDdlSqlByTenantId(null, "app", SQL));
		} finally {
			// Keeps only the application name, so later tests start outside tenant mode.
			PROPERTIES.keySet().retainAll(List.of("spring.application.name"));
		}
	}

	@Test
	void builderReplacesMarkersSkippingBlankPairs() {
		// Pairs with a blank key or a blank value are dropped, and for a repeated key the first
		// value wins: s1, not s2.
		OperatorParamter[] paramters = OperatorParamter.Builder.create().add("schema", "s1").add("", "x").add("table", "").add("schema", "s2").build();
		OperatorParamter.Builder builder = OperatorParamter.Builder.create();
		// A marker with no pair, here {{table}}, stays in the SQL as it is.
		assertEquals("select * from s1.{{table}}", builder.replace("select * from {{schema}}.{{table}}", paramters));
		// A $ in the value is copied literally, not read as a group reference.
		assertEquals("select * from tenant$acme.t_user", builder.replace(SQL, OperatorParamter.Builder.create().add("schema", "tenant$acme").build()));
		assertEquals("s1", builder.get("schema", paramters));
		// The table pair had a blank value and was dropped, so no value is found.
		assertNull(builder.get("table", paramters));
	}
}
