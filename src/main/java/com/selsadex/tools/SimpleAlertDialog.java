package com.selsadex.tools;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message with one OK button that closes it.
 */
public final class SimpleAlertDialog {

	private SimpleAlertDialog() {
	}

	public static void show(Context ctx, String message) {
		new AlertDialog.Builder(ctx)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
