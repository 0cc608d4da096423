/*
 * Collects Spring ObjectErrors raised during validation. It reports whether any exist, filters out
 * the objects that have an error attached, and joins their messages.
 */
package com.lc.ibps.base.framework.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.validation.ObjectError;

/**
 * <pre>
 * 描述：校验错误集合，每个错误记录其所属对象（ObjectError.wrap）
 * </pre>
 */
public class ValidationErrors {
	private final List<ObjectError> errors = new ArrayList<ObjectError>();

	public void addError(ObjectError error) {
		errors.add(error);
	}

	public void addErrors(List<ObjectError> errors) {
		this.errors.addAll(errors);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	/**
	 * 没有错误的对象
	 */
	public List<Object> filterValidObjects(List<Object> objects) {
		// An object is kept when no error wraps it. The match uses unwrap and identity (==), not
		// equals, so a distinct but equal object is still kept. Every object is checked against
		// every error.
		return objects.stream().filter(o -> errors.stream().noneMatch(e -> e.contains(Object.class) && e.unwrap(Object.class) == o)).collect(Collectors.toList());
	}

	@Override
	public String toString() {
		// Joins the default messages with commas and no spaces. With no errors the result is "".
		return errors.stream().map(ObjectError::getDefaultMessage).collect(Collectors.joining(","));
	}
}
