/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.annotation.json;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LongEdDeserializer {
	private static final Pattern SIZE = Pattern.compile("^\\s*([0-9]+(?:[.,][0-9]+)?)\\s*([KMGTP]?)(I?)B?\\s*$");

	/** "237.7 GiB", "10 GB", "512 KiB", "0" to bytes; KiB and the like count in 1024, KB and the like in 1000. */
	public static long toBytes(String text) {
		if (text == null || text.isBlank()) return 0;
		Matcher m = SIZE.matcher(text.toUpperCase(Locale.ROOT));
		if (!m.matches()) throw new NumberFormatException("Not a size: " + text);
		double value = Double.parseDouble(m.group(1).replace(',', '.'));
		int power = m.group(2).isEmpty() ? 0 : "KMGTP".indexOf(m.group(2)) + 1;
		double base = m.group(3).isEmpty() ? 1000 : 1024;
		return Math.round(value * Math.pow(base, power));
	}
}
