/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.db_utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

/**
 * A WHERE clause over a record's Java field names, with its values as parameters. A collection
 * value means IN; and() and or() without arguments only open the chain.
 */
public class SqlParamBuilder {
	public enum Order {
		ASC, DESC
	}

	private final StringBuilder where = new StringBuilder();
	private final List<Object> params = new ArrayList<>();
	private final StringJoiner orderBy = new StringJoiner(", ");
	private boolean needJoin = false;

	public SqlParamBuilder() {
	}

	public SqlParamBuilder(String field, Object value) {
		and(field, value);
	}

	public SqlParamBuilder and() {
		return this;
	}

	public SqlParamBuilder and(String field, Object value) {
		return cond(" AND ", field, value);
	}

	public SqlParamBuilder or(String field, Object value) {
		return cond(" OR ", field, value);
	}

	public SqlParamBuilder notBracketOpen() {
		if (needJoin) where.append(" AND ");
		where.append("NOT (");
		needJoin = false;
		return this;
	}

	public SqlParamBuilder bracketClose() {
		where.append(")");
		needJoin = true;
		return this;
	}

	public SqlParamBuilder orderBy(String field) {
		return orderBy(field, Order.ASC);
	}

	public SqlParamBuilder orderBy(String field, Order order) {
		orderBy.add(toColumn(field) + " " + order.name());
		return this;
	}

	private SqlParamBuilder cond(String join, String field, Object value) {
		if (needJoin) where.append(join);
		String column = toColumn(field);
		if (value instanceof Collection) {
			Collection<?> values = (Collection<?>) value;
			if (values.isEmpty()) {
				where.append("FALSE");
			} else {
				StringJoiner marks = new StringJoiner(", ", column + " IN (", ")");
				for (Object v : values) {
					marks.add("?");
					params.add(v);
				}
				where.append(marks);
			}
		} else if (value == null) {
			where.append(column).append(" IS NULL");
		} else {
			where.append(column).append(" = ?");
			params.add(value);
		}
		needJoin = true;
		return this;
	}

	public String getWhere() {
		return where.toString();
	}

	public List<Object> getParams() {
		return params;
	}

	/** " ORDER BY …", or empty. */
	public String getOrderBy() {
		return orderBy.length() == 0 ? "" : " ORDER BY " + orderBy;
	}

	/** videoFileId gives video_file_id. */
	public static String toColumn(String field) {
		return field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}
}
