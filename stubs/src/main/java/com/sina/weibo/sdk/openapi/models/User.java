package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Weibo SDK's user model, read from the JSON of users/show.
 */
public class User {

    public String screen_name;
    public String gender;
    public String avatar_large;

    /** Returns null when the text is not a user's JSON. */
    public static User parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            User user = new User();
            user.screen_name = o.getString("screen_name");
            user.gender = o.getString("gender");
            user.avatar_large = o.getString("avatar_large");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
