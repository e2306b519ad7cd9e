package com.CalreMex.utils;

/**
 * General Constants used in all the app.
 *
 */
public interface GeneralConstant {

	/**
	 * Changing this string changes the key that every user of the constant reads and writes.
	 */
	public final static String CONST_REMEMBER_PASSWORD					= "rememberPassword";
}
