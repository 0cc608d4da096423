/*
 * Read-only view of who is signed in: the user ID, the client IP, the tenant IDs and the user
 * object.
 */
package com.lc.ibps.api.base.context;

import com.lc.ibps.api.base.model.User;

/**
 * <pre>
 * 描述：当前上下文，由登录模块提供当前用户的信息
 * </pre>
 */
public interface CurrentContext {
	String getCurrentUserId();

	String getCurrentUserIp();

	String getCurrentTenantId();

	/**
	 * 当前用户的租户ID，以逗号分隔
	 */
	String getCurrentTenantIds();

	/**
	 * 当前用户，未登录时为null
	 */
	User getCurrentUser();
}
