/*
 * Framework AsyncTaskLoader that keeps no state of its own and delegates to its wrapper: the
 * wrapper caches the last delivered data, runs the query in loadInBackground and records the
 * signal read through getSignal. A null cached value means nothing is loaded, so starting loads
 * again, including after a failed load that returned null.
 */
package com.selsadex.cloud.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVObject;

public abstract class AVLoaderStdBase<D, AV extends AVObject, L extends AsyncTaskLoader<D>, SL extends android.support.v4.content.AsyncTaskLoader<D>, T extends AVLoaderWrapperBase<D, AV, L, SL>>
extends AsyncTaskLoader<D>{
	
	//----------------------------------------------------------------------------------
	// Loader lifecycle functions
	//----------------------------------------------------------------------------------
    protected AVLoaderStdBase(Context context, T wrapper) {
        super(context);
        _wrapper = wrapper;
	}

	@Override
	protected void onStartLoading() {
		// Cached data is delivered at once; only a null cache triggers a background load.
		D data = _wrapper.getData();
		if(data==null) {
			forceLoad();
		}
		else {
			deliverResult(data);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		// Clearing the cache makes the next start query again.
		_wrapper.setData(null);
	}

	@Override
	public void onCanceled(D data) {
		if(_wrapper.getQuery()!=null)
			_wrapper.getQuery().cancel();
	}

	@Override
	public void deliverResult(D data) {
		if(isReset()) {
			// an async query came in while the loader is stopped. We don't need the result.
			if(data!=null) {
				AiLog.d(this, "Results came in while loader is stopped. Results not needed.");
			}
		}
		// The result is cached even when the loader is reset or stopped, but it reaches the
		// callbacks only while started.
		_wrapper.setData(data);

		if(isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public D loadInBackground() {
		return _wrapper.loadInBackground();
	}

	public CloudSignals getSignal() {return _wrapper.getSignal();}

	//----------------------------------------------------------------------------------
	// Wrapper reference
	//----------------------------------------------------------------------------------
	private T _wrapper;
}
