/*
 * Passes finished question-list loads to an OnQuestionsRetrievedListener. Two callback classes
 * cover the framework and support-library loader managers. Each casts its loader to QuestionLoader
 * or SupportQuestionLoader to read the CloudSignals value, then calls the shared onLoadFinished,
 * which pairs the result with the current RetrieveParam. createWrapper returns the
 * QuestionLoaderWrapper that sets up and runs the query.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.support.v4.content.Loader;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class QuestionLoaderListener extends BaseLoaderListener<QuestionLoaderWrapper, List<ParcelableQuestion>,
        AVObject, QuestionLoader, SupportQuestionLoader>
{
    public interface OnQuestionsRetrievedListener
    {
        /** Signal can only be CloudSignals.OK or
         * CloudSignals.FAILURE
         * */
        void onQuestionsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableQuestion> questions);
    }

    /**
     * Set once by the constructor and used without a null check when a load finishes.
     */
    private OnQuestionsRetrievedListener _listener;

    @Override
    public Callbacks createCallbacks() { return new _Callbacks(); }

    @Override
    public SupportCallbacks createSupportCallbacks() { return new _SupportCallbacks(); }

    @Override
    protected AVLoaderWrapperBase<List<ParcelableQuestion>, AVObject, QuestionLoader, SupportQuestionLoader> createWrapper()
    {
        return new QuestionLoaderWrapper(CONTEXT);
    }

    public QuestionLoaderListener(Context appContext, OnQuestionsRetrievedListener listener)
    {
        super(appContext);
        _listener = listener;
    }

    @Override
    protected void onLoadFinished(CloudSignals signal, List<ParcelableQuestion> data)
    {
        // With a FAILURE signal, questions is null; an OK signal can come with an empty list when
        // the wrapper cleared its query for an empty search.
        _listener.onQuestionsRetrieved(getRetrieveParam(), signal, data);
    }

    private final class _SupportCallbacks extends SupportCallbacks
    {
        @Override
        public void onLoadFinished(Loader<List<ParcelableQuestion>> loader, List<ParcelableQuestion> data)
        {
            QuestionLoaderListener.this.onLoadFinished(((SupportQuestionLoader)loader).getSignal(), data);
        }
    }

    private final class _Callbacks extends Callbacks
    {
        @Override
        public void onLoadFinished(android.content.Loader<List<ParcelableQuestion>> loader, List<ParcelableQuestion> data)
        {
            QuestionLoaderListener.this.onLoadFinished(((QuestionLoader)loader).getSignal(), data);
        }
    }
}
