package com.dravodex.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class CipherToolsTest {

	private static final String KEY = "0123456789abcdef0123456789abcdef-key";

	@Test
	void sameKeyTextDecryptsInAnyProcessAnotherKeyFails() throws Exception {
		// Written by an earlier process under KEY.
		byte[] stored = Base64.getDecoder().decode("D6KHrBOlHrNYcrxPnEJNwVtf9THg7R/QoGM39sVZT/aOjS1Xamex");
		assertEquals("stored text", new String(CipherTools.AESDecrypt(KEY, stored), StandardCharsets.UTF_8));
		// The whole text is the key: a change after the 32nd character fails.
		assertThrows(Exception.class, () -> CipherTools.AESDecrypt("0123456789abcdef0123456789abcdef-kez", stored));

		byte[] data = "fresh".getBytes(StandardCharsets.UTF_8);
		byte[] enc = CipherTools.AESEncrypt(KEY, data);
		assertArrayEquals(data, CipherTools.AESDecrypt(KEY, enc));
		assertThrows(Exception.class, () -> CipherTools.AESDecrypt("other", enc));
	}
}
