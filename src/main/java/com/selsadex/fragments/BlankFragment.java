/*
 * Placeholder fragment that shows a greeting followed by its own sequence number and logs that
 * number when it stops.
 */
package com.selsadex.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.aihu.R;

public class BlankFragment extends Fragment {

    /**
     * Shared by all instances and raised by each constructor call, so the first instance gets 1
     * and the second gets 2. A fragment the system re-creates also runs the constructor and gets a
     * new number.
     */
    private static int _id = 0;

    private int _myId;

    public BlankFragment() {
        _id++;
        _myId = _id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blank, container, false);
        TextView view = ((TextView) v.findViewById(R.id.blank_frag_text));
        view.setText(getResources().getString(R.string.hello_blank_fragment) + _myId);



        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("****AiHu****", Integer.toString(_myId) + ": BlankFragment.onStop()");
    }
}
