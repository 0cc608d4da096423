/*
 * Unchecked exception for data source failures. Its message-only and message-plus-cause
 * constructors pass straight to RuntimeException.
 */
package com.lc.ibps.base.datasource.exception;

/**
 * <pre>
 * 描述：数据源异常
 * </pre>
 */
public class DataSourceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataSourceException(String message) {
		super(message);
	}

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
