// Stand-in for the Lanrevan payment SDK's HttpClient: a form POST over HttpURLConnection.
package com.lanrevan.base.http;

import android.content.Context;

import com.lanrevan.base.exception.PayException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {
	public static class Response {
		private final String body;

		Response(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}

	public static Response request(Context context, String url, String postData, Map<String, String> headers)
			throws PayException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(postData.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new Response(body.toString("UTF-8"));
		} catch (Exception e) {
			throw new PayException(e);
		}
	}
}
