/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.utils;

public class StrUtils {
	/** Replaces the characters that a file name may not hold with '_'. */
	public static String toEscapeFilename(String name) {
		if (name == null) return null;
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}
}
