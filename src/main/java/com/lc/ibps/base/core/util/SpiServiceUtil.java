/*
 * Wraps ServiceLoader.load, which uses the thread context class loader and loads providers lazily.
 */
package com.lc.ibps.base.core.util;

import java.util.ServiceLoader;

/**
 * <pre>
 * 描述：SPI服务加载
 * </pre>
 */
public class SpiServiceUtil {
	public static <S> ServiceLoader<S> loadAll(Class<S> service) {
		return ServiceLoader.load(service);
	}
}
