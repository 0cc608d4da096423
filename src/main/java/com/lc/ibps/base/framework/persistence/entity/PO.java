package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * <pre>
 * 描述：持久化对象
 * </pre>
 * @param <PK> 主键类型
 */
public interface PO<PK extends Serializable> extends Serializable {
}
