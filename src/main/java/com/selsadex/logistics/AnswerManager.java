/*
 * Sends a selected answer, with an optional stealth-mode value and its question, to
 * AnswerDetailActivity and hands the result back to one callback. onSelected stores the callback
 * and data, and launch writes them through onSetIntent, which adds the mode and question to the
 * base extras. The launched activity rebuilds that state with the intent constructor.
 */
package com.selsadex.logistics;

import android.app.Activity;
import android.content.Intent;

import com.selsadex.activities.AnswerDetailActivity;
import com.selsadex.logistics.LogisticsListeners.OnAnswerSelectedListener;
import com.selsadex.logistics.LogisticsListeners.OnAnswerUpdatedListener;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;

public class AnswerManager extends LogisticsManager<ParcelableAnswer> implements OnAnswerSelectedListener {

    public static final String STEALTH_MODE = "com.aihu.logistics.AnswerManager.STEALTH_MODE";
    public static final int CLOAKED = 1;
    public static final int UNCLOAKED = 0;
    public static final int UNKNOWN = -1;

    public static final String ANSWER = "com.aihu.activities.AnswerDetailActivity.ANSWER";
    private OnAnswerUpdatedListener _frag;
    private int _mode = UNKNOWN;
    private ParcelableQuestion _pq;

    @SuppressWarnings("unused")
    public AnswerManager(Activity activity) {
        super(activity, ANSWER);
    }

    @SuppressWarnings("unused")
    public AnswerManager(Activity activity, Intent intent) {
        super(activity, intent, ANSWER);
        // The super constructor checks only the answer, origin and type; a missing mode becomes
        // UNKNOWN and a missing question leaves _pq null.
        _mode = intent.getIntExtra(STEALTH_MODE, UNKNOWN);
        _pq = intent.getParcelableExtra(QuestionManager.QUESTION);
    }

    public void onSelected(ParcelableAnswer answer, OnAnswerUpdatedListener frag) {
        _frag = frag;
        setData(answer);
        // The callback's origin becomes the request code that onResultReceived later matches
        // against the returning origin.
        int origin = frag == null ? ORIGIN_ROOT : frag.getOrigin();
        launch(origin, AnswerDetailActivity.class);
    }

    @SuppressWarnings("unused")
    public void setStealthMode(int mode) {
        _mode = mode;
    }

    public void setStealthMode(boolean hasAnon, boolean isAnon) {
        // Example: (true, false) gives UNCLOAKED (0); hasAnon false gives UNKNOWN whatever isAnon
        // is.
        setStealthMode(hasAnon ? (isAnon ? CLOAKED : UNCLOAKED) : UNKNOWN);
    }

    public boolean hasStealth() {
        return _mode != UNKNOWN;
    }

    public boolean isStealth() {
        return _mode == CLOAKED;
    }

    @SuppressWarnings("unused")
    public void setQuestion(ParcelableQuestion pq) {
        _pq = pq;
    }

    public ParcelableQuestion getDataQ() {
        return _pq;
    }

    @Override
    protected void onSetIntent(Intent intent) {
        super.onSetIntent(intent);
        // Runs in launch, backToPrevious and backToMainPage, so both extras go out on each intent
        // this manager sends.
        intent.putExtra(STEALTH_MODE, _mode);
        intent.putExtra(QuestionManager.QUESTION, _pq);
    }

    public int getType() {
        return TYPE_ANSWER;
    }

    protected void onResultReceived(ParcelableAnswer data, int resultCode, int origin) {
        // A cancel returns before _frag is cleared, so the callback stays registered; any other
        // code reaches it once.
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
