/*
 * Checks that DefaultTenantContext reports the tenant id set on TenantContext for the calling
 * thread only. It also checks that the id is hidden while ignore is on and shown again after
 * clearIgnore.
 */
package com.lc.ibps.base.framework.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lc.ibps.base.saas.context.TenantContext;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DefaultTenantContextTest {
	@Test
	void currentTenantIsSetIgnoredAndClearedPerThread() throws Exception {
		DefaultTenantContext context = new DefaultTenantContext();
		TenantContext.setCurrentTenantId("t1");
		assertEquals("t1", context.getCurrentTenantId());
		// The common-pool thread never set a tenant, so it sees null.
		assertNull(CompletableFuture.supplyAsync(context::getCurrentTenantId).get());
		TenantContext.ignore();
		assertNull(context.getCurrentTenantId());
		TenantContext.clearIgnore();
		assertEquals("t1", context.getCurrentTenantId());
		TenantContext.setCurrentTenantId(null);
		assertNull(context.getCurrentTenantId());
	}
}
