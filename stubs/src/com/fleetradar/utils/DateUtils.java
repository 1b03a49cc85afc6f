/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.utils;

public class DateUtils {
	/** 3723004 ms gives "1:02:03.004". */
	public static String getDurationStr(long millis) {
		long s = millis / 1000;
		return String.format("%d:%02d:%02d.%03d", s / 3600, s / 60 % 60, s % 60, millis % 1000);
	}
}
