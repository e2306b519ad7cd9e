package com.CalreMex.utils;

import android.util.Patterns;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * String helpers: email check, the text encoding shared with the server, avatar paths and hex.
 */
public final class StringUtils {

	/**
	 * Suffix GetAvatarTask adds to the contact's email to name the avatar file.
	 */
	private static final String AVATAR_SUFFIX = "-avatar";

	/**
	 * True if email is a plain address such as name@domain.com.
	 */
	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Encodes the user's text so that it holds none of the reply separators ";", "|" and "=".
	 * The server applies the same rule. On an error the text is returned unchanged.
	 */
	public static String safetyEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * Reverse of safetyEncode. On an error the text is returned unchanged.
	 */
	public static String safetyDecode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * Gives the email back from the path of an avatar saved by GetAvatarTask
	 * ("<folder>/<email>-avatar").
	 */
	public static String getEmailFromPath(String path) {
		String name = new File(path).getName();
		if (name.endsWith(AVATAR_SUFFIX)) {
			name = name.substring(0, name.length() - AVATAR_SUFFIX.length());
		}
		return name;
	}

	/**
	 * Lowercase hex, two digits per byte.
	 */
	public static String getHexStringFromBytes(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
