package com.CalreMex.helper;

import java.util.ArrayList;

/**
 * One "key=value1|value2" entry of a server reply, as CSVParser splits it.
 */
public class SafetyResponsePair {

	private String key;
	private ArrayList<String> values;

	public SafetyResponsePair(String key, ArrayList<String> values) {
		this.key = key;
		this.values = values;
	}

	public String getKey() {
		return key;
	}

	public ArrayList<String> getValues() {
		return values;
	}
}
