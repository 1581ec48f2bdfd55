package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's AVException: an error code and message from the in-process server. */
public class AVException extends Exception {
	public static final int OBJECT_NOT_FOUND = 101;
	public static final int CACHE_MISS = 120;

	private final int code;

	public AVException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
