/*
 * Supplies the current tenant id by delegating to the static TenantContext.
 */
package com.lc.ibps.base.framework.impl;

import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.saas.context.TenantContext;

public class DefaultTenantContext implements ITenantContext {
	@Override
	public String getCurrentTenantId() {
		return TenantContext.getCurrentTenantId();
	}

}
