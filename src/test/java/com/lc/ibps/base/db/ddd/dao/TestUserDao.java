/*
 * Write-side MyBatis DAO for TestUser whose mapper namespace is the entity's fully qualified class
 * name.
 */
package com.lc.ibps.base.db.ddd.dao;

import org.springframework.stereotype.Repository;

@Repository
public class TestUserDao extends MyBatisDaoImpl<String, TestUser> {
	private static final long serialVersionUID = 1L;

	@Override
	public String getNamespace() {
		return TestUser.class.getName();
	}
}
