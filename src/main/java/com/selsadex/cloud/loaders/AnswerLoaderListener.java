/*
 * Bridges answer loaders to a single OnAnswersRetrievedListener: the inherited callbacks create a
 * fresh AnswerLoaderWrapper for each loader, and when either the framework or support loader
 * finishes, its callback reads the loader's signal and passes it, the answers and the current
 * retrieve param to the listener.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.support.v4.content.Loader;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Answer;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.List;

public class AnswerLoaderListener
extends BaseLoaderListener<AnswerLoaderWrapper, List<ParcelableAnswer>, Answer, AnswerLoader, SupportAnswerLoader> {

	private OnAnswersRetrievedListener _listener;
	public interface OnAnswersRetrievedListener {
		void onAnswersRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableAnswer> parcelableAnswers);
	}

	public AnswerLoaderListener(Context appContext, OnAnswersRetrievedListener listener) {
		super(appContext);
		_listener = listener;
	}

	/**
	 * Framework loader callbacks; the loader id becomes the wrapper's mode.
	 */
	@Override
	public BaseLoaderListener<AnswerLoaderWrapper, List<ParcelableAnswer>, Answer, AnswerLoader, SupportAnswerLoader>.Callbacks createCallbacks() {
		return new _Callbacks();
	}

	@Override
	public BaseLoaderListener<AnswerLoaderWrapper, List<ParcelableAnswer>, Answer, AnswerLoader, SupportAnswerLoader>.SupportCallbacks createSupportCallbacks() {
		return new _SupportCallbacks();
	}


	@Override
	protected AVLoaderWrapperBase<List<ParcelableAnswer>, Answer, AnswerLoader, SupportAnswerLoader> createWrapper() {
		// A new wrapper per loader keeps each loader's query, cache and signal separate.
		return new AnswerLoaderWrapper(CONTEXT);
	}

	@Override
	protected void onLoadFinished(CloudSignals signal, List<ParcelableAnswer> data) {
		// data is null when the load failed, arriving together with a FAILURE signal.
		_listener.onAnswersRetrieved(getRetrieveParam(), signal, data);
	}

	private final class _Callbacks extends Callbacks {
		@Override
		public void onLoadFinished(android.content.Loader<List<ParcelableAnswer>> loader, List<ParcelableAnswer> data) {
			// The cast holds because these callbacks only create AnswerLoader instances through
			// the wrapper.
			AnswerLoaderListener.this.onLoadFinished(((AnswerLoader) loader).getSignal(), data);
		}
	}

	private final class _SupportCallbacks extends SupportCallbacks {
		@Override
		public void onLoadFinished(Loader<List<ParcelableAnswer>> loader, List<ParcelableAnswer> data) {
			AnswerLoaderListener.this.onLoadFinished(((SupportAnswerLoader) loader).getSignal(), data);
		}
	}
}
