/*
 * Holds the title, snippet, URL and float coordinates of one map marker. It has no setters, so a
 * Place keeps the values given to its constructor.
 */
package com.CalreMex.helper;

/**
 * A place shown as a marker on the map.
 */
public class Place {

	private String title;
	private String snippet;
	private String url;
	private float lat;
	private float lng;

	public Place(String title, String snippet, String url, float lat, float lng) {
		this.title = title;
		this.snippet = snippet;
		this.url = url;
		this.lat = lat;
		this.lng = lng;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getUrl() {
		return url;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}
}
