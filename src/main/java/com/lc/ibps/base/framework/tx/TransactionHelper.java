/*
 * Wraps Spring's transaction synchronization. Callers can ask whether synchronization is active on
 * the current thread, and register a callback that runs after the current transaction commits or
 * rolls back.
 */
package com.lc.ibps.base.framework.tx;

import java.util.function.Consumer;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * <pre>
 * 描述：事务同步帮助类
 * </pre>
 */
public class TransactionHelper {
	/**
	 * 当前线程是否在可注册同步的事务中
	 */
	public static boolean inTransactionScope() {
		return TransactionSynchronizationManager.isSynchronizationActive();
	}

	/**
	 * 事务完成（提交或回滚）后执行，参数为TransactionSynchronization的完成状态
	 */
	public static void doAfterCompletion(Consumer<Integer> action) {
		// Spring's registerSynchronization throws IllegalStateException when synchronization is
		// not active, so check inTransactionScope first.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCompletion(int status) {
				// status is TransactionSynchronization.STATUS_COMMITTED (0), STATUS_ROLLED_BACK
				// (1) or STATUS_UNKNOWN (2).
				action.accept(status);
			}
		});
	}
}
