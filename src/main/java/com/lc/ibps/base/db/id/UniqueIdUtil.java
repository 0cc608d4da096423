/*
 * Static access point for IDs: the instance setter stores one generator in a static field shared
 * by every caller, so it must run before getId or getUId is used.
 */
package com.lc.ibps.base.db.id;

import com.lc.ibps.api.base.id.IdGenerator;

/**
 * 全局唯一ID生成工具。
 * 
 * 
 */
@Deprecated
public class UniqueIdUtil
{
	private static IdGenerator idGenerator;
	
	public void setIdGenerator(IdGenerator idGenerator) {
		UniqueIdUtil.idGenerator = idGenerator;
	}
	
	public static String getId()
	{
		return idGenerator.getId();
	}

	public static Long getUId()
	{
		return idGenerator.getUId();
	}
}
