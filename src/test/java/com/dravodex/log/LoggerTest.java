/*
 * Writes a Logger.properties into a temp folder and points the APP_LOGGER system property at it in
 * a static initializer, before any logger exists. The tests then log at several levels and read
 * back the files it writes. They check the level filter, a class-name filter, the caller's
 * location, literal percent signs and systemMark's exception output.
 */
package com.dravodex.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.dravodex.tool.FileTools;

public class LoggerTest {

	/**
	 * Holds the config file and a logs subfolder; the whole folder is deleted after all tests.
	 */
	private static final File FOLDER;

	static {
		// Set before any project class reads it: LoggerFactory loads the file once.
		try {
			FOLDER = Files.createTempDirectory("LoggerTest").toFile();
			File config = new File(FOLDER, "Logger.properties");
			// INFO drops debug lines, and a name containing $Quiet followed by a dot, as for the
			// nested class below, is logged nowhere.
			Files.writeString(config.toPath(), String.format(
					"Level=INFO\nLogFolder=%s\nClassNameDisableRegex=.*[$]Quiet[.].*\n", new File(FOLDER, "logs")));
			System.setProperty("APP_LOGGER", config.getAbsolutePath());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@AfterAll
	static void cleanUp() throws Exception {
		FileTools.deleteDirectory(FOLDER);
	}

	static class Quiet {
		static void say() {
			LoggerFactory.getLogger(Quiet.class).error("quiet-marker");
		}
	}

	@Test
	void writesAboveLevelFromEnabledClass() throws Exception {
		Logger log = LoggerFactory.getLogger(LoggerTest.class);
		assertTrue(LoggerFactory.isLoadedConfig());
		// The line number of the log.info call below, so the logged caller location can be checked
		// exactly.
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
		log.info("info-marker {}", 42);
		log.debug("debug-marker");
		Quiet.say();

		// Reads only files named by eight digits and .log.
		File[] files = new File(FOLDER, "logs").listFiles((d, n) -> n.matches("\\d{8}\\.log"));
		assertNotNull(files);
		StringBuilder text = new StringBuilder();
		for (File f : files) {
			text.append(Files.readString(f.toPath()));
		}
		String all = text.toString();
		assertTrue(all.contains("info-marker 42"), all);
		assertTrue(all.contains(String.format("com.dravodex.log.LoggerTest.writesAboveLevelFromEnabledClass(LoggerTest.java:%d)", line)), all);
		assertFalse(all.contains("debug-marker"), all);
		assertFalse(all.contains("quiet-marker"), all);
	}

	@Test
	void higherLevelsEnabledAtInfo() {
		Logger log = LoggerFactory.getLogger(LoggerTest.class);
		assertFalse(log.isDebugEnabled());
		assertTrue(log.isInfoEnabled() && log.isWarnEnabled() && log.isErrorEnabled());
	}

	@Test
	void keepsPercentSignAndMarkException() throws Exception {
		LoggerFactory.getLogger(LoggerTest.class).info("disk {} is 90% full", "d1");
		// The marker must appear wrapped in ** together with the exception's class and message.
		Logger.systemMark(LoggerTest.class, "mark-exception", new IllegalStateException("boom-state"));

		StringBuilder text = new StringBuilder();
		for (File f : new File(FOLDER, "logs").listFiles()) {
			text.append(Files.readString(f.toPath()));
		}
		String all = text.toString();
		assertTrue(all.contains("disk d1 is 90% full"), all);
		assertTrue(all.contains("**mark-exception**"), all);
		assertTrue(all.contains("java.lang.IllegalStateException: boom-state"), all);
	}
}
