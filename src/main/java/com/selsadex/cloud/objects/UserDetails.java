/*
 * Holds extra profile data reached through AiUser.getDetails: description, blood type, current and
 * birth city, birth country and birth date, each read by key. Only the description has a setter,
 * and like getDescription it uses the summary key.
 */
package com.selsadex.cloud.objects;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.Date;

@AVClassName("UserDetails")
public class UserDetails extends AVObject {
    public String getDescription() {
        return getString("summary");
    }

    public String getBloodType() {
        return getString("bloodType");
    }

    public String getCurrentCity() {
        return getString("currentCity");
    }

    public String getBirthCity() {
        return getString("birthCity");
    }

    public String getBirthCountry() {
        return getString("birthCountry");
    }

    public Date getBirthDate() {
        return getDate("birthDate");
    }

    public void setDescription(String description) {
        put("summary", description);
    }
}
