/*
 * Owner record holding an age and a name, parcelled as an int and then a string and read back in
 * that order; ParcelableCat nests it inside its own parcel.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableOwner implements Parcelable {

    public static final Creator<ParcelableOwner> CREATOR = new Creator<ParcelableOwner>() {
        @Override
        public ParcelableOwner createFromParcel(Parcel source) {
            return new ParcelableOwner(source);
        }

        @Override
        public ParcelableOwner[] newArray(int size) {
            return new ParcelableOwner[size];
        }
    };
    private int _age;
    private String _name;

    public ParcelableOwner(int age, String name) {
        _age = age;
        _name = name;
    }

    public ParcelableOwner(Parcel in) {
        _age = in.readInt();
        _name = in.readString();
    }

    /**
     * Only the name is exposed, and ParcelableCat's toString uses it. The age is parcelled but has
     * no getter.
     */
    public String getName() {
        return _name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_age);
        dest.writeString(_name);
    }
}
