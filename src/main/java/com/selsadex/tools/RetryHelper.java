/*
 * Shows an alert dialog offering a retry and calls the listener's retry after the dialog is
 * dismissed; the short form uses the app's connection-failure title and message.
 */
package com.selsadex.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selsadex.aihu.R;

public class RetryHelper {
    public static interface RetryListener {
        void retry();
    }

    public static void show(Context ctx, boolean closeable, RetryListener lis) {
        show(ctx, R.string.dialog_title_retry, R.string.conn_failure, closeable, lis);
    }

    /**
     * When closeable is false, the dialog can't be canceled with back or an outside touch and has
     * no cancel button, so retry is the only way out; the cancel button only dismisses.
     */
    public static void show(Context ctx, int title, int msg, boolean closeable, final RetryListener lis) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(title)
               .setMessage(msg)
               .setPositiveButton(R.string.dialog_pos_retry, new DialogInterface.OnClickListener() {

                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       lis.retry();
                   }
               }).setCancelable(closeable);

        if (closeable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.show();
    }

}
