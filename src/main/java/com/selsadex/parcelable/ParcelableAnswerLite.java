/*
 * Minimal answer view holding only an ID, content and score. writeToParcel writes these in that
 * order, and the Parcel constructor reads them back in the same order. Its equals treats a
 * ParcelableAnswer with the same ID as equal, matching ParcelableAnswer's own equals in the other
 * direction.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableAnswerLite implements Parcelable {

    public static final Creator<ParcelableAnswerLite> CREATOR = new Creator<ParcelableAnswerLite>() {
        @Override
        public ParcelableAnswerLite createFromParcel(final Parcel source) {
            return new ParcelableAnswerLite(source);
        }

        @Override
        public ParcelableAnswerLite[] newArray(final int size) {
            return new ParcelableAnswerLite[size];
        }
    };

    private String _id;
    private String _content;
    private int _score;

    public String getId() {
        return _id;
    }

    public String getContent() {
        return _content;
    }

    public int getScore() {
        return _score;
    }

    public ParcelableAnswerLite(String id, String content, int score) {
        _id = id;
        _content = content;
        _score = score;
    }

    public ParcelableAnswerLite(Parcel in) {
        _id = in.readString();
        _content = in.readString();
        _score = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        // Calls getId().equals, so this object's ID must be non-null; the constructor does not
        // check it. For example, a lite answer and a full answer that both have ID "a1" compare
        // equal from either side.
        return (o == this) ||
                (o instanceof ParcelableAnswerLite && ((ParcelableAnswerLite) o).getId().equals(this.getId())) ||
                (o instanceof ParcelableAnswer && ((ParcelableAnswer) o).getId().equals(this.getId()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(_id);
        dest.writeString(_content);
        dest.writeInt(_score);
    }
}
