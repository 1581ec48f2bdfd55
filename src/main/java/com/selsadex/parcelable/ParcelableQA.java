/*
 * Pairs a ParcelableQuestion with a ParcelableAnswer so that both travel as one parcel.
 * writeToParcel nests the question first and the answer second through ParcelHelper. The Parcel
 * constructor reads them back in that order using each type's CREATOR. Either half can be replaced
 * through its setter before the pair is parcelled.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableQA implements Parcelable {

    public static final Creator<ParcelableQA> CREATOR = new Creator<ParcelableQA>() {
        @Override
        public ParcelableQA createFromParcel(Parcel source) {
            return new ParcelableQA(source);
        }

        @Override
        public ParcelableQA[] newArray(int size) {
            return new ParcelableQA[size];
        }
    };

    private ParcelableQuestion _pq;
    private ParcelableAnswer _pa;

    public ParcelableQA(ParcelableQuestion pq, ParcelableAnswer pa) {
        _pq = pq;
        _pa = pa;
    }


    public ParcelableQA(Parcel in) {
        // Order matters: reading the answer first would feed the question's bytes to the answer's
        // creator.
        _pq = ParcelHelper.readParcelable(in, ParcelableQuestion.CREATOR);
        _pa = ParcelHelper.readParcelable(in, ParcelableAnswer.CREATOR);
    }

    public ParcelableQuestion getQ() {
        return _pq;
    }

    public void setQ(ParcelableQuestion Q) {
        this._pq = Q;
    }

    public ParcelableAnswer getA() {
        return _pa;
    }

    public void setA(ParcelableAnswer A) {
        this._pa = A;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeParcelable(dest, flags, _pq);
        ParcelHelper.writeParcelable(dest, flags, _pa);
    }
}
