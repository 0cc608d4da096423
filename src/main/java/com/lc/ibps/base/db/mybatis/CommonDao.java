package com.lc.ibps.base.db.mybatis;

import com.lc.ibps.base.framework.table.ICommonDao;

/**
 * <pre>
 * 描述：通用Dao
 * </pre>
 * @param <E> 实体类型
 */
public class CommonDao<E> implements ICommonDao<E> {
}
