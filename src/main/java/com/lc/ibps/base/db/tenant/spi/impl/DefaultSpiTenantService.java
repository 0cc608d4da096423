/*
 * Fallback tenant strategy with schema handling switched off. isDefault returns true, the type and
 * schema lookups return an empty string, and each of the four rewrite methods returns sourceSql
 * unchanged.
 */
package com.lc.ibps.base.db.tenant.spi.impl;

import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.base.db.tenant.spi.SpiTenantService;

/**
 * <pre>
 * 描述： Spi 多租户DB策略 默认实现。
 *
 * 注意：默认的DB策略为不启用租户模式，不会进行任何Schema处理操作。
 * </pre>
 */
public class DefaultSpiTenantService implements SpiTenantService {

    /**
     * <pre>
     * 是否为默认实现。
     * </pre>
     * @return
     */
    @Override
    public boolean isDefault() {
        // true marks this class as the default implementation.
        return true;
    }

    @Override
    public String getDbType() {
        return "";
    }

    @Override
    public String getSchema(String tenantId, OperatorParamter... paramters) {
        return "";
    }

    @Override
    public String getSchemaName(String tenantId, String providerId, OperatorParamter... paramters) {
        return "";
    }

    @Override
    public String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
        // tenantId, providerId and paramters are ignored here, so every tenant gets the same SQL.
        return sourceSql;
    }

    @Override
    public String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
        return sourceSql;
    }

    @Override
    public String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
        return sourceSql;
    }

    @Override
    public String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
        return sourceSql;
    }

}
