/*
 * A group of query conditions and the MyBatis where clause built from them.
 */
package com.lc.ibps.api.base.query;

import java.util.List;

/**
 * <pre>
 * 描述：条件组合
 * </pre>
 */
public interface FieldLogic {
	List<QueryField> getWhereClauses();

	/**
	 * where子句，值以MyBatis参数给出
	 */
	String getSql();
}
