/*
 * Regex helpers: one collects the distinct matches of a pattern, and the other replaces matches by
 * looking them up in a map.
 */
package com.lc.ibps.base.core.util.string;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * 描述：按正则查找与替换
 * </pre>
 */
public class StringFormater {
	/**
	 * 每个不同的匹配一项，键与值均为匹配的全文
	 */
	public static Map<String, String> transferKeyAndToReplace(String text, String regex) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			// Repeated matches overwrite the same key, and LinkedHashMap keeps first-seen order.
			// For example, a{x}b{x}{y} with pattern \{\w+\} yields {x} and then {y}.
			map.put(matcher.group(), matcher.group());
		}
		return map;
	}

	/**
	 * 每个匹配替换为Map中该匹配全文的值，否则为第一组的值；都没有时保留原文
	 */
	public static String replaceByMap(String text, Map<String, String> map, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String value = map.get(matcher.group());
			// With pattern \$\{(\w+)\} and map {name=Li}, the match ${name} misses on its full
			// text, then hits on group 1 and becomes Li.
			if (value == null && matcher.groupCount() > 0 && matcher.group(1) != null) {
				value = map.get(matcher.group(1));
			}
			// quoteReplacement keeps $ and backslashes in the value literal instead of reading
			// them as group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
