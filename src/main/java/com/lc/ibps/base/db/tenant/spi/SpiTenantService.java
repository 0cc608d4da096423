package com.lc.ibps.base.db.tenant.spi;

import com.lc.ibps.base.db.model.OperatorParamter;

/**
 * <pre>
 * 描述：多租户DB策略 SPI 接口类。
 * </pre>
 */

public interface SpiTenantService {

    /**
     * <pre>
     * 提供当前接口实现是否为默认实现。
     * 默认为非默认实现，也就是默认返回false。<br>
     * 如果新的实现类，需要替换原有默认实现，则需要设置为true。
     * </pre>
     * @return
     */
    default boolean isDefault(){
        // DefaultSpiTenantService is the only implementation shown that returns true. Any other
        // implementation inherits false unless it overrides this method.
        return false;
    }
    /**
     * 当前SQL的 dbType。
     *
     * @return
     */
    String getDbType();

    /**
     * 获取数据库Schema 名称。
     *
     * @param tenantId
     * 		租户Id。
     * @param paramters
     * 		特殊扩展参数。
     * @return
     */
    String getSchema(String tenantId, OperatorParamter... paramters);

    /**
     * 获取Schema的名称。
     * 多租户模式下的多种拼装模式都可以自己定义。
     *
     * @param tenantId
     * 		租户Id。
     * @param providerId
     * @param paramters
     * 		特殊扩展参数。
     * @return
     */
    String getSchemaName(String tenantId, String providerId, OperatorParamter... paramters);

    /**
     * 替换实现DDL的sql语句。
     *
     * @param tenantId
     * 		当前的 tenantId。
     * @param providerId
     * 		当前的 providerId。
     * @param sourceSql
     * 		源SQL。
     * @param paramters
     * 		特殊扩展参数。
     * @return
     */
    String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters);

    /**
     * 替换实现 DML 的 sql 语句。
     *
     * @param tenantId
     * 		当前的 tenantId。
     * @param providerId
     * 		当前的 providerId。
     * @param sourceSql
     * 		源SQL。
     * @param paramters
     * 		特殊扩展参数。
     * @return
     */
    String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters);

    /**
     * 替换实现DDL的sql语句。
     *
     * @param tenantName
     * 		当前的 tenantName。
     * @param sourceSql
     * 		源SQL。
     * @param paramters
     * 		特殊扩展参数。
     * @return
     */
    String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters);

    /**
     * 替换实现 DML 的 sql 语句。
     *
     * @param tenantName
     * 		当前的 tenantName。
     * @param sourceSql
     * 		源SQL。
     * @param paramters
     * 		特殊扩展参数。
     * @return
     */
    String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters);
}
