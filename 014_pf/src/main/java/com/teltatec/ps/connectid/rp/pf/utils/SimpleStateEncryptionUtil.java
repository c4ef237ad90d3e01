/*
 * Turns a string into a randomized, reversible text form and back again, for values that must
 * round-trip through a URL. encrypt XORs each character with a random digit and writes the digit
 * plus the result in hex, then Base64- and URL-encodes it; decrypt reverses those steps. Output
 * changes on every call for the same input.
 */
package com.teltatec.ps.connectid.rp.pf.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SimpleStateEncryptionUtil {
	private static final Log LOGGER = LogFactory.getLog(SimpleStateEncryptionUtil.class);

	private SimpleStateEncryptionUtil() {}

	public static String encrypt(String plainText) {
		StringBuilder resultBuilder = new StringBuilder();
		SecureRandom secRand = new SecureRandom();
		for (int i = 0; i < plainText.length(); i++) {
			// nextFloat is in [0,1), so the value is in [1,9) and rounding gives a key digit from
			// 1 to 9.
			final int c = Math.round(secRand.nextFloat() * 8.0F + 1.0F);
			// Each character becomes digit, hex and dash; for example 'A' (0x41) with key 3 gives
			// 0x42, written "342-".
			resultBuilder.append(c).append(Integer.toHexString(plainText.charAt(i) ^ c)).append('-');
		}
		String result = resultBuilder.toString();
		// Drops the trailing dash before Base64 encoding, so an empty input fails here because
		// lastIndexOf returns -1.
		String finalResult = Base64.getEncoder().encodeToString(result.substring(0, result.lastIndexOf('-')).getBytes());
		try {
			return URLEncoder.encode(finalResult, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return finalResult;
		}
	}

	public static String decrypt(String encodedStr) {
		String decoded = null;
		try {
			decoded = URLDecoder.decode(encodedStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Unable to decrypt encoded string", e);
		}
		decoded = new String(Base64.getDecoder().decode(decoded));
		// After the dashes are removed, decrypt reads fixed groups of three characters, so it
		// expects every hex part to have exactly two digits.
		decoded = decoded.replace("-", "");
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < decoded.length(); i += 3) {
			String hex = decoded.substring(i + 1, i + 3);
			// Reverses the XOR: for "342", hex 42 XOR 3 gives 0x41, which is 'A'.
			result.append((char)(Integer.parseInt(hex, 16) ^ Integer.parseInt(String.valueOf(decoded.charAt(i)))));
		}
		return result.toString();
	}
}
