package com.selsadex.adapters;

import android.content.Context;

import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.AiLog;

/**
 * Base adapter for question lists.
 *
 * This adapter extends BaseKeywordAdapter, so that every child
 * adapter can highlight keywords in question texts if keywords
 * are specified.
 *
 * This adapter implements {@link com.selsadex.logistics.LogisticsListeners.OnQuestionUpdatedListener},
 * so that updated or deleted questions are reflected in the list.
 */
public abstract class BaseQuestionAdapter extends BaseKeywordAdapter<ParcelableQuestion> implements LogisticsListeners.OnQuestionUpdatedListener {

    protected BaseQuestionAdapter(Context context) {
        super(context);
        // Matched keywords in question text show bold and underlined.
        setHtmlTags("<b><u>", "</u></b>");
    }
    /**
     * This constructor sets no highlight tags.
     */
    protected BaseQuestionAdapter(Context context, boolean disableEndlessScroll, int fixedRowCount) {
        super(context, disableEndlessScroll, fixedRowCount);
    }

    ///////////////////////////////////////////////////////
    /// OnQuestionUpdatedListener
    ///////
    @Override
    public void onUpdated(boolean deleted, ParcelableQuestion updatedQuestion) {
        // Both branches must end with the notify below, or the list keeps showing the old row.
        if(deleted) {
            AiLog.d(this, "An answer is deleted: " + updatedQuestion.getId());
            removeItem(updatedQuestion);
        }
        else {
            AiLog.d(this, "An item is updated: " + updatedQuestion.getId());
            updateItem(updatedQuestion);
        }
        // removeItem and updateItem only change the data, so the redraw is requested here.
        this.notifyDataSetChanged();
    }
    ///////
    /// OnQuestionUpdatedListener
    ///////////////////////////////////////////////////////
}
