// Stand-in for the xUtils 2 HTTP error: thrown by HttpUtils.sendSync when the server cannot be reached or answers with an error status.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
