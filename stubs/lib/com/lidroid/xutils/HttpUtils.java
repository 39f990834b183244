// Stand-in for the xUtils 2 HTTP client: sendSync does real HTTP over HttpURLConnection (query params in the URL, form or multipart body).
package com.lidroid.xutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zalmerio.framework.utils.MyFileHelper;

public class HttpUtils {
	private static final int TIMEOUT = 15000;

	/**
	 * Sends the request and waits for the answer. Query-string params are URL-encoded onto the
	 * URL; a POST carries the body params as application/x-www-form-urlencoded, or as
	 * multipart/form-data when one of them is a File. Throws HttpException when the server cannot
	 * be reached or answers with a status of 300 or more.
	 */
	public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params)
			throws HttpException {
		try {
			String query = encode(params.getQueryStringParams());
			if (query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method.name());
			if (method == HttpRequest.HttpMethod.POST) {
				conn.setDoOutput(true);
				writeBody(conn, params.getBodyParams());
			}
			int status = conn.getResponseCode();
			if (status >= 300) {
				String message = status + " " + conn.getResponseMessage();
				conn.disconnect();
				throw new HttpException(message, null);
			}
			return new ResponseStream(conn);
		} catch (IOException e) {
			throw new HttpException(e.getMessage(), e);
		}
	}

	private static String encode(List<Object[]> pairs) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Object[] p : pairs) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode((String) p[0], "UTF-8")).append('=')
					.append(URLEncoder.encode((String) p[1], "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeBody(HttpURLConnection conn, List<Object[]> body) throws IOException {
		boolean multipart = false;
		for (Object[] p : body) {
			multipart |= p[1] instanceof File;
		}
		if (!multipart) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(encode(body).getBytes("UTF-8"));
			out.close();
			return;
		}
		String boundary = "----xUtilsBoundary" + System.nanoTime();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setChunkedStreamingMode(0);
		OutputStream out = conn.getOutputStream();
		for (Object[] p : body) {
			StringBuilder head = new StringBuilder("--").append(boundary)
					.append("\r\nContent-Disposition: form-data; name=\"").append(p[0]).append('"');
			if (p[1] instanceof File) {
				File file = (File) p[1];
				String type = URLConnection.guessContentTypeFromName(file.getName());
				head.append("; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ")
						.append(type == null ? "application/octet-stream" : type);
			}
			out.write(head.append("\r\n\r\n").toString().getBytes("UTF-8"));
			if (p[1] instanceof File) {
				MyFileHelper.copy(new FileInputStream((File) p[1]), out);
			} else {
				out.write(((String) p[1]).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}
}
