package com.selsadex;

/**
 * A search activity broadcasts its keyword regex to the search fragments it hosts.
 */
public final class SearchListeners {

	private SearchListeners() {
	}

	/** Implemented by the activity that owns the search text. */
	public interface Broadcast {
		void addListener(OnSearchParamChangedListener listener);

		void removeListener(OnSearchParamChangedListener listener);

		/** The latest regex, for listeners that were inactive when it changed. */
		String getQueryRegex();
	}

	/** Implemented by each hosted fragment that searches. */
	public interface OnSearchParamChangedListener {
		/** Only active listeners are told of a change. */
		boolean isActive();

		void onSearchParamChanged(String regex);
	}
}
