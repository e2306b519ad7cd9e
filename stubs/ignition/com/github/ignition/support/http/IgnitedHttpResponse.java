// Stand-in for the ignition library's HTTP response: the whole body, read at once.
package com.github.ignition.support.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IgnitedHttpResponse {

	private final byte[] body;

	IgnitedHttpResponse(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		}
		body = out.toByteArray();
	}

	public byte[] getResponseBodyAsBytes() {
		return body;
	}

	public String getResponseBodyAsString() {
		return new String(body, StandardCharsets.UTF_8);
	}
}
