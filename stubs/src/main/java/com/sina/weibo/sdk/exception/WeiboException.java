package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the Weibo SDK's error type.
 */
public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }
}
