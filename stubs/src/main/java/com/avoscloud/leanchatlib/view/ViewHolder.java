package com.avoscloud.leanchatlib.view;

import android.view.View;

/**
 * Stand-in for leanchatlib's ViewHolder helper: a typed findViewById.
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
