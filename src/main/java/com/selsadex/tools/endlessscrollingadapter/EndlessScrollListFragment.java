/*
 * Fragment version of the paging list base: shows an EndlessScrollAdapter in its ListView, with
 * optional swipe-to-refresh, and loads pages on scrolling. The first setAdapter call stores the
 * adapter and starts an initialization retrieval; later calls only re-attach the stored adapter
 * and the scroll listener, and can force a refresh. Results come back through notifyListChanged,
 * which appends or replaces items, recomputes maxListSize, can sort the whole list, and then
 * notifies the ListView. retrieveList only sets the adapter's loading flag.
 */
package com.selsadex.tools.endlessscrollingadapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.selsadex.aihu.R;
import com.selsadex.tools.AiLog;

import java.util.Comparator;
import java.util.List;

public abstract class EndlessScrollListFragment<T> extends Fragment
{
    // region Constants

    private static final String TAG = "ESListFragment";

    // endregion

    // region Variables

    private EndlessScrollAdapter<T> adapter;
    private SwipeRefreshLayout      swipeRefreshLayout;
    private ListView                listView;
    private int                     pageSize                = 10;
    private boolean                 disableEndlessScroll    = false; // set to false by default
    // endregion


    // region Initialization

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        // With no view, listView and the swipe layout stay unset and nothing is wired.
        if (view == null)
        {
            AiLog.e(this, "View is null in onActivityCreated()!");
        }
        else
        {
            listView = (ListView) getView().findViewById(R.id.listView);

            final View tempView = getView().findViewById(R.id.swipeRefreshLayout);
            if (tempView != null && tempView instanceof SwipeRefreshLayout)
            {
                swipeRefreshLayout = (SwipeRefreshLayout) tempView;
                swipeRefreshLayout.setColorSchemeResources(R.color.background_color);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        retrieveList(new RetrieveParam(RetrieveType.SWIPE_REFRESH, 0));
                    }
                });
            }
        }
    }

    //re-attaches the current adapter to the list view
    protected void resetAdapter(){
        setAdapter(null);
    }

    //re-attaches the current adapter, optionally refreshing the list
    protected void resetAdapter(final boolean isForceRetrieveList){
        setAdapter(null, isForceRetrieveList);
    }

    //if do not wish to call resetAdapter(), call this to set adapter
    protected void setAdapter(final EndlessScrollAdapter<T> adapter)
    {
        setAdapter(adapter, false);
    }

    //adapter is only used if none is set yet; it can be null when re-attaching the current one
    protected void setAdapter(final EndlessScrollAdapter<T> adapter, final boolean isForceRetrieveList)
    {
        // A null field means this is the first attach: the passed adapter is cleared and shown,
        // and the scroll listener is attached when the initialization result arrives.
        if (this.adapter == null){
            this.adapter = adapter;
            this.adapter.initList();
            listView.setAdapter(this.adapter);
            retrieveList(new RetrieveParam(RetrieveType.INITIALIZATION, 0));
        }
        else{
            // Re-attach path: the passed adapter is not used, and the scroll listener is set here
            // because no initialization result will arrive to set it.
            listView.setAdapter(this.adapter);
            listView.setOnScrollListener(endlessScrollListener);
            if (isForceRetrieveList) {
                // Forcing uses SWIPE_REFRESH, so the result replaces the list and resets the
                // scroll listener.
                retrieveList(new RetrieveParam(RetrieveType.SWIPE_REFRESH, 0));
            }
        }
    }

    protected EndlessScrollAdapter<T> getAdapter()
    {
        return this.adapter;
    }

    protected ListView getListView()
    {
        return this.listView;
    }

    // endregion


    // region Retrieve

    private final EndlessScrollListener endlessScrollListener = new EndlessScrollListener()
    {
        @Override
        public void onLoadMore(final int page, final int totalItemsCount)
        {
            if(!disableEndlessScroll){ //By default, endless scrolling is enabled
                // Page 1 gives skip 0; with pageSize 10, page 3 asks for skip 20 only while
                // maxListSize is above 20.
                final int skip = (page - 1) * pageSize;

                if (adapter.getMaxListSize() > skip)
                {
                    Log.i(TAG, "To retrieve page " + Integer.toString(page));
                    retrieveList(new RetrieveParam(RetrieveType.LOAD_MORE_UPON_SCROLLING, skip));
                }
                else
                {
                    Log.i(TAG, "Will not retrieve page " + Integer.toString(page) + " maxListSize:" + adapter.getMaxListSize());
                }
            }
        }
    };

    protected int getPageSize()
    {
        return pageSize;
    }

    protected void setPageSize(final int pageSize)
    {
        this.pageSize = pageSize;
    }

    //Set true if you do not want to have endless scrolling
    protected void setDisableEndlessScroll(final boolean bDisable){
        disableEndlessScroll = bDisable;
    }

    protected boolean isDisableEndlessScroll()
    {
        return disableEndlessScroll;
    }

    protected void retrieveList(final RetrieveParam retrieveParam)
    {
        final RetrieveType retrieveType = retrieveParam.getType();

        // Only scroll loads and the initial load show the spinner in the loading row.
        getAdapter().setLoading((retrieveType == RetrieveType.LOAD_MORE_UPON_SCROLLING) || (retrieveType == RetrieveType.INITIALIZATION));
    }

    protected void reload(){
        retrieveList(new RetrieveParam(RetrieveType.INITIALIZATION, 0));
    }

    protected void notifyListChanged(final RetrieveParam retrieveParam, final List<T> objects)
    {
        notifyListChanged(retrieveParam, objects, null);
    }

    /**
     * A null sortComparator keeps the list in delivery order.
     */
    protected void notifyListChanged(final RetrieveParam retrieveParam, final List<T> objects, Comparator<T> sortComparator)
    {

        // Cleared first, so the redrawn loading row shows empty-state text or nothing.
        getAdapter().setLoading(false);

        if (retrieveParam.getType() == RetrieveType.LOAD_MORE_UPON_SCROLLING){
            adapter.appendList(objects);
        }else {
            // All types other than scroll loading replace the whole list.
            adapter.resetList(objects);
        }

        // The new page only decides whether more may follow; an empty one stops paging at the
        // current size.
        adapter.setMaxListSize(adapter.computeMaxListSize(objects));

        if ((retrieveParam.getType() == RetrieveType.SWIPE_REFRESH) && (swipeRefreshLayout != null))
        {
            swipeRefreshLayout.setRefreshing(false);
        }

        if ((retrieveParam.getType() == RetrieveType.SWIPE_REFRESH) || (retrieveParam.getType() == RetrieveType.USER_TRIGGERED))
        {
            // Swipe and user-triggered reloads reset the scroll listener before further paging.
            endlessScrollListener.reset();
        }

        if (retrieveParam.getType() == RetrieveType.INITIALIZATION)
        {
            // Installed once the first page is in, so scrolling cannot request pages before it.
            listView.setOnScrollListener(endlessScrollListener);
        }

        if(sortComparator != null){
            // Sorts the whole list, earlier pages included, after the new items are in and before
            // the ListView is notified.
            adapter.sortList(sortComparator);
        }

        adapter.notifyDataSetChanged();
    }

    // endregion
}
