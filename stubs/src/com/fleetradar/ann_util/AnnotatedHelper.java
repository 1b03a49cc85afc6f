/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.ann_util;

import com.fleetradar.db_utils.QTransactionManager;
import com.fleetradar.db_utils.SqlParamBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.sql.DataSource;

/**
 * Reads and writes the records of one class: its public fields (its parents' too) are the
 * columns of its table, named in snake_case; "id" is the serial key. A subclass object given
 * to a parent's helper writes the parent's columns.
 */
public class AnnotatedHelper<T> {
	private final Class<T> cls;
	private final String table;
	private final List<Field> columns = new ArrayList<>();
	private final List<Field> deep = new ArrayList<>();
	private final Map<String, Field> byName = new HashMap<>();
	private final Map<String, Field> byColumn = new HashMap<>();
	private final Field idField;

	AnnotatedHelper(Class<T> cls) {
		this.cls = cls;
		Class<?> c = cls;
		while (c != null && !c.isAnnotationPresent(Table.class)) c = c.getSuperclass();
		this.table = c != null ? c.getAnnotation(Table.class).value() : SqlParamBuilder.toColumn(cls.getSimpleName());
		Field id = null;
		for (Field f : cls.getFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			byName.put(f.getName(), f);
			byColumn.put(SqlParamBuilder.toColumn(f.getName()), f);
			if (f.isAnnotationPresent(Deep.class)) {
				deep.add(f);
			} else {
				columns.add(f);
				if (f.getName().equals("id")) id = f;
			}
		}
		this.idField = id;
	}

	/** The table of this class: its own @Table, or its nearest parent's. */
	public String getTable() {
		return table;
	}

	public List<T> selectRecords(DataSource ds) throws Exception {
		return selectRecords(ds, null, null);
	}

	/** limit: the most rows, null for all. */
	public List<T> selectRecords(DataSource ds, SqlParamBuilder where, Integer limit) throws Exception {
		return select(ds, where, limit, false);
	}

	public T selectRecord(DataSource ds, SqlParamBuilder where) throws Exception {
		List<T> list = select(ds, where, 1, false);
		return list.isEmpty() ? null : list.get(0);
	}

	public T selectRecordDeep(DataSource ds, SqlParamBuilder where) throws Exception {
		List<T> list = select(ds, where, 1, true);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<T> selectRecordsDeep(DataSource ds, SqlParamBuilder where, Integer limit) throws Exception {
		return select(ds, where, limit, true);
	}

	public long countRecords(DataSource ds, SqlParamBuilder where) throws Exception {
		String sql = "SELECT count(*) FROM " + table + whereSql(where);
		return query(ds, sql, where == null ? List.of() : where.getParams(), rs -> {
			rs.next();
			return rs.getLong(1);
		});
	}

	/** generatedId: the database gives the id and it is set on rec; else rec's id is written as it is. */
	public void createRecord(DataSource ds, T rec, int userId, boolean generatedId) throws Exception {
		StringJoiner names = new StringJoiner(", ");
		StringJoiner marks = new StringJoiner(", ");
		List<Object> params = new ArrayList<>();
		for (Field f : columns) {
			if (generatedId && f == idField) continue;
			names.add(SqlParamBuilder.toColumn(f.getName()));
			marks.add("?");
			params.add(f.get(rec));
		}
		String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
		if (generatedId && idField != null) {
			int id = query(ds, sql + " RETURNING id", params, rs -> {
				rs.next();
				return rs.getInt(1);
			});
			idField.setInt(rec, id);
		} else {
			execute(ds, sql, params);
		}
	}

	public void createRecords(DataSource ds, List<T> list, int userId) throws Exception {
		for (T rec : list) createRecord(ds, rec, userId, true);
	}

	/** Writes the named fields, or every column but id when none is named, to the row of rec's id. */
	public int updateRecord(DataSource ds, T rec, int userId, String... fields) throws Exception {
		List<Field> set = new ArrayList<>();
		if (fields == null || fields.length == 0) {
			for (Field f : columns) if (f != idField) set.add(f);
		} else {
			for (String name : fields) {
				Field f = byName.get(name);
				if (f == null || !columns.contains(f)) throw new IllegalArgumentException("No column " + name + " in " + table);
				set.add(f);
			}
		}
		StringJoiner sets = new StringJoiner(", ");
		List<Object> params = new ArrayList<>();
		for (Field f : set) {
			sets.add(SqlParamBuilder.toColumn(f.getName()) + " = ?");
			params.add(f.get(rec));
		}
		params.add(idField.get(rec));
		return execute(ds, "UPDATE " + table + " SET " + sets + " WHERE id = ?", params);
	}

	/** Inserts a record without an id yet, else updates it. */
	public void save(DataSource ds, T rec, int userId, String... fields) throws Exception {
		if (idField.getInt(rec) <= 0) createRecord(ds, rec, userId, true);
		else updateRecord(ds, rec, userId, fields);
	}

	public int deleteRecord(DataSource ds, SqlParamBuilder where, int userId) throws Exception {
		return execute(ds, "DELETE FROM " + table + whereSql(where), where.getParams());
	}

	public int deleteRecord(DataSource ds, T rec, int userId) throws Exception {
		return execute(ds, "DELETE FROM " + table + " WHERE id = ?", List.of(idField.get(rec)));
	}

	/** Each row of rs as a record of this class, its columns set on the fields of the same name. */
	public List<T> readRecords(ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		List<T> list = new ArrayList<>();
		while (rs.next()) {
			T rec = cls.getDeclaredConstructor().newInstance();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Field f = byColumn.get(md.getColumnLabel(i).toLowerCase());
				if (f != null) setField(rec, f, rs, i);
			}
			list.add(rec);
		}
		return list;
	}

	private List<T> select(DataSource ds, SqlParamBuilder where, Integer limit, boolean withDeep) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT t.*");
		if (withDeep) {
			for (Field f : deep) {
				Deep d = f.getAnnotation(Deep.class);
				sql.append(", (SELECT d.").append(d.column()).append(" FROM ").append(d.table())
						.append(" d WHERE d.id = t.").append(SqlParamBuilder.toColumn(d.key())).append(") AS ")
						.append(SqlParamBuilder.toColumn(f.getName()));
			}
		}
		sql.append(" FROM ").append(table).append(" t").append(whereSql(where));
		if (where != null) sql.append(where.getOrderBy());
		if (limit != null) sql.append(" LIMIT ").append(limit);
		return query(ds, sql.toString(), where == null ? List.of() : where.getParams(), this::readRecords);
	}

	private static String whereSql(SqlParamBuilder where) {
		if (where == null || where.getWhere().isEmpty()) return "";
		return " WHERE " + where.getWhere();
	}

	private static void setField(Object rec, Field f, ResultSet rs, int i) throws Exception {
		Class<?> type = f.getType();
		if (type == int.class) f.setInt(rec, rs.getInt(i));
		else if (type == long.class) f.setLong(rec, rs.getLong(i));
		else if (type == double.class) f.setDouble(rec, rs.getDouble(i));
		else if (type == boolean.class) f.setBoolean(rec, rs.getBoolean(i));
		else if (type == Date.class) {
			Timestamp ts = rs.getTimestamp(i);
			f.set(rec, ts == null ? null : new Date(ts.getTime()));
		} else if (type.isEnum()) {
			String name = rs.getString(i);
			f.set(rec, name == null ? null : enumValue(type, name));
		} else f.set(rec, rs.getObject(i, type));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object enumValue(Class<?> type, String name) {
		return Enum.valueOf((Class<? extends Enum>) type, name);
	}

	public interface RsReader<R> {
		R read(ResultSet rs) throws Exception;
	}

	/** Runs a query on the thread's transaction connection, or a pooled one. */
	public static <R> R query(DataSource ds, String sql, List<Object> params, RsReader<R> reader) throws Exception {
		Connection c = QTransactionManager.getConnection(ds);
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return reader.read(rs);
			}
		} finally {
			QTransactionManager.release(ds, c);
		}
	}

	private static int execute(DataSource ds, String sql, List<Object> params) throws Exception {
		Connection c = QTransactionManager.getConnection(ds);
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} finally {
			QTransactionManager.release(ds, c);
		}
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v instanceof Enum) v = ((Enum<?>) v).name();
			else if (v instanceof Date && !(v instanceof Timestamp)) v = new Timestamp(((Date) v).getTime());
			ps.setObject(i + 1, v);
		}
	}
}
