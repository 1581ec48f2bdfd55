/*
 * Shows and dismisses one indeterminate, non-cancelable progress dialog built from string resource
 * ids.
 */
package com.selsadex.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

public final class ProgressControl {

	private Context _ctx;
	private ProgressDialog _dialog;
	private boolean _destroyed = false;
	
	public ProgressControl() { }

	@Deprecated
	public ProgressControl(Context ctx) {
		_ctx = ctx;
	}
	
	/**
	 * Replaces the stored dialog reference without dismissing an earlier dialog, and still runs
	 * after destroy.
	 */
	public void show(Context ctx, int title, int message) {
		Resources res = ctx.getResources();
		String t = res.getString(title);
		String m = res.getString(message);
		_dialog = ProgressDialog.show(ctx, t, m, true, false);
	}

	@Deprecated
	public void show(int title, int message) {
		if (!_destroyed) {
			Resources res = _ctx.getResources();
			String t = res.getString(title);
			String m = res.getString(message);
			_dialog = ProgressDialog.show(_ctx, t, m, true, false);
		}
	}
	
	/**
	 * Clears the reference so a second call only logs a warning; after destroy it does nothing.
	 */
	public void dismiss() {
		if (!_destroyed) {
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			} else {
				AiLog.w("Redundant call to ProgressControl.dismiss()!");
			}
		}
	}

	@Deprecated
	public void destroy() {
		_destroyed = true;
		_ctx = null;
	}
	
}
