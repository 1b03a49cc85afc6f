/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Global {
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/** Formats taken by parseDateTZ, tried in this order; a zone in the text wins over the given one. */
	public static final String[] DATE_TZ_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static String appConfigPath;

	public static void setAppConfigPath(String path) {
		appConfigPath = path;
	}

	public static String getAppConfigPath() {
		return appConfigPath;
	}

	public static int parseInt(String text, int defValue) {
		if (text == null) return defValue;
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static String formatDateTimeS(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static String formatYear(Date date) {
		return new SimpleDateFormat("yyyy").format(date);
	}

	public static DateFormat getDateTZFormatter(String pattern) {
		return new SimpleDateFormat(pattern);
	}

	/** An empty or unreadable text gives the fallback. */
	public static Date parseDateTZ(String text, Date fallback, TimeZone tz) {
		if (text == null || text.isBlank()) return fallback;
		for (String pattern : DATE_TZ_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setTimeZone(tz);
			format.setLenient(false);
			try {
				return format.parse(text.trim());
			} catch (ParseException e) {
				// next format
			}
		}
		return fallback;
	}

	/** The path of file below base, with the system's separator. */
	public static String relative(File base, File file) {
		return base.getAbsoluteFile().toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize()).toString();
	}

	public static ObjectMapper defaultJsonMapper() {
		return MAPPER;
	}

	public static <T> T fromJson(String json, Class<T> cls) throws Exception {
		return MAPPER.readValue(json, cls);
	}
}
