/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.ann_util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that is no column of its own table: the deep selects read it as column of table,
 * from the row whose id is held in the record's field key. It is never written.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Deep {
	String table();

	String column();

	String key();
}
