package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo SDK's access token (the Weibo SDK is not served by any registry).
 */
public class Oauth2AccessToken {

    private String uid;
    private String token;
    private long expiresTime;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
