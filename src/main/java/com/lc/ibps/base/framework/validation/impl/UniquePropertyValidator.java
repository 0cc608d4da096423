/*
 * Checks that the unique columns configured in a UniquePropertyValidation are not repeated among
 * the objects being saved, are not held by another validation still in progress, and are not
 * already stored in the repository. Callers set the per-thread context (validation, repository,
 * update and tenant flags, optional existence functions) before calling validate, and call
 * processAfterInvoke afterwards to clear it. validate drops nulls and stored objects whose unique
 * values are unchanged. Then, for the whole column set or for each column in single mode, it
 * groups objects by a joined value string, reserves those strings in a map shared through
 * collectionManager, and finally queries the repository. All stages add to one ValidationErrors.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.util.ReflectUtil;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.IValidator;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.utils.ReflectionUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.ObjectError;

/**
 * 唯一校验器校验，主要用于检查实体的唯一字段
 */
public class UniquePropertyValidator implements IValidator<UniquePropertyValidation> {

    /**
     * Prefix of the shared map key; genValueMapKey appends the entity full name and the validation
     * name, so each entity and validation pair gets its own reservation map from
     * collectionManager.
     */
    private static final String UNIQUE_VALUE_MAP_KEY = "$" + UniquePropertyValidator.class.getSimpleName() + "$VALUEMAP";

    /**
     * 并发集合管理器
     */
    @Autowired
    private IConcurrentCollectionManager collectionManager;

    /**
     * 存放服务级别的唯一键校验值Map
     */
    private ThreadLocal<Map<String, Long>> uniqueValueMap = new ThreadLocal<Map<String, Long>>();

    /**
     * 存放此次校验的服务级别的唯一键校验值
     */
    private ThreadLocal<Set<String>> contextUniqueValueSet = new ThreadLocal<Set<String>>();

    /**
     * 验证对象Entity
     */
    private ThreadLocal<UniquePropertyValidation> validation = new ThreadLocal<UniquePropertyValidation>();

    /**
     * SingleUniqueValue
     */
    private ThreadLocal<Boolean> singleUniqueValue = new ThreadLocal<Boolean>();

    /**
     * 是否更新操作
     */
    private ThreadLocal<Boolean> isUpdate = new ThreadLocal<Boolean>();

    /**
     * 是否租户联合唯一校验
     */
    private ThreadLocal<Boolean> isTenantUnique = new ThreadLocal<Boolean>();

    /**
     * 是否跳过校验
     */
    private ThreadLocal<String> isSkip = new ThreadLocal<String>();

    /**
     * EntityName
     */
    private ThreadLocal<String> fullEntityName = new ThreadLocal<String>();

    /**
     * 仓储实例
     */
    private ThreadLocal<IRepository> repository = new ThreadLocal<IRepository>();

    /**
     * 校验DB是否存在实例 - 用于Insert
     */
    private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForInsert = new ThreadLocal<Function<Object, Boolean>>();

    /**
     * 校验DB是否存在实例 - 用于update
     */
    private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForUpdate = new ThreadLocal<Function<Object, Boolean>>();

    public UniquePropertyValidator() {
    }
    
    /**
     * Supplies the manager directly, for use where field injection does not happen.
     */
    public UniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
        this.collectionManager = collectionManager;
    }
    
   

    public String getFullEntityName() {
        // Null until validate has run createFullEntityName on this thread, and null again after
        // clearContext.
        return fullEntityName.get();
    }

    public boolean isSkipValidation() {
        // Any non-blank value marks a skip, and validate then returns null without checking
        // anything; clearContext does not reset this flag, only removeSkipValidation does.
        return StringUtil.isNotBlank(isSkip.get());
    }

    public void setSkipValidation() {
        // The stored text has no meaning of its own; only its being non-blank is tested.
        isSkip.set("0");
    }

    public void removeSkipValidation() {
        isSkip.remove();
    }

    /**
     * 是否按单个唯一属性分别校验，未设置时为false
     * @return
     */
    public Boolean getSingleUniqueValue() {
        // An unset thread value reads as false, so combined checking is the default.
        return Optional.ofNullable(singleUniqueValue.get()).orElse(false);
    }

    /**
     * When true, validate checks each unique column on its own, unique strings are prefixed with
     * the column attrCode, and buildQueryFilter joins conditions with OR.
     */
    public void setSingleUniqueValue(Boolean singleUniqueValue) {
        this.singleUniqueValue.set(singleUniqueValue);
    }

    public IRepository getRepository() {
        // getResolvedDataObjects, validateExist and validateForBatch each record a repository-null
        // error instead of querying when this returns null.
        return repository.get();
    }

    public void setRepository(IRepository repository) {
        // Held per thread, so it must be set on the same thread that later calls validate.
        this.repository.set(repository);
    }

    /**
     * Returns the thread's configuration; validate returns null when it is absent, and
     * processAfterInvoke then does nothing.
     */
    @Override
    public UniquePropertyValidation getValidation() {
        return validation.get();
    }

    @Override
    public void setValidation(UniquePropertyValidation validation) {
        this.validation.set(validation);
    }

    public boolean isUpdate() {
        // An unset value reads as false, so validateForCount applies the insert rules by default.
        return Optional.ofNullable(isUpdate.get()).orElse(false);
    }

    public void setUpdate(Boolean value) {
        // Selects which existence function validateForCount consults and whether a matching stored
        // row with the same primary key is accepted.
        isUpdate.set(value);
    }

    public boolean isTenantUnique() {
        // When true, validate calls TenantContext.ignore() before resolving and before each
        // validation pass; clearIgnore runs in finally either way.
        return Optional.ofNullable(isTenantUnique.get()).orElse(false);
    }

    public void setTenantUnique(Boolean value) {
        isTenantUnique.set(value);
    }

    public Function<Object, Boolean> getExistInDBExecutionForInsert() {
        // When set, validateForCount runs no query of its own for inserts and treats this
        // function's result as the existence verdict.
        return this.existInDBExecutionForInsert.get();
    }

    public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecutionForInsert) {
        // The function runs with the repository cache skipped; the batch path in validateForBatch
        // does not call it.
        this.existInDBExecutionForInsert.set(existInDBExecutionForInsert);
    }

    public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
        // When set, validateForCount replaces the default update rule, which compares primary keys
        // of the matching row, with this function's result.
        return this.existInDBExecutionForUpdate.get();
    }

    public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
        // Like the insert function, it is cleared by clearContext and must be set again for each
        // validation.
        this.existInDBExecutionForUpdate.set(existInDBExecutionForUpdate);
    }

    /**
     * Releases this thread's reservations and context once the surrounding work is done.
     */
    public void processAfterInvoke() {
        UniquePropertyValidation validation = getValidation();
        // Nothing was set up on this thread, so there is nothing to release.
        if (null == validation) {
            return;
        }

        // 清理本次校验的所有唯一键
        if (TransactionHelper.inTransactionScope()) {
            // Inside a transaction the reserved unique values stay in the shared map until the
            // transaction completes, so another thread still sees them as taken while the rows are
            // uncommitted.
            TransactionHelper.doAfterCompletion(status -> clearContext());
        } else {
            clearContext();
        }
    }

    /**
     * 校验对象数组，集合元素按其成员校验
     */
    public ValidationErrors validate(Object[] dataObjects) {
        // Flattens one level: an element that is a Collection contributes its members, so [a, [b,
        // c]] is checked as [a, b, c]; deeper nesting is not expanded, and null elements pass
        // through to be dropped later.
        return validate(Stream.of(dataObjects)
                .flatMap(o -> o instanceof Collection ? ((Collection<?>) o).stream() : Stream.of(o))
                .collect(Collectors.toList()));
    }

    /**
     * Returns null when skipped, unconfigured, without unique columns or without non-null objects;
     * otherwise returns a ValidationErrors that may be empty.
     */
    public ValidationErrors validate(List<Object> dataObjects) {
        if (isSkipValidation()) {
            return null;
        }

        // 实体校验配置
        UniquePropertyValidation validation = getValidation();
        if (null == validation) {
            return null;
        }

        // 唯一字段列表
        List<Column> uniqueProperties = validation.getUniqueProperties();
        if (CollectionUtils.isEmpty(uniqueProperties)) {
            return null;
        }

        if (BeanUtils.isEmpty(dataObjects)) {
            return null;
        }

        // 实体对象列表验证
        dataObjects = dataObjects.stream().filter(data -> data != null).collect(Collectors.toList());
        if (BeanUtils.isEmpty(dataObjects)) {
            return null;
        }

        // 初始化数据
        createFullEntityName();
        createUniqueValueMap();

        ValidationErrors errors = new ValidationErrors();

        // Starts as all objects but is replaced by the filtered array inside the try below.
        Object[] resolvedDataObjects = dataObjects.toArray();

        // 剔除唯一值未修改的已有对象，新增的或唯一值修改的对象需要继续校验
        try {
            if (isTenantUnique()) {
                TenantContext.ignore();
            }
            // Stored objects whose unique values did not change are dropped; for example an update
            // that only edits a non-unique field is not checked at all.
            resolvedDataObjects = getResolvedDataObjects(uniqueProperties, dataObjects.toArray(), errors);
        } catch (final Exception e) {
            // Any failure during the lookup is rethrown wrapped in BaseException.
            throw new BaseException(e);
        } finally {
            TenantContext.clearIgnore();
        }

        // 过滤后为空时直接返回errors
        if (resolvedDataObjects.length == 0) {
            // The errors may already hold a repository-null error added by getResolvedDataObjects.
            return errors;
        }

        // 按单个唯一属性逐一判断
        if (true == this.getSingleUniqueValue()) {
            List<Column> singleUniqueProperties = null;
            for (Column uniqueProperty : uniqueProperties) {
                singleUniqueProperties = new ArrayList<>();
                singleUniqueProperties.add(uniqueProperty);
                try {
                    if (isTenantUnique()) {
                        TenantContext.ignore();
                    }
                    validationUniques(singleUniqueProperties, errors, resolvedDataObjects);
                } catch (final Exception e) {
                    throw new BaseException(e);
                } finally {
                    TenantContext.clearIgnore();
                }
            }
        } else {

            try {
                if (isTenantUnique()) {
                    TenantContext.ignore();
                }
                // Combined mode checks all columns together as one joined value per object.
                validationUniques(uniqueProperties, errors, resolvedDataObjects);
            } catch (final Exception e) {
                throw new BaseException(e);
            } finally {
                TenantContext.clearIgnore();
            }
        }
        return errors;
    }

    /**
     * 实际进行唯一值校验的方法;
     * 
     * 传入的参数uniqueProperties可能是所有的唯一属性，也可能是单个唯一属性。
     * 
     * 
     * @param uniqueProperties
     * @param errors
     * @param resolvedDataObjects
     * @return
     */
    private ValidationErrors validationUniques(List<Column> uniqueProperties, ValidationErrors errors, Object[] resolvedDataObjects) {
        // 构建唯一值映射，并检查同一请求中的唯一重复
        UniqueValueGroup uniqueValueGroup = buildUniqueValueGroup(uniqueProperties, resolvedDataObjects, errors);
        // An empty group means no object had a value in any unique column, so there is nothing to
        // reserve or query.
        if (CollectionUtils.isEmpty(uniqueValueGroup)) {
            return errors;
        }

        // 检查并发重复
        // 从待校验对象中去除已存在校验错误的对象
        resolvedDataObjects = errors.filterValidObjects(Arrays.asList(resolvedDataObjects)).toArray();
        if (resolvedDataObjects.length > 0) {
            this.validateConcurrent(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);

            // 再次处理并发验证后的filter objects
            resolvedDataObjects = errors.filterValidObjects(Arrays.asList(resolvedDataObjects)).toArray();
        }

        // 数据库已存在的唯一属性校验
        //从库中进行校验前，将已经校验过的从dataObjects中过滤一遍
        if (resolvedDataObjects.length > 0) {
            validateExist(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
        }
        return errors;
    }

    /**
     * 根据当前业务模型对象，DB中的业务模型对象，对当前数据进行优化筛选
     * 
     * @param uniqueProperties
     * @param dataObjects
     * @param errors
     * @return
     */
    private Object[] getResolvedDataObjects(List<Column> uniqueProperties, Object[] dataObjects, ValidationErrors errors) {

        UniquePropertyValidation validation = getValidation();
        // Without a repository no stored state can be compared, so one error is recorded and an
        // empty array makes validate return at once.
        if (getRepository() == null) {
            ObjectError error = validation.createRepositoryNullError();
            errors.addError(error);
            return new Object[0];
        }

        return Stream.of(dataObjects).filter(o -> {

            // A null primary key is looked up as an empty string id.
            Object id = ReflectUtil.getFieldValue(o, validation.getPkProperty().getAttrCode());
            // 跳过缓存查询
            getRepository().setSkipCache();
            Object oldObj = getRepository().get(id == null ? "" : id.toString());
            getRepository().removeSkipCache();
            if (BeanUtils.isEmpty(oldObj)) {
                // No stored object means a new entity, which is always kept for checking.
                return true;
            }
            // 唯一值有变化的对象才需要继续校验
            boolean uniqueValueChanged = uniqueProperties.stream().anyMatch(u -> {
                Object oldValue = ReflectionUtil.getFieldValueIfNullReturnDefault(oldObj, u.getAttrCode());
                // 如果新的值为null，取默认值
                Object newValue = ReflectionUtil.getFieldValueIfNullReturnDefault(o, u.getAttrCode());
                // Both sides were read through getFieldValueIfNullReturnDefault, and equals is
                // called on the stored value.
                return !oldValue.equals(newValue);
            });
            return uniqueValueChanged;
        }).toArray(s -> new Object[s]);
    }

    /**
     * 检测并发重复
     * @param uniqueProperties
     * @param dataObjects
     * @param uniqueValueGroup
     * @param errors
     */
    private void validateConcurrent(final List<Column> uniqueProperties, Object[] dataObjects, final UniqueValueGroup uniqueValueGroup, final ValidationErrors errors) {
        // Sorted non-null group keys, so reservations happen in a fixed order.
        final String[] uniqueValues = uniqueValueGroup.getUniqueValues();
        final int len = uniqueValues.length;
        // More than 10 values switches to a concurrent key set and synchronized error adds.
        boolean parallel = len > 10;
        // Collects only the values this call reserved, so they can be released on failure or
        // handed to the context on success.
        final Set<String> tempSet = parallel ? ConcurrentHashMap.newKeySet(len) : new HashSet<String>(len, 1);
        // Set on the first collision; validateConcurrentValue then skips the remaining values.
        AtomicBoolean hasError = new AtomicBoolean(false);
        try {
            // The values are checked one after another; the parallel flag only selects the
            // concurrent key set and the synchronized error adds.
            Stream.of(uniqueValues)
                    .forEach(uniqueValue -> {
                        validateConcurrentValue(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel);
                    });
        } finally {
            // On a collision, every value reserved by this call is taken back out of the shared
            // map, so a rejected batch holds none of its values; reservations from earlier calls
            // in the same context stay.
            if (hasError.get()) {
                if (!tempSet.isEmpty()) {
                    Iterator<Map.Entry<String, Long>> ite = uniqueValueMap.get().entrySet().iterator();
                    while (ite.hasNext()) {
                        Map.Entry<String, Long> entry = ite.next();
                        if (tempSet.contains(entry.getKey())) {
                            ite.remove();
                        }
                    }
                    tempSet.clear();
                }
            } else {
                // On success the reserved values are merged into contextUniqueValueSet so
                // clearContext can release them later.
                if (!CollectionUtils.isEmpty(tempSet)) {
                    if (BeanUtils.isNotEmpty(contextUniqueValueSet.get())) {
                        contextUniqueValueSet.get().addAll(tempSet);
                    } else {
                        // The first successful call hands over the set itself as the context set.
                        contextUniqueValueSet.set(tempSet);
                    }
                }
            }
        }
    }

    private void validateConcurrentValue(final List<Column> uniqueProperties,
                                     final String uniqueValue,
                                     final Set<String> tempSet,
                                     final AtomicBoolean hasError,
                                     final UniqueValueGroup uniqueValueGroup,
                                     final ValidationErrors errors,
                                     final boolean parallel) {
        // Group keys are never blank, but an empty value would reserve nothing useful and is
        // ignored.
        if (StringUtils.isEmpty(uniqueValue)) {
            return;
        }
        // After a collision no further values are reserved, keeping the rollback in
        // validateConcurrent limited to tempSet.
        if (hasError.get()) {
            return;
        }

        final Long currentTimeMillis = System.currentTimeMillis();
        // put returns the previous timestamp; null means this thread now holds the value. A
        // non-null result means another validation holds it, or this thread reserved it earlier
        // and clearContext has not yet run.
        final Long succ = uniqueValueMap.get().put(uniqueValue, currentTimeMillis);
        LoggerFactory.getLogger(getClass()).debug("currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis, succ);
        if (succ == null) {
            // Only values this thread newly reserved are recorded; a colliding value is not added,
            // so its entry, now holding this call's timestamp, is not removed by the rollback.
            tempSet.add(uniqueValue);
        } else {
            hasError.set(true);
            UniquePropertyValidation validation = getValidation();
            List<Object> objects = uniqueValueGroup.get(uniqueValue);
            // Every object in the colliding group receives a concurrent error for the checked
            // columns.
            List<ObjectError> objectErrors = objects.stream()
                    .map(dataObject -> validation.createUniquePropertyConcurrentError(dataObject, uniqueProperties)).collect(Collectors.toList());
            if (parallel) {
                // The errors object is the lock when the parallel flag is set.
                synchronized (errors) {
                    errors.addErrors(objectErrors);
                }
            } else {
                errors.addErrors(objectErrors);
            }
        }
    }

    /**
     * 校验逻辑：已入库的字段将进行非主键字段的唯一性比较，
     * 
     * @param uniqueProperties
     * @param dataObjects
     * @param uniqueValueGroup
     * @param errors
     */
    private void validateExist(final List<Column> uniqueProperties, Object[] dataObjects, UniqueValueGroup uniqueValueGroup, final ValidationErrors errors) {
        UniquePropertyValidation validation = getValidation();
        // Repeats the repository check because this method reads the thread value again before
        // querying.
        if (getRepository() == null) {
            ObjectError error = validation.createRepositoryNullError();
            errors.addError(error);
            return;
        }

        // 检验短对象
        if (dataObjects.length <= 10) {
            for (Object dataObject : dataObjects) {
                // 进行存在性校验
                validateForCount(uniqueProperties, errors, dataObject, false);
            }
        } else if (uniqueProperties.size() > 1) {
            Stream.of(dataObjects)
                    .forEach(dataObject -> {
                        validateForCount(uniqueProperties, errors, dataObject, true);
                    });
        } else {
            // 检验长对象...
            int batchSize = 1000;
            if (dataObjects.length <= batchSize) {
                validateForBatch(uniqueProperties.get(0), dataObjects, uniqueValueGroup, errors);
            } else {
                // Over 1000 objects are split by PageUtils.getAllPageDatas into batches of
                // batchSize, each queried separately.
                List<Object[]> pages = PageUtils.getAllPageDatas(batchSize, dataObjects);
                for (Object[] pageDataObjects : pages) {
                    validateForBatch(uniqueProperties.get(0), pageDataObjects, uniqueValueGroup, errors);
                }
            }
        }
    }

    private void validateForBatch(Column uniqueProperty, Object[] dataObjects, UniqueValueGroup uniqueValueGroup, ValidationErrors errors) {
        UniquePropertyValidation validation = getValidation();
        if (null == getRepository()) {
            ObjectError error = validation.createRepositoryNullError();
            errors.addError(error);
            return;
        }

        // The IN filter holds only this page's non-empty values; with none, there is nothing to
        // query.
        QueryFilter queryFilter = buildQueryFilterForBatch(uniqueProperty, dataObjects);
        if (!queryFilter.hasFilter()) {
            return;
        }

        // 跳过缓存查询db
        getRepository().setSkipCache();
        // Rows are read with the repository cache skipped, bracketed by the set and remove calls.
        List rows = getRepository().query(queryFilter);
        getRepository().removeSkipCache();

        Set<String> uniqueValuesFromDB = new HashSet<>(16);
        for (Object row : rows) {
            Object value = ReflectUtil.getFieldValue(row, uniqueProperty.getAttrCode());
            if (BeanUtils.isEmpty(value)) {// 无值的不校验
                continue;
            }
            // In single mode the stored value gets the same attrCode prefix as
            // getDataObjectUniqueValue, e.g. attrCode "code" and value 7 give "code7", so the
            // strings match the group keys.
            uniqueValuesFromDB.add(getSingleUniqueValue() ? uniqueProperty.getAttrCode() + value : value.toString());
        }

        if (CollectionUtils.isEmpty(uniqueValuesFromDB)) {
            return;
        }

        // All group values are compared, not only those of this page, and every object sharing a
        // found value receives an exist error; isUpdate and the custom existence functions are not
        // consulted here.
        for (String uniqueValue : uniqueValueGroup.getUniqueValues()) {
            if (uniqueValuesFromDB.contains(uniqueValue)) {
                List<Object> objects = uniqueValueGroup.get(uniqueValue);
                for (Object dataObject : objects) {
                    errors.addError(validation.createUniquePropertyExistError(dataObject, Collections.singletonList(uniqueProperty)));
                }
            }
        }
    }

    private QueryFilter buildQueryFilterForBatch(Column uniqueProperty, Object[] dataObjects) {
        DefaultQueryFilter queryFilter = new DefaultQueryFilter();
        // Clears paging so all matching rows are returned in one query.
        queryFilter.setPage(null);

        // 将当前模型中的唯一属性值以IN条件查询
        DefaultFieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.OR);
        // 查询条件设置
        queryFilter.setFieldLogic(fieldLogic);

        List<Object> uniqueValues = new ArrayList<>(dataObjects.length);
        for (Object dataObject : dataObjects) {
            // Values are read from the field named by attrCode, while the filter is placed on the
            // column name.
            Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
            if (BeanUtils.isEmpty(value)) {// 无值的不校验
                continue;
            }
            uniqueValues.add(value);
        }

        if (!CollectionUtils.isEmpty(uniqueValues)) {
            // Without any non-empty value no filter is added, and validateForBatch sees
            // hasFilter() false and returns.
            queryFilter.addFilter(uniqueProperty.getName(), uniqueValues, QueryOP.INSTEAD_IN);
        }

        return queryFilter;
    }

    /**
     * 检验唯一键值是否存在, 存在时添加校验错误，始终返回false
     * 
     * @param uniqueProperties
     * @param errors
     * @param dataObject
     */
    private boolean validateForCount(List<Column> uniqueProperties, ValidationErrors errors, Object dataObject, boolean parallel) {
        // The return value is always false; results are reported only through errors.
        boolean exist = false;
        List datas = null;

        // The default query runs only when no custom existence function exists for the current
        // mode; otherwise datas stays null and is not read.
        if ((isUpdate() && null == getExistInDBExecutionForUpdate())
                || (!isUpdate() && null == getExistInDBExecutionForInsert())) {

            QueryFilter queryFilter = buildQueryFilter(uniqueProperties, dataObject);
            if (!queryFilter.hasFilter()) {// 无值的不校验
                // An object with no unique values cannot collide, so nothing is checked.
                return false;
            }

            // 跳过缓存查询db
            getRepository().setSkipCache();
            datas = getRepository().query(queryFilter);
            getRepository().removeSkipCache();

            if (BeanUtils.isEmpty(datas)) {
                // No matching row means no duplicate under the default rules.
                return false;
            }

        }

        // 检查存在重复，包括更新与插入
        if (isUpdate()) {// 更新时，查询结果中存在，即id不同，却存在唯一值，则为重复！
            if (null == getExistInDBExecutionForUpdate()) {// 默认行为
                // With exactly one match, it is a duplicate only if its primary key differs;
                // editing id 5 with code "A" passes when the row is id 5 and fails when it is id
                // 8.
                if (datas.size() == 1) {
                    Object oldObject = datas.get(0);
                    Object newId = ReflectUtil.getFieldValue(dataObject, getValidation().getPkProperty().getAttrCode());
                    Object oldId = ReflectUtil.getFieldValue(oldObject, getValidation().getPkProperty().getAttrCode());
                    exist = !oldId.equals(newId);
                } else {
                    // Two or more matches mean at least one row other than this object holds the
                    // value.
                    exist = true;
                }
            } else {// 根据用户自定义行为
                getRepository().setSkipCache();
                // The custom function decides, with the repository cache skipped while it runs.
                exist = getExistInDBExecutionForUpdate().apply(dataObject);
                getRepository().removeSkipCache();
            }
            if (exist) {// 校验信息汇聚
                ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
                if (parallel) {
                    synchronized (errors) {
                        errors.addError(error);
                    }
                } else {
                    errors.addError(error);
                }
            }
        } else {// 插入时，查询结果中存在，则为重复！
            if (null == getExistInDBExecutionForInsert()) {// 默认行为
                // For an insert, any stored row with the values is a duplicate.
                exist = true;
            } else {// 根据用户自定义行为
                getRepository().setSkipCache();
                exist = getExistInDBExecutionForInsert().apply(dataObject);
                getRepository().removeSkipCache();
            }
            if (exist) {// 校验信息汇聚
                ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
                // Same locking on errors as the update branch when the parallel flag is set.
                if (parallel) {
                    synchronized (errors) {
                        errors.addError(error);
                    }
                } else {
                    errors.addError(error);
                }
            }
        }
        return false;
    }

    /**
     * 根据数据对象的值构建查询条件，并进行相应的封装处理;<br>
     * 默认逻辑关系为and，singleUniqueValue为true时为or.
     * @param uniqueProperties 需要检验的唯一属性
     * @param dataObject 待插入或更新的数据对象
     * @return 相应的 查询过滤器实例
     */
    private QueryFilter buildQueryFilter(List<Column> uniqueProperties, Object dataObject) {
        DefaultQueryFilter queryFilter = new DefaultQueryFilter();
        queryFilter.setPage(null);

        // 当auniquevalue,buniquevalue,都需要时，这两个属性之间的关系就成了and，如果两个属性中有一个单独不存在也认为是唯一；
        FieldRelation relation = FieldRelation.AND;
        // singleUniqueValue=true  意味着 auniquevalue or buniquevalue;所以逻辑关系是or
        if (true == this.getSingleUniqueValue()) {
            // Callers in single mode pass one column, so the relation only takes effect if several
            // columns are passed.
            relation = FieldRelation.OR;
        }

        DefaultFieldLogic fieldLogic = new DefaultFieldLogic(relation);
        // 查询条件设置
        queryFilter.setFieldLogic(fieldLogic);

        for (Column uniqueProperty : uniqueProperties) {
            Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
            // Empty columns are left out, so with AND the remaining columns alone decide; code "A"
            // with an empty type queries code = "A" only.
            if (BeanUtils.isEmpty(value)) {// 无值的不校验
                continue;
            }
            queryFilter.addFilter(uniqueProperty.getName(), value, QueryOP.EQUAL);
        }

        return queryFilter;
    }

    /**
     * 清理上下文环境，包括ThreadLocal副本的移除与服务级别的唯一键数据擦除
     */
    private void clearContext() {
        // Reservations must be removed from the shared map before the ThreadLocal reference to
        // that map is dropped below.
        Set<String> contextUniqueValueSetValue = this.contextUniqueValueSet.get();
        if (contextUniqueValueSetValue != null) {
            Iterator<String> ite = contextUniqueValueSetValue.iterator();
            while (ite.hasNext()) {
                String key = ite.next();
                uniqueValueMap.get().remove(key);
            }
        }
        // After this, validation, repository and flags are unset, so each validation on this
        // thread needs fresh setup; the skip flag is kept.
        uniqueValueMap.remove();
        contextUniqueValueSet.remove();
        validation.remove();
        repository.remove();
        isUpdate.remove();
        fullEntityName.remove();
        existInDBExecutionForInsert.remove();
        existInDBExecutionForUpdate.remove();
        singleUniqueValue.remove();
        isTenantUnique.remove();
    }

    /**
     * 创建全限定实体名并保存于上下文
     */
    private void createFullEntityName() {
        // Needs getValidation to be set, which validate has already checked.
        fullEntityName.set(getValidation().getFullName());
    }

    private UniqueValueGroup buildUniqueValueGroup(List<Column> uniqueProperties, Object[] dataObjects, ValidationErrors errors) {
        // Maps each unique string to the objects carrying it; a list longer than one is a
        // duplicate within the same request.
        UniqueValueGroup uniqueValueGroup = new UniqueValueGroup();

        Stream.of(dataObjects)
                .forEach(o -> {
                    String value = getDataObjectUniqueValue(uniqueProperties, o);
                    // Objects without any unique value are not grouped and take no part in later
                    // stages.
                    if (StringUtil.isNotBlank(value)) {
                        List<Object> list = uniqueValueGroup.get(value);
                        if (list == null) {
                            list = new ArrayList<Object>();
                            uniqueValueGroup.put(value, list);
                        }
                        list.add(o);
                    }
                });

        // 追加分组重复错误
        for (Map.Entry<String, List<Object>> entry : uniqueValueGroup.entrySet()) {
            List<Object> group = entry.getValue();
            // Every member of a repeated group gets a multiple error, not only the second and
            // later ones.
            if (group.size() > 1) {
                UniquePropertyValidation validation = getValidation();
                for (Object dataObject : group) {
                    ObjectError createError = validation.createUniquePropertyMultipleError(dataObject);
                    errors.addError(createError);
                }
            }
        }

        return uniqueValueGroup;
    }

    /**
     * 获取对象的唯一值组合字符串
     * 
     * @param uniqueProperties 组合属性，即同时需要判定的属性
     * 
     * @param dataObject 需要比较的对象
     * @return 唯一字符串
     */
    private String getDataObjectUniqueValue(List<Column> uniqueProperties, Object dataObject) {
        // Builds the group key; e.g. code "A" and type 3 give "A,3", and in single mode code "A"
        // gives "codeA".
        List<String> valueList = new ArrayList<>(uniqueProperties.size());
        boolean hasValue = false;
        for (Column uniqueProperty : uniqueProperties) {
            Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
            // Empty values are dropped from the key rather than written as placeholders.
            if (BeanUtils.isEmpty(value)) {// 无值的不校验
                continue;
            }

            // 单独判断时值前加上属性编码
            if (getSingleUniqueValue()) {
                valueList.add(uniqueProperty.getAttrCode() + String.valueOf(value));
            } else {
                valueList.add(String.valueOf(value));
            }

            // 只要有一个属性有值就参与校验
            hasValue = true;
        }

        if (!hasValue) {// 无值，不参与校验
            // Null marks an object with no values, which buildUniqueValueGroup skips.
            return null;
        }

        // Values are joined with commas in the order of uniqueProperties.
        return String.join(",", valueList.toArray(new String[valueList.size()]));
    }

    /**
     * 创建校验值容器
     */
    private void createUniqueValueMap() {
        // Reservations are visible to other threads only through this map, so they see each other
        // when collectionManager returns the same instance for the same key.
        uniqueValueMap.set(collectionManager.getMap(genValueMapKey()));
    }

    /**
     * 生成校验值校验容器的Key
     * @return
     */
    private String genValueMapKey() {
        // Gives keys shaped as the prefix, then ":", the full entity name, ":", and the validation
        // name.
        return UNIQUE_VALUE_MAP_KEY + ":" + getFullEntityName() + ":" + getValidation().getName();
    }

    /**
     * Maps each joined unique string to the data objects carrying it.
     */
    private static class UniqueValueGroup extends HashMap<String, List<Object>> {
        private static final long serialVersionUID = 1L;

        /**
         * 获取非空唯一值
         * @return
         */
        String[] getUniqueValues() {
            // Returns non-null keys sorted ascending, used to order reservations and to drive the
            // batch comparison.
            return keySet().stream().filter(value -> value != null).sorted().toArray(s -> new String[s]);
        }
    }
}
