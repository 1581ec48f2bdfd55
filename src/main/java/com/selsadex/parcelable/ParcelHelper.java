package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Null-safe parcel helpers. A nested parcelable is written after a presence byte, so a null value
 * reads back as null. Values must be read in the order they were written.
 */
final class ParcelHelper {

	private ParcelHelper() {
	}

	static boolean readBoolean(Parcel in) {
		return in.readByte() != 0;
	}

	static void writeBoolean(Parcel dest, boolean value) {
		dest.writeByte((byte) (value ? 1 : 0));
	}

	static <T extends Parcelable> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
		return readBoolean(in) ? creator.createFromParcel(in) : null;
	}

	static void writeParcelable(Parcel dest, int flags, Parcelable value) {
		writeBoolean(dest, value != null);
		if (value != null) {
			value.writeToParcel(dest, flags);
		}
	}
}
