/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.ann_util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The table of a record class; a subclass without it keeps its parent's table. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String value();
}
