/*
 * Keeps the current tenant id per thread, plus a per-thread ignore flag that hides it while set.
 */
package com.lc.ibps.base.saas.context;

/**
 * <pre>
 * 描述：当前线程的租户，忽略期间没有当前租户
 * </pre>
 */
public class TenantContext {
	private static final ThreadLocal<String> CURRENT_TENANT_ID = new ThreadLocal<String>();
	private static final ThreadLocal<Boolean> IGNORE = new ThreadLocal<Boolean>();

	public static String getCurrentTenantId() {
		// ignore masks the tenant id rather than clearing it. While the flag is set this returns
		// null, and after clearIgnore the earlier id comes back.
		return Boolean.TRUE.equals(IGNORE.get()) ? null : CURRENT_TENANT_ID.get();
	}

	public static void setCurrentTenantId(String tenantId) {
		CURRENT_TENANT_ID.set(tenantId);
	}

	/**
	 * Call clearIgnore afterwards. The flag stays on this thread until it is removed.
	 */
	public static void ignore() {
		IGNORE.set(true);
	}

	public static void clearIgnore() {
		IGNORE.remove();
	}
}
