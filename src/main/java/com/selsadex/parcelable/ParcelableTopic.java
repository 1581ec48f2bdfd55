/*
 * Models a topic as a Parcelable built on BaseParcelable, in either a hollow form holding an id
 * and title or a full form that adds a description, thumbnail url, question count and follow
 * count. writeToParcel and the Parcel constructor both branch on isHollow() after the base class
 * handles its own part. Each branch must write and read the same fields in the same order.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableTopic extends BaseParcelable {
    private String _title = "";
    private String _desc = "";
    private String _url = "";
    private int _qCount;
    private int _fCount;

    /**
     * After super(parcel), the hollow branch reads only the title, mirroring the single string the
     * hollow writer emits.
     */
    public ParcelableTopic(Parcel parcel) {
        super(parcel);
        if (!isHollow()) {
            _title = parcel.readString();
            _desc = parcel.readString();
            _url = parcel.readString();
            _qCount = parcel.readInt();
            _fCount = parcel.readInt();
        } else {
            _title = parcel.readString();
        }
    }

    public ParcelableTopic(String id) {
        super(id, true);
    }

    /**
     * The argument order is title, url, desc, unlike the field order title, desc, url, so swapping
     * the two at a call site still compiles.
     */
    public ParcelableTopic(String id, String title, String url, String desc, int qCount, int followCount) {
        super(id, false);
        _title = title;
        _desc = desc;
        _qCount = qCount;
        _url = url;
        _fCount = followCount;
    }

    /***********************
     ****** Accessors ******
     ***********************/
    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getDescription() {
        return _desc;
    }

    public String getThumbnailUrl() {
        return _url;
    }

    public int getQuestionCount() {
        return _qCount;
    }

    public int getFollowCount() {
        return _fCount;
    }

    public void incrementFollowCount() {
        this._fCount++;
    }

    /**
     * Floors at zero: 1 becomes 0, and 0 stays 0.
     */
    public void decrementFollowCount() {
        if (this._fCount > 0) {
            this._fCount -= 1;
        }
    }

    /**********************************
     ****** Overriding Operations *****
     **********************************/
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ParcelableTopic) {
            ParcelableTopic t = (ParcelableTopic)o;
            return t.getId().equals(getId());
        }
        return false;
    }

    @Override
    public String toString() {
        return _title == null ? "" : _title;
    }

    /************************************
     ****** Parcelable Operations *******
     ************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Conditional loading
        if (!isHollow()) {
            dest.writeString(_title);
            dest.writeString(_desc);
            dest.writeString(_url);
            dest.writeInt(_qCount);
            dest.writeInt(_fCount);
        } else {
            // A null title is written as an empty string, so a hollow topic always reads back a
            // non-null title.
            dest.writeString(_title == null ? "" : _title);
        }
    }

    public static final Parcelable.Creator<ParcelableTopic> CREATOR
            = new Parcelable.Creator<ParcelableTopic>() {
        public ParcelableTopic createFromParcel(Parcel in) {
            return new ParcelableTopic(in);
        }

        public ParcelableTopic[] newArray(int size) {
            return new ParcelableTopic[size];
        }
    };

}
