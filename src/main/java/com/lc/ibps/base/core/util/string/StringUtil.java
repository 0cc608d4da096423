/*
 * Thin delegates to Commons Lang StringUtils. The blank checks also treat whitespace-only strings
 * as empty, while the empty checks do not, and join renders null elements as empty strings.
 */
package com.lc.ibps.base.core.util.string;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 描述：字符串工具
 * </pre>
 */
public class StringUtil {
	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}

	public static boolean isEmpty(String str) {
		return StringUtils.isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return StringUtils.isNotEmpty(str);
	}

	public static String join(List<String> list, String separator) {
		return StringUtils.join(list, separator);
	}
}
