/*
 * Builds the discover tab: inflates a pager and fills it with two pages, random questions at
 * position 0 and comics at position 1. A sliding tab strip is then tied to the pager. The titles
 * array sets both the page count and each tab's label.
 */
package com.selsadex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsadex.aihu.R;
import com.selsadex.tools.slidingtabslayout.SlidingTabLayout;

/**
 * The main page's discover tab: a random page of questions and the comics, in two tabs.
 */
public class DiscoverFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_discover, container, false);
        // getCount returns this array's length. Adding a page therefore needs a title here and a
        // branch in getItem.
        final String[] titles = {getString(R.string.title_random_questions), getString(R.string.title_comic)};

        ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gets a ComicFragment. Both pages receive their
                // position and title.
                return position == 0 ? RandomQuestionFragment.create(position, titles[position])
                        : ComicFragment.create(position, titles[position]);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public int getCount() {
                return titles.length;
            }
        });

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab gets the same indicator colour, whatever its position.
                return view.getResources().getColor(R.color.background_color);
            }
        });
        slidingTabLayout.setViewPager(pager);
        return view;
    }
}
