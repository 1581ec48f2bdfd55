package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Weibo SDK's users API. Weibo is not reached: show() answers, before it
 * returns, with a profile made from the uid: screen name "Weibo <uid>", gender "f" for an even
 * uid and "m" for an odd one, and no avatar address.
 */
public class UsersAPI {

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
    }

    public void show(long uid, RequestListener listener) {
        try {
            JSONObject user = new JSONObject();
            user.put("screen_name", "Weibo " + uid);
            user.put("gender", uid % 2 == 0 ? "f" : "m");
            user.put("avatar_large", "");
            listener.onComplete(user.toString());
        } catch (JSONException e) {
            listener.onWeiboException(new WeiboException(e.getMessage()));
        }
    }
}
