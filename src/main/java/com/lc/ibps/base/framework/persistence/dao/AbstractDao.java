/*
 * Base class for write DAOs of one persistent-object type. Subclasses implement create, update,
 * delete by one key or by several keys, and supply the validator for unique properties. The
 * injected id generator is shared with them.
 */
package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;

import java.io.Serializable;

import javax.annotation.Resource;

/**
 * <pre>
 * 描述：Dao基类
 * </pre>
 * @param <PK> 主键类型
 * @param <T> 持久化对象
 */
public abstract class AbstractDao<PK extends Serializable, T extends PO<PK>> {
	@Resource
	protected IdGenerator idGenerator;

	public abstract void create(T entity);

	public abstract void update(T entity);

	public abstract void delete(PK id);

	/**
	 * Silences the unchecked warning that comes with a generic varargs parameter of type PK.
	 */
	@SuppressWarnings("unchecked")
	public abstract void deleteByIds(PK... ids);

	public abstract UniquePropertyValidator getUniquePropertyValidator();
}
