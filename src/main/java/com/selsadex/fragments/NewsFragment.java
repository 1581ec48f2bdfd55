/*
 * Hosts two tabbed pages, a chat list and system news, in a ViewPager with a sliding tab strip. On
 * creation, the system news tab shows an unread dot if the unread count saved in shared
 * preferences is above zero. The system news page holds this fragment as its listener and calls
 * onUnreadSystemNewsCountReset to hide the dot. The adapter passes that listener when it creates
 * the page and again when a saved page is restored.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsadex.aihu.R;
import com.selsadex.tools.slidingtabslayout.SlidingTabLayout;

public class NewsFragment extends Fragment implements NewsSystemFragment.SystemNewsListener {
    private ViewPager _pager;
    private SlidingTabLayout slidingTabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_news, container, false);

        // The array order fixes the pages: index 0 is the user page and index 1 the system page,
        // and getCount is its length.
        final String[] pageTitles = {
                getResources().getString(R.string.title_news_user),
                getResources().getString(R.string.title_news_system)
        };

        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), pageTitles, this);
        ViewPager pager = (ViewPager)view.findViewById(R.id.viewPager);
        this._pager = pager;
        pager.setAdapter(adapter);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.news_tab_view,
                R.id.newsTabTitleTextView);
        // Every tab returns the same indicator color.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return view.getResources().getColor(R.color.background_color);
            }
        });
        slidingTabLayout.setViewPager(pager);
        this.slidingTabLayout = slidingTabLayout;

        // Read after setViewPager, so the tab views already exist when the dot is set.
        SharedPreferences unreadStatus = getActivity().getSharedPreferences("unreadStatus",
                Context.MODE_PRIVATE);
        int unreadSystemNewsCount = unreadStatus.getInt("newsTabSystemNewsUnreadCount", 0);
        showSystemNewsUnreadIndicator(unreadSystemNewsCount>0);

        return view;
    }

    @Override
    public void onUnreadSystemNewsCountReset() {
        showSystemNewsUnreadIndicator(false);
    }

    /**
     * Tab 1 is the system news tab. If the strip has no view for it, nothing changes; otherwise
     * its custom tab view must contain the indicator view.
     */
    public void showSystemNewsUnreadIndicator(boolean isShow) {
        View v = slidingTabLayout.getTabView(1);
        if (v!=null) {
            View indicator = v.findViewById(R.id.newsTabUnreadIndicatorView);
            indicator.setVisibility(isShow? View.VISIBLE:View.INVISIBLE);
        }
    }

    private static final class PagerAdapter extends FragmentPagerAdapter {
        private final String[] _titles;
        /**
         * The enclosing NewsFragment, handed to each system news page so it can report a reset
         * count.
         */
        private NewsSystemFragment.SystemNewsListener systemNewsListener;

        public PagerAdapter(FragmentManager fm, String[] titles,
                            NewsSystemFragment.SystemNewsListener systemNewsListener) {
            super(fm);
            this._titles = titles;
            this.systemNewsListener = systemNewsListener;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;

            switch (position) {
                case 0:
                    f = new ChatListFragment();
                    break;
                case 1:
                    NewsSystemFragment nsf = new NewsSystemFragment();
                    nsf.setNewsSystemListener(this.systemNewsListener);
                    f = nsf;
                    break;
                default:
                    Log.e("****AiHu****", "Position " + position + " not supported");
                    f = null;
                    break;
            }
            return f;
        }

        /**
         * A page restored with this fragment's state skips getItem, so the system news page gets
         * its listener here too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object f = super.instantiateItem(container, position);
            if (f instanceof NewsSystemFragment) {
                ((NewsSystemFragment) f).setNewsSystemListener(this.systemNewsListener);
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the array passed in, in the same order as the pages.
            return this._titles[position];
        }

        @Override
        public int getCount() {
            return _titles.length;
        }
    }
}
