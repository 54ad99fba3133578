/*
 * Turns text into the lowercase hex of its SHA-256 digest, always 64 characters, so equal inputs
 * always give equal strings.
 */
package com.calrinex.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way, deterministic hash, as lowercase hex of SHA-256.
 */
public final class Hash {
	private Hash() {
	}

	public static String encode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0 to 255, so byte -1 becomes "ff"
				// rather than a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this only wraps the checked exception.
			throw new IllegalStateException(e);
		}
	}
}
