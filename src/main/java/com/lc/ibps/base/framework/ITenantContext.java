package com.lc.ibps.base.framework;

/**
 * <pre>
 * 描述：租户上下文
 * </pre>
 */
public interface ITenantContext {
	String getCurrentTenantId();
}
