/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.ann_util;

import java.util.concurrent.ConcurrentHashMap;

public class AnnClassHolder {
	private static final ConcurrentHashMap<Class<?>, AnnotatedHelper<?>> HELPERS = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public static <T> AnnotatedHelper<T> getAnnClass(Class<T> cls) {
		return (AnnotatedHelper<T>) HELPERS.computeIfAbsent(cls, AnnotatedHelper::new);
	}
}
