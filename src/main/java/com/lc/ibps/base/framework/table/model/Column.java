package com.lc.ibps.base.framework.table.model;

/**
 * <pre>
 * 描述：字段。
 * 类型为 varchar、number、int、date、datetime、clob、blob；是否主键、外键、可空为 Y/N
 * </pre>
 */
public interface Column {
	/**
	 * 属性编码（对象的字段名）
	 */
	String getAttrCode();

	/**
	 * 字段名
	 */
	String getName();

	String getComment();

	String getTableName();

	String getColumnType();

	/**
	 * 字符长度（varchar）
	 */
	int getCharLen();

	/**
	 * 整数位数（number、int）
	 */
	int getIntLen();

	/**
	 * 小数位数（number）
	 */
	int getDecimalLen();

	String getDefaultValue();

	/**
	 * 日期格式
	 */
	String getFormat();

	/**
	 * Y or N, as the interface doc states. DefaultColumn defaults the pk, fk and null flags to N,
	 * N and Y.
	 */
	String getIsPk();

	String getIsFk();

	String getIsNull();

	/**
	 * 是否不计入唯一校验的提示
	 */
	boolean isSkip();
}
