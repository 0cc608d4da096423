/*
 * Stand-in for the sign-in module's current context (not part of this library): the current
 * user's id, ip and tenant ids, and whether the user is a super user, as its caller sets them.
 */
package com.lc.ibps.stub;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.model.User;

import org.springframework.stereotype.Component;

@Component
public class StubCurrentContext implements CurrentContext {
	private volatile String userId;
	private volatile String userIp;
	private volatile String tenantIds;
	private volatile User user;

	/**
	 * Signs a user in; the first tenant id is the current one.
	 */
	public void signIn(String userId, String userIp, boolean superUser, String... tenantIds) {
		this.userId = userId;
		this.userIp = userIp;
		this.tenantIds = tenantIds.length == 0 ? null : String.join(",", tenantIds);
		this.user = () -> superUser;
	}

	public void signOut() {
		userId = null;
		userIp = null;
		tenantIds = null;
		user = null;
	}

	@Override
	public String getCurrentUserId() {
		return userId;
	}

	@Override
	public String getCurrentUserIp() {
		return userIp;
	}

	@Override
	public String getCurrentTenantId() {
		return tenantIds == null ? null : tenantIds.split(",")[0];
	}

	@Override
	public String getCurrentTenantIds() {
		return tenantIds;
	}

	@Override
	public User getCurrentUser() {
		return user;
	}
}
