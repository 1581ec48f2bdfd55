package com.avos.sns;

/**
 * Stand-in for LeanCloud SNS's error of a platform login.
 */
public class SNSException extends Exception {

    public SNSException(String message) {
        super(message);
    }
}
