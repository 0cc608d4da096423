/*
 * Validates a batch of map records against the table's unique columns before they are saved,
 * collecting errors instead of throwing. validate first keeps only records whose unique values
 * differ from the row already stored under the same primary key. It then flags records sharing a
 * key inside the batch and records each key in a value map from the collection manager, flagging
 * keys already present there. Last, it queries the table for existing rows. Per-thread settings
 * (validation, JdbcTemplate, update flag, custom existence functions, single-unique mode) must be
 * set on this thread before validate, and processAfterInvoke later clears them.
 */
package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.id.UniqueIdUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.colmap.MapRowMapper;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.ObjectError;

public class MapUniquePropertyValidator implements IMapValidator<MapUniquePropertyValidation> {

	/**
	 * Prefix of the key for the value map; genValueMapKey appends the entity full name and the
	 * validation name, so each entity and validation pair gets its own map from the collection
	 * manager.
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + MapUniquePropertyValidator.class.getSimpleName() + "$VALUEMAP";

	@Autowired
	private IConcurrentCollectionManager collectionManager;

	@Autowired
	private JdbcTemplateProvider jdbcTemplateProvider;

	/**
	 * Cache of unique value map
	 */
	private ThreadLocal<Map<String, Long>> uniqueValueMap = new ThreadLocal<Map<String, Long>>();

	/**
	 * Cache of context unique value set
	 */
	private ThreadLocal<Set<String>> contextUniqueValueSet = new ThreadLocal<Set<String>>();

	/**
	 * Set through setValidation before validate; every step reads table, columns, primary key and
	 * error factories from it.
	 */
	private ThreadLocal<MapUniquePropertyValidation> validation = new ThreadLocal<MapUniquePropertyValidation>();

	/**
	 * In the same table, whether to unique one of the value
	 */
	private ThreadLocal<Boolean> singleUniqueValue = new ThreadLocal<Boolean>();

	/**
	 * Selects the update or insert branch of validateForCount; an unset value counts as insert.
	 */
	private ThreadLocal<Boolean> isUpdate = new ThreadLocal<Boolean>();

	/**
	 * 是否跳过
	 */
	private ThreadLocal<String> isSkip = new ThreadLocal<String>();

	/**
	 * Filled by validate from the validation and used in the value map key.
	 */
	private ThreadLocal<String> fullEntityName = new ThreadLocal<String>();

	/**
	 * Each query in this class runs through this per-thread template; when it is null,
	 * getResolvedDataObjects adds an error and validate stops.
	 */
	private ThreadLocal<JdbcTemplate> jdbcTemplate = new ThreadLocal<JdbcTemplate>();

	/**
	 * When the function for the current mode is set, validateForCount runs no query of its own and
	 * the function alone decides whether a record already exists.
	 */
	private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForInsert = new ThreadLocal<Function<Object, Boolean>>();
	private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForUpdate = new ThreadLocal<Function<Object, Boolean>>();

	/**
	 * Used with field injection; the collection manager and JDBC provider are filled by Spring.
	 */
	public MapUniquePropertyValidator() {
	}

	/**
	 * Only the collection manager is given here; jdbcTemplateProvider, used by the batched
	 * existence query, stays unset unless injected.
	 */
	public MapUniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	public String getFullEntityName() {
		return fullEntityName.get();
	}

	/**
	 * Any non-blank text counts as skip, so the value stored by setSkipValidation matters only for
	 * being non-blank.
	 */
	public boolean isSkipValidation() {
		return StringUtil.isNotBlank(isSkip.get());
	}

	// 当前线程跳过唯一性校验
	public void setSkipValidation() {
		isSkip.set("0");
	}

	/**
	 * clearContext leaves the skip flag alone, so a thread that set it keeps skipping until this
	 * is called.
	 */
	public void removeSkipValidation() {
		isSkip.remove();
	}

	/**
	 * An unset flag reads as false, giving the composite-key mode.
	 */
	public Boolean getSingleUniqueValue() {
		return singleUniqueValue.get() == null ? false : singleUniqueValue.get();
	}

	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue.set(singleUniqueValue);
	}

	public JdbcTemplate getJdbcTemplate() {
		return this.jdbcTemplate.get();
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate.set(jdbcTemplate);
	}

	@Override
	public MapUniquePropertyValidation getValidation() {
		return validation.get();
	}

	@Override
	public void setValidation(MapUniquePropertyValidation validation) {
		this.validation.set(validation);
	}

	public boolean isUpdate() {
		return isUpdate.get() != null && isUpdate.get();
	}

	public void setUpdate(Boolean value) {
		isUpdate.set(value);
	}

	public Function<Object, Boolean> getExistInDBExecutionForInsert() {
		return this.existInDBExecutionForInsert.get();
	}

	public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecutionForInsert) {
		this.existInDBExecutionForInsert.set(existInDBExecutionForInsert);
	}

	public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
		return this.existInDBExecutionForUpdate.get();
	}

	public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate.set(existInDBExecutionForUpdate);
	}

	/**
	 * Clears only when a validation is set. Inside a transaction the clearing waits until
	 * completion, so keys recorded in the value map stay there until the transaction ends.
	 */
	public void processAfterInvoke() {
		MapUniquePropertyValidation validation = getValidation();
		if (null == validation) {
			return;
		}
		if (TransactionHelper.inTransactionScope()) {
			TransactionHelper.doAfterCompletion(status -> clearContext());
		} else {
			clearContext();
		}
	}

	/**
	 * Returns null when skipped, when no validation or unique columns are set, or when no non-null
	 * record is left; otherwise an error holder, empty when all records pass.
	 */
	public MapValidationErrors validate(List<Map> dataMaps) {
		if (isSkipValidation()) return null;

		MapUniquePropertyValidation validation = getValidation();
		if (null == validation) {
			return null;
		}
		List<Column> uniqueProperties = validation.getUniqueProperties();
		if (CollectionUtils.isEmpty(uniqueProperties)) {
			return null;
		}
		List<QueryField> filterProperties = validation.getFilterProperties();

		if (BeanUtils.isEmpty(dataMaps)) {
			return null;
		}
		// Null records are dropped here so later steps can read every record without null checks.
		dataMaps = dataMaps.stream().filter(data -> data != null).collect(Collectors.toList());
		if (BeanUtils.isEmpty(dataMaps)) {
			return null;
		}

		// Must run before createUniqueValueMap, because the value map key includes the full entity
		// name.
		createFullEntityName();

		createUniqueValueMap();

		MapValidationErrors errors = new MapValidationErrors();

		Map[] resolvedDataObjects = new Map[dataMaps.size()];
		dataMaps.toArray(resolvedDataObjects);

		// Records whose stored unique values are unchanged drop out; null means the JdbcTemplate
		// was missing and its error is already added.
		resolvedDataObjects = getResolvedDataObjects(uniqueProperties, filterProperties, resolvedDataObjects, errors);

		if (resolvedDataObjects == null || resolvedDataObjects.length == 0) return errors;

		// In single mode each column is checked on its own, so a record fails if any one column
		// collides; for columns code and name with values A and B the keys are "codeA" and
		// "nameB". Otherwise the columns form one composite key "A,B".
		if (true == getSingleUniqueValue()) {
			List<Column> singleUniqueProperties = null;
			for (Column uniqueProperty : uniqueProperties) {
				singleUniqueProperties = new ArrayList<Column>();
				singleUniqueProperties.add(uniqueProperty);
				validationUniques(singleUniqueProperties, filterProperties, errors, resolvedDataObjects);
			}
		} else {
			validationUniques(uniqueProperties, filterProperties, errors, resolvedDataObjects);
		}
		return errors;
	}

	/**
	 * Runs three stages in order: duplicates inside the batch, the value map check, then the
	 * database; each later stage only sees the records errors.filterValidObjects keeps.
	 */
	private MapValidationErrors validationUniques(List<Column> uniqueProperties, List<QueryField> filterProperties, MapValidationErrors errors, Map[] resolvedDataObjects) {
		MapUniqueValueGroup uniqueValueGroup = buildUniqueValueGroup(uniqueProperties, resolvedDataObjects, errors);
		// Empty when no record has a non-empty unique value, so nothing is checked further.
		if (CollectionUtils.isEmpty(uniqueValueGroup)) {
			return errors;
		}

		List<Object> maps = Arrays.asList(resolvedDataObjects);
		resolvedDataObjects = errors.filterValidObjects(maps).toArray(new Map[0]);
		if (resolvedDataObjects.length > 0) {
			validateConcurrent(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
			maps = Arrays.asList(resolvedDataObjects);
			resolvedDataObjects = errors.filterValidObjects(maps).toArray(new Map[0]);
		}

		if (resolvedDataObjects.length > 0) {
			// Validate exist
			validateExist(uniqueProperties, filterProperties, resolvedDataObjects, uniqueValueGroup, errors);
		}
		return errors;
	}

	// 校验当修改的唯一值和原始的唯一值不一致才能进行去查询唯一值映射
	private Map[] getResolvedDataObjects(List<Column> uniqueProperties, List<QueryField> filterProperties, Map[] dataObjects, MapValidationErrors errors) {
		MapUniquePropertyValidation validation = getValidation();
		if (getJdbcTemplate() == null) {
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error);
			return null;
		}
		return Stream.of(dataObjects).filter(o -> {
			Object id = o.get(validation.getPkProperty().getAttrCode());
			// A missing or blank id is swapped for a newly generated one, so the lookup is
			// expected to match no row and the record is kept.
			id = id == null ? UniqueIdUtil.getId() : (StringUtil.isBlank(id.toString()) ? UniqueIdUtil.getId() : id);

			// 从DB中读取旧的
			String tableName = validation.getTable().getName();
			String pkName = validation.getPkProperty().getName();
			StringBuilder selectFieldSql = new StringBuilder(validation.getPkProperty().getName()).append(",");
			for (Column uniqueProperty : uniqueProperties) {
				selectFieldSql.append(uniqueProperty.getName()).append(",");
			}
			// Drops the trailing comma left by the column loop.
			selectFieldSql.setLength(selectFieldSql.length() - 1);

			StringBuilder sql = new StringBuilder("select ");
			sql.append(selectFieldSql.toString()).append(" from ").append(tableName).append(" where ").append(pkName).append("=? ");
			// 条件中的字段
			Object[] params = new Object[] { id };
			if (BeanUtils.isNotEmpty(filterProperties)) {
				for (QueryField queryField : filterProperties) {
					sql.append(FieldRelation.AND.value()).append(" ");
					sql.append(queryField.getJdbcSql());
					// Each filter adds one bound value after the id, in the same order as its SQL
					// text.
					params = Arrays.copyOf(params, params.length + 1);
					params[params.length - 1] = queryField.getValue();
				}
			}
			List<Map> oldObjs = getJdbcTemplate().query(sql.toString(), params, new MapRowMapper());
			if (BeanUtils.isEmpty(oldObjs)) return true; // 若DB中不存在，需要校验唯一性
			// 判断当前保存的值和旧的值是否一致,若不一致，则需要进行校验，否则不进行校验
			boolean uniqueValueChanged = uniqueProperties.stream().anyMatch((u) -> {
				Object oldValue = oldObjs.get(0).get(u.getName());
				Object newValue = o.get(u.getAttrCode());
				return !Objects.equals(oldValue, newValue);
			});
			return uniqueValueChanged;
		}).toArray(Map[]::new);
	}

	/**
	 * Records each key in the value map with the current time; a key that is already present there
	 * makes the batch fail the check.
	 */
	private void validateConcurrent(List<Column> uniqueProperties, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
		String[] uniqueValues = uniqueValueGroup.getUniqueValues();
		int len = uniqueValues.length;
		// More than ten keys switch to a concurrent key set and synchronized error adds.
		boolean parallel = len > 10;
		// Load factor 1 with capacity len lets the set hold every key without resizing.
		Set<String> tempSet = parallel ? ConcurrentHashMap.newKeySet(len) : new HashSet<String>(len, 1);
		AtomicBoolean hasError = new AtomicBoolean(false);
		try {
			// The values are checked one after another; the parallel flag only selects the
			// concurrent key set and the synchronized error adds.
			Stream.of(uniqueValues).forEach(uniqueValue -> validateConcurrentValue(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel));
		} finally {
			// After a collision, the keys this call recorded are taken out of the value map again,
			// so a failed batch leaves none of its own entries behind.
			if (hasError.get()) {
				if (!tempSet.isEmpty()) {
					// remove unique value map
					Iterator<Map.Entry<String, Long>> ite = uniqueValueMap.get().entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<String, Long> entry = ite.next();
						if (tempSet.contains(entry.getKey())) {
							ite.remove();
						}
					}
					tempSet.clear();
				}

			} else if (!CollectionUtils.isEmpty(tempSet)) {
				if (BeanUtils.isNotEmpty(contextUniqueValueSet.get())) {
					contextUniqueValueSet.get().addAll(tempSet);
				} else {
					contextUniqueValueSet.set(tempSet);
				}

			}
		}

	}

	/**
	 * put returns the previous timestamp: null means the key was newly recorded, anything else is
	 * a collision.
	 */
	private void validateConcurrentValue(List<Column> uniqueProperties, String uniqueValue, Set<String> tempSet, AtomicBoolean hasError, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors,
			boolean parallel) {
		if (StringUtils.isEmpty(uniqueValue)) {
			return;
		}
		// After the first collision later keys are skipped, so they are neither recorded nor
		// reported.
		if (hasError.get()) {
			return;
		}
		Long currentTimeMillis = System.currentTimeMillis();
		Long succ = uniqueValueMap.get().put(uniqueValue, currentTimeMillis);
		LoggerFactory.getLogger(this.getClass()).debug("currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis, succ);
		if (succ == null) {
			tempSet.add(uniqueValue);
		} else {
			hasError.set(true);
			MapUniquePropertyValidation validation = getValidation();
			List<Map> objects = uniqueValueGroup.get(uniqueValue);
			// Every record grouped under the colliding key gets its own concurrency error.
			List<ObjectError> objectErrors = objects.stream().map(dataObject -> validation.createUniquePropertyConcurrentError(dataObject, uniqueProperties)).collect(Collectors.toList());
			if (parallel) {
				synchronized (errors) {
					errors.addErrors(objectErrors);
				}
			} else {
				errors.addErrors(objectErrors);
			}
		}
	}

	/**
	 * Chooses the query strategy: up to ten records are checked one query each; more records with
	 * several columns are also checked one by one; more records with a single column use batched
	 * IN queries of at most 1000 values each.
	 */
	private void validateExist(List<Column> uniqueProperties, List<QueryField> filterProperties, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
		MapUniquePropertyValidation validation = getValidation();
		if (getJdbcTemplate() == null) {
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error);
			return;
		}

		if (dataObjects.length <= 10) {
			for (Map dataObject : dataObjects) {
				validateForCount(uniqueProperties, filterProperties, errors, dataObject, false);
			}
		} else {
			if (uniqueProperties.size() > 1) {

				Stream.of(dataObjects).forEach(dataObject -> validateForCount(uniqueProperties, filterProperties, errors, dataObject, true));
			} else {
				int batchSize = 1000;
				if (dataObjects.length <= batchSize) {
					validateForBatch(uniqueProperties.get(0), filterProperties, dataObjects, uniqueValueGroup, errors);
				} else {
					// Each page from PageUtils.getAllPageDatas gets its own IN query.
					List<Map[]> pages = PageUtils.getAllPageDatas(batchSize, dataObjects);
					for (Map[] pageDataObjects : pages) {
						validateForBatch(uniqueProperties.get(0), filterProperties, pageDataObjects, uniqueValueGroup, errors);
					}
				}
			}
		}
	}

	/**
	 * Runs one IN query for the page and rebuilds each found value the way
	 * getDataObjectUniqueValue builds keys, so found values and group keys can be compared
	 * directly.
	 */
	private void validateForBatch(Column uniqueProperty, List<QueryField> filterProperties, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
		MapUniquePropertyValidation validation = getValidation();
		if (null == getJdbcTemplate()) {
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error);
			return;
		}
		List<Object> params = new ArrayList<Object>();
		String sql = buildSqlForBatch(uniqueProperty, filterProperties, dataObjects, params);
		// No record in the page has a value, so no query is run.
		if (params.isEmpty()) {
			return;
		}
		List<Map> rows = jdbcTemplateProvider.query(getJdbcTemplate(), new MapRowMapper(), sql, params.toArray());
		Set<String> uniqueValuesFromDB = new HashSet<String>(16);
		for (Map row : rows) {
			Object value = row.get(uniqueProperty.getName());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			// In single mode the attribute code is prefixed, so for attribute code "code" and
			// stored value A the result is "codeA", matching the batch key.
			uniqueValuesFromDB.add(getSingleUniqueValue() ? uniqueProperty.getAttrCode() + value : value.toString());
		}

		// no exist in db
		if (CollectionUtils.isEmpty(uniqueValuesFromDB)) {
			return;
		}

		// exist in db
		for (String uniqueValue : uniqueValueGroup.getUniqueValues()) {
			if (uniqueValuesFromDB.contains(uniqueValue)) {
				List<Map> objects = uniqueValueGroup.get(uniqueValue);

				for (Map dataObject : objects) {
					errors.addError(validation.createUniquePropertyExistError(dataObject, Collections.singletonList(uniqueProperty)));
				}
			}
		}
	}

	/**
	 * Builds "select * from" the table with one placeholder per non-empty value and adds the
	 * values to params; for values A and B the condition is "in (?,?)", followed by the grouped
	 * filter conditions and their values.
	 */
	private String buildSqlForBatch(Column uniqueProperty, List<QueryField> filterProperties, Map[] dataObjects, List<Object> params) {
		StringBuilder sql = new StringBuilder("select * from ");
		sql.append(getValidation().getTable().getName());

		List<Object> uniqueValues = new ArrayList<Object>(dataObjects.length);
		for (Map dataObject : dataObjects) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			uniqueValues.add(value);
		}

		if (!CollectionUtils.isEmpty(uniqueValues)) {
			sql.append(" where ").append(uniqueProperty.getName()).append(" in (");
			for (int i = 0; i < uniqueValues.size(); i++) {
				sql.append("?,");
			}
			// Removes the comma after the last placeholder before closing the list.
			sql.setLength(sql.length() - 1);
			sql.append(")");
			params.addAll(uniqueValues);
		}

		// filter conditions only apply once the where clause exists
		if (!params.isEmpty() && BeanUtils.isNotEmpty(filterProperties)) {
			sql.append(FieldRelation.AND.value()).append(" (");
			int r = 0;
			for (QueryField queryField : filterProperties) {
				if (r > 0) {
					sql.append(FieldRelation.AND.value()).append(" ");
				}
				sql.append(queryField.getJdbcSql());
				params.add(queryField.getValue());
				r++;
			}
			sql.append(")");
		}
		return sql.toString();

	}

	/**
	 * Adds an existence error when needed and returns false in every path; the outcome is only in
	 * errors. Without a custom function for the mode, a query decides: no row means no error. On
	 * update, one row with the same primary key is the record itself; a different key or several
	 * rows means a conflict. On insert any row is a conflict.
	 */
	private boolean validateForCount(List<Column> uniqueProperties, List<QueryField> filterProperties, MapValidationErrors errors, Map dataObject, boolean parallel) {
		boolean exist = false;
		List<Map> datas = null;
		// 未设置自定义存在性校验时，查询DB中是否存在唯一值
		if ((isUpdate() && getExistInDBExecutionForUpdate() == null) || (!isUpdate() && getExistInDBExecutionForInsert() == null)) {
			List<Object> params = new ArrayList<Object>();
			String sql = buildSql(uniqueProperties, filterProperties, dataObject, params);
			if (params.isEmpty()) {
				return false;
			}
			datas = getJdbcTemplate().query(sql, params.toArray(new Object[0]), new MapRowMapper());
			if (BeanUtils.isEmpty(datas)) {
				return false;
			}
		}

		if (isUpdate()) {
			if (getExistInDBExecutionForUpdate() == null) {
				if (datas.size() == 1) {
					Map oldObject = datas.get(0);
					Object newId = dataObject.get(getValidation().getPkProperty().getAttrCode());
					Object oldId = oldObject.get(getValidation().getPkProperty().getName());
					// equals compares the raw objects, so a Long 5 read from the table against a
					// String "5" in the record counts as a different row and gives an error.
					exist = !oldId.equals(newId);
				} else {
					exist = true;
				}
			} else {
				exist = getExistInDBExecutionForUpdate().apply(dataObject);
			}
			// exist
			if (exist) {
				ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
				// With many records the errors holder is guarded because it may be shared.
				if (parallel) {
					synchronized (errors) {
						errors.addError(error);
					}
				} else {
					errors.addError(error);
				}
			}
		} else {
			if (getExistInDBExecutionForInsert() == null) {
				exist = true;
			} else {
				exist = getExistInDBExecutionForInsert().apply(dataObject);
			}
			// exist
			if (exist) {
				ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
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
	 * Builds a query matching the record's non-empty unique values, joined by OR in single mode
	 * and AND otherwise, then adds the filter conditions in their own group; params receives the
	 * values in placeholder order.
	 */
	private String buildSql(List<Column> uniqueProperties, List<QueryField> filterProperties, Map dataObject, List<Object> params) {
		StringBuilder sql = new StringBuilder("select * from ");
		sql.append(getValidation().getTable().getName()).append(" where ");

		FieldRelation relation = FieldRelation.AND;
		if (true == getSingleUniqueValue()) {
			relation = FieldRelation.OR;
		}

		StringBuilder whereSql = new StringBuilder();
		for (Column uniqueProperty : uniqueProperties) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			whereSql.append(uniqueProperty.getName()).append("=? ").append(relation.value()).append(" ");
			params.add(value);
		}
		// If every unique value is empty, no conditions or parameters are appended and the caller
		// skips the row.
		if (whereSql.length() > 0) {
			sql.append("(");
			// Each column adds "name=? " plus the relation text and a space; this cut removes the
			// last relation text and its space, closing the group after the final placeholder.
			whereSql.setLength(whereSql.length() - (relation.value().length() + 1));
			whereSql.append(") ");
			sql.append(whereSql);

			if (BeanUtils.isNotEmpty(filterProperties)) {
				sql.append(FieldRelation.AND.value()).append(" (");
				int r = 0;
				for (QueryField queryField : filterProperties) {
					if (r > 0) {
						sql.append(FieldRelation.AND.value()).append(" ");
					}
					sql.append(queryField.getJdbcSql());
					params.add(queryField.getValue());
					r++;
				}
				sql.append(")");
			}
		}
		return sql.toString();
	}

	/**
	 * Removes this thread's recorded keys from the value map first, while uniqueValueMap still
	 * holds the map, then drops every per-thread setting except the skip flag.
	 */
	private void clearContext() {

		Set<String> contextUniqueValueSetValue = contextUniqueValueSet.get();
		if (contextUniqueValueSetValue != null) {
			// remove unique value map
			Iterator<String> ite = contextUniqueValueSetValue.iterator();
			while (ite.hasNext()) {
				String key = ite.next();
				uniqueValueMap.get().remove(key);
			}
		}

		uniqueValueMap.remove();

		// remove contextUniqueValueSet map
		contextUniqueValueSet.remove();

		validation.remove();

		jdbcTemplate.remove();

		isUpdate.remove();

		fullEntityName.remove();

		existInDBExecutionForInsert.remove();
		existInDBExecutionForUpdate.remove();

		singleUniqueValue.remove();
	}

	private void createFullEntityName() {
		fullEntityName.set(getValidation().getFullName());
	}

	/**
	 * Groups records by their unique key, leaving out records with no key; when two or more
	 * records share a key, each of them gets a multiple-value error.
	 */
	@SuppressWarnings({ "rawtypes" })
	private MapUniqueValueGroup buildUniqueValueGroup(List<Column> uniqueProperties, Map[] dataObjects, MapValidationErrors errors) {
		MapUniqueValueGroup uniqueValueGroup = new MapUniqueValueGroup();
		Stream.of(dataObjects).forEach(o -> {
			String value = getDataObjectUniqueValue(uniqueProperties, o);
			if (StringUtil.isNotBlank(value)) {
				List<Map> list = uniqueValueGroup.get(value);
				if (list == null) {
					list = new ArrayList<Map>();
					uniqueValueGroup.put(value, list);
				}
				list.add(o);
			}
		});
		for (Map.Entry<String, List<Map>> entry : uniqueValueGroup.entrySet()) {
			List<Map> group = entry.getValue();
			if (group.size() > 1) {
				MapUniquePropertyValidation validation = getValidation();
				for (Map dataObject : group) {
					ObjectError createError = validation.createUniquePropertyMultipleError(dataObject);
					errors.addError(createError);
				}
			}
		}
		return uniqueValueGroup;
	}

	@SuppressWarnings("rawtypes")
	private String getDataObjectUniqueValue(List<Column> uniqueProperties, Map dataObject) {
		List<String> valueList = new ArrayList<String>(uniqueProperties.size());
		boolean hasValue = false;
		for (Column uniqueProperty : uniqueProperties) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			if (getSingleUniqueValue()) {
				valueList.add(uniqueProperty.getAttrCode() + String.valueOf(value));
			} else {
				valueList.add(String.valueOf(value));
			}

			hasValue = true;
		}
		if (!hasValue) {
			return null;
		}
		return String.join(",", valueList.toArray(new String[valueList.size()]));
	}

	/**
	 * Fetches the value map for this entity and validation from the collection manager under the
	 * generated key.
	 */
	private void createUniqueValueMap() {
		uniqueValueMap.set(collectionManager.getMap(genValueMapKey()));
	}

	private String genValueMapKey() {

		return UNIQUE_VALUE_MAP_KEY + ":" + getFullEntityName() + ":" + getValidation().getName();
	}

	/**
	 * Maps each unique key to the batch records that carry it.
	 */
	private static class MapUniqueValueGroup extends HashMap<String, List<Map>> {

		private static final long serialVersionUID = 1L;

		/**
		 * Returns the non-null keys sorted in natural String order, so the value map check and the
		 * batch lookup always visit keys in a fixed order.
		 */
		String[] getUniqueValues() {
			return keySet().stream().filter(value -> value != null).sorted().toArray(String[]::new);
		}
	}
}
