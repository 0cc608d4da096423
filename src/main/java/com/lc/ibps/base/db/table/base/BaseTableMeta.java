package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.framework.table.ITableMeta;

/**
 * <pre>
 * 描述：表元数据基类。
 * </pre>
 */
public abstract class BaseTableMeta extends BaseDbType implements ITableMeta {
}
