// Stand-in for the xUtils 2 HTTP request: only the request methods the app sends with HttpUtils.sendSync.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}
}
