/*
 * Checks the entity uniqueness validator as the TestUser DAO runs it on create, update and the
 * JDBC and MyBatis batch inserts; a clash throws BaseException and nothing is saved. Before each
 * call, the guard helper sets the rule (code, plus any extra columns) and a repository on the
 * DAO's validator. Each test starts from an empty T_TEST_USER, with user u1 signed in as super
 * user and combined mode on. The repository reads through the query DAO, so the check sees stored
 * rows, and a value written in another open transaction is also refused until that transaction
 * ends.
 */
package com.lc.ibps.base.framework.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.ddd.dao.TestUser;
import com.lc.ibps.base.db.ddd.dao.TestUserDao;
import com.lc.ibps.base.db.ddd.dao.TestUserQueryDao;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.stub.StubCurrentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class UniquePropertyValidatorTest {
	private static final String CODE_X_EXISTS = "数据['编码'='x']已存在！";

	@Autowired
	private TestUserDao dao;
	@Autowired
	private TestUserQueryDao queryDao;
	@Autowired
	private StubCurrentContext currentContext;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private TransactionTemplate transactionTemplate;

	/**
	 * Reads go straight to the query DAO; the cache hooks do nothing.
	 */
	private final IRepository repository = new IRepository() {
		@Override
		public Object get(String id) {
			return queryDao.get(id);
		}

		@Override
		public List<?> query(QueryFilter queryFilter) {
			return queryDao.queryByQueryFilter(queryFilter);
		}

		@Override
		public void setSkipCache() {
		}

		@Override
		public void removeSkipCache() {
		}
	};

	@BeforeEach
	void clean() {
		jdbcTemplate.update("delete from T_TEST_USER");
		// Signs in a super user with no tenant ids, so no current tenant is set.
		currentContext.signIn("u1", "10.0.0.1", true);
		// The DAO's validator is shared across tests, so combined mode is restored first.
		dao.getUniquePropertyValidator().setSingleUniqueValue(false);
	}

	@Test
	void duplicatesInsideOneCallAreAllRefusedAndNothingIsSaved() {
		List<TestUser> users = new ArrayList<TestUser>(List.of(new TestUser("a", "x"), new TestUser("b", "x"), new TestUser("c", "y")));
		guard();
		String message = refused(() -> dao.createJdbcBatch(users));
		// Both rows with x are reported, and because the call throws, none of the three users is
		// stored.
		assertTrue(message.endsWith(CODE_X_EXISTS + "," + CODE_X_EXISTS));
		assertEquals(0, queryDao.countAll());
	}

	@Test
	void rowWithoutAUniqueValueIsNotChecked() {
		create(new TestUser("a", "x"));
		guard();
		// A user with a null code is not checked and is saved with the others: 1 + 2 = 3 rows.
		dao.createJdbcBatch(new ArrayList<TestUser>(List.of(new TestUser("h", "H01"), new TestUser("i", null))));
		assertEquals(3, queryDao.countAll());
	}

	@Test
	void storedValueIsRefusedForInsertAndForUpdateOfAnotherRow() {
		TestUser first = create(new TestUser("a", "x"));
		assertTrue(refused(() -> create(new TestUser("b", "x"))).endsWith(CODE_X_EXISTS));

		TestUser second = create(new TestUser("b", "y"));
		second.setCode("x");
		// Giving another row's code to this row is refused on update.
		assertTrue(refused(() -> update(second)).endsWith(CODE_X_EXISTS));

		first.setName("a2");
		// Updating the row that owns x while keeping the code passes, as does changing it to the
		// unused z.
		update(first);
		first.setCode("z");
		update(first);
		assertEquals("z", queryDao.get(first.getId()).getCode());
	}

	@Test
	void singleUniqueModeChecksEachColumnAlone() {
		create(new TestUser("n", "x"));
		DefaultColumn name = new DefaultColumn("name", "NAME_", "名称");
		// Combined with name, (y, n) differs from the stored (x, n), so it passes.
		create(new TestUser("n", "y"), name);
		dao.getUniquePropertyValidator().setSingleUniqueValue(true);
		// In single mode the name n alone clashes.
		assertTrue(refused(() -> create(new TestUser("n", "z"), name)).endsWith("数据['名称'='n']已存在！"));
		// The same rule passes again, so single mode lasted only for the refused call.
		create(new TestUser("n", "w"), name);
	}

	@Test
	void batchesOverTenRowsAreCheckedOnTheCallersThread() {
		create(new TestUser("n", "x"));
		DefaultColumn name = new DefaultColumn("name", "NAME_", "名称");
		guard(name);
		// Eleven new users, a0 to a10, pass the check, making 1 + 11 = 12 rows.
		dao.createJdbcBatch(users("a", 11));
		List<TestUser> batch = users("b", 10);
		batch.add(new TestUser("n", "x"));
		guard(name);
		// The eleventh row matches the stored (x, n) on both columns, so the message names both
		// together.
		assertTrue(refused(() -> dao.createMybatisBatch(batch)).endsWith("数据['编码'='x','名称'='n']已存在！"));
		// Still 12 rows: the refused batch saved none of its rows.
		assertEquals(12, queryDao.countAll());
	}

	@Test
	void singleUniqueModeFindsStoredValuesInBatchesOverTenRows() {
		create(new TestUser("n", "x"));
		dao.getUniquePropertyValidator().setSingleUniqueValue(true);
		List<TestUser> batch = users("b", 10);
		// In single mode this eleventh row clashes on code x, even though its name m matches
		// nothing stored.
		batch.add(new TestUser("m", "x"));
		guard();
		assertTrue(refused(() -> dao.createJdbcBatch(batch)).endsWith(CODE_X_EXISTS));
	}

	@Test
	void valueClaimedByAnOpenTransactionIsRefusedUntilItEnds() throws Exception {
		CountDownLatch claimed = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CompletableFuture<Void> open = CompletableFuture.runAsync(() -> transactionTemplate.executeWithoutResult(status -> {
			create(new TestUser("a", "x"));
			claimed.countDown();
			await(release);
			// The transaction is rolled back, so user a is never committed.
			status.setRollbackOnly();
		}));
		assertTrue(claimed.await(10, TimeUnit.SECONDS));
		// While the other transaction holds x, the same code is refused on this thread.
		assertTrue(refused(() -> create(new TestUser("b", "x"))).endsWith(CODE_X_EXISTS));
		release.countDown();
		open.get(10, TimeUnit.SECONDS);
		create(new TestUser("b", "x"));
		// Only b is stored, because a was rolled back.
		assertEquals(1, queryDao.countAll());
	}

	/**
	 * Returns the object passed in, so later steps can change and update the stored user.
	 */
	private TestUser create(TestUser user, DefaultColumn... extraColumns) {
		guard(extraColumns);
		dao.create(user);
		return user;
	}

	private void update(TestUser user) {
		guard();
		dao.update(user);
	}

	/**
	 * Sets the rule (code unique, with the extra columns) and the repository for the next call.
	 */
	private void guard(DefaultColumn... extraColumns) {
		List<Column> columns = new ArrayList<Column>();
		columns.add(new DefaultColumn("code", "CODE_", "编码"));
		columns.addAll(List.of(extraColumns));
		UniquePropertyValidator validator = dao.getUniquePropertyValidator();
		validator.setValidation(new UniquePropertyValidation(TestUser.class, columns));
		validator.setRepository(repository);
	}

	/**
	 * Name and code are both the prefix plus the index, so every generated user is distinct.
	 */
	private static List<TestUser> users(String prefix, int count) {
		List<TestUser> users = new ArrayList<TestUser>();
		for (int i = 0; i < count; i++) {
			users.add(new TestUser(prefix + i, prefix + i));
		}
		return users;
	}

	/**
	 * Fails the test unless the call throws BaseException, and returns its message.
	 */
	private static String refused(Executable call) {
		return assertThrows(BaseException.class, call).getMessage();
	}

	/**
	 * Waits at most ten seconds and keeps the interrupt flag, so the transaction still reaches its
	 * rollback.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
