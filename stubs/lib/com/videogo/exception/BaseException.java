// Stand-in for the EZVIZ SDK's checked error: thrown by EZOpenSDK when the camera cloud refuses a request, with the cloud's error code.
package com.videogo.exception;

public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public BaseException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
