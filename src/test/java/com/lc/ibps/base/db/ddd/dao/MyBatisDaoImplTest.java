/*
 * Checks the write DAO against a real table. create fills the id and audit fields from the
 * signed-in context but keeps values the caller has already set. update records the new user, IP
 * and time. Deletion works by one id or by several. The JDBC and MyBatis batch paths do the same
 * for lists.
 */
package com.lc.ibps.base.db.ddd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.stub.StubCurrentContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class MyBatisDaoImplTest {
	@Autowired
	private TestUserDao dao;
	@Autowired
	private TestUserQueryDao queryDao;
	@Autowired
	private StubCurrentContext currentContext;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@BeforeEach
	void signIn() {
		jdbcTemplate.update("delete from T_TEST_USER");
		currentContext.signIn("u1", "10.0.0.1", false, "t1");
		TenantContext.setCurrentTenantId("t1");
	}

	@Test
	void createFillsTheRecordFieldsThenUpdateAndDelete() {
		TestUser user = new TestUser("Ann", "a1");
		// A blank id of a single space counts as missing: create replaces it with a generated id.
		user.setId(" ");
		dao.create(user);
		// create writes the generated id back into the passed object, which is why user.getId()
		// finds the row.
		TestUser saved = queryDao.get(user.getId());
		assertNotEquals(" ", saved.getId());
		assertEquals("Ann", saved.getName());
		assertNotNull(saved.getCreateTime());
		assertEquals("u1", saved.getCreateBy());
		assertEquals("10.0.0.1", saved.getIp());
		assertEquals("t1", saved.getTenantId());

		TestUser imported = new TestUser("Bob", "b1");
		// A preset createBy and tenantId survive create, so records imported with their own
		// creator and tenant keep them.
		imported.setCreateBy("importer");
		imported.setTenantId("t9");
		dao.create(imported);
		assertEquals("importer", queryDao.get(imported.getId()).getCreateBy());
		assertEquals("t9", queryDao.get(imported.getId()).getTenantId());

		currentContext.signIn("u2", "10.0.0.2", false, "t1");
		saved.setName("Anna");
		dao.update(saved);
		TestUser updated = queryDao.get(user.getId());
		assertEquals("Anna", updated.getName());
		assertEquals("u2", updated.getUpdateBy());
		assertEquals("10.0.0.2", updated.getIp());
		assertNotNull(updated.getUpdateTime());

		dao.delete(user.getId());
		assertNull(queryDao.get(user.getId()));
		// "no-such-id" has no row and is ignored rather than raising an error. The table ends up
		// empty.
		dao.deleteByIds(imported.getId(), "no-such-id");
		assertEquals(0, queryDao.countAll());
	}

	@Test
	void jdbcAndMybatisBatchesCreateAndUpdate() {
		// The ArrayList copies give the batch methods modifiable lists instead of the immutable
		// List.of results.
		List<TestUser> jdbcUsers = new ArrayList<TestUser>(List.of(new TestUser("j1", "j1"), new TestUser("j2", "j2")));
		List<TestUser> mybatisUsers = new ArrayList<TestUser>(List.of(new TestUser("m1", "m1"), new TestUser("m2", "m2")));
		dao.createJdbcBatch(jdbcUsers);
		dao.createMybatisBatch(mybatisUsers);
		assertEquals(4, queryDao.countAll());
		// Reading ids from the lists after the batch shows that both batch paths write the
		// generated ids back into the objects.
		assertEquals("u1", queryDao.get(jdbcUsers.get(1).getId()).getCreateBy());
		assertEquals("t1", queryDao.get(mybatisUsers.get(1).getId()).getTenantId());

		currentContext.signIn("u2", "10.0.0.2", false, "t1");
		// After this the names are j1x, j2x, m1y and m2y. Signing in as u2 first makes updateBy u2
		// on both paths.
		jdbcUsers.forEach(user -> user.setName(user.getName() + "x"));
		mybatisUsers.forEach(user -> user.setName(user.getName() + "y"));
		dao.updateJdbcBatch(jdbcUsers);
		dao.updateMybatisBatch(mybatisUsers);
		assertEquals("j2x", queryDao.get(jdbcUsers.get(1).getId()).getName());
		assertEquals("u2", queryDao.get(jdbcUsers.get(1).getId()).getUpdateBy());
		assertEquals("m1y", queryDao.get(mybatisUsers.get(0).getId()).getName());
		assertEquals("u2", queryDao.get(mybatisUsers.get(0).getId()).getUpdateBy());
	}
}
