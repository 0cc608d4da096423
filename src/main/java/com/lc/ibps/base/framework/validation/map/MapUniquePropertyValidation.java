/*
 * Describes a uniqueness constraint on map-shaped records of a Table and builds the errors
 * reported when that constraint is broken. Every static factory and public constructor ends in the
 * six-argument constructor, which checks the required arguments and fills the unique-column and
 * filter lists. The default "id" column stands in for a missing primary key, and also for a
 * missing unique-column list. The error methods build a MapUniquePropertyObjectError named after
 * this rule and give it a back-reference to the rule, so a consumer can reach the table and
 * columns from the error alone.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.collection.CollectionUtil;

import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.validation.ObjectError;

/**
 * Map唯一键验证的定义
 * <pre>
 *   表对象Table中的唯一键约束
 * </pre>
 */
public class MapUniquePropertyValidation implements MapValidation {

    /**
     * Shared by every instance: it replaces a null pkProperty in the factories, serves as the
     * primary key in the constructors that take none, and becomes the only unique column when none
     * are supplied.
     */
    private static Column defaultPkProperty = new DefaultColumn("id", "id_", "主键");

    /**
     * 错误名称
     */
    private String name;

    /**
     * 完整错误名称
     */
    private String fullName;

    /**
     * 表对象
     */
    private Table table;

    /**
     * 主键(验证unique的查询中使用)
     */
    private Column pkProperty;

    /**
     * 唯一键列表
     */
    private List<Column> uniqueProperties = new ArrayList<Column>();

    /**
     * 创建数据库中唯一键属性验证规则
     *
     * @param table            表对象
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     * @return 数据库中唯一键属性验证规则
     */
    public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table,
                                                                                String name,
                                                                                String fullName,
                                                                                Column... uniqueProperties) {
        // Goes through the constructor that uses the default primary key and no filter fields.
        return new MapUniquePropertyValidation(table, name, fullName, uniqueProperties);
    }

    /**
     * 创建数据库中唯一键属性验证规则
     *
     * @param table            表对象
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     * @param filterProperties 过滤字段的的键编码和键值
     * @return 数据库中唯一键属性验证规则
     */
    public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table,
                                                                                String name,
                                                                                String fullName,
                                                                                List<Column> uniqueProperties,
                                                                                List<QueryField> filterProperties) {
        return new MapUniquePropertyValidation(table, name, fullName, uniqueProperties, filterProperties);
    }

    /**
     * 创建数据库中唯一键属性验证规则
     *
     * @param table            表对象
     * @param pkProperty       主键列
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     * @return 数据库中唯一键属性验证规则
     */
    public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table,
                                                                                Column pkProperty,
                                                                                String name,
                                                                                String fullName,
                                                                                Column... uniqueProperties) {
        // A null primary key is swapped for the default before construction, so the constructor's
        // notNull assertion on pkProperty does not fail.
        return new MapUniquePropertyValidation(table,
                pkProperty == null ? defaultPkProperty : pkProperty,
                name,
                fullName,
                uniqueProperties);
    }

    /**
     * 创建数据库中唯一键属性验证规则
     *
     * @param table            表对象
     * @param pkProperty       主键列
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     * @param filterProperties 过滤字段的的键编码和键值
     * @return 数据库中唯一键属性验证规则
     */
    public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table,
                                                                                Column pkProperty,
                                                                                String name,
                                                                                String fullName,
                                                                                Column[] uniqueProperties,
                                                                                QueryField[] filterProperties) {
        // Both arrays must be non-null, because Arrays.asList throws NullPointerException on a
        // null array. The fixed-size lists it returns are only read, since the constructor copies
        // their elements.
        return new MapUniquePropertyValidation(table,
                pkProperty == null ? defaultPkProperty : pkProperty,
                name,
                fullName,
                Arrays.asList(uniqueProperties),
                Arrays.asList(filterProperties));
    }

    /**
     * 创建数据库中唯一键属性验证规则
     *
     * @param table            表对象
     * @param pkProperty       主键列
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     * @param filterProperties 过滤字段的的键编码和键值
     * @return 数据库中唯一键属性验证规则
     */
    public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table,
                                                                                Column pkProperty,
                                                                                String name,
                                                                                String fullName,
                                                                                List<Column> uniqueProperties,
                                                                                List<QueryField> filterProperties) {
        // Same null-to-default primary key substitution as the other factories that take a
        // pkProperty.
        return new MapUniquePropertyValidation(table,
                pkProperty == null ? defaultPkProperty : pkProperty,
                name,
                fullName,
                uniqueProperties,
                filterProperties);
    }

    /**
     * 唯一键属性过滤字段的的键编码和键值
     */
    private List<QueryField> filterProperties = new ArrayList<>();

    /**
     * 构造函数
     */
    public MapUniquePropertyValidation() {
        // Leaves table, pkProperty, name and fullName null and both lists empty, so the setters
        // must be called before the error methods are used.
        super();
    }

    /**
     * 构造函数
     *
     * @param table            表对象
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     */
    public MapUniquePropertyValidation(Table table,
                                       String name,
                                       String fullName,
                                       Column... uniqueProperties) {
        // Uses the shared default primary key and passes no filter fields.
        this(table, defaultPkProperty, name, fullName, uniqueProperties);
    }

    /**
     * 构造函数
     *
     * @param table            表对象
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     * @param filterProperties 过滤字段的的键编码和键值
     */
    public MapUniquePropertyValidation(Table table,
                                       String name,
                                       String fullName,
                                       List<Column> uniqueProperties,
                                       List<QueryField> filterProperties) {
        // Uses the shared default primary key and keeps the given filter fields.
        this(table, defaultPkProperty, name,
                fullName, uniqueProperties, filterProperties);
    }

    /**
     * 构造函数
     *
     * @param table            表对象定义
     * @param pkProperty       主键列
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     */
    public MapUniquePropertyValidation(Table table,
                                       Column pkProperty,
                                       String name,
                                       String fullName,
                                       Column... uniqueProperties) {
        // Passing null for the filter is fine, because the main constructor adds filter fields
        // only when the list is non-empty. Calling with no unique columns gives an empty list,
        // which becomes the default column.
        this(table, // Table
                pkProperty, // 主键列
                name, // Error名称
                fullName, // 完整Error名称
                Arrays.asList(uniqueProperties), // 唯一键
                null); // 过滤字段
    }

    /**
     * 构造函数
     *
     * @param table            表对象定义
     * @param pkProperty       主键列
     * @param name             Error名称
     * @param fullName         完整Error名称
     * @param uniqueProperties 表对象的唯一键列表
     * @param filterProperties 过滤字段的的键编码和键值
     */
    public MapUniquePropertyValidation(Table table,
                                       Column pkProperty,
                                       String name,
                                       String fullName,
                                       List<Column> uniqueProperties,
                                       List<QueryField> filterProperties) {
        // Spring Assert throws IllegalArgumentException here; hasText also rejects empty and
        // whitespace-only names, so a rule is never built without both names.
        Assert.notNull(table, "parameter 'table' is required");
        Assert.notNull(pkProperty, "parameter 'pkProperty' is required");
        Assert.hasText(name, "parameter 'name' is required");
        Assert.hasText(fullName, "parameter 'fullName' is required");
        setTable(table);
        setPkProperty(pkProperty);
        setName(name);
        setFullName(fullName);
        // The fallback is the shared default "id" column even when a different pkProperty was
        // given. For example, new MapUniquePropertyValidation(t, pk, "n", "f") with no columns
        // ends with uniqueProperties = [id].
        if (BeanUtils.isEmpty(uniqueProperties)) {
            addUniqueProperty(defaultPkProperty);
        } else {
            // The elements are copied into this rule's own list, so later changes to the caller's
            // list do not reach this rule.
            this.uniqueProperties.addAll(uniqueProperties);
        }
        // An empty or null filter list leaves filterProperties as the empty list from its
        // initializer.
        if (BeanUtils.isNotEmpty(filterProperties)) {
            this.filterProperties.addAll(filterProperties);
        }
    }

    /**
     * Builds one error whose message lists each unique column's value taken from the record, using
     * the table comment as the table label. The other "exist" and "multiple" factories reuse it.
     */
    public ObjectError createUniquePropertyConcurrentError(Map dataMap,
                                                           List<Column> uniqueProperties) {
        Assert.notNull(dataMap, "parameter 'dataMap' is required");
        // The rule cannot describe a duplicate without columns, so an empty column list throws
        // BaseException instead of producing an empty message.
        if (Collections.isEmpty(uniqueProperties)) {
            throw new BaseException("parameter 'uniquePropertyNames' is required");
        }
        List<String> uniqueValueList = new ArrayList<>();
        for (Column uniqueProperty : uniqueProperties) {
            // Skipped columns and columns whose value in the record is empty are left out of the
            // message. If every column is left out, the brackets in the message stay empty.
            if (uniqueProperty.isSkip()) {
                continue;
            }
            // Values are looked up by the column's attribute code, so the map must be keyed by
            // attribute codes.
            Object value = dataMap.get(uniqueProperty.getAttrCode());
            if (BeanUtils.isEmpty(value)) {
                continue;
            }
            // Example: for comment "编码" and value A01 this gives '编码'='A01'. With a second pair
            // '名称'='x' and table comment 用户, the joined message reads
            // 数据表[用户]数据['编码'='A01','名称'='x']已存在！
            String msg = "'" + uniqueProperty.getComment() + "'='" + value.toString() + "'";
            uniqueValueList.add(msg);
        }
        String format = "数据表[%s]数据[%s]已存在！";
        String errorMessage = String.format(format, this.getTable().getComment(), StringUtil.join(uniqueValueList, ","));
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(), errorMessage);
        uniquePropertyObjectError.wrap(dataMap);
        // The outer class may set the nested error's private field directly; this back-reference
        // is what getValidation returns.
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }

    /**
     * Reports a duplicate across this rule's full unique-column list.
     */
    public ObjectError createUniquePropertyMultipleError(Map dataMap) {
        return createUniquePropertyConcurrentError(dataMap, uniqueProperties);
    }

    /**
     * Produces the same message as the concurrent error, but only for the columns the caller
     * passes in, which may be a subset.
     */
    public ObjectError createUniquePropertyExistError(Map dataMap, List<Column> uniqueProperties) {
        return createUniquePropertyConcurrentError(dataMap, uniqueProperties);
    }

    /**
     * This error and the three below carry a fixed message and no record data. Only the rule name
     * and the back-reference tie them to this rule.
     */
    public ObjectError createJdbcTemplateNullError() {
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(),
                "Function 'repository' is null.");
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }

    public ObjectError createFromDBExecutionNullError() {
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(),
                "Function 'FromDBExecution' is null.");
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }

    public ObjectError createExistInDBExecutionForInsertNullError() {
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(),
                "Function 'ExistInDBExecutionForInsert' is null.");
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }

    public ObjectError createExistInDBExecutionForUpdateNullError() {
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(),
                "Function 'ExistInDBExecutionForUpdate' is null.");
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }

    /**
     * Returns the live internal list, so changes made by callers change this rule's columns
     * directly.
     */
    public List<Column> getUniqueProperties() {
        return uniqueProperties;
    }

    /**
     * Appends instead of replacing: existing columns stay, duplicates are not removed, and a null
     * or empty argument is ignored.
     */
    public void setUniqueProperties(List<Column> uniqueProperties) {
        if (CollectionUtil.isNotEmpty(uniqueProperties)) {
            this.uniqueProperties.addAll(uniqueProperties);
        }
    }

    public List<QueryField> getFilterProperties() {
        return filterProperties;
    }

    /**
     * Unlike setUniqueProperties, this replaces the list reference outright and accepts null.
     */
    public void setFilterProperties(List<QueryField> filterProperties) {
        this.filterProperties = filterProperties;
    }

    /**
     * 添加当前对象实例对应唯一键属性
     *
     * @param uniqueProperty 唯一键属性
     */
    public void addUniqueProperty(Column uniqueProperty) {
        // Removing an equal entry first (by Column's equals) keeps the column once and moves it to
        // the end, so repeated adds of one column do not duplicate it.
        if (BeanUtils.isNotEmpty(uniqueProperty)) {
            uniqueProperties.remove(uniqueProperty);
            uniqueProperties.add(uniqueProperty);
        }
    }

    /**
     * 获取完整错误名称
     *
     * @return 完整错误名称
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * 设置完整错误名称
     *
     * @param fullName 完整错误名称
     */
    public void setFullName(String fullName) {
        // The setters skip the constructor's assertions, so they can store null or blank values.
        this.fullName = fullName;
    }

    /**
     * 获取Error名称
     *
     * @return Error名称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置Error名称
     *
     * @param name Error名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取主键
     *
     * @return 主键
     */
    public Column getPkProperty() {
        return pkProperty;
    }

    /**
     * 设置主键
     *
     * @param pkProperty 主键
     */
    public void setPkProperty(Column pkProperty) {
        this.pkProperty = pkProperty;
    }

    /**
     * 获取Table模型
     *
     * @return Table模型
     */
    public Table getTable() {
        return table;
    }

    /**
     * 设置Table模型
     *
     * @param table Table模型
     */
    public void setTable(Table table) {
        // A null table set here would make createUniquePropertyConcurrentError fail when it reads
        // the table comment.
        this.table = table;
    }

    /**
     * <pre>
     * 描述：数据库中唯一键属性验证错误
     * </pre>
     */
    public static class MapUniquePropertyObjectError extends ObjectError implements
            IMapValidationObjectError<MapUniquePropertyValidation> {

        private static final long serialVersionUID = 4423255856494644964L;

        /**
         * 属性唯一性验证规则
         */
        private MapUniquePropertyValidation validation;

        /**
         * 构造函数
         *
         * @param objectName   Error名称
         * @param errorMessage 错误信息
         */
        public MapUniquePropertyObjectError(String objectName, String errorMessage) {
            // The back-reference stays null unless one of the outer class's factory methods sets
            // it.
            super(objectName, errorMessage);
        }

        @Override
        public MapUniquePropertyValidation getValidation() {
            // Lets error consumers reach the rule's table, primary key and unique columns from the
            // error alone.
            return validation;
        }
    }
}
