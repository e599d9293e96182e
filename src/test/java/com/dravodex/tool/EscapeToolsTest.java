/*
 * Checks on seeded random strings that CSV escaping gives one cell and that unescaping restores
 * the text exactly.
 */
package com.dravodex.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

public class EscapeToolsTest {

	@Test
	void escapeIsOneCsvCellAndUnescapeIsItsExactInverse() {
		// Mixes the escaped characters with the letters used after a backslash, so raw text can
		// look like an escape.
		String alphabet = "a\\rnct,\r\n\t";
		Random random = new Random(7);
		for (int i = 0; i < 2000; i++) {
			StringBuilder sb = new StringBuilder();
			for (int n = random.nextInt(12); n > 0; n--) {
				sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
			}
			String text = sb.toString();
			String escaped = EscapeTools.escapeToSingleLineForCsv(text);
			assertFalse(escaped.contains("\r") || escaped.contains("\n") || escaped.contains(","), escaped);
			assertEquals(text, EscapeTools.unescape(escaped), escaped);
		}
		// Backslash doubles, comma becomes \c, CR becomes \r and LF becomes \n.
		assertEquals("x\\\\c\\c\\r\\n", EscapeTools.escapeToSingleLineForCsv("x\\c,\r\n"));
	}
}
