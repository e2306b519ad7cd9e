/*
 * Converts between epoch milliseconds and text. getCurrentTimestamp writes "yyyy/MM/dd HH:mm:ss Z"
 * in CET, and the String methods parse that pattern back, honouring the offset, then reformat it
 * in the device's default zone. Parse failures are logged and become "", "-1" or -1, depending on
 * the method. The long-input formatters treat -1 as no time and return "".
 */
package com.CalreMex.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtils implements ServerRequestConstant{

	private static final String TAG = "TimeUtils";
	
	//get current timestamp in CET - result format yyyy/MM/dd HH:mm:ss Z
	public static String getCurrentTimestamp() {
		Calendar calendar = Calendar.getInstance();
		java.util.Date now = calendar.getTime();
		TimeZone timeZone = TimeZone.getTimeZone("CET");
		SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		date.setTimeZone(timeZone);
		// The Z field writes a numeric offset such as +0100, which the parsing methods below
		// require.
		return date.format(now);
	}
	
	//get current time in miliseconds since the epoch
	public static long getCurrentTimestampInMiliseconds() {
		Calendar calendar = Calendar.getInstance();
		java.util.Date now = calendar.getTime();
		return now.getTime();
	}
	
	//get time in format HH:mm
	public static String getTimeFromTimestamp(long timestamp) {
		String returnMe="";
		// A -1 input yields "", so an unparsed value from getMilisecondsFromTimestamp formats as
		// an empty string. Other values are formatted in the default zone and also printed to
		// standard output.
		if(timestamp!=-1){
			DateFormat df = new SimpleDateFormat("HH:mm"); 
			Date resultdate = new Date(timestamp);
			System.out.println(df.format(resultdate));
			returnMe=df.format(resultdate);
		}
		return returnMe;
	}
	
	public static String getDateFromTimestamp(long timestamp) {
		String returnMe="";
		if(timestamp!=-1){
			DateFormat df = new SimpleDateFormat("dd/MM HH:mm"); 
			Date resultdate = new Date(timestamp);
			System.out.println(df.format(resultdate));
			returnMe=df.format(resultdate);
		}
		return returnMe;
	}
	
	//get Time from timestamp if possible
	public static String getTimeFromDate(String timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		String x = "";
		try{
			// The text must match the full pattern including the offset. Otherwise a
			// ParseException is thrown, and "" is returned.
			Date date = format.parse(timestamp);
			DateFormat tf = new SimpleDateFormat("HH:mm"); 
			x = tf.format(date);
		} catch (ParseException e) {
			Log.w(TAG, "Could not parse timestamp: "+timestamp);
		}
		
		return x;
	}
	
	//yyyy/MM/dd HH:mm:ss Z
	public static String getDataFromTimestamp(String timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		// Failure returns the text "-1", unlike getTimeFromDate's "". SaveLocationResult stores
		// this method's output of getCurrentTimestamp as its time value.
		String x = "-1";
		try{
			Date date = format.parse(timestamp);
			DateFormat tf = new SimpleDateFormat("dd/MM HH:mm"); 
			x = tf.format(date);
		} catch (ParseException e) {
			Log.w(TAG, "Could not parse timestamp: "+timestamp);
		}
		
		return x;
	}
	
	public static long getMilisecondsFromTimestamp(String timestamp) {
		DateFormat df = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss Z");
		// Stays -1 when parsing fails, the same marker the long-input formatters turn into "".
		long time=-1;
		try {
			Date date = df.parse(timestamp);

			time=date.getTime();
		} catch (ParseException e) {
			Log.w(TAG, "Could not parse timestamp: "+timestamp);
		}
		
		return time;
	}
	
	
}
