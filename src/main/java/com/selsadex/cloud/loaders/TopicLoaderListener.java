/*
 * Connects topic loading to a caller-supplied callback. It supplies a TopicLoaderWrapper to build
 * loaders and creates callbacks for both the framework and support-library loaders. Both callback
 * classes read the signal from their own loader type and funnel into one onLoadFinished. That
 * method passes the listener's current RetrieveParam, the signal and the topic list to
 * OnTopicsRetrievedListener, so the caller sees a single path whichever loader flavour ran.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.support.v4.content.Loader;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class TopicLoaderListener extends
		BaseLoaderListener<TopicLoaderWrapper, List<ParcelableTopic>, AVObject, TopicLoader, SupportTopicLoader> {
	public TopicLoaderListener(Context appContext, OnTopicsRetrievedListener listener) {
		super(appContext);
		_listener = listener;
	}

	private OnTopicsRetrievedListener _listener;

	@Override
	public Callbacks createCallbacks() {
		return new _Callbacks();
	}

	@Override
	public SupportCallbacks createSupportCallbacks() {
		return new _SupportCallbacks();
	}

	@Override
	protected AVLoaderWrapperBase<List<ParcelableTopic>, AVObject, TopicLoader, SupportTopicLoader> createWrapper() {
		return new TopicLoaderWrapper(CONTEXT);
	}

	@Override
	protected void onLoadFinished(CloudSignals signal, List<ParcelableTopic> data) {
		// The param handed on is the one the listener holds when the load finishes, not one
		// carried by the loader, so a later buildArgs call changes what is reported here.
		_listener.onTopicsRetrieved(getRetrieveParam(), signal, data);
	}

	private final class _Callbacks
			extends BaseLoaderListener<TopicLoaderWrapper, List<ParcelableTopic>, AVObject, TopicLoader, SupportTopicLoader>.Callbacks {
		private _Callbacks() {
			super();
		}

		public void onLoadFinished(android.content.Loader<List<ParcelableTopic>> loader, List<ParcelableTopic> data) {
			// The cast requires the framework loader created for this listener to be a
			// TopicLoader; its signal travels with the data so the callback can tell OK from
			// FAILURE.
			TopicLoaderListener.this.onLoadFinished(((TopicLoader) loader).getSignal(), data);
		}
	}

	private final class _SupportCallbacks
			extends BaseLoaderListener<TopicLoaderWrapper, List<ParcelableTopic>, AVObject, TopicLoader, SupportTopicLoader>.SupportCallbacks {
		private _SupportCallbacks() {
			super();
		}

		public void onLoadFinished(Loader<List<ParcelableTopic>> loader, List<ParcelableTopic> data) {
			// Same funnel for the support-library loader, which must be a SupportTopicLoader.
			TopicLoaderListener.this.onLoadFinished(((SupportTopicLoader) loader).getSignal(), data);
		}
	}

	public interface OnTopicsRetrievedListener {
		void onTopicsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableTopic> results);
	}
}
