/*
 * Hosts three followed-item lists (users, questions, topics) as pages of a ViewPager under a
 * sliding tab strip. Titles are read from resources, and the pager adapter creates the matching
 * list fragment for each tab position. The pages are managed by the child fragment manager because
 * they live inside this fragment.
 */
package com.selsadex.fragments;

import android.content.res.Resources;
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
import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.slidingtabslayout.SlidingTabLayout;

public class FollowFragment extends Fragment {

    ViewPager  _pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_follow, container, false);

        // Title order fixes the tab order, and it must match the positions handled in getItem.
        String[] titles = new String[3];
        Resources res = getResources();
        titles[0] = res.getString(R.string.title_followed_users);
        titles[1] = res.getString(R.string.title_followed_questions);
        titles[2] = res.getString(R.string.title_followed_topics);

        // Using the child fragment manager ties the page fragments to this fragment's lifecycle
        // instead of the activity's.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), titles);
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
        _pager = pager;
        pager.setAdapter(adapter);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // setDistributeEvenly makes every tab the same width, and the colorizer gives all
        // positions the same indicator color.
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return view.getResources().getColor(R.color.background_color);
            }
        });
        // The pager gets its adapter before the tab strip is attached, so the strip can read the
        // titles and page count when it binds.
        slidingTabLayout.setViewPager(pager);

        return view;
    }

    /**
     * Static, so it holds no reference to the enclosing fragment.
     */
    private static class PagerAdapter extends FragmentPagerAdapter {
        private final String[] _titles;

        public PagerAdapter(FragmentManager fragmentManager, String[] titles) {
            super(fragmentManager);
            _titles = titles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return _titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            EndlessScrollListFragment<ParcelableSystemMessage> fragment;
            switch (position) {
                case 0:
                    fragment = new FollowedUserFragment();
                    break;

                case 1:
                    fragment = new FollowedQuestionFragment();
                    break;

                case 2:
                    fragment = new FollowedTopicFragment();
                    break;

                default:
                    fragment = null;
                    Log.e("****AiHu****", "Position " + position + " not supported");
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Three titles give three pages, matching the cases in getItem.
            return _titles.length;
        }
    }
}
