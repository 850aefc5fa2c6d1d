package com.amap.api.location.core;

/**
 * Stand-in for the AMap location SDK's AMapLocException: the error code of a fix, 0 when the fix
 * and its address were found.
 */
public class AMapLocException {

	private final int errorCode;

	public AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
