package com.dravodex.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/GCM under a key taken from the SHA-256 of the whole key text, so the same text decrypts
 * in any process. The random 12-byte IV leads the output; a wrong key fails the GCM tag check.
 */
public final class CipherTools {
	private static final int IV_SIZE = 12;

	public static byte[] AESEncrypt(String key, byte[] data) throws Exception {
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
		byte[] out = Arrays.copyOf(iv, IV_SIZE + enc.length);
		System.arraycopy(enc, 0, out, IV_SIZE, enc.length);
		return out;
	}

	public static byte[] AESDecrypt(String key, byte[] data) throws Exception {
		byte[] iv = Arrays.copyOf(data, IV_SIZE);
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_SIZE, data.length - IV_SIZE);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
