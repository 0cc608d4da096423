package com.lc.ibps.base.db.tenant.service;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 描述：查询租户配置表业务接口
 * </pre>
 */
public interface ITenantQueryService {
	/**
	 * 按键获取信息。
	 */
	Map<String, Object> get(String key);

	/**
	 * <pre>
	 * 获取所有审批通过的租户。
	 * </pre>
	 *
	 */
	List<Map> findAllPassed();
}
