/*
 * Exercises the query DAO over five users in three tenants. It covers lookups, counts and finds by
 * key and parameters, query filters with IN lists, sorting and paging, literal binding of filter
 * values, and the tenant filter. With app.tenant.enabled on, that filter limits a user without the
 * all-tenants flag to their own tenants, and combines with an OR filter as one group.
 */
package com.lc.ibps.base.db.ddd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.stub.StubCurrentContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.session.RowBounds;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class MyBatisQueryDaoImplTest {
	@Autowired
	private TestUserDao dao;
	@Autowired
	private TestUserQueryDao queryDao;
	@Autowired
	private StubCurrentContext currentContext;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private ConfigurableEnvironment environment;

	/**
	 * Maps each user's code to the user, so the tests can refer to c1 through c5 instead of
	 * generated ids.
	 */
	private final Map<String, TestUser> users = new HashMap<String, TestUser>();

	@BeforeEach
	void fiveUsersInThreeTenants() {
		jdbcTemplate.update("delete from T_TEST_USER");
		// u1 signs in with the third argument true. Even with the tenant filter on, this user sees
		// all five rows.
		currentContext.signIn("u1", "10.0.0.1", true);
		// The layout is c1 and c2 in t1, c3 and c4 in t2, and c5 in t3.
		String[] tenants = {"t1", "t1", "t2", "t2", "t3"};
		for (int i = 0; i < tenants.length; i++) {
			TestUser user = new TestUser("user" + (i + 1), "c" + (i + 1));
			user.setTenantId(tenants[i]);
			dao.create(user);
			users.put(user.getCode(), user);
		}
	}

	@AfterEach
	void tenantFilterOff() {
		// Removes the property source that the tenant tests add, so the next test starts with the
		// filter off. Removing a missing source does nothing.
		environment.getPropertySources().remove("tenant");
	}

	@Test
	void getsCountsAndFinds() {
		assertEquals("user2", queryDao.get(users.get("c2").getId()).getName());
		assertEquals("c5", queryDao.getLast().getCode());
		assertEquals("c3", queryDao.getByKey("get", users.get("c3").getId()).getCode());
		assertEquals(5, queryDao.countAll());
		assertEquals(5, queryDao.count(new HashMap<String, Object>()));
		// The ids were passed as c4 then c1, yet the results come back as c1, c4, so the order
		// does not follow the id list.
		assertEquals(List.of("c1", "c4"), codes(queryDao.findByIds(List.of(users.get("c4").getId(), users.get("c1").getId()))));
		assertEquals(5, queryDao.find().size());
		assertEquals(5, queryDao.findAll().size());
		assertEquals(List.of("c3"), codes(queryDao.findAll(params("code", "c3"))));
		// RowBounds(1, 2) skips one row and takes two, giving c2 and c3 in creation order.
		assertEquals(List.of("c2", "c3"), codes(queryDao.findPaged(new DefaultPage(new RowBounds(1, 2)))));
		assertEquals(List.of("c4"), codes(queryDao.findByKey("find", params("code", "c4"), new DefaultPage(new RowBounds(0, 10)))));
		assertEquals(1, queryDao.findList("find", params("code", "c5")).size());
		assertEquals(5, queryDao.queryAll().size());
	}

	@Test
	void queryFilterBindsItsWhereAndSortsAndPages() {
		DefaultQueryFilter filter = new DefaultQueryFilter();
		// Codes c1 to c4 combined with tenants t1 or t2 leave c1 to c4. Sorted descending that is
		// c4, c3, c2, c1, and offset 1 with limit 2 gives c3, c2.
		filter.addFilter("CODE_", List.of("c1", "c2", "c3", "c4"), QueryOP.INSTEAD_IN);
		filter.addFilter("TENANT_ID_", "t1,t2", QueryOP.IN);
		filter.getFieldSortList().add(new FieldSort("CODE_", "DESC"));
		filter.setPage(new DefaultPage(new RowBounds(1, 2)));
		assertEquals(List.of("c3", "c2"), codes(queryDao.queryByQueryFilter(filter)));
		// The count ignores the page, so all 4 matches are counted.
		assertEquals(4, queryDao.countByQueryFilter("countAll", filter));
		assertEquals(2, queryDao.findListByQueryFilter("query", filter).size());

		DefaultQueryFilter injection = new DefaultQueryFilter();
		// The quoted text is bound as one literal value, so it matches no code and 0 rows come
		// back.
		injection.addFilter("CODE_", "c1' or '1'='1", QueryOP.EQUAL);
		assertEquals(0, queryDao.queryByQueryFilter(injection).size());
	}

	@Test
	void tenantFilterKeepsAUserToTheirTenants() {
		// Putting the property source first turns the tenant filter on while the app runs. u1,
		// still signed in with the flag, sees all five rows.
		environment.getPropertySources().addFirst(new MapPropertySource("tenant", Map.of("app.tenant.enabled", "true")));
		assertEquals(5, queryDao.queryByQueryFilter(new DefaultQueryFilter()).size());

		// u2 belongs to t1 and t3, so filters, find and counts all see only c1, c2 and c5.
		currentContext.signIn("u2", "10.0.0.2", false, "t1", "t3");
		assertEquals(List.of("c1", "c2", "c5"), codes(queryDao.queryByQueryFilter(new DefaultQueryFilter())));
		assertEquals(List.of("c1", "c2", "c5"), codes(queryDao.find()));
		assertEquals(3, queryDao.countByQueryFilter("countAll", new DefaultQueryFilter()));
		DefaultQueryFilter ownTenant = new DefaultQueryFilter();
		// With a tenant_id_ entry in the params the automatic tenant restriction is not applied:
		// all five rows come back, not just t2's.
		ownTenant.getParams().put("tenant_id_", "t2");
		assertEquals(5, queryDao.queryByQueryFilter(ownTenant).size());

		currentContext.signIn("u3", "10.0.0.3", false);
		// A user with no tenant fails with BaseException and the no-organization message. After
		// sign-out, find fails with the not-signed-in message.
		assertEquals("用户无组织，无法获取租户信息", assertThrows(BaseException.class, () -> queryDao.queryByQueryFilter(new DefaultQueryFilter())).getMessage());
		currentContext.signOut();
		assertEquals("用户未登录！", assertThrows(BaseException.class, () -> queryDao.find()).getMessage());
	}

	@Test
	void tenantFilterRestrictsAnOrFilterAsAWhole() {
		DefaultQueryFilter filter = new DefaultQueryFilter();
		// The three conditions are ORed: c1, c3, or c4 and c5, which gives four rows.
		filter.setFieldLogic(new DefaultFieldLogic(FieldRelation.OR));
		filter.addFilter("CODE_", "c1", QueryOP.EQUAL);
		filter.addFilter("CODE_", "c3", QueryOP.EQUAL);
		filter.addFilter("CODE_", "c4,c5", QueryOP.IN);
		assertEquals(List.of("c1", "c3", "c4", "c5"), codes(queryDao.queryByQueryFilter(filter)));

		environment.getPropertySources().addFirst(new MapPropertySource("tenant", Map.of("app.tenant.enabled", "true")));
		currentContext.signIn("u2", "10.0.0.2", false, "t1", "t3");
		// For u2 in t1 and t3 only c1 and c5 remain. The tenant condition wraps the whole OR group
		// instead of becoming one more OR term, which would have let c3 and c4 through.
		assertEquals(List.of("c1", "c5"), codes(queryDao.queryByQueryFilter(filter)));
		assertEquals(2, queryDao.countByQueryFilter("countAll", filter));
	}

	private static Map<String, Object> params(String key, Object value) {
		// Copies into a HashMap because Map.of returns an immutable map.
		return new HashMap<String, Object>(Map.of(key, value));
	}

	private static List<String> codes(List<?> users) {
		return users.stream().map(user -> ((TestUser) user).getCode()).collect(Collectors.toList());
	}
}
