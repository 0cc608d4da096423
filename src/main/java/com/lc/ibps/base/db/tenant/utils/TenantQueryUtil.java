/*
 * Looks up a tenant record as a map and checks that its database schema is ready for use. It picks
 * between a remote and a local query-service bean depending on which application is running.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.service.ITenantQueryService;
import com.lc.ibps.base.saas.constants.TenantSchemaStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/*
 * <pre>
 * Description: 获取合法可用的租户帮助类
 * </pre>
 */
public class TenantQueryUtil {
    /**
     * 通过租户标识获取启用，有效，通过的租户数据
     */
    public static Map<String, Object> get(String id) {
        // Tenant mode gates the whole lookup; with it off, no service bean is touched.
        if (TenantUtil.isTenantEnabled()) {
            ITenantQueryService tenantQueryService = getQuery();
            Map<String, Object> po = tenantQueryService.get(id);
            // A found record must have a schemaStatus equal to the CREATED value and a non-blank
            // schema. Otherwise it is rejected. An empty result passes through unchanged rather
            // than throwing.
            if (BeanUtils.isNotEmpty(po) && (!TenantSchemaStatus.CREATED.getValue().equals(po.get("schemaStatus")) || BeanUtils.isEmpty(po.get("schema")) || StringUtil.isBlank(po.get("schema").toString()))) {
                throw new BaseException("租户空间未创建！"); //避免租户还未初始化
            }
            return po;
        }
        return null;
    }

    /**
     * 查找所有通过所状态的
     */
    public static List<Map> findAllPassed() {
        // No tenant-mode check here, unlike get; the service is queried whatever db.tenant.enabled
        // says.
        ITenantQueryService tenantQueryService = getQuery();
        return tenantQueryService.findAllPassed();
    }

    private static ITenantQueryService getQuery() {
        // The remote bean is the default choice and is replaced below only for applications in the
        // local-ids list.
        ITenantQueryService tenantGetService = (ITenantQueryService) AppUtil.getBean("remoteTenantQueryService");
        //如下应用才直接取服务
        String providerIdsStr = AppUtil.getProperty("app.tenant.local.ids", "ibps-oauthserver-provider,ibps-platform-provider");
        // Entries are compared exactly after splitting on commas. For example, "a, b" yields " b",
        // which would not match an application named b.
        String[] providerIdsArr = providerIdsStr.split(",");
        List<String> providerIdsList = Arrays.asList(providerIdsArr);
        String currentProviderId = AppUtil.getApplicationName();
        if (providerIdsList.contains(currentProviderId)) {
            tenantGetService = (ITenantQueryService) AppUtil.getBean("localTenantQueryService");
        }
        return tenantGetService;
    }
}
