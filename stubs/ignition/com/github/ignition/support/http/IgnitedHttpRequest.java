// Stand-in for the ignition library's HTTP request: performs the GET or POST and checks the status code.
package com.github.ignition.support.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

public class IgnitedHttpRequest {

	private final String url;
	private final HttpEntity payload;
	private int[] expected = { HttpURLConnection.HTTP_OK };

	IgnitedHttpRequest(String url, HttpEntity payload) {
		this.url = url;
		this.payload = payload;
	}

	/** Status codes accepted by send(); any other one makes send() throw. */
	public IgnitedHttpRequest expecting(int... codes) {
		expected = codes;
		return this;
	}

	public IgnitedHttpResponse send() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(30000);
		c.setReadTimeout(30000);
		try {
			if (payload != null) {
				c.setDoOutput(true);
				if (payload.getContentType() != null) {
					c.setRequestProperty("Content-Type", payload.getContentType().getValue());
				}
				try (OutputStream out = c.getOutputStream()) {
					payload.writeTo(out);
				}
			}
			int code = c.getResponseCode();
			for (int e : expected) {
				if (e == code) {
					InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
					return new IgnitedHttpResponse(in);
				}
			}
			throw new IOException("Unexpected HTTP status " + code + " for " + url);
		} finally {
			c.disconnect();
		}
	}
}
