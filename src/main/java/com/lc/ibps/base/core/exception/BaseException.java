/*
 * Unchecked base exception. Its constructors pass a message, a cause, or both straight to
 * RuntimeException, so callers need no throws clause.
 */
package com.lc.ibps.base.core.exception;

/**
 * <pre>
 * 描述：基础异常
 * </pre>
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
