/*
 * Shows and hides one ProgressBar until destroy drops the reference; after that, show and dismiss
 * do nothing.
 */
package com.selsadex.tools;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ProgressBar;

public final class SimpleProgressControl
{
    private ProgressBar _bar;
    /**
     * When true, dismiss uses GONE so the bar gives up its layout space; otherwise INVISIBLE keeps
     * the space.
     */
    private boolean _useGone;

    public SimpleProgressControl(@NonNull ProgressBar bar)
    {
        if (bar == null)
            throw new IllegalArgumentException("Bar cannot be null.");
        _bar = bar;
    }

    public SimpleProgressControl(@NonNull ProgressBar bar, boolean useGone)
    {
        this(bar);
        _useGone = useGone;
    }

    public void show()
    {
        if (_bar != null)
            _bar.setVisibility(View.VISIBLE);
    }

    public void dismiss()
    {
        if (_bar != null)
            _bar.setVisibility(_useGone ? View.GONE : View.INVISIBLE);
    }

    public void destroy()
    {
        if (_bar == null) {
            AiLog.e(this, "Redundant call to destroy()");
            return;
        }
        _bar = null;
    }
}
