/*
 * Mutable bean that implements Column. It carries a column's attribute code, name, comment, table,
 * generic type, lengths, default value, date format and the Y/N flags for primary key, foreign key
 * and nullability. The table layer reads it to build DDL.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Column;

/**
 * <pre>
 * 描述：字段
 * </pre>
 */
public class DefaultColumn implements Column {
	private String attrCode;
	private String name;
	private String comment;
	private String tableName;
	private String columnType;
	/**
	 * The lengths default to 0. SQLServerTableMeta reads charLen for varchar and intLen plus
	 * decimalLen for number, so a column whose lengths were never set becomes nvarchar(0) or
	 * numeric(0,0).
	 */
	private int charLen;
	private int intLen;
	private int decimalLen;
	private String defaultValue;
	private String format;
	/**
	 * The flags are the strings "Y" or "N", not booleans. A new column starts as no primary key,
	 * no foreign key and nullable.
	 */
	private String isPk = "N";
	private String isFk = "N";
	private String isNull = "Y";
	private boolean skip;

	/**
	 * Leaves every field at its default: type null, lengths 0, flags N/N/Y and skip false. The
	 * setters fill in the rest.
	 */
	public DefaultColumn() {
	}

	/**
	 * Sets only the attribute code, name and comment. getColumnType returns null until
	 * setColumnType is called, and SQLServerTableMeta.getColumnType cannot map a null type.
	 */
	public DefaultColumn(String attrCode, String name, String comment) {
		this.attrCode = attrCode;
		this.name = name;
		this.comment = comment;
	}

	@Override
	public String getAttrCode() {
		return attrCode;
	}

	public void setAttrCode(String attrCode) {
		this.attrCode = attrCode;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getColumnType() {
		return columnType;
	}

	/**
	 * SQLServerTableMeta maps only varchar, number, int, date, datetime, clob and blob. For any
	 * other value it throws BaseException.
	 */
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	@Override
	public int getCharLen() {
		return charLen;
	}

	public void setCharLen(int charLen) {
		this.charLen = charLen;
	}

	@Override
	public int getIntLen() {
		return intLen;
	}

	public void setIntLen(int intLen) {
		this.intLen = intLen;
	}

	@Override
	public int getDecimalLen() {
		return decimalLen;
	}

	public void setDecimalLen(int decimalLen) {
		this.decimalLen = decimalLen;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String getIsPk() {
		return isPk;
	}

	public void setIsPk(String isPk) {
		this.isPk = isPk;
	}

	@Override
	public String getIsFk() {
		return isFk;
	}

	public void setIsFk(String isFk) {
		this.isFk = isFk;
	}

	@Override
	public String getIsNull() {
		return isNull;
	}

	public void setIsNull(String isNull) {
		this.isNull = isNull;
	}

	@Override
	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}
}
