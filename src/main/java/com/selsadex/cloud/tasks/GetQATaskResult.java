/*
 * Carries GetQATask's outcome from the background thread to onPostExecute as a signal plus the
 * question-answer pairs.
 */
package com.selsadex.cloud.tasks;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.ParcelablePair;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;

import java.util.ArrayList;

@Deprecated
public class GetQATaskResult {
    private ArrayList<ParcelablePair<ParcelableQuestion, ParcelableAnswer>> resultList;
    private CloudSignals signal;

    /**
     * resultList is null when signal is FAILURE and empty when the query found no questions.
     */
    public GetQATaskResult(CloudSignals signal, ArrayList<ParcelablePair<ParcelableQuestion, ParcelableAnswer>> resultList) {
        this.resultList = resultList;
        this.signal = signal;
    }

    public ArrayList<ParcelablePair<ParcelableQuestion, ParcelableAnswer>> getResultList() {
        return resultList;
    }

    public CloudSignals getSignal() {
        return signal;
    }
}
