/*
 * Shared base for parcelable entities identified by a string ID plus a hollow flag. Subclasses
 * call super.writeToParcel first, and the Parcel constructor reads the ID and the flag back in
 * that same order. Subclasses then check isHollow() to decide whether their own fields follow in
 * the parcel.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseParcelable implements Parcelable {

    private String _id;
    // Lazy loading flag. If the ID string is the only information available, then the object is hollow.
    private boolean _hollow;

    /**
     * Turns null into an empty string for callers that need a non-null value.
     */
    protected static String replaceNull(final String input) {
        return input == null ? "" : input;
    }

    protected BaseParcelable(String id, boolean hollow) {
        // Rejects a null ID, so getId() is non-null for objects built this way, which the
        // subclasses' ID-based equals relies on.
        if (id == null) {
            throw new IllegalArgumentException("ID cannot be null.");
        }
        _id = id;
        _hollow = hollow;
    }

    protected BaseParcelable(Parcel in) {
        _id = in.readString();
        _hollow = ParcelHelper.readBoolean(in);
    }


    public String getId() {
        return _id;
    }

    public boolean isHollow() {
        return _hollow;
    }

    protected void setHollow(boolean hollow) {
        _hollow = hollow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        ParcelHelper.writeBoolean(dest, _hollow);
    }
}
