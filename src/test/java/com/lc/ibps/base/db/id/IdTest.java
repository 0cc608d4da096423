/*
 * Checks the snowflake-style ID generator. A minimal Spring context holding only AppUtil and two
 * properties (worker 3, datacenter 1) is started once. The tests then draw IDs from
 * DefaultIdGenerator directly and through the static UniqueIdUtil.
 */
package com.lc.ibps.base.db.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.util.AppUtil;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class IdTest {
	@BeforeAll
	static void start() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// addFirst puts these values ahead of any other property source, so the generator's worker
		// and datacenter read back as 3 and 1 below.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("id.worker-id", "3", "id.datacenter-id", "1")));
		context.register(AppUtil.class);
		context.refresh();
	}

	@Test
	void idsAreDistinctAndIncreasingThroughUniqueIdUtilOnceWired() throws Exception {
		DefaultIdGenerator generator = new DefaultIdGenerator();
		generator.afterPropertiesSet();
		long last = 0;
		for (int i = 0; i < 50000; i++) {
			long id = generator.getUId();
			assertTrue(id > last);
			last = id;
		}
		// UniqueIdUtil has no generator yet, so getId throws. Calling setIdGenerator on a fresh
		// instance then wires the static getId, which keeps counting above the last ID drawn.
		assertThrows(NullPointerException.class, UniqueIdUtil::getId);
		new UniqueIdUtil().setIdGenerator(generator);
		assertTrue(Long.parseLong(UniqueIdUtil.getId()) > last);
	}

	@Test
	void workerAndDatacenterComeFromPropertiesAndMustFitTheirBits() {
		long id = new DefaultIdGenerator().getUId();
		// The worker sits in the 5 bits above the 12-bit sequence (bits 12–16) and the datacenter
		// in bits 17–21. For example, (id >> 12) & 31 gives back 3.
		assertEquals(3, (id >> 12) & 31);
		assertEquals(1, (id >> 17) & 31);
		// Both fields are 5 bits wide, so a value of 32 or a negative value is rejected in either
		// argument.
		assertThrows(IllegalArgumentException.class, () -> new IdWorker(32, 0));
		assertThrows(IllegalArgumentException.class, () -> new IdWorker(0, -1));
	}
}
