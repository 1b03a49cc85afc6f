/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.db_utils.q_builder.q_param;

/** A named parameter, written :name in QBuilder's SQL. */
public class QParam {
	public final String name;
	public final Object value;

	private QParam(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public static QParam of(String name, Object value) {
		return new QParam(name, value);
	}
}
