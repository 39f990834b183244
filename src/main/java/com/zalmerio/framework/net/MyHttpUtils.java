/*
 * Sends form fields as a URL-encoded POST and returns the answer text; readBody is shared with
 * MyJSONHelper so both requests read bodies the same way.
 */
package com.zalmerio.framework.net;

import com.zalmerio.framework.utils.MyFileHelper;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * HTTP 表单 POST
 */
public class MyHttpUtils {
	public static String httpPost(String url,
			List<? extends NameValuePair> params) throws IOException {
		StringBuilder body = new StringBuilder();
		// E.g. pairs (name, "a b") and (id, 7) give name=a+b&id=7; a null value is sent as the
		// text null.
		for (NameValuePair pair : params) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode("" + pair.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		// Connecting and reading each give up after 15 seconds with an IOException.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		try {
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/** 读取应答正文(UTF-8); 状态码非 2xx 时抛出 IOException */
	static String readBody(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Decoding the collected bytes in one go keeps multi-byte UTF-8 characters whole.
		MyFileHelper.copy(conn.getInputStream(), bytes);
		return bytes.toString("UTF-8");
	}
}
