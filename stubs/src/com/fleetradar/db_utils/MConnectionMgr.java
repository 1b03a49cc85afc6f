/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.db_utils;

import com.fleetradar.settings.ConfigFile;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Pooled data sources from the config folder's config.properties: db.main.url, db.main.user,
 * db.main.password for the archive, db.nav.* for the navigation database.
 */
public class MConnectionMgr {
	private static DataSource dataSourceMain;
	private static DataSource dataSourceNAV;

	public static void createDataSource(String configDir) throws Exception {
		Properties props = new ConfigFile(new File(configDir, "config.properties"));
		dataSourceMain = pool(props, "db.main");
		dataSourceNAV = pool(props, "db.nav");
	}

	private static DataSource pool(Properties props, String prefix) {
		HikariConfig config = new HikariConfig();
		config.setPoolName(prefix);
		config.setJdbcUrl(props.getProperty(prefix + ".url"));
		config.setUsername(props.getProperty(prefix + ".user"));
		config.setPassword(props.getProperty(prefix + ".password"));
		config.setMaximumPoolSize(Integer.parseInt(props.getProperty(prefix + ".poolSize", "10")));
		return new HikariDataSource(config);
	}

	public static DataSource getDataSourceMain() {
		return dataSourceMain;
	}

	public static DataSource getDataSourceNAV() {
		return dataSourceNAV;
	}
}
