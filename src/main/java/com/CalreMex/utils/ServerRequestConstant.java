/*
 * Holds string keys for server request and response parameters; implementing classes use them
 * unqualified. SaveLocationResult also uses PARAM_LATITUDE, PARAM_LONGITUDE and PARAM_TIME as
 * SharedPreferences keys, so changing those values moves where that saved data is written and
 * read.
 */
package com.CalreMex.utils;

public interface ServerRequestConstant {

	//REQUEST
	public static final String PARAM_UNIQUE_ID = "udid";
	public static final String PARAM_TIME = "time";
	public static final String PARAM_TIPO = "tipo";
	public static final String PARAM_USUARIO = "usuario";
	public static final String PARAM_PASSWORD = "pwd";
	public static final String PARAM_DEVICE_NAME = "devicename";
	public static final String PARAM_SPEED = "speed";
	public static final String PARAM_HEADING = "heading";
	public static final String PARAM_NUMBER_SATELLITE = "numsat";
	/**
	 * "long" and "lat" are separate keys from the "my-lat" and "my-lng" keys that MyLocation
	 * writes to the same preferences file.
	 */
	public static final String PARAM_LONGITUDE = "long";
	public static final String PARAM_LATITUDE = "lat";
	public static final String PARAM_ALTITUDE = "alt";
	public static final String PARAM_MESSAGE = "mensaje";
	public static final String PARAM_CUENTA = "cuenta";
	public static final String PARAM_ID_MENSAJE = "idimagen";
	public static final String PARAM_DESTINO = "destino";
	public static final String PARAM_SOFTWARE_VERSION = "version";
	public static final String PARAM_ID_PUSH = "idpush";
	public static final String PARAM_LANGUAGE = "lg";
	public static final String PARAM_BATTERY_LEVEL = "bat";
	public static final String PARAM_SATS = "sats";
	public static final String PARAM_NEEDS_SYNCHRONIZATION = "needs_synchronization"; 
	
	//RESPONSE
	public static final String PARAM_POSITION_TYPE = "posicioncorrecta";
	
	public static final String PARAM_PATH_TO_MY_AVATAR = "path_to_my_avatar";
	
	
	
}
