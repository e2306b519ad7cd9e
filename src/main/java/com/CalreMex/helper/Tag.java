package com.CalreMex.helper;

/**
 * A tag (message button) of a contact, as stored in the Tags table.
 */
public class Tag {

	private String email;
	private String name;
	private String description;
	private int needsText;
	private int needsCamara;

	public Tag(String email, String name, String description, int needsText, int needsCamara) {
		this.email = email;
		this.name = name;
		this.description = description;
		this.needsText = needsText;
		this.needsCamara = needsCamara;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	/**
	 * 1 if the tag asks for a text.
	 */
	public int getNeedsText() {
		return needsText;
	}

	/**
	 * 1 if the tag asks for a picture.
	 */
	public int getNeedsCamara() {
		return needsCamara;
	}
}
