/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.settings;

import java.util.Properties;

public class SystemConfig {
	public static Properties sysProp = new Properties();
}
