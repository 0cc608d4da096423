package com.lc.ibps.api.base.id;

/**
 * <pre>
 * 描述：ID生成器
 * </pre>
 */
public interface IdGenerator {
	/**
	 * getId() yields the ID as text and getUId() yields it as a Long.
	 */
	String getId();

	Long getUId();
}
