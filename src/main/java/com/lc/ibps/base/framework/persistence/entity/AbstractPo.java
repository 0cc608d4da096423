/*
 * Base class for persistent objects. It holds a string id, the audit fields (creation and update
 * time and user, client IP), a tenant id and a database type. The class sets none of them; the
 * DAOs fill them, as the DAO tests show for create and update.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * <pre>
 * 描述：持久化对象基类，主键为生成的字符串ID
 * </pre>
 * @param <PK> 主键类型
 */
public abstract class AbstractPo<PK extends Serializable> implements PO<PK> {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id is a String whatever PK is. The DAO tests show that create replaces a blank id with a
	 * generated one.
	 */
	protected String id;
	/**
	 * On create the DAO tests see createTime and createBy filled from the signed-in user, unless
	 * createBy was already set. On update they see updateTime and updateBy filled.
	 */
	protected Date createTime;
	protected String createBy;
	protected Date updateTime;
	protected String updateBy;
	/**
	 * The DAO tests see ip set from the signed-in context on create, and overwritten with the
	 * current address on update.
	 */
	protected String ip;
	/**
	 * The DAO tests show create fills tenantId from the context only when it is empty, so an
	 * imported record keeps its own tenant.
	 */
	protected String tenantId;
	protected String dbType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
}
