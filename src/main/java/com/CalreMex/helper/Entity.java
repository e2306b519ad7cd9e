/*
 * Holds one entity's values exactly as the full constructor received them. The avatar, name, email
 * and image URL can be replaced later through setters, while the id, details, last update and
 * coordinates keep their constructed values.
 */
package com.CalreMex.helper;

import android.graphics.Bitmap;

/**
 * A contact or close entity: its avatar, name (text), email, details and position.
 */
public class Entity {

	private int _id;
	private Bitmap image;
	private String text;
	private String email;
	private String details_text;
	private String imageUrl;
	private String lastUpdate;
	/**
	 * Latitude and longitude are floats, so they carry only about seven significant digits of a
	 * coordinate.
	 */
	private float latitude;
	private float longitude;

	/**
	 * Leaves every field at its Java default (null for the image and strings, 0 for the id and
	 * coordinates) until the setters fill some of them.
	 */
	public Entity() {
	}

	public Entity(int _id, Bitmap image, String text, String email, String details_text,
			String imageUrl, String lastUpdate, float latitude, float longitude) {
		this._id = _id;
		this.image = image;
		this.text = text;
		this.email = email;
		this.details_text = details_text;
		this.imageUrl = imageUrl;
		this.lastUpdate = lastUpdate;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int get_id() {
		return _id;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDetails_text() {
		return details_text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}
}
