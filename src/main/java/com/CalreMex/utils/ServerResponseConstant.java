/*
 * contains matches a string against the constant names exactly and case-sensitively: "OK" gives
 * true, "ok" gives false, and null gives false.
 */
package com.CalreMex.utils;

public enum ServerResponseConstant {
	NOEMAIL, BADREQUEST, OK, NOPWD, DISC, BD, R, C, I, A, EC, RC, IP, M, SM, PE, B, H, MH, V, P, UNKNOWN_KEY, LOGOUT;
	public static boolean contains(String test) {
		for(ServerResponseConstant c : ServerResponseConstant.values()){
			if(c.name().equals(test)){
				return true;
			}
		}
		return false;
	}
}
