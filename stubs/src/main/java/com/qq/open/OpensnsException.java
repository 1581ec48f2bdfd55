package com.qq.open;

/**
 * Stand-in for the QQ open API's error: a code and a message.
 */
public class OpensnsException extends Exception {

    private final int errorCode;

    public OpensnsException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
