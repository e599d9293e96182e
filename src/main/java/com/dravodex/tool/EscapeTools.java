package com.dravodex.tool;

/**
 * Keeps a text on one CSV cell: backslash, CR, LF, tab and comma become "\\", "\r", "\n", "\t"
 * and "\c", and unescape turns them back.
 */
public final class EscapeTools {

	public static String escapeToSingleLineForCsv(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case ',':
				sb.append("\\c");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int size = text.length();
		for (int i = 0; i < size; i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < size) {
				char n = text.charAt(++i);
				sb.append(n == 'r' ? '\r' : n == 'n' ? '\n' : n == 't' ? '\t' : n == 'c' ? ',' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
