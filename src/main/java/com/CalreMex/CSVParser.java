package com.CalreMex;

import com.CalreMex.helper.SafetyResponsePair;

import java.util.ArrayList;

/**
 * Parses separator-joined "key=value" entries whose values are joined by "|".
 */
public class CSVParser {
	
	private String csv;
	private String separator;
	/**
	 * Receives the CSV with content to be parsed and the separator
	 * @param csv
	 * @param separator
	 */
	public CSVParser(String csv, String separator) {
		this.csv = csv;
		this.separator = separator;
	}
	
	/**
	 * Transforms the CSV into an ArrayList<SafetyResponsePair>.
	 * In Javascript would be: {key:value1|value2, key2: value3...}
	 * @return ArrayList<SafetyResponsePair>
	 */
	public ArrayList<SafetyResponsePair> parse() {
		ArrayList<SafetyResponsePair> listOfPairs = new ArrayList<SafetyResponsePair>();
		// The separator is read as a regular expression by String.split, so characters such as "|"
		// or "." must be escaped by the caller.
		String[] splitResponse = csv.split(separator);
		
		for (int i=0; i < splitResponse.length; i++) {
			int indexOfEqualsign = splitResponse[i].indexOf("=");
			
			// Entries without "=" are skipped. Only the first "=" splits, so "k=a=b" gives key "k"
			// and value "a=b".
			if (indexOfEqualsign != -1) {
				String key = splitResponse[i].substring(0,indexOfEqualsign);
				String valueString = splitResponse[i].substring(indexOfEqualsign+1);
				ArrayList<String> values = new ArrayList<String>();
				// The -1 limit keeps trailing empty values: "k=1||" gives ["1", "", ""], and "k="
				// gives one empty string.
				String[] valuesList = valueString.split("\\|",-1);
				
				for (int j=0; j < valuesList.length; j++) {
					values.add(valuesList[j]);
				}
				
				listOfPairs.add(new SafetyResponsePair(key,values));
			}
		}
		
		return listOfPairs;
	}
	
	/**
	 * Transforms the CSV into an String[]
	 * @return new String[]
	 */
	public String[] split() {
		return csv.split(separator);
	}
}
