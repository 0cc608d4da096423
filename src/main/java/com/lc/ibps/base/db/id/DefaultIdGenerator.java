/*
 * Supplies numeric IDs from an IdWorker built from the id.worker-id and id.datacenter-id
 * properties, each defaulting to 0. Spring builds the worker after injecting properties, and
 * getUId builds it on first use if that has not happened. getId returns the same kind of number as
 * a string.
 */
package com.lc.ibps.base.db.id;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;

import java.io.Serializable;

import org.springframework.beans.factory.InitializingBean;

/**
 * DefaultIdGenerator 默认的ID生成器。
 * 
 * 
 */
@Deprecated
public class DefaultIdGenerator implements IdGenerator, InitializingBean,Serializable
{
	
	private static final long serialVersionUID = 3405824291434808429L;
	
	@Override
	public String getId()
	{
		return getUId().toString();
	}
	
	@Override
	public Long getUId(){
		if(idWorker==null){
			init();
		}
		return idWorker.nextId();
	}
	
	private IdWorker idWorker;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}
	private void init(){
		
		idWorker = new IdWorker(Long.parseLong(AppUtil.getProperty("id.worker-id","0")), Long.parseLong(AppUtil.getProperty("id.datacenter-id","0")));
	}
}
