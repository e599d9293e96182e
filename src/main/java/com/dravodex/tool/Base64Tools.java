package com.dravodex.tool;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 text of binary data, as exported cells carry it.
 */
public final class Base64Tools {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text.trim().getBytes(StandardCharsets.US_ASCII));
	}
}
