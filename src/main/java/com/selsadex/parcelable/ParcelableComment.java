/*
 * Comment record carried between components as a Parcelable, with no hollow state: every field is
 * always written and read. Fields travel in the order id, content, creation time, user ID, user
 * name, profile picture URL, mention name and anonymous byte. The Parcel constructor must keep
 * that order exactly.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

public class ParcelableComment implements Parcelable {

    /**
     * Raw Creator type; createFromParcel returns ParcelableComment only through its override's
     * declared return type.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public ParcelableComment createFromParcel(Parcel in) {
            return new ParcelableComment(in);
        }

        @Override
        public ParcelableComment[] newArray(int size) {
            return new ParcelableComment[size];
        }
    };

    private String id;
    private String content;
    private Date createdAt;
    private String userId;
    private String userFullName;
    private String userProfilePicUrl;
    private String mentionUserFullName;
    private boolean anonymous;

    public ParcelableComment(String id, String content, Date createdAt, String userId, String userFullName, String userProfilePicUrl,
                             String mentionUserFullName, boolean anonymous) {
        this.id = id;
        this.content = content;
        this.createdAt = createdAt;
        this.userId = userId;
        this.userFullName = userFullName;
        this.userProfilePicUrl = userProfilePicUrl;
        this.mentionUserFullName = mentionUserFullName;
        this.anonymous = anonymous;
    }

    public ParcelableComment(Parcel in) {
        this.id = in.readString();
        this.content = in.readString();
        // createdAt is rebuilt from epoch milliseconds as a new Date each time.
        this.createdAt = new Date(in.readLong());
        this.userId = in.readString();
        this.userFullName = in.readString();
        this.userProfilePicUrl = in.readString();
        this.mentionUserFullName = in.readString();
        // Any byte other than 1 reads as false.
        this.anonymous = (in.readByte() == 1);
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getUserProfilePicUrl() {
        return userProfilePicUrl;
    }

    public String getMentionUserFullName() {
        return mentionUserFullName;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.content);
        // createdAt must be non-null before writing, since getTime() is called on it.
        dest.writeLong(this.createdAt.getTime());
        dest.writeString(this.userId);
        dest.writeString(this.userFullName);
        dest.writeString(this.userProfilePicUrl);
        dest.writeString(this.mentionUserFullName);
        // anonymous is written as 1 or 0, matching the read in the Parcel constructor.
        dest.writeByte(this.anonymous ? (byte)1 : (byte)0);
    }
}
