package com.nornezo.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 网络数据的读取
 */
public class GetNetData {

	/**
	 * HTTP GET of url; returns the body read as UTF-8. A failed connection or an error status
	 * throws IOException.
	 */
	public static String getResultForHttpGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Throws here for a failed connection and for an HTTP error status.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			// Also runs when the read fails, so the connection is released either way.
			connection.disconnect();
		}
	}
}
