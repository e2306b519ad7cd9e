// Stand-in for the ignition library's HTTP client: plain GET requests over HttpURLConnection.
package com.github.ignition.support.http;

import android.content.Context;

public class IgnitedHttp {

	public IgnitedHttp(Context context) {
	}

	public IgnitedHttpRequest get(String url) {
		return new IgnitedHttpRequest(url);
	}
}
