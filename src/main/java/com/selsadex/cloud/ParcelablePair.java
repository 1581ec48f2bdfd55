package com.selsadex.cloud;

import android.os.Parcelable;

/**
 * An immutable pair of parcelables, e.g. an answer with its question. The second may be null.
 */
public final class ParcelablePair<A extends Parcelable, B extends Parcelable> {

	private final A _first;
	private final B _second;

	public ParcelablePair(A first, B second) {
		_first = first;
		_second = second;
	}

	public A getFirst() {
		return _first;
	}

	public B getSecond() {
		return _second;
	}
}
