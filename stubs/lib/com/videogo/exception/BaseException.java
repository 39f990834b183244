// Stand-in for the EZVIZ SDK's checked error: thrown by EZOpenSDK when the camera cloud refuses a request.
package com.videogo.exception;

public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
