package com.selsadex.tools.endlessscrollingadapter;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end. Pages are 1-based: page 1 is the
 * first load, done before this listener is attached, so the first call asks for page 2. It asks
 * once per page, again only after the list has grown; a list that shrinks (a reload) starts over.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener
{
    /** Rows left below the visible ones when the next page is asked for. */
    private static final int THRESHOLD = 3;

    private int _page = 1;
    private int _total = 0;
    private boolean _waiting = false;

    public abstract void onLoadMore(int page, int totalItemsCount);

    public void reset()
    {
        _page = 1;
        _total = 0;
        _waiting = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (totalItemCount < _total)
        {
            reset();
        }
        if (_waiting && totalItemCount > _total)
        {
            _waiting = false;
            _page++;
        }
        if (!_waiting && firstVisibleItem + visibleItemCount + THRESHOLD >= totalItemCount)
        {
            _waiting = true;
            _total = totalItemCount;
            onLoadMore(_page + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
}
