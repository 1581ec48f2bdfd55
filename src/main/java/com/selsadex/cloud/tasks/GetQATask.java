/*
 * Fetches a page of questions from the cloud "Question" class and pairs each with one answer, then
 * delivers the pairs to a listener. doInBackground runs the query and starts one answer lookup per
 * question. It then blocks on a shared map until every question has an entry. onPostExecute passes
 * the signal and list to the listener held in the parameter object, which doInBackground stores in
 * a field, so doInBackground must run first.
 */
package com.selsadex.cloud.tasks;

import android.os.AsyncTask;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.ParcelablePair;
import com.selsadex.cloud.objects.Question;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class GetQATask extends AsyncTask<GetQATaskParam, Void, GetQATaskResult> {
    private GetQATaskParam taskParam;

    @Override
    protected GetQATaskResult doInBackground(GetQATaskParam... params) {
        taskParam = params[0];

        final ArrayList<ParcelablePair<ParcelableQuestion, ParcelableAnswer>> result = new ArrayList<>();

        AVQuery<Question> query = AVQuery.getQuery("Question");

        // With a null order neither branch runs and no sort order is set on the query.
        if (taskParam.getOrder() == GetQAOrder.NEWEST) {
            query.orderByDescending("createdAt");
        } else if (taskParam.getOrder() == GetQAOrder.HOTEST) {
            // followCount is the main key and createdAt only breaks ties, so two questions with 5
            // follows each come newest first.
            query.orderByDescending("followCount");
            query.addDescendingOrder("createdAt");
        }

        // With skip 20 and limit 10 the task returns the third page of ten.
        query.skip(taskParam.getSkip());
        query.limit(taskParam.getLimit());

        if (taskParam.getTopicTitle() != null) {
            query.whereEqualTo("tags", taskParam.getTopicTitle());
        }
        if (taskParam.isIncludeUser()) {
            query.include("user");
        }

        AiLog.d("GetQATask()", "begin");

        try {
            final List<Question> questions = query.find();
            AiLog.d("GetQATask()", "done. question count: " + Integer.toString(questions.size()));

            // An empty page returns OK with an empty list before any answer lookup starts.
            if (questions.isEmpty()) {
                return new GetQATaskResult(CloudSignals.OK, new ArrayList<>());
            }

            // Keyed by question object id, this map is also the lock and monitor shared by the
            // answer callbacks and the waiting code below.
            final HashMap<String, ParcelablePair<ParcelableQuestion, ParcelableAnswer>> qaMap = new HashMap<>();

            for (final Question q : questions) {
                final ParcelableQuestion parcelableQuestion = q.toParcelable();
                AiLog.d("GetQATask()", "begin retrieving answer of " + q.getObjectId());
                CloudServices.get().QA.searchDetailsA(
                        q.getObjectId(),
                        1,
                        0,
                        true,
                        new CloudEventListeners.OnDetailsRetrievedListener<ParcelableAnswer>() {
                            @Override
                            public void onRetrieved(CloudSignals signal, List<ParcelableAnswer> objects) {
                                AiLog.d("GetQATask()", "finish retrieving answer of question " + q.getObjectId());
                                synchronized (qaMap) {
                                    // A failed lookup, or one with no answers, still records the
                                    // question with a null answer so the count can reach the
                                    // total.
                                    if (signal == CloudSignals.OK && objects.size() > 0) {
                                        qaMap.put(q.getObjectId(), new ParcelablePair<>(parcelableQuestion, objects.get(0)));
                                    } else {
                                        qaMap.put(q.getObjectId(), new ParcelablePair<>(parcelableQuestion, null));
                                    }
                                    if (qaMap.size() >= questions.size()) {
                                        qaMap.notify();
                                    }
                                }
                            }
                        }
                );

            }

            synchronized (qaMap) {
                try {
                    // Size is checked under the same lock the callbacks use, so if all answers
                    // arrived before this point there is no wait.
                    if (qaMap.size() < questions.size()) {
                        qaMap.wait();
                    }
                } catch (InterruptedException e) {

                }

            }


            // The map has no order, so the list is rebuilt in the query's order, and a question
            // with no map entry is left out.
            for (Question q : questions) {
                if (qaMap.containsKey(q.getObjectId())) {
                    result.add(qaMap.get(q.getObjectId()));
                }
            }


        } catch (AVException e) {
            // Only a failure of the question query itself lands here and returns FAILURE with a
            // null list.
            AiLog.e("GetQATask()", getLocalMessageAndCode(e) + " when searching question details.");
            return new GetQATaskResult(CloudSignals.FAILURE, null);
        }

        return new GetQATaskResult(CloudSignals.OK, result);
    }

    @Override
    protected void onPostExecute(GetQATaskResult result) {
        AiLog.d("GetQATask()", "result code:" + result.getSignal().toString());
        // The list is null on failure, so its size is logged only when present.
        if (result.getResultList() != null) {
            AiLog.d("GetQATask()", "callback result count:" + Integer.toString(result.getResultList().size()));
        }
        taskParam.getListener().onRetrieved(result.getSignal(), result.getResultList());
    }

    private String getLocalMessageAndCode(AVException e) {

        return "Cloud error \""
                + e.getLocalizedMessage()
                + "\" (" + e.getCode() + ")";

    }
}
