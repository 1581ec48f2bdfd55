/*
 * Shows topic titles in a grid and tracks, for each topic, whether it is marked interested,
 * showing that as one of two background colours. The first getView call for a position creates an
 * ItemView for it and marks it from the initial array. That ItemView then keeps its own flag.
 * ItemView.setInterested updates the shared _interestedCount on each real change, and
 * getInterestedTopics uses that count to size its result.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsadex.aihu.R;

import java.util.List;

public class TopicAdapter extends BaseAdapter {

    /**
     * Has one slot per topic, sized from the list at construction. A slot stays null until that
     * position is first drawn.
     */
    private ItemView[] _views;
    private List<String> _topics;
    private String[] _initInterested;
    private Context _ctx;
    /**
     * Counts the ItemViews whose flag is true. Only ItemView.setInterested changes it, so it
     * always matches the flags of the views created so far.
     */
    private int _interestedCount = 0;
    public static final int COLOR_INTERESTED = 0xffbbffbb;
    public static final int COLOR_NOT_INTERESTED = 0xffffbbbb;

    public TopicAdapter(Context ctx, List<String> topics, String[] init) {
        _ctx = ctx;
        _topics = topics;
        _views = new ItemView[topics.size()];
        _initInterested = init;
    }

    @Override
    public int getCount() {
        return _topics.size();
    }

    @Override
    public Object getItem(int position) {
        return _topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setItemInterested(int position, boolean interested) {
        // The position must already have a view, from getView or getInterestedTopics, or its slot
        // is still null.
        _views[position].setInterested(interested);
    }

    public boolean getItemInterested(int position) {
        return _views[position].getInterested();
    }

    public String[] getInterestedTopics() {
        ItemView[] v = _views;
        int count = v.length;
        // A topic never drawn gets its view now, so its initial mark is counted too.
        for (int i = 0; i < count; ++i) if (v[i] == null) getView(i, null, null);

        // For example, with five topics, two marked initially and one more switched on later, the
        // count is 3. The array then holds those three titles in grid order.
        String[] ret = new String[_interestedCount];
        for (int i = 0, j = 0; i < count; ++i) {
            if (v[i].getInterested())
                ret[j++] = v[i].getTitle();
        }
        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View entry;
        // Each position keeps the view inflated for it the first time, and its state; a view
        // recycled from another position is not used. The view's root is its text view.
        if (_views[position] == null) {
            LayoutInflater inflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            entry = inflater.inflate(R.layout.grid_topic, null);

            TextView tv = (TextView) entry.findViewById(R.id.grid_topic_text);
            String topic = _topics.get(position);
            _views[position] = new ItemView(tv, topic);
            // The ItemView constructor starts with the flag false. This call raises the count once
            // for an initially marked topic, even if the initial array lists it twice.
            _views[position].setInterested(isInitInterested(topic));

            tv.setBackgroundColor(_views[position].getInterested() ? COLOR_INTERESTED : COLOR_NOT_INTERESTED);
        } else {
            entry = _views[position]._tv;
        }
        return entry;
    }

    private boolean isInitInterested(String topic) {

        boolean yes = false;

        // This is a linear scan. The initial array and its entries must not be null, because
        // equals is called on each entry.
        for (String s : _initInterested) {
            if (s.equals(topic)) {
                yes = true;
                break;
            }
        }
        return yes;
    }

    private class ItemView {
        private boolean _interested;
        private TextView _tv;

        public ItemView(TextView tv, String title) {
            _tv = tv;
            tv.setText(title);
            setInterested(false);
        }

        public void setInterested(boolean yes) {
            // Only a real change touches the counter, so setting the same value again cannot skew
            // _interestedCount.
            if (_interested != yes) {
                _interested = yes;

                if (yes) {
                    _interestedCount++;

                    _tv.setBackgroundColor(COLOR_INTERESTED);
                } else {
                    _interestedCount--;

                    _tv.setBackgroundColor(COLOR_NOT_INTERESTED);
                }
            }
        }

        public String getTitle() {
            return _tv.getText().toString();
        }

        public boolean getInterested() {
            return _interested;
        }
    }
}
