/*
 * Reuses the topic-search list but draws its rows with AddTopicAdapter, giving that adapter the
 * topics passed to setAdded, and always loads in search mode.
 */
package com.selsadex.fragments;

import android.app.Activity;

import com.selsadex.adapters.AddTopicAdapter;
import com.selsadex.cloud.loaders.TopicLoaderWrapper;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;

import java.util.List;

public class AddTopicFragment extends SearchTopicFragment {

    private List<ParcelableTopic> _added;

    /**
     * Only adapters created after this call get the list, because createNewAdapter reads the field
     * when it builds the adapter.
     */
    public void setAdded(List<ParcelableTopic> added) {
        _added = added;
    }

    @Override
    protected EndlessScrollAdapter<ParcelableTopic> createNewAdapter(Activity activity) {
        AddTopicAdapter adapter = new AddTopicAdapter(activity);
        adapter.setAdded(_added);
        return adapter;
    }

    @Override
    protected int getLoaderMode() {
        return TopicLoaderWrapper.Mode.SEARCH;
    }
}
