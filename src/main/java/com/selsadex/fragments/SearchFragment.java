/*
 * Abstract base for search result lists: subclasses supply the loader listener, the adapter and
 * the loader mode, and the base runs the search with them. The host activity broadcasts query
 * changes. onActivityCreated registers with it and applies its current query, onSearchParamChanged
 * stores the query in _latest and reloads, and retrieveList builds loader arguments from that
 * query and restarts the loader. onCreateView must run first because it creates _progress, and
 * onDestroy unregisters from the broadcaster.
 */
package com.selsadex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selsadex.SearchListeners;
import com.selsadex.adapters.BaseKeywordAdapter;
import com.selsadex.aihu.R;
import com.selsadex.cloud.loaders.TypedBaseLoaderListener;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.SimpleProgressControl;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.selsadex.tools.endlessscrollingadapter.RetrieveType;

import java.util.List;

public abstract class SearchFragment<T>
        extends EndlessScrollListFragment<T>
        implements SearchListeners.OnSearchParamChangedListener, EndlessScrollAdapter.OnListSizeChangedListener {
    /**
     * True between onResume and the next onPause or onStop; isActive reports it.
     */
    private boolean _active;
    private TypedBaseLoaderListener<List<T>> _callbacks;
    private SimpleProgressControl _progress;
    /**
     * Starts empty, so it is not null before the first query arrives.
     */
    private String _latest = "";

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    SearchFragment() {super();}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        _progress = new SimpleProgressControl((ProgressBar)v.findViewById(R.id.progress), true);
        return v;
    }

    protected int getEmptyHintText() {return R.string.hint_empty_search;}

    protected int getNoResultsHintText() {return R.string.hint_no_results;}

    protected int getLayoutId() {return R.layout.fragment_search;}

    protected void dismissProgress() {_progress.dismiss();}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // A missing view throws here instead of letting setup continue half done.
        View v = getView();
        if(v == null) {
            AiLog.e(this, "View is null in onActivityCreated()!");
            throw new RuntimeException("View is null in onActivityCreated().");
        }
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // Subclass hook; a null result is rejected at once because retrieveList depends on it.
        _callbacks = createLoaderListener(activity.getApplicationContext());
        if(_callbacks == null) {
            throw new IllegalArgumentException("Child class returns null as callbacks!");
        }

        // A new adapter gets the empty-search head, a how-to-search body and this fragment as its
        // size listener; an existing one is only reset.
        if (getAdapter() == null) {
            EndlessScrollAdapter<T> adapter = createNewAdapter(activity);
            adapter.setNoResultsMessage(getEmptyHintText(), R.string.hint_how_to_search);
            adapter.setOnListSizeChangedListener(this);
            setAdapter(adapter);
        } else {
            resetAdapter();
        }

        // Registering and then applying the broadcaster's current query triggers the first reload;
        // an activity that is not a broadcaster is rejected with a clearer message.
        try {
            SearchListeners.Broadcast broadcaster = (SearchListeners.Broadcast)activity;
            broadcaster.addListener(this);
            onSearchParamChanged(broadcaster.getQueryRegex());
        }
        catch(ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement SearchListeners.Broadcast interface.");
        }
        AiLog.d(this, "onActivityCreated()");
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam) {
        super.retrieveList(retrieveParam);
        // Arguments come from the page size and the latest query; onBuildArguments then lets
        // subclasses add their own.
        Bundle args = _callbacks.buildArgsSearch(null, retrieveParam, getPageSize(), getLatestSearchParam());
        onBuildArguments(args);
        // The adapter must be a BaseKeywordAdapter, and it receives the same query that was used
        // for the load.
        try {
            ((BaseKeywordAdapter)getAdapter()).setKeywordRegex(getLatestSearchParam());
        }
        catch(ClassCastException e) {
            throw new ClassCastException("Adapter used by this fragment must inherit from BaseKeywordAdapter.");
        }

        // Progress is shown only for retrieve types other than scroll loading and initialization.
        RetrieveType type = retrieveParam.getType();
        if(type != RetrieveType.LOAD_MORE_UPON_SCROLLING &&
                type != RetrieveType.INITIALIZATION) { _progress.show();}

        getLoaderManager().restartLoader(
                getLoaderMode(),
                args,
                _callbacks.createSupportCallbacks());
    }

    /**
     * Child classes build any arguments they want in this function.
     * @param args Arguments holder provided by caller.
     */
    protected void onBuildArguments(Bundle args) {}

    /**
     * Destroys the progress control and unregisters from the broadcaster; when the activity is
     * already gone, unregistering is skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        _progress.destroy();
        try {
            Activity activity = getActivity();
            if(activity != null) ((SearchListeners.Broadcast)activity).removeListener(this);
        }
        catch(ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement SearchListeners.Broadcast interface.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        _active = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        _active = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        _active = false;
    }

    @Override
    public boolean isActive() {return _active;}

    /**
     * Retrieve the latest search regular expression issued with onSearchParamChanged().
     * @return The regular expression.
     */
    protected String getLatestSearchParam() {return _latest;}

    /**
     * Stores the query and reloads, then chooses the empty-results head: an empty query shows the
     * search hint, and any other query shows the no-results hint.
     */
    @Override
    public void onSearchParamChanged(String regex) {
        _latest = regex;
        reload();
        if(regex.isEmpty()) {
            getAdapter().setNoResultsHead(getEmptyHintText());
        }
        else {
            getAdapter().setNoResultsHead(getNoResultsHintText());
        }
    }

    @Override
    public void onListSizeChanged(int newSize) {

    }

    /**
     * Child classes that inherits SearchFragment must implement this function.
     * @return The loader listener.
     */
    protected abstract TypedBaseLoaderListener<List<T>> createLoaderListener(Context appContext);

    /**
     * Child classes that inherits SearchFragment must implement this function.
     * @return The list adapter.
     */
    protected abstract EndlessScrollAdapter<T> createNewAdapter(Activity activity);

    /**
     * Get the loader id of the load mode.
     * @return The load mode id.
     */
    protected abstract int getLoaderMode();

    /**
     * Applies an update or a deletion reported for a single object to the adapter, then redraws
     * the list.
     */
    protected void onItemUpdated(boolean deleted, T object) {
        EndlessScrollAdapter<T> adapter = getAdapter();
        if(deleted) adapter.removeItem(object);
        else adapter.updateItem(object);
        adapter.notifyDataSetChanged();
    }
}
