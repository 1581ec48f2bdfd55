/*
 * Adapter that shows a list of strings, from an array or a string-array resource, each in the
 * app's simple_select_dialog layout.
 */
package com.selsadex.tools;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.widget.ArrayAdapter;

import com.selsadex.aihu.R;

public class SimpleDialogAdapter extends ArrayAdapter<String>
{
    public SimpleDialogAdapter(Context c, String[] objs)
    {
        // Use the app's simple_select_dialog layout for each item
        super(c, R.layout.simple_select_dialog, objs);
    }

    /**
     * Resolves the resource to its strings, then delegates to the array constructor.
     */
    public SimpleDialogAdapter(Context c, @ArrayRes int res)
    {
        this(c, c.getResources().getStringArray(res));
    }
}
