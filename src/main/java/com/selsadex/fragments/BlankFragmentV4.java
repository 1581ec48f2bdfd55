/*
 * Support-library placeholder fragment. create packs a page number and a title into the arguments
 * bundle, onCreate reads them back into fields, and the view shows the greeting followed by this
 * instance's sequence number.
 */
package com.selsadex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.aihu.R;

public class BlankFragmentV4 extends Fragment {
    private static int _id = 0;

    private int _myId;
    private int _page = -1;
    private String _title = "untitled";

    /**
     * Values travel through the arguments bundle instead of fields because the system gives the
     * same arguments to an instance it re-creates with the no-argument constructor.
     */
    public static BlankFragmentV4 create(int page, String title) {
        BlankFragmentV4 frag = new BlankFragmentV4();
        Bundle args = new Bundle();
        args.putInt("BlankFragmentV4.page", page);
        args.putString("BlankFragmentV4.title", title);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Each call takes the next value of the shared counter, so numbers rise in construction order.
     */
    public BlankFragmentV4() {
        _id++;
        _myId = _id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys here must match the ones written in create. Without arguments, _page stays -1
        // and _title stays "untitled".
        Bundle args = getArguments();
        if (args != null) {
            _page = args.getInt("BlankFragmentV4.page");
            _title = args.getString("BlankFragmentV4.title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blank, container, false);
        TextView view = ((TextView) v.findViewById(R.id.blank_frag_text));
        view.setText(getResources().getString(R.string.hello_blank_fragment) + _myId);

        Log.i("****AiHu****", "BlankFragmentV4.onCreateView()");

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("****AiHu****", Integer.toString(_myId) + ": BlankFragment.onStop()");
    }
}
