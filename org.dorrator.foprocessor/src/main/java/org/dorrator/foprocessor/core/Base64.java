package org.dorrator.foprocessor.core;

/**
 * Encodes a render specification's bytes as text for a persistent property, through the JDK's
 * Base64.
 */
public class Base64 {

	public static String byteArrayToBase64(byte[] bytes) {
		// The basic encoder writes no line breaks, so the result fits in a single property value.
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64.
	 */
	public static byte[] base64ToByteArray(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
