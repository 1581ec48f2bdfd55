package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.selsadex.cloud.CloudSignals;
import com.avos.avoscloud.AVObject;

/**
 * Base typed loader listener class
 * Handle the results dispatching
 * @param <T> loader wrapper
 * @param <D> actual data
 * @param <AV> AVCloud data
 * @param <L> AsyncTaskLoader
 * @param <SL> SupportAsyncTaskLoader
 */

public abstract class BaseLoaderListener<T extends AVLoaderWrapperBase<D, AV, L, SL>,
D, AV extends AVObject, L extends AVLoaderStdBase<D, AV, L, SL, T>, SL extends AVLoaderV4Base<D, AV, L, SL, T>>
extends TypedBaseLoaderListener<D>{

	protected BaseLoaderListener(Context appContext) {
		super(appContext);
	}

	/**
	 * Called for every loader creation, so no wrapper state is shared between loaders.
	 */
	protected abstract AVLoaderWrapperBase<D, AV, L, SL> createWrapper();

	/**
	 * Called with the loader's signal and data once loading has finished
	 * @param signal
	 * @param data
     */
	protected abstract void onLoadFinished(CloudSignals signal, D data);

	public abstract class Callbacks extends TypedBaseLoaderListener<D>.TypedCallbacks {
		@Override
		public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
			// The loader id is written into args as "mode" so the wrapper can pick its query. args
			// must be non-null here.
			args.putInt("mode", id);
			return createWrapper().createLoader(args);
		}
	}

	public abstract class SupportCallbacks extends TypedBaseLoaderListener<D>.TypedSupportCallbacks {
		@Override
		public Loader<D> onCreateLoader(int id, Bundle args) {
			// Same as above: the id becomes "mode" before the wrapper builds the support loader.
			args.putInt("mode", id);
			return createWrapper().createSupportLoader(args);
		}
	}
}
