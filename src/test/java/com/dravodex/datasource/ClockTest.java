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
	void clockReadsDatabaseTimeUntilClockPropertiesDisableIt() throws Exception {
		File dataSource = TestDb.propsFile(dir, "DataSource.properties", TestDb.props(TestDb.URL));
		String common = "DataSource=" + dataSource.getAbsolutePath() + "\nGetAppClockSql=SELECT TIMESTAMP"
				+ " '2001-02-03 04:05:06' AS app_systime_date, 'Asia/Tokyo' AS app_time_zone\n";
		File clockFile = TestDb.propsFile(dir, "Clock.properties", "Enable=true\n" + common);
		System.setProperty("APP_CLOCK", clockFile.getAbsolutePath());

		Calendar remote = new Clock().getCalendar();
		assertEquals(Timestamp.valueOf("2001-02-03 04:05:06").getTime(), remote.getTimeInMillis());
		assertEquals("Asia/Tokyo", remote.getTimeZone().getID());

		long modified = clockFile.lastModified();
		Files.writeString(clockFile.toPath(), "Enable=false\n" + common);
		clockFile.setLastModified(modified + 2000);
		long end = System.currentTimeMillis() + 8000;
		long gap;
		do {
			Thread.sleep(200);
			gap = Math.abs(new Clock().getTime() - System.currentTimeMillis());
		} while (gap > 60000 && System.currentTimeMillis() < end);
		assertTrue(gap < 60000, "local time after reload, gap " + gap + " ms");
	}
}
