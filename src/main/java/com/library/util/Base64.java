/*
 * Decodes with the platform's DEFAULT flags; malformed input makes the platform throw
 * IllegalArgumentException.
 */
package com.library.util;

/**
 * Base64 as the library's callers use it, handed on to the platform's decoder.
 */
public class Base64 {
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
