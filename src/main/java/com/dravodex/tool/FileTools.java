package com.dravodex.tool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * UTF-8 text files.
 */
public final class FileTools {

	/**
	 * The whole file as UTF-8 text, or null when there is no such file.
	 */
	public static String text(String path) throws IOException {
		return text(new File(path));
	}

	public static String text(File file) throws IOException {
		if (!file.isFile()) {
			return null;
		}
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Missing parent folders are made first.
	 */
	public static void write(File file, String text, boolean append) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (append) {
			Files.writeString(file.toPath(), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} else {
			Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		}
	}

	/**
	 * The folder and everything in it; a missing folder is left alone.
	 */
	public static void deleteDirectory(File dir) throws IOException {
		if (!dir.exists()) {
			return;
		}
		try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
			walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}
}
