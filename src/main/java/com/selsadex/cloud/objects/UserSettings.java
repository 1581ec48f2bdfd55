package com.selsadex.cloud.objects;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * Stored as class "UserSettings": one setting of a user, found by its "key".
 */
@AVClassName("UserSettings")
public class UserSettings extends AVObject {
    public void setUser(AVUser user) {
        put("user", user);
    }
}
