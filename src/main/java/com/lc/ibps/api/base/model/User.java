package com.lc.ibps.api.base.model;

/**
 * <pre>
 * 描述：当前用户
 * </pre>
 */
public interface User {
	/**
	 * 是否超级管理员
	 */
	boolean isSuper();
}
