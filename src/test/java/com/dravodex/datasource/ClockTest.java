/*
 * Checks that Clock follows its properties file at run time. With Enable=false it gives the
 * machine's time. After the file is rewritten with Enable=true it gives the timestamp and zone
 * from GetAppClockSql, and it gives local time again once disabled. The file reaches Clock through
 * the APP_CLOCK system property. Each phase polls fresh Clock instances for up to eight seconds
 * until the reloaded settings show.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Clock keeps its settings in static fields, so this class runs one test in its own JVM.
 */
public class ClockTest {

	@TempDir
	static File dir;

	@Test
	void clockReadsDatabaseTimeWhileClockPropertiesEnableIt() throws Exception {
		File dataSource = TestDb.propsFile(dir, "DataSource.properties", TestDb.props(TestDb.URL));
		String common = "DataSource=" + dataSource.getAbsolutePath() + "\nGetAppClockSql=SELECT TIMESTAMP"
				+ " '2001-02-03 04:05:06' AS app_systime_date, 'Asia/Tokyo' AS app_time_zone\n";
		File clockFile = TestDb.propsFile(dir, "Clock.properties", "Enable=false\n" + common);
		System.setProperty("APP_CLOCK", clockFile.getAbsolutePath());
		assertTrue(localGap(new Clock()) < 60000, "local time while disabled");

		// Enabled at run time: the data source is built on reload.
		rewrite(clockFile, "Enable=true\n" + common);
		// The query's literal read in this JVM's default zone; these are the epoch millis the
		// enabled clock must return.
		long remoteTime = Timestamp.valueOf("2001-02-03 04:05:06").getTime();
		long end = System.currentTimeMillis() + 8000;
		Calendar remote;
		do {
			Thread.sleep(200);
			remote = new Clock().getCalendar();
		} while (remote.getTimeInMillis() != remoteTime && System.currentTimeMillis() < end);
		assertEquals(remoteTime, remote.getTimeInMillis());
		assertEquals("Asia/Tokyo", remote.getTimeZone().getID());

		rewrite(clockFile, "Enable=false\n" + common);
		end = System.currentTimeMillis() + 8000;
		long gap;
		do {
			Thread.sleep(200);
			gap = localGap(new Clock());
		} while (gap > 60000 && System.currentTimeMillis() < end);
		assertTrue(gap < 60000, "local time after reload, gap " + gap + " ms");
	}

	private static long localGap(Clock clock) {
		// Distance from the machine clock in ms; under 60000 counts as local time.
		return Math.abs(clock.getTime() - System.currentTimeMillis());
	}

	private static void rewrite(File file, String text) throws Exception {
		long modified = file.lastModified();
		Files.writeString(file.toPath(), text);
		// Sets the modification time two seconds past its old value, so the rewrite shows as newer
		// even within the file system's timestamp granularity.
		file.setLastModified(modified + 2000);
	}
}
