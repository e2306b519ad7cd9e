// Stand-in for the ignition library's HTTP client: plain GET and POST requests over HttpURLConnection.
package com.github.ignition.support.http;

import android.content.Context;

import org.apache.http.HttpEntity;

public class IgnitedHttp {

	public IgnitedHttp(Context context) {
	}

	public IgnitedHttpRequest get(String url) {
		return new IgnitedHttpRequest(url, null);
	}

	public IgnitedHttpRequest post(String url, HttpEntity payload) {
		return new IgnitedHttpRequest(url, payload);
	}
}
