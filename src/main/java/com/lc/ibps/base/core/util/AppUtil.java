/*
 * Keeps the Spring ApplicationContext in a static field so that code outside Spring can fetch
 * beans and environment properties. setApplicationContext must have run before any static method,
 * because each one reads the stored context. The BeanPostProcessor methods are the interface
 * defaults, which return each bean unchanged.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * <pre>
 * 描述：供静态调用的Spring上下文。
 * 作为BeanPostProcessor注册，使上下文在其他Bean初始化之前就已设置。
 * </pre>
 */
public class AppUtil implements ApplicationContextAware, BeanPostProcessor {
	/**
	 * Static, so every caller shares one context, and a later context replaces the earlier one.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	public static <T> T getBean(Class<T> beanClass) {
		return context.getBean(beanClass);
	}

	public static Object getBean(String beanName) {
		return context.getBean(beanName);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return context.getEnvironment().getProperty(key, targetType, defaultValue);
	}

	public static String getApplicationName() {
		// Returns an empty string when spring.application.name is unset.
		return getProperty("spring.application.name", "");
	}

	/**
	 * 是否启用租户数据隔离
	 */
	public static boolean isTenant() {
		// Converts app.tenant.enabled to a Boolean; a missing property means false.
		return getProperty("app.tenant.enabled", Boolean.class, false);
	}
}
