/*
 * Same lifecycle as AVLoaderStdBase but on the support library's AsyncTaskLoader: the wrapper
 * holds the cached data, the query and the signal, so this class only maps loader callbacks onto
 * it. Start delivers cached data or forces a load when the cache is null, reset clears the cache,
 * and cancellation cancels the wrapper's AVQuery if one exists.
 */
package com.selsadex.cloud.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVObject;

public abstract class AVLoaderV4Base<D, AV extends AVObject, L extends AsyncTaskLoader<D>, SL extends android.support.v4.content.AsyncTaskLoader<D>, T extends AVLoaderWrapperBase<D, AV, L, SL>>
extends android.support.v4.content.AsyncTaskLoader<D>{
	
	//----------------------------------------------------------------------------------
	// Loader lifecycle functions
	//----------------------------------------------------------------------------------
    protected AVLoaderV4Base(Context context, T wrapper) {
        super(context);
        _wrapper = wrapper;
	}

	@Override
	protected void onStartLoading() {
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
		// The wrapper keeps the data whether or not the loader is started, so a later start can
		// deliver it without another query.
		_wrapper.setData(data);

		if(isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public D loadInBackground() {
		// Runs on the loader's worker thread; implementations such as AnswerLoaderWrapper set the
		// signal there, before the result is delivered.
		return _wrapper.loadInBackground();
	}

	public CloudSignals getSignal() {return _wrapper.getSignal();}

	//----------------------------------------------------------------------------------
	// Wrapper reference
	//----------------------------------------------------------------------------------
	private T _wrapper;
}
