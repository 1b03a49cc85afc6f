/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.db_utils.q_builder;

import com.fleetradar.ann_util.AnnClassHolder;
import com.fleetradar.ann_util.AnnotatedHelper;
import com.fleetradar.db_utils.MConnectionMgr;
import com.fleetradar.db_utils.q_builder.q_param.QParam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL on the main data source in which each alias of the FROM list stands for its class's
 * table, and :name takes the parameter of that name.
 */
public class QBuilder {
	public static Query of(Class<?> cls, String alias) {
		return new Query().of(cls, alias);
	}

	/** A query under construction: QBuilder.of(A.class, "a").of(B.class, "b").sql(…).fetchClass(…). */
	public static class Query {
		private static final Pattern FROM = Pattern.compile("(?is)\\bFROM\\s+(.*?)(?=\\s+(?:WHERE|GROUP|ORDER|LIMIT)\\b|$)");
		private static final Pattern PARAM = Pattern.compile("(?<!:):(\\w+)");
		private final Map<String, Class<?>> aliases = new LinkedHashMap<>();
		private String sql;
		private final List<Object> params = new ArrayList<>();

		public Query of(Class<?> cls, String alias) {
			aliases.put(alias, cls);
			return this;
		}

		public Query sql(String text, QParam... qParams) {
			Matcher m = FROM.matcher(text);
			if (m.find()) {
				StringBuilder from = new StringBuilder();
				for (String item : m.group(1).split(",")) {
					String alias = item.trim();
					Class<?> cls = aliases.get(alias);
					if (from.length() > 0) from.append(", ");
					from.append(cls == null ? alias : AnnClassHolder.getAnnClass(cls).getTable() + " " + alias);
				}
				text = text.substring(0, m.start(1)) + from + text.substring(m.end(1));
			}
			Map<String, Object> values = new LinkedHashMap<>();
			for (QParam p : qParams) values.put(p.name, p.value);
			Matcher pm = PARAM.matcher(text);
			StringBuilder out = new StringBuilder();
			while (pm.find()) {
				if (!values.containsKey(pm.group(1))) throw new IllegalArgumentException("No parameter " + pm.group(1));
				params.add(values.get(pm.group(1)));
				pm.appendReplacement(out, "?");
			}
			pm.appendTail(out);
			this.sql = out.toString();
			return this;
		}

		public <R> List<R> fetchClass(Class<R> cls) throws Exception {
			AnnotatedHelper<R> helper = AnnClassHolder.getAnnClass(cls);
			return AnnotatedHelper.query(MConnectionMgr.getDataSourceMain(), sql, params, helper::readRecords);
		}
	}
}
