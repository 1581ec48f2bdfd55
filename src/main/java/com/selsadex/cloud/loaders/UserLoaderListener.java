/*
 * Routes finished user-list loads to an OnUsersRetrievedListener, using UserLoaderWrapper to build
 * the loaders. The framework and support callbacks each read the signal from their own loader type
 * and call the shared onLoadFinished. That method adds the listener's current RetrieveParam and
 * hands everything to the callback. The class also builds the argument bundle for invitation
 * searches on top of the keyword-search bundle.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class UserLoaderListener
		extends BaseLoaderListener<UserLoaderWrapper, List<ParcelableUser>, AVObject, UserLoader, SupportUserLoader> {
	/**
	 * Set once in the constructor and called directly on every finished load.
	 */
	private OnUsersRetrievedListener _listener;

	public UserLoaderListener(Context appContext, OnUsersRetrievedListener listener) {
		super(appContext);
		_listener = listener;
	}

	@Override
	public TypedCallbacks createCallbacks() {
		return new _Callbacks();
	}

	@Override
	public TypedSupportCallbacks createSupportCallbacks() {
		return new _SupportCallbacks();
	}

	@Override
	protected AVLoaderWrapperBase<List<ParcelableUser>, AVObject, UserLoader, SupportUserLoader> createWrapper() {
		return new UserLoaderWrapper(CONTEXT);
	}

	@Override
	protected void onLoadFinished(CloudSignals signal, List<ParcelableUser> data) {
		// The param passed on is the one last stored through buildArgs, not one kept per loader.
		_listener.onUserListRetrieved(getRetrieveParam(), signal, data);
	}

	private final class _Callbacks
			extends BaseLoaderListener<UserLoaderWrapper, List<ParcelableUser>, AVObject, UserLoader, SupportUserLoader>.Callbacks {
		private _Callbacks() {
			super();
		}

		public void onLoadFinished(android.content.Loader<List<ParcelableUser>> loader, List<ParcelableUser> data) {
			// The cast requires the framework loader created for this listener to be a UserLoader.
			UserLoaderListener.this.onLoadFinished(((UserLoader) loader).getSignal(), data);
		}
	}

	private final class _SupportCallbacks
			extends BaseLoaderListener<UserLoaderWrapper, List<ParcelableUser>, AVObject, UserLoader, SupportUserLoader>.SupportCallbacks {
		private _SupportCallbacks() {
			super();
		}

		public void onLoadFinished(Loader<List<ParcelableUser>> loader, List<ParcelableUser> data) {
			// Same funnel for the support-library loader, which must be a SupportUserLoader.
			UserLoaderListener.this.onLoadFinished(((SupportUserLoader) loader).getSignal(), data);
		}
	}

	public interface OnUsersRetrievedListener {
		void onUserListRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableUser> results);
	}

	/**
	 * Adds the topic regex under "topics" beside "keywords", "skip" and "limit"; the "mode" key is
	 * not set here and is left to the caller.
	 */
	public Bundle buildArgumentsSearchInvite(Bundle args, RetrieveParam param, int pageSize, String keywordRegex,
			String topicRegex) {
		Bundle bundle = buildArgsSearch(args, param, pageSize, keywordRegex);
		bundle.putString("topics", topicRegex);
		return bundle;
	}
}
