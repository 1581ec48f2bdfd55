package com.selsadex.logistics;

import android.app.Activity;
import android.content.Intent;

import com.selsadex.activities.QuestionDetailActivity;
import com.selsadex.logistics.LogisticsListeners.OnQuestionSelectedListener;
import com.selsadex.logistics.LogisticsListeners.OnQuestionUpdatedListener;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.AiLog;

/**
 * The QuestionManager uses ParcelableQuestion to pass data between an Activity
 * and this object.
 */
public class QuestionManager extends LogisticsManager<ParcelableQuestion>
        implements OnQuestionSelectedListener {

    /**
     * The string key to be used within Intents.
     */
    public static final String QUESTION = "com.aihu.activities.QuestionDetailActivity.QUESTION";

    /**
     * Callback for the pending launch. It is held until one non-canceled result with a matching
     * origin arrives, or until destroy.
     */
    private OnQuestionUpdatedListener _frag;

    /**
     * This constructor is used when Activity receives a launching Intent.
     * The data, origin and type are read from the Intent.
     *
     * @param activity
     * @param launchingIntent
     */
    public QuestionManager(Activity activity, Intent launchingIntent) {
        super(activity, launchingIntent, QUESTION);
    }

    /**
     * Instantiate this object if you're not processing a launching intent.
     *
     * @param activity
     */
    public QuestionManager(Activity activity) {
        super(activity, QUESTION);
    }

    public int getType() {
        return TYPE_QUESTION;
    }

    /**
     * Launches the Question detail activity for the selected Question.
     *
     * @param callback The callback to notify with the result, may be null.
     */
    public void onSelected(ParcelableQuestion parcelableQuestion,
                           OnQuestionUpdatedListener callback) {

        // parcelableQuestion must not be null, because it is dereferenced here before setData can
        // reject it.
        AiLog.d(this, "onSelected() - ID: " + parcelableQuestion.getId());

        _frag = callback;

        setData(parcelableQuestion);

        // A null callback launches with ORIGIN_ROOT, and the reply is then dropped because _frag
        // is null.
        int origin = callback == null ? ORIGIN_ROOT : callback.getOrigin();

        launch(origin, QuestionDetailActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _frag = null;
    }

    protected void onResultReceived(ParcelableQuestion data, int resultCode, int origin) {
        // A result from another origin leaves the callback registered, and so does
        // RESULT_CANCELED. Only an update or a delete consumes it.
        if (_frag != null && _frag.getOrigin() == origin) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            boolean deleted = resultCode == RESULT_DELETED;
            _frag.onUpdated(deleted, data);
            _frag = null;
        }
    }
}
