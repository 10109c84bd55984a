package com.garnevo.kotodaman.billing.util;

/**
 * Base64 text of bytes, as sent to Unity.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
