package com.avos.sns;

/**
 * Stand-in for LeanCloud SNS's callback of a platform login.
 */
public abstract class SNSCallback {

    public abstract void done(SNSBase base, SNSException e);
}
