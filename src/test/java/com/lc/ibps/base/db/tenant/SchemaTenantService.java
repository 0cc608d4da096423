/*
 * Test SPI tenant service of type schema-test. All four SQL rewrites, DDL or DML and by tenant ID
 * or name, end in getSchemaDdlSqlByTenantId. That method substitutes the schema parameter in the
 * source SQL with ibps_<tenant>.
 */
package com.lc.ibps.base.db.tenant;

import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.base.db.tenant.spi.SpiTenantService;

/**
 * A tenant service found by its class name: puts the tenant's schema in place of {{schema}}.
 */
public class SchemaTenantService implements SpiTenantService {
	@Override
	public String getDbType() {
		return "schema-test";
	}

	@Override
	public String getSchema(String tenantId, OperatorParamter... paramters) {
		// Tenant t1 maps to schema ibps_t1.
		return "ibps_" + tenantId;
	}

	@Override
	public String getSchemaName(String tenantId, String providerId, OperatorParamter... paramters) {
		// Provider and tenant are joined by an underscore: p and t1 give p_t1.
		return providerId + "_" + tenantId;
	}

	@Override
	public String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
		return OperatorParamter.Builder.create().replace(sourceSql, new OperatorParamter("schema", getSchema(tenantId)));
	}

	@Override
	public String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
		return getSchemaDdlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
	}

	@Override
	public String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
		// A tenant name is treated as the tenant ID, with no provider.
		return getSchemaDdlSqlByTenantId(tenantName, null, sourceSql, paramters);
	}

	@Override
	public String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
		return getSchemaDdlSqlByTenantId(tenantName, null, sourceSql, paramters);
	}
}
