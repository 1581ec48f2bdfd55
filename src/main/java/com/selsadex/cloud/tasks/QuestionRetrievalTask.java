/*
 * Loads a page of questions from the cloud "Question" class, with their three top answers
 * included, and returns them as parcelable copies to a listener. The query object is created in
 * onPreExecute. doInBackground fills it in and runs it, and onCancelled cancels it through the
 * same reference. The background result carries the listener, so onPostExecute reports OK with the
 * list or FAILURE with null without reading the parameter again.
 */
package com.selsadex.cloud.tasks;

import android.os.AsyncTask;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Question;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QuestionRetrievalTask extends AsyncTask<QuestionRetrievalTask.Param, Void, QuestionRetrievalTask.Results> {

    /**
     * Param is an inner, non-static class, so each one is created through a QuestionRetrievalTask
     * instance. ORDER must not be null, because the switch in doInBackground throws
     * NullPointerException on null.
     */
    public final class Param {
        public final Order ORDER;

        /** Number of Question objects to skip when retrieval begins. */
        public final int SKIP;
        public final int LIMIT;
        public final String TOPIC;
        public final CloudEventListeners.OnDetailsRetrievedListener<ParcelableQuestion> LISTENER;

        public Param(int limit,
                     int skip,
                     String topic,
                     Order order,
                     CloudEventListeners.OnDetailsRetrievedListener<ParcelableQuestion> listener) {
            ORDER = order;
            SKIP  = skip;
            LIMIT = limit;
            TOPIC = topic;
            LISTENER = listener;
        }
        /**
         * Same as the five-argument constructor with a null topic, which leaves the tag filter
         * off.
         */
        public Param(int limit,
                     int skip,
                     Order order,
                     CloudEventListeners.OnDetailsRetrievedListener<ParcelableQuestion> listener) {
            this(limit, skip, null, order, listener);
        }
    }

    /**
     * doInBackground sets exactly one of QUESTIONS and ERROR.
     */
    final class Results {
        final List<ParcelableQuestion> QUESTIONS;
        final AVException ERROR;
        final CloudEventListeners.OnDetailsRetrievedListener<ParcelableQuestion> LISTENER;

        Results(List<ParcelableQuestion> questions, AVException error, CloudEventListeners.OnDetailsRetrievedListener<ParcelableQuestion> listener) {
            QUESTIONS = questions;
            ERROR = error;
            LISTENER = listener;
        }
    }

    public enum Order { NEWEST, HOTTEST }

    private AVQuery<Question> _query;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        _query = AVQuery.getQuery("Question");
    }

    @Override
    protected void onCancelled(Results res) { _query.cancel(); }

    @Override
    protected Results doInBackground(Param... ps) {
        AVQuery<Question> query = _query;
        Param param = ps[0];

        switch (param.ORDER) {
            case NEWEST:
                query.orderByDescending("createdAt");
                break;
            case HOTTEST:
                // Ties in followCount are broken by newest createdAt first.
                query.orderByDescending("followCount");
                query.addDescendingOrder("createdAt");
                break;
            default:
                break;
        }

        // The cache is used while it is under one hour old (3,600,000 ms), and the network is used
        // otherwise.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.HOURS.toMillis(1));

        query.skip(param.SKIP);
        query.limit(param.LIMIT);

        if (param.TOPIC != null) {
            query.whereEqualTo("tags", param.TOPIC);
        }

        // The three top answer pointers are fetched in the same query as each question.
        query.include("topAnswer1");
        query.include("topAnswer2");
        query.include("topAnswer3");

        Results res;
        try {
            final List<Question> questions = query.find();
            ArrayList<ParcelableQuestion> pqs = new ArrayList<>(questions.size());
            for (Question q : questions) {
                pqs.add(q.toParcelable());
            }
            // The list handed to the listener is read-only.
            res = new Results(Collections.unmodifiableList(pqs), null, param.LISTENER);
        } catch (AVException e) {
            res = new Results(null, e, param.LISTENER);
        }

        return res;
    }

    @Override
    protected void onPostExecute(Results results) {
        if (results.ERROR == null) {
            results.LISTENER.onRetrieved(CloudSignals.OK, results.QUESTIONS);
        } else {
            AiLog.e(this, "Error " + results.ERROR.getCode() + ": " + results.ERROR.getLocalizedMessage());
            results.LISTENER.onRetrieved(CloudSignals.FAILURE, null);
        }
    }
}
