/*
 * Shared state behind one AV loader pair, usable from either the framework or the support loader
 * class: it owns the context, the AVQuery built from the class name, the last delivered data and
 * the signal of the last load, which starts as NONE. Subclasses shape the query from the loader's
 * Bundle in createLoader or createSupportLoader, then run it in loadInBackground, while the loader
 * classes read and write the cached data through the package-private accessors.
 */
package com.selsadex.cloud.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

/**
 * Base wrapper class for AV loader
 * Both android loader framework & support loader framework
 * @param <D> Data, D
 * @param <AV> AVObject
 * @param <L> Standard Loader
 * @param <SL> Support Loader
 */
public abstract class AVLoaderWrapperBase<D, AV extends AVObject, L extends AsyncTaskLoader<D>, SL extends android.support.v4.content.AsyncTaskLoader<D>> {
	
	//----------------------------------------------------------------------------------
	// Wrapper class functions
	//----------------------------------------------------------------------------------
	protected AVLoaderWrapperBase(Context context, @Nullable String avClassName) {
		_context = context;
		// With a null class name no query is created, so a subclass must call setQuery before the
		// query helpers below are used.
		if(avClassName!= null) {
			_query = AVQuery.getQuery(avClassName);
		}
	}

	public Context getContext() {return _context;}
    public AVQuery<AV> getQuery() {return _query;}
    protected void setQuery(AVQuery<AV> query) {_query = query;}

	public CloudSignals getSignal() {return _signal;}
	protected void setSignal(CloudSignals signal) {_signal= signal;}

	public D getData() {return _data;}

	/**
	 * Package-private so only the loader classes in this package change the cache.
	 */
	void setData(D data) {_data = data;}

	//----------------------------------------------------------------------------------
	// Implementation functions
	//----------------------------------------------------------------------------------

	public abstract L createLoader(Bundle args);

	public abstract SL createSupportLoader(Bundle args);

    abstract D loadInBackground();

    protected void printErrorMessage(AVException e, String action) {
        AiLog.e(this, "Error " + e.getCode() + ": " + e.getLocalizedMessage() + " "+ action +".");
    }

	/**
	 * Zero or negative values leave the query unbounded; for example limit 20 and skip 40 fetch
	 * rows 41 to 60 of the ordered result.
	 */
	protected void applyLimitSkip(int limit, int skip) {
		//  apply limit & skip if necessary
		if(limit>0)
			_query.limit(limit);
		if(skip>0)
			_query.skip(skip);
	}

	protected void applyLimitSkip(Bundle args) {
		// Missing keys default to 0, so a Bundle without "limit" or "skip" applies neither.
		int limit = args.getInt("limit", 0);
		int skip = args.getInt("skip", 0);
		applyLimitSkip(limit, skip);
	}

	//----------------------------------------------------------------------------------
	// Private fields
	//----------------------------------------------------------------------------------
	private Context _context;
	private AVQuery<AV> _query;
	private D _data;
	private CloudSignals _signal = CloudSignals.NONE;
}
