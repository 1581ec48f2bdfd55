/*
 * Activity base that shows an EndlessScrollAdapter in a ListView, with optional swipe-to-refresh,
 * and loads data page by page. setAdapter starts an initialization retrieval, and retrieveList
 * itself only sets the adapter's loading flag. Results come back through notifyListChanged, which
 * appends or replaces items, recomputes the adapter's maxListSize, and installs the scroll
 * listener once the first initialization result is in. Scrolling then requests further pages,
 * unless disabled, while the next page's skip stays below maxListSize.
 */
package com.selsadex.tools.endlessscrollingadapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.selsadex.aihu.R;

import java.util.List;

public abstract class EndlessScrollListActivity<T> extends Activity
{
    // region Constants

    private static final String TAG = "ESListActivity";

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
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // These views are found only if the content view was set before super.onCreate runs;
        // setAdapter depends on listView.
        listView = (ListView) findViewById(R.id.listView);

        final View tempView = findViewById(R.id.swipeRefreshLayout);
        if (tempView != null && tempView instanceof SwipeRefreshLayout)
        {
            swipeRefreshLayout = (SwipeRefreshLayout) tempView;
            swipeRefreshLayout.setColorSchemeResources(R.color.background_color);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // A pull loads from skip 0, and its result replaces the whole list.
                    retrieveList(new RetrieveParam(RetrieveType.SWIPE_REFRESH, 0));
                }
            });
        }
    }

    protected void setAdapter(final EndlessScrollAdapter<T> adapter)
    {
        this.adapter = adapter;
        this.adapter.initList();
        listView.setAdapter(this.adapter);

        // The scroll listener is not attached yet, so scrolling cannot request pages before this
        // first result arrives.
        retrieveList(new RetrieveParam(RetrieveType.INITIALIZATION, 0));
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
                // Page 1 gives skip 0; with pageSize 10, page 3 gives skip 20 and is requested
                // only while maxListSize is above 20.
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

        // Swipe-refresh and user-triggered retrievals leave the loading row without a spinner.
        getAdapter().setLoading((retrieveType == RetrieveType.INITIALIZATION) || (retrieveType == RetrieveType.LOAD_MORE_UPON_SCROLLING));
    }

    protected void reload(){
        retrieveList(new RetrieveParam(RetrieveType.INITIALIZATION, 0));
    }

    protected void notifyListChanged(final RetrieveParam retrieveParam, final List<T> objects)
    {

        // Cleared before the list changes, so the loading row redrawn by notifyDataSetChanged
        // below shows empty-state text or nothing.
        getAdapter().setLoading(false);

        if (retrieveParam.getType() == RetrieveType.LOAD_MORE_UPON_SCROLLING){
            adapter.appendList(objects);
        }else {
            // Every type other than scroll loading replaces the whole list.
            adapter.resetList(objects);
        }

        // An empty result caps paging at the current size; for example, an empty reload leaves the
        // max at 0, and page 1's skip of 0 is not below it.
        adapter.setMaxListSize(adapter.computeMaxListSize(objects));

        if ((retrieveParam.getType() == RetrieveType.SWIPE_REFRESH) && (swipeRefreshLayout != null))
        {
            swipeRefreshLayout.setRefreshing(false);
        }

        if ((retrieveParam.getType() == RetrieveType.SWIPE_REFRESH) || (retrieveParam.getType() == RetrieveType.USER_TRIGGERED))
        {
            // Full reloads reset the scroll listener before any further paging.
            endlessScrollListener.reset();
        }

        if (retrieveParam.getType() == RetrieveType.INITIALIZATION)
        {
            // Attached once the first page is in; later INITIALIZATION results from reload set the
            // same listener again.
            listView.setOnScrollListener(endlessScrollListener);
        }

        adapter.notifyDataSetChanged();
    }

    // endregion
}
