package com.selsadex.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SearchView;

import com.selsadex.AiApp;
import com.selsadex.SearchListeners;
import com.selsadex.tools.AiLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Hosts a SearchView in the action bar, turns the typed text into a keyword regex and broadcasts
 * it to registered listeners. Subclasses supply the hosted fragment through initFragment.
 */
public abstract class BaseSearchActivity extends FragmentActivity implements SearchView.OnQueryTextListener,
        SearchListeners.Broadcast
{
    private SearchView _sv;
    private String _regex = "";
    private ArrayList<SearchListeners.OnSearchParamChangedListener> _listeners;
    private HashSet<String> _temp;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        _temp = new HashSet<String>(32); // Reused by toKeywordRegex, to avoid repeated allocation.

        // Disable and hide up button and app logo button.
        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        _listeners = new ArrayList<SearchListeners.OnSearchParamChangedListener>(3);
        AiApp.alertIfNoInternet(this);
        initFragment();
    }

    protected int getLayoutId()
    {
        return R.layout.activity_base_search;
    }

    @Override
    public void addListener(SearchListeners.OnSearchParamChangedListener listener)
    {
        // Adding a listener twice is ignored, so each listener gets at most one callback per
        // change.
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    @Override
    public void removeListener(SearchListeners.OnSearchParamChangedListener listener)
    {
        _listeners.remove(listener);
    }

    protected SearchView getSearchView() { return _sv; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        _sv = (SearchView) searchItem.getActionView();
        _sv.setQueryHint(getResources().getString(R.string.inst_query_general));
        _sv.setOnQueryTextListener(this);
        _sv.setIconifiedByDefault(false);
        _sv.setIconified(false);

        // Make search text lighter to blend in the header.
        int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        // The platform's search text field is looked up by resource name because its id is not
        // exposed as a constant.
        EditText searchEditText = (EditText) _sv.findViewById(searchSrcTextId);
        searchEditText.setHintTextColor(getResources().getColor(R.color.text_color_light));
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // The regex is stored before the broadcast, so a listener calling getQueryRegex during the
        // callback sees the new value.
        String regex = toKeywordRegex(newText);
        _regex = regex;
        AiLog.d(this, "Regex: " + regex);
        onSearchParamChanged(regex);
        return true;
    }

    protected void onSearchParamChanged(String regex)
    {
        for (SearchListeners.OnSearchParamChangedListener listener : _listeners)
        {
            // Inactive listeners miss the callback; they can read getQueryRegex when they become
            // active.
            if (listener.isActive()) listener.onSearchParamChanged(regex);
        }
    }

    protected String getQueryString()
    {
        // Valid only after onCreateOptionsMenu has created the SearchView.
        return _sv.getQuery().toString();
    }

    @Override
    public String getQueryRegex()
    {
        return _regex;
    }

    /**
     * Builds an alternation of distinct keywords, each quoted so that it matches as typed, e.g.
     * "cat dog cat" gives "\Qcat\E|\Qdog\E" or "\Qdog\E|\Qcat\E", because HashSet order is
     * unspecified.
     */
    private String toKeywordRegex(String text)
    {
        if (text.length() == 0) return "";

        // Split by whitespace.
        String[] keywords = text.split("\\s+");
        // Text of only whitespace, e.g. "   ", splits into an empty array.
        if (keywords.length == 0) return "";
        // A single keyword is returned quoted, with no '|'.
        if (keywords.length == 1) return Pattern.quote(keywords[0]);

        // Construct Regex string
        HashSet<String> filteredKeywords = _temp;
        // The set is shared across calls, so earlier keywords must be cleared first.
        filteredKeywords.clear();
        Collections.addAll(filteredKeywords, keywords); // Get rid of duplicates.
        StringBuilder builder = new StringBuilder(32);

        for (String keyword : filteredKeywords)
        {
            // Leading whitespace splits into an empty first keyword, which would match everything.
            if (!keyword.isEmpty()) builder.append(Pattern.quote(keyword)).append('|');
        }

        // Drops the trailing '|'. There is always at least one keyword here.
        builder.setLength(builder.length() - 1);
        return builder.toString();
    }

    /*
     * Derived Activities should implement this method.
     * Initialize the fragment to be hosted in this activity.
     */
    protected abstract void initFragment();
}
