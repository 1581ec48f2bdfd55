/*
 * Shows user search results in an endless-scroll list built on SearchFragment. The three protected
 * hooks supply the user adapter, the loader listener and the loader mode. Loader results return
 * through onUserListRetrieved, which hides the progress indicator and passes only successful pages
 * to notifyListChanged. A tap hands the chosen user to the hosting activity, which must implement
 * OnUserSelectedListener. User updates from elsewhere are applied through onUpdated.
 */
package com.selsadex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.selsadex.adapters.UserListAdapter;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.TypedBaseLoaderListener;
import com.selsadex.cloud.loaders.UserLoaderListener;
import com.selsadex.cloud.loaders.UserLoaderWrapper;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.List;

public class SearchUserFragment extends SearchFragment<ParcelableUser> implements AdapterView.OnItemClickListener,
        UserLoaderListener.OnUsersRetrievedListener, LogisticsListeners.OnUserUpdatedListener {

    /**
     * Holds the hosting activity. It is assigned in onActivityCreated before the click listener is
     * registered, so onItemClick always finds it set.
     */
    private LogisticsListeners.OnUserSelectedListener _listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A host without the interface fails here, with a clear message, rather than later on
            // the first tap.
            _listener = (LogisticsListeners.OnUserSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement OnUserSelectedListener");
        }

        // Only plain taps are handled, because no long-press listener is registered for users.
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected EndlessScrollAdapter<ParcelableUser> createNewAdapter(Activity act) {
        return new UserListAdapter(act);
    }

    @Override
    protected TypedBaseLoaderListener<List<ParcelableUser>> createLoaderListener(Context appContext) {
        return new UserLoaderListener(appContext, this);
    }

    @Override
    protected int getLoaderMode() {
        return UserLoaderWrapper.Mode.SEARCH_EMPTY;
    }

    @Override
    public void onUserListRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableUser> users) {

        // The indicator is dismissed whatever the signal. Only an OK signal changes the list;
        // otherwise the current rows stay.
        dismissProgress();

        if (signal == CloudSignals.OK) {
            super.notifyListChanged(retrieveParam, users);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A null item, meaning a row with no user, is skipped without notifying the host.
        Object obj = getAdapter().getItem(position);

        if (obj != null) {
            ParcelableUser user = (ParcelableUser) obj;
            _listener.onSelected(user, this);
        }
    }

    @Override
    public void onUpdated(boolean isDeleted, ParcelableUser user) {
        onItemUpdated(isDeleted, user);
    }

    @Override
    public int getOrigin() {
        return LogisticsManager.ORIGIN_SEARCH_U_FRAG;
    }
}
