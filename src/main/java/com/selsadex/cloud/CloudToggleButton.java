/*
 * Toggle button whose checked state mirrors a cloud relationship for one object id. initialize
 * disables the button and calls the subclass's check, which must finish by calling confirm with
 * the remote state. A user toggle disables the button again and runs the follow or unfollow
 * action, whose result must come back through toggle(CloudSignals). The checked state flips only
 * when that signal is OK. An optional progress bar is visible whenever the button is disabled.
 */
package com.selsadex.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.selsadex.tools.AiLog;

public abstract class CloudToggleButton extends ToggleButton {

    public interface OnToggledListener {
        public void onSuccess(CloudToggleButton caller);
        public void onFailure(CloudToggleButton caller);
        public void onDoubleAction();
    }

    public interface OnInitializedListener {
        public void onInit(boolean result);
    }

    /**
     * Has to be set through setObjectId or initialize(String) before check or an action reads it
     * through getObjectId.
     */
    private String _oid;
    private ProgressBar _bar;
    private OnToggledListener _onToggled;
    private OnInitializedListener _onInit;

    public CloudToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public CloudToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CloudToggleButton(Context context) {
        super(context);
    }

    protected abstract void check();
    protected abstract void onCheckedAction();
    protected abstract void onUncheckedAction();

    public void initialize() {
        // Disable the button temporarily until initial
        // state is determined.
        AiLog.d(this, "initialize()");
        setEnabled(false);
        check();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(_bar != null) {
            // The bar's state is the inverse of the button's, so it shows while a request is
            // pending.
            _bar.setEnabled(!enabled);
            _bar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void initialize(final String oid) {
        setObjectId(oid);
        initialize();
    }

    public void setProgressBar(ProgressBar progress) {
        _bar = progress;
    }

    public void setObjectId(String oid) {
        if(oid == null || oid.isEmpty()) {
            throw new IllegalArgumentException("ID cannot be null or empty.");
        }
        _oid = oid;
    }

    public String getObjectId() {
        return _oid;
    }

    public void setOnInitializedListener(OnInitializedListener l) {
        _onInit = l;
    }

    protected void confirm(boolean initialState) {
        AiLog.d(this, "confirm() - Confirming initial state as " + (initialState ? "CHECKED" : "UNCHECKED"));
        setEnabled(true);
        // setChecked changes the state without going through toggle(), so confirming the initial
        // state starts no cloud action.
        setChecked(initialState);
        if(_onInit != null) {
            _onInit.onInit(initialState);
        }
    }

    // This is for user.
    // Explicit call to toggle()
    @Override
    public void toggle() {
        // Disabling blocks further clicks until toggle(CloudSignals) enables the button again.
        setEnabled(false);
        // The action is the opposite of the current state: a checked button runs the uncheck
        // action.
        if(isChecked()) {
            onUncheckedAction();
        }
        else {
            onCheckedAction();
        }
    }

    // Called with the result of the cloud action.
    protected final void toggle(CloudSignals signal) {
        setEnabled(true);
        if(signal == CloudSignals.OK) {
            // Only OK flips the visible state through the platform toggle; any other signal leaves
            // it unchanged but still re-enables the button.
            super.toggle();
        }
        onToggled(signal);
    }

    protected void onToggled(CloudSignals signal) {
        if(_onToggled != null) {
            switch(signal) {
                case OK:
                    _onToggled.onSuccess(this);
                    break;
                case FAILURE:
                    _onToggled.onFailure(this);
                    break;
                case DOUBLE_ACTION:
                    _onToggled.onDoubleAction();
                    break;
                // Signals other than OK, FAILURE and DOUBLE_ACTION notify no listener.
                default:
                    return;
            }
        }
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Platform checked-change listeners are discarded; results are reported only through
        // setOnToggledListener.
        super.setOnCheckedChangeListener(null);
        AiLog.e(this, "Not supported");
    }

    public void setOnToggledListener(OnToggledListener l) {
        _onToggled = l;
    }

}
