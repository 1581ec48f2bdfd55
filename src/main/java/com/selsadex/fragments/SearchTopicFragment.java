/*
 * Shows topic search results in an endless-scroll list built on SearchFragment. The three
 * protected hooks supply the list adapter, the loader listener and the loader mode. Loader results
 * return through onTopicsRetrieved, which hides the progress indicator and passes only successful
 * pages on to notifyListChanged. Taps and long presses hand the chosen topic to the hosting
 * activity. Topic updates from elsewhere reach the list through onUpdated.
 */
package com.selsadex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.selsadex.adapters.TopicListAdapter;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.TopicLoaderListener;
import com.selsadex.cloud.loaders.TopicLoaderWrapper;
import com.selsadex.cloud.loaders.TypedBaseLoaderListener;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.List;

public class SearchTopicFragment extends SearchFragment<ParcelableTopic> implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TopicLoaderListener.OnTopicsRetrievedListener,
        LogisticsListeners.OnTopicUpdatedListener {

    /**
     * Holds the hosting activity. It is set in onActivityCreated before the item listeners are
     * registered, so the click handlers find it set.
     */
    private LogisticsListeners.OnTopicSelectedListener _listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The cast is rethrown with a readable message, so a host that lacks the interface
            // fails as soon as the fragment attaches to it.
            _listener = (LogisticsListeners.OnTopicSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement OnTopicSelectedListener.");
        }

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        // A null item is ignored, so tapping a row that holds no topic does nothing.
        Object obj = getAdapter().getItem(position);

        if (obj != null) {
            ParcelableTopic topic = (ParcelableTopic) obj;
            _listener.onSelected(topic, this);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The long press is consumed even when the row has no topic, so no ordinary click follows
        // it.
        Object obj = getAdapter().getItem(position);

        if (obj != null) {
            ParcelableTopic topic = (ParcelableTopic) obj;
            _listener.onLongPressed(topic, this);
        }

        return true; // consume the long click event
    }

    @Override
    public void onTopicsRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableTopic> topics) {

        // The progress indicator is dismissed for every signal. On a failed signal the list keeps
        // its current contents.
        dismissProgress();

        if (signal == CloudSignals.OK) {
            super.notifyListChanged(retrieveParam, topics);
        }
    }

    @Override
    protected EndlessScrollAdapter<ParcelableTopic> createNewAdapter(Activity act) {
        return new TopicListAdapter(act);
    }

    @Override
    protected TypedBaseLoaderListener<List<ParcelableTopic>> createLoaderListener(Context appContext) {
        return new TopicLoaderListener(appContext, this);
    }

    @Override
    protected int getLoaderMode() {
        return TopicLoaderWrapper.Mode.SEARCH_EMPTY;
    }

    @Override
    public void onUpdated(boolean isDeleted, ParcelableTopic topic) {
        onItemUpdated(isDeleted, topic);
    }

    @Override
    public int getOrigin() {
        return LogisticsManager.ORIGIN_SEARCH_T_FRAG;
    }
}
