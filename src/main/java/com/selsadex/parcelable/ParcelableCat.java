/*
 * Sample parcelable that pairs an age and a name with an optional ParcelableOwner, which is nested
 * through ParcelHelper on write and on read. Field order is age, name, owner in both writeToParcel
 * and the Parcel constructor.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCat implements Parcelable {

    public static final Creator<ParcelableCat> CREATOR = new Creator<ParcelableCat>() {
        @Override
        public ParcelableCat createFromParcel(Parcel source) {
            return new ParcelableCat(source);
        }

        @Override
        public ParcelableCat[] newArray(int size) {
            return new ParcelableCat[size];
        }
    };

    private int _age;
    private String _name;
    private ParcelableOwner _owner;

    public ParcelableCat(int age, String name, ParcelableOwner owner) {
        _age = age;
        _name = name;
        _owner = owner;
    }

    public ParcelableCat(Parcel in) {
        _age = in.readInt();
        _name = in.readString();
        // The owner is rebuilt with ParcelableOwner.CREATOR, so the read side must name the same
        // type that the write side stored.
        _owner = ParcelHelper.readParcelable(in, ParcelableOwner.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_age);
        dest.writeString(_name);
        ParcelHelper.writeParcelable(dest, flags, _owner);
    }

    @Override
    public String toString() {
        // 128 is only an initial capacity, and the builder grows if the name is longer. With a
        // null owner, the output is for example "Cat with name Tom of age 3 is owned by nobody."
        final StringBuilder sb = new StringBuilder(128);
        sb
            .append("Cat with name ")
            .append(_name)
            .append(" of age ")
            .append(_age)
            .append(" is owned by ")
            .append(_owner == null ? "nobody" : _owner.getName())
            .append('.');

        return sb.toString();
    }
}
