/*
 * Base for startup tasks; each reports its run order, type and delay, and initialize() does the
 * work.
 */
package com.lc.ibps.base.core.bootstrap;

/**
 * <pre>
 * 描述：启动时执行的初始化
 * </pre>
 */
public abstract class AbstractInitializable {
	/**
	 * 执行顺序
	 */
	public abstract int getOrder();

	/**
	 * 初始化类型
	 */
	public abstract String getType();

	/**
	 * 延迟毫秒数，负数表示不延迟
	 */
	public abstract long getDelay();

	public abstract void initialize();
}
