/*
 * Fetches a URL with the default GET method and returns its text through MyHttpUtils.readBody,
 * disconnecting afterwards even when reading fails.
 */
package com.zalmerio.framework.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET 取 JSON 文本
 */
public class MyJSONHelper {
	public static String getResponse(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			return MyHttpUtils.readBody(conn);
		} finally {
			conn.disconnect();
		}
	}
}
