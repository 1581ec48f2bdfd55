/*
 * Extends the cloud user record with typed accessors for profile fields stored under string keys:
 * names, gender, short description, profile picture, teacher flag and counters, plus a pointer to
 * a separate UserDetails record. Getters read the object's local field map, and setters only put
 * values into it. The Gender enum maps the stored integer to a named value.
 */
package com.selsadex.cloud.objects;

import com.selsadex.parcelable.ParcelableUser;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;

import java.util.Date;

public class AiUser extends AVUser {
    public AiUser() {
    }

    /**
     * Creates a reference that carries only the object id; the other fields stay unset until the
     * object is fetched.
     */
    public AiUser(String id) {
        this();
        setObjectId(id);
    }

    public ParcelableUser toParcelable() {
        return ParcelableUser.fromAVUser(this, false, false);
    }

    public String getShortDescription() {
        return getString("shortDescription");
    }

    public Date getJoinDate() {
        return getCreatedAt();
    }

    public int getGender() {
        return getInt("gender");
    }

    /**
     * Returns null rather than throwing when no profile picture is attached.
     */
    public String getThumbnailUrl() {
        AVFile profilePic = getAVFile("profilePic");
        return profilePic == null ? null : profilePic.getUrl();
    }

    public void setIsTeacher(boolean isTeacher) {
        put("isTeacher", isTeacher);
    }

    public boolean isTeacher() {
        return getBoolean("isTeacher");
    }

    public void setGender(int gender) {
        put("gender", gender);
    }

    public void setFirstName(String firstName) {
        put("firstName", firstName);
    }

    public void setLastName(String lastName) {
        put("lastName", lastName);
    }

    public void setShortDescription(String description) {
        put("shortDescription", description);
    }

    public void setFullName(String fullName) {
        put("fullName", fullName);
    }

    public String getFirstName() {
        return getString("firstName");
    }

    public String getLastName() {
        return getString("lastName");
    }

    /**
     * Joins last name then first name with no separator, so last "Smith" and first "Ann" give
     * "SmithAnn"; a missing part appears as the text "null", and the fullName key written by
     * setFullName is not read here.
     */
    public String getFullName() {
        return getLastName() + getFirstName();
    }

    public int getFollowerCount() {
        return getInt("followerCount");
    }

    public int getLikeCount() {
        return getInt("likeCount");
    }

    /**
     * Returns null when no details pointer is set, or when converting it to UserDetails throws;
     * the exception is only printed.
     */
    public UserDetails getDetails() {
        UserDetails details = null;
        if (getAVObject("details") != null) {
            try {
                details = getAVObject("details", UserDetails.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return details;
    }

    public void setDetails(UserDetails details) {
        put("details", details);
    }

    public enum Gender {
        FEMALE(0),
        MALE(1);
        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants linearly and returns null for any value other than 0 or 1.
         */
        public static Gender fromInt(int value) {
            for (Gender g : Gender.values()) {
                if (g.getValue() == value) return g;
            }
            return null;
        }
    }
}
