/*
 * Passes finished question-and-answer loads to an OnQAPairsRetrievedListener. The framework and
 * support-library callbacks each cast the loader to QALoader or SupportQALoader to read its
 * signal. Both then go through the shared onLoadFinished, which attaches the current
 * RetrieveParam. createWrapper provides the QALoaderWrapper that parses arguments and runs the
 * query.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.support.v4.content.Loader;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableQA;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class QALoaderListener extends BaseLoaderListener<QALoaderWrapper, List<ParcelableQA>, AVObject, QALoader,
        SupportQALoader>
{
    public interface OnQAPairsRetrievedListener
    {
        /**
         * The signal may be OK, FAILURE or NO_SUCH_OBJECT, the last when a single answer fetched
         * by id does not exist; pairs is null for every signal except OK.
         */
        void onQAPairsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableQA> pairs);
    }

    public QALoaderListener(Context appContext, OnQAPairsRetrievedListener listener)
    {
        super(appContext);
        // Called without a null check each time a load finishes.
        _listener = listener;
    }

    private OnQAPairsRetrievedListener _listener;

    @Override
    public Callbacks createCallbacks() { return new _Callbacks(); }

    @Override
    public SupportCallbacks createSupportCallbacks() { return new _SupportCallbacks(); }

    @Override
    protected AVLoaderWrapperBase<List<ParcelableQA>, AVObject, QALoader, SupportQALoader> createWrapper()
    { return new QALoaderWrapper(CONTEXT); }

    @Override
    protected void onLoadFinished(CloudSignals signal, List<ParcelableQA> data)
    { _listener.onQAPairsRetrieved(getRetrieveParam(), signal, data); }

    private final class _SupportCallbacks extends SupportCallbacks
    {
        @Override
        public void onLoadFinished(Loader<List<ParcelableQA>> loader, List<ParcelableQA> data)
        { QALoaderListener.this.onLoadFinished(((SupportQALoader)loader).getSignal(), data); }
    }

    private final class _Callbacks extends Callbacks
    {
        @Override
        public void onLoadFinished(android.content.Loader<List<ParcelableQA>> loader, List<ParcelableQA> data)
        { QALoaderListener.this.onLoadFinished(((QALoader)loader).getSignal(), data); }
    }
}
