package com.calrinex.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible AES encryption for values kept on the device. The key is derived from a built-in
 * secret and the given key text. Output is Base64 without line breaks (random IV first), so it
 * never contains ',' or a newline. Decryption returns null on any failure.
 */
public final class AESCipher {
	private static final String SECRET = "calrinex-local-store";

	private AESCipher() {
	}

	public static String encrypt(String key, String plain) {
		// A null plain text gives null, never a ciphertext.
		return plain == null ? null : encrypt(key, plain.getBytes(StandardCharsets.UTF_8));
	}

	public static String encrypt(String key, byte[] data) {
		try {
			byte[] iv = new byte[16];
			// A fresh random IV on every call means the same input never encrypts twice to the
			// same text. Stored values therefore cannot be compared as ciphertext.
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
			// Layout: 16 bytes of IV, then the ciphertext.
			byte[] out = Arrays.copyOf(iv, 16 + enc.length);
			System.arraycopy(enc, 0, out, 16, enc.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	public static String decrypt(String key, String enc) {
		byte[] data = decryptBytes(key, enc);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public static byte[] decryptBytes(String key, String enc) {
		try {
			byte[] in = Base64.decode(enc, Base64.NO_WRAP);
			// Input shorter than 16 bytes gives a negative length, which throws and returns null.
			return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		// Different key text gives a different AES key. Values must be decrypted with the key text
		// they were encrypted with.
		byte[] k = MessageDigest.getInstance("SHA-256").digest((SECRET + key).getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Only the first 16 of the 32 digest bytes are used, so this is AES-128.
		c.init(mode, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
