// Stand-in for the xUtils 2 response stream: the body of an HttpUtils.sendSync answer, read as text.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import com.zalmerio.framework.utils.MyFileHelper;

public class ResponseStream {
	private final HttpURLConnection connection;

	public ResponseStream(HttpURLConnection connection) {
		this.connection = connection;
	}

	/**
	 * Reads the whole body in the charset the Content-Type names (UTF-8 when none) and closes the
	 * connection.
	 */
	public String readString() throws IOException {
		String charset = "UTF-8";
		String type = connection.getContentType();
		if (type != null && type.toLowerCase().contains("charset=")) {
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MyFileHelper.copy(connection.getInputStream(), out);
			return out.toString(charset);
		} finally {
			connection.disconnect();
		}
	}
}
