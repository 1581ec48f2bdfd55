package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the Weibo SDK's request listener: the answer of an open API call, or its error.
 */
public interface RequestListener {

    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
