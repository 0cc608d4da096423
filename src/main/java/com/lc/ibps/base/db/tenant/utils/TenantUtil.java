/*
 * Reads tenant settings from application properties and picks a SpiTenantService from the
 * service-loader registrations, matching on its isDefault flag, its class name or the current
 * database type. The nested utilities use that provider to resolve a tenant's schema name and to
 * rewrite DDL and DML SQL for a tenant. Each group has two styles of resolver. The *ClassName
 * methods select by the configured class name and let a throwException flag decide whether
 * failures throw. The others select by database type and throw only when tenant mode is on and
 * no-tenant-ignore is off. A blank tenant yields either an exception or a neutral result: "" for
 * schema names, or the untouched SQL for rewrites.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.SpiServiceUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.base.db.tenant.spi.SpiTenantService;
import com.lc.ibps.base.db.tenant.spi.impl.DefaultSpiTenantService;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * 租户工具类，租户配置相关
 */
public class TenantUtil {
    
    /**
     * 默认的租户配置类
     */
    private static final String TENANT_SCHEMA_CLASS_PROPERTY_DEFAULT = DefaultSpiTenantService.class.getName();

    /**
     * 是否开启租户模式
     */
    public static boolean isTenantEnabled() {
        // Defaults to false, so tenant mode stays off unless db.tenant.enabled is set. load() and
        // the database-type resolvers combine this with isNoTenantIgnore to decide whether a
        // missing tenant or provider is an error.
        return AppUtil.getProperty("db.tenant.enabled", Boolean.class, false);
    }

    /**
     * 未登录系统查询是否忽略当前系统开启租户占位符
     * false:租户服务将提示“当前不是租户”；
     * true:不处理，即按全局即可
     */
    public static boolean isNoTenantIgnore() {
        // This reads the db.tenant.no-tenant-ignore property with a default of false.
        return AppUtil.getProperty("db.tenant.no-tenant-ignore", Boolean.class, false);
    }
    
    /**
     * 取得当前需要使用的租户配置类。
     */
    public static String getTenantSchemaClassName() {
        // Falls back to the fully qualified name of DefaultSpiTenantService, so the *ClassName
        // resolvers always have a class name to match against.
        return AppUtil.getProperty("db.tenant.schema.class", TENANT_SCHEMA_CLASS_PROPERTY_DEFAULT);
    }
    
    /**
     * 取得当前（提供者）应用名称
     */
    public static String getProviderId() {
        return AppUtil.getApplicationName();
    }

    /**
     * 租户服务工具类
     */
    public final static class SpiTenantUtil {

        /**
         * 获取默认的租户服务类
         */
        public static SpiTenantService loadDefault() {
            // Throwing variant: callers get an IllegalStateException instead of null when no
            // registered provider reports isDefault.
            return loadDefault(true);
        }
        public static SpiTenantService loadDefault(boolean throwException) {
            // The first provider in loader iteration order whose isDefault() is true wins. If
            // several claim to be default, registration order decides.
            ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
            SpiTenantService tenantService = null;
            final Iterator<SpiTenantService> iterator = loader.iterator();
            while (iterator.hasNext()) {
                tenantService = iterator.next();
                if(tenantService.isDefault()) {
                    return tenantService;
                }
            }
            // Reached only when no provider is default. With throwException false, null comes back
            // and callers must handle it.
            if(throwException) {
                throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));
            }
            return null;
        }

        /**
         * 根据class name获取对应的租户服务类
         */
        public static SpiTenantService loadByClassName(String className) {
            return loadByClassName(className, true);
        }
        public static SpiTenantService loadByClassName(String className, boolean throwException) {
            SpiTenantService tenantService = null;
            // A null or blank class name skips the scan and goes straight to the default provider.
            // For example, loadByClassName("", false) returns the default implementation or null.
            if (StringUtil.isNotBlank(className)) {
                ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
                final Iterator<SpiTenantService> iterator = loader.iterator();
                while (iterator.hasNext()) {
                    tenantService = iterator.next();
                	// Matching uses the exact fully qualified runtime class name. A simple name,
                	// or the name of a superclass, will not match and falls through to the
                	// default.
                	if(tenantService.getClass().getName().equals(className)) {
                		return tenantService;
                    }
                }
            }
            // An unknown class name is not an error by itself; it falls back to the default
            // provider. Only a missing default brings the throwException handling into play.
            tenantService = loadDefault(throwException);
            if(null != tenantService) {
                return tenantService;
            }
            if(throwException) {
                throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));
            }
            return null;
        }

        /**
         * 根据数据库类型获取对应的租户服务类
         */
        public static SpiTenantService load() {
            SpiTenantService tenantService = null;
            // The selection key is the current database type. The first provider whose getDbType()
            // is equal to it under case-sensitive String.equals is returned.
            final String dbType = DbUtil.getCurDBtype();
            ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
            final Iterator<SpiTenantService> iterator = loader.iterator();
            while (iterator.hasNext()) {
                tenantService = iterator.next();
                if(dbType.equals(tenantService.getDbType())) {
                    return tenantService;
                }
            }
            // 没有相应的dbType路由，如果是开启租户模式则抛出异常，非开启模式的情况下按默认业务处理
            if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
                throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class of dbType='%s'!", SpiTenantService.class.getName(), dbType));
            }
            // 获取默认的租户处理类
            tenantService = loadDefault(false);
            if(null != tenantService) {
                return tenantService;
            }
            else {
                throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));
            }
        }
    }

    /**
     * 租户模式空间名称工具类
     */
    public final static class TenantSchemaUtil {

        /**
         * Overloads without a className read db.tenant.schema.class, and overloads without
         * throwException pass true. All four therefore end in the className-plus-flag form below.
         */
        public static String getSchemaNameByClassName(String tenantId) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaNameByClassName(tenantId, className);
        }
        public static String getSchemaNameByClassName(String tenantId, String className) {
            return getSchemaNameByClassName(tenantId, className, true);
        }
        public static String getSchemaNameByClassName(String tenantId, boolean throwException) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaNameByClassName(tenantId, className, throwException);
        }
        public static String getSchemaNameByClassName(String tenantId, String className, boolean throwException) {
        	// The provider is resolved before the tenant check. With throwException true, a
        	// missing default raises IllegalStateException even when the tenant id is blank.
        	SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
        	// Blank means null, empty or whitespace only. For example, a tenantId of "  " with
        	// throwException false returns "" rather than a schema.
        	if(StringUtils.isBlank(tenantId)) {
        	    if(throwException) {
        	        throw new BaseException("当前不是租户");
        	    }
        	    return "";
        	}
        	// The null branch is reachable only when throwException is false and no provider was
        	// found, in which case "" stands in for the schema.
        	return null == tenantService ? "" : tenantService.getSchema(tenantId);
        }

        /**
         * Same selection and blank-tenant rules as getSchemaNameByClassName, but the provider's
         * getSchemaName also receives the provider application id.
         */
        public static String getRealSchemaNameByClassName(String tenantId, String providerId) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getRealSchemaNameByClassName(tenantId, providerId, className);
        }
        public static String getRealSchemaNameByClassName(String tenantId, String providerId, String className) {
            return getRealSchemaNameByClassName(tenantId, providerId, className, true);
        }
        public static String getRealSchemaNameByClassName(String tenantId, String providerId, boolean throwException) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getRealSchemaNameByClassName(tenantId, providerId, className, throwException);
        }
        public static String getRealSchemaNameByClassName(String tenantId, String providerId, String className, boolean throwException) {
            // Loading comes first here as well, so a missing default surfaces before a blank
            // tenant id is examined.
            SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
            if(StringUtils.isBlank(tenantId)) {
                if(throwException) {
                    throw new BaseException("当前不是租户");
                }
                return "";
            }
            return null == tenantService ? "" : tenantService.getSchemaName(tenantId, providerId);
        }

        /**
         * Database-type variant: the provider comes from load(), and a blank tenant is an error
         * only when tenant mode is on and no-tenant-ignore is off. For example, with mode on,
         * ignore on and a null tenantId, the result is "".
         */
        public static String getSchemaName(String tenantId) {
            // load() runs before the blank check, so a missing provider for the database type can
            // throw even when the tenant id is blank.
            SpiTenantService tenantService = SpiTenantUtil.load();
        	if(StringUtils.isBlank(tenantId)) {
                if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
                    throw new BaseException("当前不是租户");
                }
                return "";
            }
        	return null == tenantService ?  "" : tenantService.getSchema(tenantId);
        }

        /**
         * Same rules as getSchemaName, with providerId passed through to the provider's
         * two-argument getSchemaName.
         */
        public static String getRealSchemaName(String tenantId, String providerId) {
            SpiTenantService tenantService = SpiTenantUtil.load();
            if(StringUtils.isBlank(tenantId)) {
                if(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
                    throw new BaseException("当前不是租户");
                }
                return "";
            }
            return null == tenantService ? "" : tenantService.getSchemaName(tenantId, providerId);
        }

    }

    /**
     * 租户模式DDL模板工具类
     */
    public final static class TenantSchemaDdlUtil {

        /**
         * For rewrites, the fallback result is the input SQL itself rather than "". The paramters
         * varargs are forwarded unchanged to the provider. This overload reads the configured
         * class name and uses throwing mode.
         */
        public static String getSchemaDdlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
        }
        public static String getSchemaDdlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, String className, OperatorParamter... paramters) {
            return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
        }
        public static String getSchemaDdlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, boolean throwException, OperatorParamter... paramters) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, throwException, paramters);
        }
        public static String getSchemaDdlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
            // Resolved before the blank check, exactly as in the schema resolvers, so provider
            // failures take precedence over a blank tenant.
            SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
            if(StringUtils.isBlank(tenantId)) {
                if(throwException) {
                    throw new BaseException("当前不是租户");
                }
                // Returning sourceSql unchanged means the statement is used without any tenant
                // schema substitution.
                return sourceSql;
            }
            return null == tenantService ? sourceSql : tenantService.getSchemaDdlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
        }

        /**
         * Database-type variant: whether a blank tenant throws is decided by tenant mode and
         * no-tenant-ignore, not by a flag.
         */
        public static String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
            SpiTenantService tenantService = SpiTenantUtil.load();
            if(StringUtils.isBlank(tenantId)) {
                if(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
                    throw new BaseException("当前不是租户");
                }
                return sourceSql;
            }
            return null == tenantService ? sourceSql : tenantService.getSchemaDdlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
        }

        /**
         * Name-based variants key the rewrite on a tenant name instead of an id and take no
         * providerId. They otherwise follow the same overload chain and fallbacks.
         */
        public static String getSchemaDdlSqlByTenantNameClassName(String tenantName, String sourceSql, OperatorParamter... paramters) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
        }
        public static String getSchemaDdlSqlByTenantNameClassName(String tenantName, String sourceSql, String className, OperatorParamter... paramters) {
            return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
        }
        public static String getSchemaDdlSqlByTenantNameClassName(String tenantName, String sourceSql, boolean throwException, OperatorParamter... paramters) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, throwException, paramters);
        }
        /**
         * With throwException false, a null provider or a blank tenantName both return sourceSql.
         * For example, tenantName null gives back the original statement.
         */
        public static String getSchemaDdlSqlByTenantNameClassName(String tenantName, String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
            SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
            if(StringUtils.isBlank(tenantName)) {
                if(throwException) {
                    throw new BaseException("当前不是租户");
                }
                return sourceSql;
            }
            return null == tenantService ? sourceSql : tenantService.getSchemaDdlSqlByTenantName(tenantName, sourceSql, paramters);
        }

        /**
         * Database-type form of the name-based rewrite; load() is called first and can throw
         * before tenantName is checked.
         */
        public static String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
            SpiTenantService tenantService = SpiTenantUtil.load();
            if(StringUtils.isBlank(tenantName)) {
                if(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
                    throw new BaseException("当前不是租户");
                }
                return sourceSql;
            }
            return null == tenantService ? sourceSql : tenantService.getSchemaDdlSqlByTenantName(tenantName, sourceSql, paramters);
        }

    }

    /**
     * 租户模式DML模板工具类
     */
    public final static class TenantSchemaDmlUtil {

        /**
         * Mirrors TenantSchemaDdlUtil method for method but delegates to the provider's DML
         * rewrite methods. Each group of four overloads converges on the
         * className-plus-throwException form.
         */
        public static String getSchemaDmlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
        }
        public static String getSchemaDmlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, String className, OperatorParamter... paramters) {
            return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
        }
        public static String getSchemaDmlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, boolean throwException, OperatorParamter... paramters) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, throwException, paramters);
        }
        /**
         * Blank tenantId with throwException false, or no provider found, both leave sourceSql as
         * the result.
         */
        public static String getSchemaDmlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
            SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
            if(StringUtils.isBlank(tenantId)) {
                if(throwException) {
                    throw new BaseException("当前不是租户");
                }
                return sourceSql;
            }
            return null == tenantService ? sourceSql : tenantService.getSchemaDmlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
        }

        /**
         * Database-type DML rewrite: throwing on a blank tenant depends on tenant mode being on
         * and no-tenant-ignore being off.
         */
        public static String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
            SpiTenantService tenantService = SpiTenantUtil.load();
            if(StringUtils.isBlank(tenantId)) {
                if(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
                    throw new BaseException("当前不是租户");
                }
                return sourceSql;
            }
            return null == tenantService ? sourceSql : tenantService.getSchemaDmlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
        }

        /**
         * Name-based DML rewrite using the configured class name and throwing mode; providerId is
         * not part of this path.
         */
        public static String getSchemaDmlSqlByTenantNameClassName(String tenantName, String sourceSql, OperatorParamter... paramters) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
        }
        public static String getSchemaDmlSqlByTenantNameClassName(String tenantName, String sourceSql, String className, OperatorParamter... paramters) {
            return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
        }
        public static String getSchemaDmlSqlByTenantNameClassName(String tenantName, String sourceSql, boolean throwException, OperatorParamter... paramters) {
            String className = TenantUtil.getTenantSchemaClassName();
            return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, throwException, paramters);
        }
        /**
         * As in the DDL counterpart, the provider is loaded before tenantName is checked, and
         * sourceSql is the non-throwing fallback.
         */
        public static String getSchemaDmlSqlByTenantNameClassName(String tenantName, String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
            SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
            if(StringUtils.isBlank(tenantName)) {
                if(throwException) {
                    throw new BaseException("当前不是租户");
                }
                return sourceSql;
            }
            return null == tenantService ? sourceSql : tenantService.getSchemaDmlSqlByTenantName(tenantName, sourceSql, paramters);
        }

        /**
         * Database-type DML rewrite by tenant name. When tenant mode is off, a blank name returns
         * the SQL untouched instead of throwing.
         */
        public static String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
            SpiTenantService tenantService = SpiTenantUtil.load();
            if(StringUtils.isBlank(tenantName)) {
                if(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
                    throw new BaseException("当前不是租户");
                }
                return sourceSql;
            }
            return null == tenantService ? sourceSql : tenantService.getSchemaDmlSqlByTenantName(tenantName, sourceSql, paramters);
        }

    }
}
