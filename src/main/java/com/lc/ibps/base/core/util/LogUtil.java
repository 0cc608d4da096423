/*
 * Copies every map entry into the SLF4J MDC of the current thread.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * <pre>
 * 描述：日志工具
 * </pre>
 */
public class LogUtil {
	public static void setMDC(Map<String, String> contextMap) {
		contextMap.forEach(MDC::put);
	}
}
