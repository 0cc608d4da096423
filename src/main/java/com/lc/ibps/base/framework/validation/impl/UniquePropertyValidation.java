/*
 * Describes a uniqueness rule for one entity: the columns that must be unique together, the
 * primary-key column, and extra query filters, plus builders for the errors raised when the rule
 * is broken. The entity is named either from a Class (simple and full name) or from explicit
 * strings, and every factory and convenience constructor funnels into one of two main
 * constructors. When no unique columns are given, those constructors fall back to a shared "id"
 * column. The error builders read the unique columns' values off the data object by reflection to
 * compose the message, and each error links back to this rule through the nested error class.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ReflectUtil;

import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.IValidationObjectError;
import com.lc.ibps.base.framework.validation.Validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.validation.ObjectError;

public class UniquePropertyValidation implements Validation {
	/**
	 * Shared default column, used as the primary key when none is passed and as the only unique
	 * column when the unique list is empty.
	 */
	private static Column defaultPkProperty = new DefaultColumn("id", "id_", "主键");
	
	public static UniquePropertyValidation createUniquePropertyValidation(Class entity, Column... uniqueProperties) {
		return new UniquePropertyValidation(entity, uniqueProperties);
	}
	
	/**
	 * List-based factories without a pkProperty use the shared default primary key.
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(Class entity, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new UniquePropertyValidation(defaultPkProperty, entity, uniqueProperties, filterProperties);
	}
	
	public static UniquePropertyValidation createUniquePropertyValidation(Column pkProperty, Class entity, Column... uniqueProperties) {
		return new UniquePropertyValidation(pkProperty, entity, uniqueProperties);
	}
	
	public static UniquePropertyValidation createUniquePropertyValidation(Column pkProperty, Class entity, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new UniquePropertyValidation(pkProperty, entity, uniqueProperties, filterProperties);
	}
	
	public static UniquePropertyValidation createUniquePropertyValidation(String name, String fullName, Column... uniqueProperties) {
		return new UniquePropertyValidation(name, fullName, uniqueProperties);
	}
	
	public static UniquePropertyValidation createUniquePropertyValidation(String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new UniquePropertyValidation(defaultPkProperty, name, fullName, uniqueProperties, filterProperties);
	}
	
	public static UniquePropertyValidation createUniquePropertyValidation(Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		return new UniquePropertyValidation(pkProperty, name, fullName, uniqueProperties);
	}
	
	public static UniquePropertyValidation createUniquePropertyValidation(Column pkProperty, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new UniquePropertyValidation(pkProperty, name, fullName, uniqueProperties, filterProperties);
	}
	
	/**
	 * Starts empty and is only appended to by the constructors and setUniqueProperties.
	 */
	private List<Column> uniqueProperties = new ArrayList<Column>();
	private List<QueryField> filterProperties = new ArrayList<QueryField>();
	
	private String fullName;
	private String name;
	
	private Column pkProperty;
	
	/**
	 * Leaves name, fullName and pkProperty null and both lists empty; callers must fill them
	 * through the setters.
	 */
	public UniquePropertyValidation() {
		
	}
	
	public UniquePropertyValidation(Class entity, Column... uniqueProperties) {
		this(defaultPkProperty, entity, uniqueProperties);
	}
	
	public UniquePropertyValidation(Class entity, List<Column> uniqueProperties) {
		this(defaultPkProperty, entity, uniqueProperties, null);
	}
	
	public UniquePropertyValidation(Column pkProperty, Class entity, Column... uniqueProperties) {
		// With no varargs this yields an empty list, which the main constructor replaces with the
		// default "id" column.
		this(pkProperty, entity, Arrays.asList(uniqueProperties), null);
	}
	
	public UniquePropertyValidation(Column pkProperty, Class entity, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		Assert.notNull(pkProperty, "parameter 'pkProperty' is required");
		Assert.notNull(entity, "parameter 'entity' is required");
		
		setName(entity.getSimpleName());
		setFullName(entity.getName());
		setPkProperty(pkProperty);

		//缺省为id
		if (BeanUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(defaultPkProperty);
		} else {
			// addAll keeps duplicates, unlike addUniqueProperty.
			this.uniqueProperties.addAll(uniqueProperties);
		}
		
		if (BeanUtils.isNotEmpty(filterProperties)) {
			this.filterProperties.addAll(filterProperties);
		}
	}
	
	public UniquePropertyValidation(String name, String fullName, Column... uniqueProperties) {
		this(defaultPkProperty, name, fullName, uniqueProperties);
	}
	
	public UniquePropertyValidation(Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		this(pkProperty, name, fullName, Arrays.asList(uniqueProperties), null);
	}
	
	public UniquePropertyValidation(Column pkProperty, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		Assert.notNull(pkProperty, "parameter 'pkProperty' is required");
		// hasText rejects null, empty and whitespace-only names.
		Assert.hasText(name, "parameter 'name' is required");
		Assert.hasText(fullName, "parameter 'fullName' is required");
		
		setName(name);
		setFullName(fullName);
		setPkProperty(pkProperty);

		//缺省为id
		if (BeanUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(defaultPkProperty);
		} else {
			this.uniqueProperties.addAll(uniqueProperties);
		}
		
		if (BeanUtils.isNotEmpty(filterProperties)) {
			this.filterProperties.addAll(filterProperties);
		}
	}
	
	/**
	 * Builds a "data already exists" error listing each unique column's comment and value; e.g.
	 * columns "编码"="A01" and "名称"=null give 数据['编码'='A01']已存在！. Columns marked skip and empty
	 * values are left out, so the brackets can be empty.
	 */
	public ObjectError createUniquePropertyConcurrentError(Object dataObject, List<Column> uniqueProperties) {
		Assert.notNull(dataObject, "parameter 'dataObject' is required");
		if (Collections.isEmpty(uniqueProperties)) {
			throw new BaseException("parameter 'uniquePropertyNames' is required");
		}
		List<String> uniqueValueList = new ArrayList<String>();
		for (Column uniqueProperty : uniqueProperties) {
			if (uniqueProperty.isSkip()) {
				continue;
			}
			// The column's attrCode is taken as the field name on the data object.
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			String msg = "'" + uniqueProperty.getComment() + "'='" + value.toString() + "'";
			uniqueValueList.add(msg);
		}
		String errorMessage = "数据[" + StringUtil.join(uniqueValueList, ",") + "]已存在！";
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), errorMessage);
		// Keeps the offending object inside the error so handlers can recover it with unwrap.
		uniquePropertyObjectError.wrap(dataObject);
		// The nested class's private field is reachable here because it is declared inside this
		// class.
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}
	
	public ObjectError createUniquePropertyMultipleError(Object dataObject) {
		// Uses this rule's full unique-column list rather than a caller-supplied one.
		return createUniquePropertyConcurrentError(dataObject, uniqueProperties);
	}
	
	/**
	 * Produces the same error as the concurrent variant; only the name differs.
	 */
	public ObjectError createUniquePropertyExistError(Object dataObject, List<Column> uniqueProperties) {
		return createUniquePropertyConcurrentError(dataObject, uniqueProperties);
	}
	
	/**
	 * Unlike the uniqueness errors, this and the next three builders wrap no data object, only a
	 * fixed message naming the missing function.
	 */
	public ObjectError createRepositoryNullError(){
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), "Function 'repository' is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}
	
	public ObjectError createFromDBExecutionNullError(){
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), "Function 'FromDBExecution' is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}
	
	public ObjectError createExistInDBExecutionForInsertNullError(){
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), "Function 'ExistInDBExecutionForInsert' is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}
	
	public ObjectError createExistInDBExecutionForUpdateNullError(){
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), "Function 'ExistInDBExecutionForUpdate' is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}
	
	public List<QueryField> getFilterProperties() {
		return filterProperties;
	}

	/**
	 * Replaces the list reference, unlike setUniqueProperties which appends; passing null makes
	 * the getter return null.
	 */
	public void setFilterProperties(List<QueryField> filterProperties) {
		this.filterProperties = filterProperties;
	}

	public List<Column> getUniqueProperties() {
		return uniqueProperties;
	}
	
	/**
	 * Appends to the current list rather than replacing it, and ignores null or empty input.
	 */
	public void setUniqueProperties(List<Column> uniqueProperties) {
		if (CollectionUtil.isNotEmpty(uniqueProperties)) {
			this.uniqueProperties.addAll(uniqueProperties);
		}
	}
	
	public void addUniqueProperty(Column uniqueProperty) {
		if (BeanUtils.isNotEmpty(uniqueProperty)) {
			// Removing first and then adding moves an equal column to the end, so this path never
			// creates a duplicate.
			uniqueProperties.remove(uniqueProperty);
			uniqueProperties.add(uniqueProperty);
		}
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public Column getPkProperty() {
		return pkProperty;
	}

	public void setPkProperty(Column pkProperty) {
		this.pkProperty = pkProperty;
	}

	/**
	 * Error type returned by every builder above, carrying a back-reference to the rule that
	 * produced it.
	 */
	public static class UniquePropertyObjectError extends ObjectError implements IValidationObjectError<UniquePropertyValidation> {
		private static final long serialVersionUID = 4423255856494644964L;
		/**
		 * Set only by the outer class's builders; it stays null for an error built directly with
		 * the public constructor.
		 */
		private UniquePropertyValidation validation;

		public UniquePropertyObjectError(String objectName, String errorMessage) {
			super(objectName, errorMessage);
		}
		
		@Override
		public UniquePropertyValidation getValidation() {
			return validation;
		}
	}


}
