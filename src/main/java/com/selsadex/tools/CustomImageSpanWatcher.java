/*
 * Keeps image spans in an EditText whole: when a deletion touches any part of a CustomImageSpan,
 * the rest of that span's text is deleted too, and the listener is told which spans went. The
 * constructor registers the watcher itself. beforeTextChanged records the spans that overlap a
 * pure deletion, and afterTextChanged removes them and their leftover text. Edits that insert or
 * replace text are not tracked.
 */
package com.selsadex.tools;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class CustomImageSpanWatcher implements TextWatcher{
    private final EditText mEditor;
    private final ArrayList<CustomImageSpan> mEmoticonsToRemove = new ArrayList<>();

    private CustomImageSpanWatcherListener customImageSpanWatcherListener = null;

    public CustomImageSpanWatcher(EditText editor, CustomImageSpanWatcherListener customImageSpanWatcherListener) {
        mEditor = editor;
        this.customImageSpanWatcherListener = customImageSpanWatcherListener;
        mEditor.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Check if some text will be removed.
        if (count > 0 && after == 0)
        {
            int end = start + count;
            Editable message = mEditor.getEditableText();
            CustomImageSpan[] list = message.getSpans(start, end, CustomImageSpan.class);

            for (CustomImageSpan span : list)
            {
                // Get only the spans that are inside or cross the text that will be replaced.
                int spanStart = message.getSpanStart(span);
                int spanEnd = message.getSpanEnd(span);

                // getSpans also returns spans that only touch the range, so this strict test drops
                // them; deleting [10,11) keeps a span over [5,19) but not one that ends at 10.
                if (spanStart < end && spanEnd > start)
                {
                    mEmoticonsToRemove.add(span);
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Remove all spans that need to be removed.
        Editable message = mEditor.getEditableText();
        // Taken and cleared first: message.delete below calls this watcher again.
        ArrayList<CustomImageSpan> removedList = new ArrayList<>(mEmoticonsToRemove);
        mEmoticonsToRemove.clear();
        for (CustomImageSpan span : removedList)
        {
            int start = message.getSpanStart(span);
            int end = message.getSpanEnd(span);
            message.removeSpan(span);

            // Equal offsets mean nothing of the span is left (both are -1 once the span is
            // detached), so there is nothing to delete.
            if (start != end)
            {
                message.delete(start, end);
            }
        }

        // Called only when something was removed; the list holds spans that are already detached
        // from the text.
        if (this.customImageSpanWatcherListener != null && !removedList.isEmpty()) {
            this.customImageSpanWatcherListener.imageSpansRemoved(removedList);
        }
    }

    public interface CustomImageSpanWatcherListener {
        void imageSpansRemoved(List<CustomImageSpan> removedSpans);
    }
}
