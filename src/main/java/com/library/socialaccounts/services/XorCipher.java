/*
 * Base64-decodes a string and XORs it with the repeating key bytes. The result becomes a String in
 * the platform default charset.
 */
package com.library.socialaccounts.services;

import com.library.util.Base64;

public class XorCipher {
	public static String decrypt(String s, String key) {
		return new String(xor(base64Decode(s), key.getBytes()));
	}

	private static byte[] xor(final byte[] input, final byte[] key) {
		final byte[] output = new byte[input.length];

		for (int i = 0; i < input.length; ++i) {
			// The key repeats through i % key.length, so with a 3-byte key, input byte 4 uses key
			// byte 1. An empty key throws ArithmeticException.
			output[i] = (byte) (input[i] ^ key[i % key.length]);
		}

		return output;
	}

	private static byte[] base64Decode(final String s) {
		try {
			return Base64.decode(s);
		} catch (final Exception ex) {
			// Rethrows decode failures unchecked, so decrypt declares no exceptions.
			throw new RuntimeException(ex);
		}
	}
}
