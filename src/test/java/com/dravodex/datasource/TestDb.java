package com.dravodex.datasource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

/**
 * Settings of the local MariaDB shared by the data source tests.
 */
final class TestDb {
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

	private TestDb() {
	}

	/**
	 * A DataSource.properties text for the given url (or "Url[0]=..." lines) and extra lines.
	 */
	static String props(String urlLines, String... extra) {
		StringBuilder sb = new StringBuilder("Driver=org.mariadb.jdbc.Driver\nUsername=root\nPassword=\n");
		sb.append(urlLines.contains("=") ? urlLines : "Url=" + urlLines).append('\n');
		for (String line : extra) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	static File propsFile(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	static String driverJar() {
		try {
			return new File(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs plain DDL through the project's executor on a connection of ds.
	 */
	static void ddl(DriverDataSource ds, String... sqls) throws SQLException {
		DriverExecutor executor = new DriverExecutor(ds.getConnection());
		try {
			for (String sql : sqls) {
				executor.execute(sql);
			}
		} finally {
			executor.close();
		}
	}
}
