/*
 * Makes an array of toggle buttons act as a group where a user tap leaves at most one checked,
 * while still allowing none to be checked. One shared listener on every button does the
 * bookkeeping: checking a button silently unchecks any other checked one and reports a replacement
 * or a plain selection, and unchecking reports a cancel. setStates can change states without
 * events, which can leave several buttons checked.
 */
package com.selsadex.tools;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class GroupedToggleManager {

    public static interface OnInteractedListener {
        void onSelected(int pos);
        void onCanceled(int pos);
        void onReplaced(int oldPos, int newPos);
    }

    private ToggleButton[] _btns;
    private OnInteractedListener _lis;

    private final CompoundButton.OnCheckedChangeListener LISTENER = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                int pos = -1;
                int rep = -1;
                // Finds the index of the changed button and of another checked one; if several
                // others are checked, rep ends at the last of them.
                for (int i = 0; i < _btns.length; i++) {
                    if (_btns[i] == buttonView)
                        pos = i;
                    else if (_btns[i].isChecked())
                        rep = i;
                }

                if (rep >= 0) {
                    _btns[rep].setOnCheckedChangeListener(null); // To disable callback
                    // Without the detach above, this uncheck would re-enter the listener and
                    // report onCanceled(rep) before onReplaced.
                    _btns[rep].setChecked(false);
                    // Reattached so that later taps on rep are reported again.
                    _btns[rep].setOnCheckedChangeListener(LISTENER);

                    if (_lis != null) _lis.onReplaced(rep, pos);
                } else {
                    if (_lis != null) _lis.onSelected(pos);
                }
            }
            else { // Canceling selection
                if (_lis != null) {
                    int pos = 0;
                    while (pos < _btns.length && _btns[pos] != buttonView)
                        pos++;
                    _lis.onCanceled(pos);
                }
            }
        }
    };

    public GroupedToggleManager(@NonNull ToggleButton[] btns) {
        _btns = btns;

        for (ToggleButton btn : btns)
            btn.setOnCheckedChangeListener(LISTENER);
    }

    public void setEnabled(boolean enabled) {
        for (ToggleButton btn : _btns)
            btn.setEnabled(enabled);
    }

    public void setOnInteractedListener(@Nullable OnInteractedListener lis) {
        _lis = lis;
    }

    /**
     * Lengths must match, or only an error is logged and nothing changes. With fireEvents, each
     * change runs through the listener, so values {true, true} select button 0 and then replace it
     * with button 1, leaving only button 1 checked; without fireEvents, both stay checked.
     */
    public void setStates(boolean[] values, boolean fireEvents) {
        if (values.length != _btns.length) {
            AiLog.e(this, "Data length mismatch!");
            return;
        }
        int i = 0;
        for (boolean v : values) {
            if (fireEvents) {
                _btns[i].setChecked(v);
            } else {
                _btns[i].setOnCheckedChangeListener(null); // We only want to change state
                _btns[i].setChecked(v);
                _btns[i].setOnCheckedChangeListener(LISTENER);
            }
            i++;
        }
    }

}
