package com.CalreMex.helper;

/**
 * A row of the Alerts table: its type (M, V, P, H) and "|"-separated value.
 */
public class Alert {

	private int _id;
	private String date;
	private String type;
	private String value;
	private int read;

	public Alert(int _id, String date, String type, String value, int read) {
		this._id = _id;
		this.date = date;
		this.type = type;
		this.value = value;
		this.read = read;
	}

	public int get_id() {
		return _id;
	}

	public String getDate() {
		return date;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
