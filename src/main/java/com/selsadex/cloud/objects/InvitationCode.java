/*
 * Record of an invitation that can only be written: it puts an email, a description (under the key
 * userDescription), a claimed flag and device information, and has no getters.
 */
package com.selsadex.cloud.objects;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("InvitationCode")
public class InvitationCode extends AVObject {
    public void setEmail(String email) {
        put("email", email);
    }

    public void setDescription(String description) {
        put("userDescription", description);
    }

    public void setClaimed(boolean claimed) {
        put("claimed", claimed);
    }

    public void setDeviceType(String deviceInfo) {
        put("deviceType", deviceInfo);
    }
}
