package com.lc.ibps.base.framework.table;

/**
 * <pre>
 * 描述：通用Dao
 * </pre>
 * @param <E> 实体类型
 */
public interface ICommonDao<E> {
}
