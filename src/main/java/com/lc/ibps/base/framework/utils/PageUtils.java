/*
 * Splits an array into consecutive chunks of a fixed size.
 */
package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <pre>
 * 描述：分页工具
 * </pre>
 */
public class PageUtils {
	/**
	 * 按每页size个拆分为连续的页
	 */
	public static <T> List<T[]> getAllPageDatas(int size, T[] items) {
		List<T[]> pages = new ArrayList<T[]>();
		// Each chunk is a copy of its range. For example, 7 items with size 3 give chunks of 3, 3
		// and 1. An empty array gives an empty list.
		for (int from = 0; from < items.length; from += size) {
			pages.add(Arrays.copyOfRange(items, from, Math.min(from + size, items.length)));
		}
		return pages;
	}
}
