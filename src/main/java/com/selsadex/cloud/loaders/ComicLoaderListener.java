/*
 * Connects loader callbacks for comic lists to an OnComicsRetrievedListener. The loader manager
 * gets either the framework callbacks or the support-library callbacks. Each one casts the
 * finished loader to its concrete comic loader type to read the CloudSignals value, then passes
 * the signal and data to the shared onLoadFinished. That method adds the current RetrieveParam and
 * calls the listener. createWrapper supplies the ComicLoaderWrapper that builds the query and does
 * the background fetch.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.support.v4.content.Loader;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableComic;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class ComicLoaderListener extends BaseLoaderListener<ComicLoaderWrapper, List<ParcelableComic>, AVObject,
        ComicLoader, SupportComicLoader>
{
    public interface OnComicsRetrievedListener
    {
        /** Signal can only be CloudSignals.OK or
         * CloudSignals.FAILURE
         * */
        void onComicsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableComic> comics);
    }

    public ComicLoaderListener(Context appContext, OnComicsRetrievedListener listener)
    {
        super(appContext);
        // Stored without a null check and called on every finished load, so the listener must be
        // non-null.
        _listener = listener;
    }

    private OnComicsRetrievedListener _listener;

    @Override
    public Callbacks createCallbacks() { return new _Callbacks(); }

    @Override
    public SupportCallbacks createSupportCallbacks() { return new _SupportCallbacks(); }

    @Override
    protected AVLoaderWrapperBase<List<ParcelableComic>, AVObject, ComicLoader, SupportComicLoader> createWrapper()
    {
        return new ComicLoaderWrapper(CONTEXT);
    }

    @Override
    protected void onLoadFinished(CloudSignals signal, List<ParcelableComic> data)
    {
        // With ComicLoaderWrapper, data is null when the signal is FAILURE, and an empty list with
        // OK when the wrapper had no query.
        _listener.onComicsRetrieved(getRetrieveParam(), signal, data);
    }

    private final class _SupportCallbacks extends SupportCallbacks
    {
        @Override
        public void onLoadFinished(Loader<List<ParcelableComic>> loader, List<ParcelableComic> data)
        {
            ComicLoaderListener.this.onLoadFinished(((SupportComicLoader)loader).getSignal(), data);
        }
    }

    private final class _Callbacks extends Callbacks
    {
        @Override
        public void onLoadFinished(android.content.Loader<List<ParcelableComic>> loader, List<ParcelableComic> data) 
        {
            ComicLoaderListener.this.onLoadFinished(((ComicLoader)loader).getSignal(), data);
        }
    }
}
