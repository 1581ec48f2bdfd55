/*
 * Represents a user as a Parcelable on top of BaseParcelable, in either a hollow form with just
 * the id or a full form. The full form has names, contact fields, a thumbnail url, gender,
 * counters, a join date, teacher and anonymous flags, and optional detail and stats objects.
 * fromAVUser builds the full form from an AVUser and can also pull in the nested details and
 * stats. Parcelling writes the non-hollow fields in one fixed order that the Parcel constructor
 * reads back. The getters backed by details or stats fall back to empty or zero values when those
 * objects are absent.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import java.util.Date;

public class ParcelableUser extends BaseParcelable {

    private String lastName         = "";              // user's last name
    private String firstName        = "";
    private String fullName         = "";
    private String shortDescription = "";
    private String email            = "";
    private String username         = "";
    private String mobile           = "";
    private String thumbnailUrl     = "";
    private int gender;
    /**
     * No constructor argument sets this; it starts false and changes only through setAnonymous or
     * a parcel read.
     */
    private boolean anonymous       = false;
    private Date joinDate;

    private int likeCount;
    private int followerCount;
    private boolean isTeacher;

    /**
     * details and stats may be null, for a hollow user or when fromAVUser was told to skip them;
     * hasDetails and hasStats report which case applies.
     */
    private ParcelableUserDetail details;             // User detailed information
    private ParcelableUserStats stats;

    public ParcelableUser(String id) {
        super(id, true);
    }

    /**
     * Only a non-hollow user carries fields after the base data; a hollow one keeps the defaults:
     * empty strings, zero counts, and null joinDate, details and stats.
     */
    public ParcelableUser(Parcel parcel) {
        super(parcel);
        if (!isHollow()) {
            lastName = parcel.readString();
            firstName = parcel.readString();
            fullName = parcel.readString();
            shortDescription = parcel.readString();
            email = parcel.readString();
            username = parcel.readString();
            mobile = parcel.readString();
            thumbnailUrl = parcel.readString();
            gender = parcel.readInt();
            followerCount = parcel.readInt();
            likeCount = parcel.readInt();
            // A null joinDate was written as 0, so it comes back as a Date at the epoch rather
            // than null.
            joinDate = new Date(parcel.readLong());
            // These boolean and nested-object reads go through ParcelHelper and must stay paired,
            // in the same order, with the matching ParcelHelper writes.
            isTeacher = ParcelHelper.readBoolean(parcel);
            anonymous = ParcelHelper.readBoolean(parcel);
            details = ParcelHelper.readParcelable(parcel,
                    ParcelableUserDetail.CREATOR);
            stats = ParcelHelper.readParcelable(parcel,
                    ParcelableUserStats.CREATOR);
        }
    }

    /**
     * Most strings pass through replaceNull, while full_name, joinDate, details and stats are
     * stored as given.
     */
    public ParcelableUser(String id,
                          String last_name,
                          String first_name,
                          String full_name,
                          String sdes,
                          String email,
                          String username,
                          String mobile,
                          String tUrl,
                          Date joinDate,
                          int gender,
                          boolean isTeacher,
                          int likeCount,
                          int followerCount,
                          ParcelableUserDetail details,
                          ParcelableUserStats stats) {
        super(id, false);
        this.lastName = replaceNull(last_name);
        this.firstName = replaceNull(first_name);
        this.fullName = full_name;
        this.shortDescription = replaceNull(sdes);
        this.email = replaceNull(email);
        this.username = replaceNull(username);
        this.mobile = replaceNull(mobile);
        this.thumbnailUrl = replaceNull(tUrl);
        this.joinDate = joinDate;
        this.gender = gender;
        this.isTeacher = isTeacher;
        this.likeCount = likeCount;
        this.followerCount = followerCount;
        this.details = details;
        this.stats = stats;
    }

    private static AVObject tryGetAVObject(AVObject po, String key) {
        return po.getAVObject(key);
    }

    /**
     * Returns null when the user has no profilePic file; the constructor then passes that null
     * through replaceNull as the thumbnail url.
     */
    private static String getProfilePicUrl(AVUser user) {
        AVFile pic = user.getAVFile("profilePic");
        return (pic == null ? null : pic.getUrl());
    }

    /**
     * The detail and stats flags decide whether the nested objects are built; when a flag is
     * false, that field stays null and the matching getters return their defaults. The other
     * values are read from the AVUser by key strings, which must match the stored field names.
     */
    public static ParcelableUser fromAVUser(AVUser user,
                                            boolean detail,
                                            boolean stats) {
        return new ParcelableUser(
                user.getObjectId(),
                user.getString("lastName"),
                user.getString("firstName"),
                user.getString("fullName"),
                user.getString("shortDescription"),
                user.getEmail(),
                user.getUsername(),
                user.getMobilePhoneNumber(),
                getProfilePicUrl(user),
                user.getCreatedAt(),
                user.getInt("gender"),
                user.getBoolean("isTeacher"),
                user.getInt("likeCount"),
                user.getInt("followerCount"),
                detail ? ParcelableUserDetail.fromAVObject(tryGetAVObject(user, "details"))
                        : null,
                stats ? ParcelableUserStats.fromAVObject(tryGetAVObject(user, "stats"))
                        : null
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Conditional loading
        AiLog.d(this, "Hollow: " + isHollow());
        if (!isHollow()) {
            dest.writeString(lastName);
            dest.writeString(firstName);
            dest.writeString(fullName);
            dest.writeString(shortDescription);
            dest.writeString(email);
            dest.writeString(username);
            dest.writeString(mobile);
            dest.writeString(thumbnailUrl);
            dest.writeInt(gender);
            dest.writeInt(followerCount);
            dest.writeInt(likeCount);
            dest.writeLong(joinDate == null ? 0 : joinDate.getTime());
            ParcelHelper.writeBoolean(dest, isTeacher);
            ParcelHelper.writeBoolean(dest, anonymous);
            ParcelHelper.writeParcelable(dest, flags, details);
            ParcelHelper.writeParcelable(dest, flags, stats);
        }
    }

    public static final Parcelable.Creator<ParcelableUser> CREATOR =
            new Parcelable.Creator<ParcelableUser>() {
        public ParcelableUser createFromParcel(Parcel in) {
            return new ParcelableUser(in);
        }

        public ParcelableUser[] newArray(int size) {
            return new ParcelableUser[size];
        }
    };

    /***********************
     ****** Accessors ******
     ***********************/
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortDescription() {
        return (shortDescription == null ? "" : shortDescription);
    }

    public int getGender() {
        return gender;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    /**
     * Returns the description from details, or logs an error and returns an empty string when
     * details is null.
     */
    public String getDescription() {
        if (details != null) {
            return details.getDescription();
        }
        AiLog.e(this, "Returning default description because detail is not available.");
        return "";
    }

    /**
     * Each stats-backed count returns 0 and logs an error when stats is null, so a 0 can mean a
     * real zero or missing stats; hasStats tells the two apart.
     */
    public int getFolloweeCount() {
        if (stats != null) {
            return stats.getFolloweeCount();
        }
        AiLog.e(this, "Returning default followee count because stats is not available.");
        return 0;
    }

    public int getCommentCount() {
        if (stats != null) {
            return stats.getCommentCount();
        }
        AiLog.e(this, "Returning default comment count because stats is not available.");
        return 0;
    }

    public int getAnswerCount() {
        if (stats != null) {
            return stats.getAnswerCount();
        }
        AiLog.e(this, "Returning default answer count because stats is not available.");
        return 0;
    }

    public int getQuestionCount() {
        if (stats != null) {
            return stats.getQuestionCount();
        }
        AiLog.e(this, "Returning default question count because stats is not available.");
        return 0;
    }

    public void incrementFollowCount() {
        this.followerCount++;
    }

    /**
     * Floors at zero, so a decrement on 0 leaves 0.
     */
    public void decrementFollowCount() {
        if (this.followerCount > 0) {
            this.followerCount -= 1;
        }
    }

    public boolean hasStats() {
        return stats != null;
    }

    public boolean hasDetails() {
        return details != null;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**********************************
     ****** Overriding Operations *****
     **********************************/
    @Override
    public boolean equals(Object o) {
        // Equality uses the BaseParcelable id alone, so a hollow user and a full user with the
        // same id are equal.
        return o == this ||
                (o instanceof ParcelableUser &&
                ((ParcelableUser)o).getId().equals(getId()));
    }
}
