package com.CalreMex.helper;

/**
 * A row of the Messages table; h is the position sent with the message, or null.
 */
public class ChatMessage {

	private int _id;
	private String sender;
	private String receiver;
	private String message;
	private String date;
	private String h;

	public ChatMessage(int _id, String sender, String receiver, String message, String date, String h) {
		this._id = _id;
		this.sender = sender;
		this.receiver = receiver;
		this.message = message;
		this.date = date;
		this.h = h;
	}

	public int get_id() {
		return _id;
	}

	public String getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}

	public String getDate() {
		return date;
	}

	public String getH() {
		return h;
	}
}
