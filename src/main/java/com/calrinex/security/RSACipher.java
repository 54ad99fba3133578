package com.calrinex.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts with the server's RSA public key (X.509 encoded, as login returns it). Output is
 * Base64 without line breaks; null on any failure.
 */
public final class RSACipher {
	private RSACipher() {
	}

	public static String encrypt(byte[] publicKey, String plain) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
			// PKCS#1 padding limits the input to the key size minus 11 bytes, e.g. 245 bytes for a
			// 2048-bit key. Longer or null input throws, and the method returns null.
			return Base64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}
}
