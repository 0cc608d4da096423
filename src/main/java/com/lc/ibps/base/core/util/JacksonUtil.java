/*
 * Serializes objects to JSON with one shared ObjectMapper. Jackson's checked
 * JsonProcessingException is turned into an unchecked BaseException that carries it as the cause.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * <pre>
 * 描述：JSON工具
 * </pre>
 */
public class JacksonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}
}
