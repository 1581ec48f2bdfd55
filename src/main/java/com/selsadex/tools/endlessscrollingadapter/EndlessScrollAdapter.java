/*
 * Backs a ListView with an internal list of items, optional fixed header rows and one trailing
 * loading row that shows a progress bar while loading, or empty-state texts when idle. Positions
 * run as fixedRowCount header rows, then the list items, then the loading row, and getItemViewType
 * decides the kind of each position. The list is changed under its own monitor, and resetList,
 * both appendList forms and removeItem report the new size to an optional listener. The hosting
 * activity or fragment drives setLoading, appends or resets pages, and sets maxListSize from
 * computeMaxListSize so its scroll listener knows when to stop paging.
 */
package com.selsadex.tools.endlessscrollingadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsadex.aihu.R;
import com.selsadex.tools.AiLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * EndlessScrollAdapter converts a list of T objects into a list of views. 
 * To show a loading view at the end of the ListView or GridView, the EndlessScrollListActivity 
 * can be used to simplify the call flow.
 * @param <T> Data type to load into a list of views. No check is performed to ensure that duplicates are not added.
 */
public class EndlessScrollAdapter<T> extends BaseAdapter
{
    // region Constants
    
    protected final static int DEFAULT_MAX_LIST_SIZE              = 100;
    /**
     * Item rows use type 0 and the loading row uses type 1; fixed rows take 2 and up, one type per
     * fixed row.
     */
    protected static final int VIEW_TYPE_ITEM    = 0;
    protected static final int VIEW_TYPE_LOADING = 1;
    // endregion


    // region Variables

    protected final Object      LOCK = new Object();
    /**
     * Locked on its own monitor rather than LOCK; LOCK only guards maxListSize.
     */
    protected final ArrayList<T>     LIST;
    protected final Context     CONTEXT;
    /**
     * Upper bound that the host's scroll listener compares with the skip of the next page; it is
     * recomputed after every delivered page.
     */
    protected int maxListSize        = DEFAULT_MAX_LIST_SIZE;
    /**
     * String resource ids for the empty-state title and message; 0 means that text is hidden.
     */
    private int _emptyTitle        = 0;
    private int _emptyMsg          = 0;
    /**
     * Position of the last rendered loading row; it stays -1 until getView has built one, and
     * until then refreshLoadingView does nothing.
     */
    private int _loadingViewIndex  = -1;
    private boolean             _loading   = false;
    private View                _loadingView;
    private OnListSizeChangedListener _listener;
    private final boolean       disableEndlessScroll;
    /**
     * Number of header rows placed before the list items, each with its own view type.
     */
    private final int fixedRowCount;

    // endregion


    // region Initialization

    public EndlessScrollAdapter(final Context context)
    {
        this(context, false, 0);
    }

    public EndlessScrollAdapter(final Context context, final boolean disableEndlessScroll)
    {
        this(context, disableEndlessScroll, 0);
    }

    public EndlessScrollAdapter(final Context context, final boolean disableEndlessScroll, final int fixedRowCount)
    {
        CONTEXT = context;
        LIST    = new ArrayList<T>();
        this.disableEndlessScroll = disableEndlessScroll;
        this.fixedRowCount = fixedRowCount;
        // Runs before any loading view exists, so it only stores the default title; the refresh
        // inside has nothing to rewrite yet.
        setNoResultsHead(R.string.no_network_connectivity);
    }

    // endregion

    public void initList(){
        // Clears the list without notifying the size listener.
        synchronized (LIST) {
            LIST.clear();
        }
    }

    public void resetList(final List<T> list){
        synchronized (LIST) {
            LIST.clear();
            LIST.addAll(list);
        }
        // The listener is called after the lock is released, with the size read after the change.
        onListSizeChanged(LIST.size());
    }

    public void appendList(final List<T> list){
        synchronized (LIST) {
            LIST.addAll(list);
        }
        onListSizeChanged(LIST.size());
    }

    public void appendList(T t){
        synchronized (LIST) {
            LIST.add(t);
        }
        onListSizeChanged(LIST.size());
    }

    public void sortList(final Comparator<T> comparator){
        synchronized (LIST) {
            Collections.sort(LIST, comparator);
        }
    }

    /* Remove item
    * Because this is not synchronized with LIST you should make sure to hold LIST lock before calling it
    * */
    public boolean removeItem(final T item){
        boolean rc = LIST.remove(item);
        onListSizeChanged(LIST.size());
        return rc;
    }

    /**
     * Replaces the first element that equals item with item itself; the size does not change, so
     * the listener is not called.
     */
    public void updateItem(final T item){
        for (int i = 0; i < LIST.size(); i++){
            if (LIST.get(i).equals(item)){
                LIST.set(i, item);
                break;
            }
        }
    }

    protected void onListSizeChanged(int listSize){
        if (_listener != null){
            _listener.onListSizeChanged(listSize);
        }
    }

    public interface OnListSizeChangedListener {
        /**
         * Called after the internal list has been modified, with its new size.
         */
        void onListSizeChanged(int listSize);
    }

    public void setOnListSizeChangedListener(final OnListSizeChangedListener listener){
        _listener = listener;
    }


    // region Adapter Functions

    @Override
    public int getCount()
    {
        // For example, 2 fixed rows and 5 items give 8: positions 0-1 are fixed, 2-6 are items and
        // 7 is the loading row.
        int count = fixedRowCount + 1; // +1 for loading view
        synchronized (LIST)
        {
            return count + LIST.size();
        }
    }

    @Override
    public Object getItem(final int position)
    {
        Object result = null;
        if (getItemViewType(position) == VIEW_TYPE_ITEM)
        {
            synchronized (LIST)
            {
                // Check because it is possible for position >= LIST.size() if refreshing above
                int realPosition = position - fixedRowCount;
                if (realPosition >= 0 && realPosition < LIST.size())
                {
                    result = LIST.get(realPosition);
                }
            }
        }

        return result;
    }

    @Override
    public long getItemId(final int position)
    {
        // Item ids are the adapter position, including the fixed-row offset; fixed rows and the
        // loading row get -1.
        return (getItemViewType(position) == VIEW_TYPE_ITEM) ? position : -1;
    }

    // endregion


    // region Show/Hide Loading

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // Only the loading row is built here; for fixed and item positions the result is null.
        View result = null;
        if (getItemViewType(position) == VIEW_TYPE_LOADING)
        {
            _loadingView = getLoadingView(position, convertView, parent);
            // Remembered so the empty-state setters can rewrite this view in place.
            _loadingViewIndex = position;
            result = _loadingView;
        }

        return result;
    }

    public void refreshLoadingView(){
        writeLoadingView(_loadingViewIndex, _loadingView);
    }

    public void setNoResultsBody(int id) {
        _emptyMsg = id;
        refreshLoadingView();
    }

    // if id is 0, then no empty title will be shown
    public void setNoResultsHead(int id) {
        _emptyTitle = id;
        refreshLoadingView();
    }

    public void setNoResultsMessage(int titleId, int bodyId) {
        _emptyTitle = titleId;
        _emptyMsg = bodyId;
        refreshLoadingView();
    }

    private View getLoadingView(final int position, final View convertView, final ViewGroup parent)
    {
        final View returnedView;
        // ListView recycles views per view type, so a non-null convertView here is an earlier
        // loading row and can be reused.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            returnedView = inflater.inflate(R.layout.progress_bar, parent, false);
        }
        else
        {
            returnedView = convertView;
        }

        AiLog.d(this, "getLoadingView()");

        writeLoadingView(position, returnedView);

        return returnedView;
    }

    private void writeLoadingView(int position, View itemView) {
        // Does nothing until a loading view has been rendered.
        if (position != -1 && itemView != null) {
            ProgressBar progressBar = (ProgressBar) (itemView.findViewById(R.id.progressBar));
            TextView title = (TextView) itemView.findViewById(R.id.title);
            TextView info = (TextView) itemView.findViewById(R.id.info);
            AiLog.d(this, "writeLoadingView()");
            AiLog.d(this, "position - fixedRowCount = " + (position - fixedRowCount) + " vs " + getMaxListSize());
            // While loading, only the spinner shows; when idle, the texts appear only if the list
            // is empty and their ids are non-zero.
            if (_loading) {
                progressBar.setVisibility(View.VISIBLE);
                info.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                //if no results to show
                if (LIST.size() == 0) {
                    //title
                    if (_emptyTitle == 0) {
                        title.setVisibility(View.GONE);
                    } else {
                        title.setVisibility(View.VISIBLE);
                        title.setText(_emptyTitle);
                    }
                    //message
                    if (_emptyMsg == 0) {
                        info.setVisibility(View.GONE);
                    } else {
                        info.setVisibility(View.VISIBLE);
                        info.setText(_emptyMsg);
                    }
                } else {
                    title.setVisibility(View.GONE);
                    info.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Package-private so the activity and fragment hosts can set it; the change shows on the next
     * getView or refreshLoadingView.
     */
    void setLoading(boolean loading){
        _loading = loading;
    }

    // endregion

    @Override
    public boolean isEnabled(int position)
    {
        return (getItemViewType(position) == VIEW_TYPE_ITEM);
    }

    @Override
    public int getViewTypeCount()
    {
        // Two base types plus one per fixed row, for example 4 types for two fixed rows.
        return 2 + fixedRowCount;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The fixed row at position p has type 2 + p; any position past the items, including the
        // extra one counted by getCount, is the loading row.
        if (position >= 0 && position < fixedRowCount)
            return 2 + position;
        return (position - fixedRowCount < LIST.size()) ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    public int getListSize()
    {
        synchronized (LIST)
        {
            return LIST.size();
        }
    }

    public int getMaxListSize()
    {
        synchronized(LOCK)
        {
            return maxListSize;
        }
    }

    void setMaxListSize(final int maxListSize){
        synchronized(LOCK)
        {
            this.maxListSize = maxListSize;
        }
    }

    /**
     * For example, with 20 items held, a non-empty page gives 120 so paging continues, while an
     * empty page gives 20; a host skip of 20 is then not below 20 and paging stops.
     */
    int computeMaxListSize(final List<T> list){
        synchronized(LIST)
        {
            int retval;
            if(list.isEmpty()){
                //empty page: the end of the list has been reached
                retval = LIST.size();
            }else{
                //more items may follow
                retval = LIST.size() + DEFAULT_MAX_LIST_SIZE;
            }
            return retval;
        }
    }

}
