/*
 * Tests TenantQueryUtil against a context whose only added property source is the mutable
 * PROPERTIES map. Each test sets db.tenant.enabled and spring.application.name before calling the
 * static util. Two ITenantQueryService beans, local and remote, serve the same TENANTS data and
 * tag each result with a source value that shows which bean answered.
 */
package com.lc.ibps.base.db.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.tenant.service.ITenantQueryService;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class TenantQueryUtilTest {
	/**
	 * MapPropertySource reads this map directly, so puts made after the context starts are still
	 * seen.
	 */
	private static final Map<String, Object> PROPERTIES = new HashMap<String, Object>();
	/**
	 * t1 is usable, t2's schema is still being created, and t3 is marked created but its schema is
	 * blank.
	 */
	private static final Map<String, Map<String, Object>> TENANTS = Map.of(
			"t1", Map.of("schemaStatus", "created", "schema", "ibps_t1"),
			"t2", Map.of("schemaStatus", "creating", "schema", "ibps_t2"),
			"t3", Map.of("schemaStatus", "created", "schema", " "));

	@BeforeAll
	static void start() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", PROPERTIES));
		context.register(AppUtil.class);
		context.registerBean("localTenantQueryService", ITenantQueryService.class, () -> service("local"));
		context.registerBean("remoteTenantQueryService", ITenantQueryService.class, () -> service("remote"));
		context.refresh();
	}

	@Test
	void tenantModeOffLooksNothingUp() {
		// With tenant mode off, get returns null even for the known tenant t1.
		PROPERTIES.put("db.tenant.enabled", "false");
		assertNull(TenantQueryUtil.get("t1"));
	}

	@Test
	void tenantComesFromTheLocalOrRemoteServiceByApplicationName() {
		PROPERTIES.put("db.tenant.enabled", "true");
		// The platform provider name is answered by the local bean, and the business provider name
		// below by the remote one.
		PROPERTIES.put("spring.application.name", "ibps-platform-provider");
		assertEquals("local", TenantQueryUtil.get("t1").get("source"));
		assertEquals("local", TenantQueryUtil.findAllPassed().get(0).get("source"));
		PROPERTIES.put("spring.application.name", "ibps-business-provider");
		assertEquals("remote", TenantQueryUtil.get("t1").get("source"));
		assertEquals("ibps_t1", TenantQueryUtil.get("t1").get("schema"));
		// An unknown tenant gives null from the service, and the util returns it without error.
		assertNull(TenantQueryUtil.get("unknown"));
	}

	@Test
	void tenantWhoseSchemaIsNotCreatedIsRefused() {
		PROPERTIES.put("db.tenant.enabled", "true");
		// A schemaStatus other than created is refused with BaseException, and t3 shows that a
		// blank schema is refused too.
		assertEquals("租户空间未创建！", assertThrows(BaseException.class, () -> TenantQueryUtil.get("t2")).getMessage());
		assertThrows(BaseException.class, () -> TenantQueryUtil.get("t3"));
	}

	private static ITenantQueryService service(String source) {
		return new ITenantQueryService() {
			@Override
			public Map<String, Object> get(String key) {
				// Unknown keys yield null.
				if (!TENANTS.containsKey(key)) {
					return null;
				}
				// Copies the immutable Map.of entry so that source can be added.
				Map<String, Object> tenant = new HashMap<String, Object>(TENANTS.get(key));
				tenant.put("source", source);
				return tenant;
			}

			@Override
			public List<Map> findAllPassed() {
				// Only t1 is reported as passed.
				return List.of(get("t1"));
			}
		};
	}
}
