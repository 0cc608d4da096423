/*
 * Plain entity for the DAO tests with a name and a code on a String-keyed persistence base. It is
 * filled either through the two-argument constructor or through the setters.
 */
package com.lc.ibps.base.db.ddd.dao;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * The tests' entity: a user with a unique code (table T_TEST_USER).
 */
public class TestUser extends AbstractPo<String> {
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;

	/**
	 * Leaves name and code null until the setters fill them.
	 */
	public TestUser() {
	}

	public TestUser(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
