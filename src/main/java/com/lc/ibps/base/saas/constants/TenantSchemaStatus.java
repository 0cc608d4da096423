/*
 * Lists the states of a tenant's schema, each with its stored string value. It has one constant,
 * CREATED, with value "created".
 */
package com.lc.ibps.base.saas.constants;

/**
 * <pre>
 * 描述：租户空间状态
 * </pre>
 */
public enum TenantSchemaStatus {
	CREATED("created");

	private final String value;

	TenantSchemaStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
