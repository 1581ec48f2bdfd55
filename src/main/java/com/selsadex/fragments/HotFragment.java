/*
 * Builds a tabbed pager of four hot-content lists, with titles read from resources. Tabs are drawn
 * by a SlidingTabLayout bound to the pager. A static adapter creates the child fragments through
 * the child fragment manager. Position 0 is a topic list that the adapter caches, and positions 1
 * to 3 are question lists that differ only in sort order.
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
import com.selsadex.cloud.loaders.QuestionLoaderWrapper;
import com.selsadex.tools.slidingtabslayout.SlidingTabLayout;

public class HotFragment extends Fragment { 
	
	/**
	 * Keeps the pager created in onCreateView for later access.
	 */
	ViewPager _pager;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.fragment_hot, container, false);

    	final Resources res = getResources();
    	// Title order must match the cases in getItem. The array length also sets the page count.
    	final String[] titles = {res.getString(R.string.title_hot_topics),
    				 res.getString(R.string.title_editors_choice_questions),
    				 res.getString(R.string.title_hot_questions),
    				 res.getString(R.string.title_newest_questions),};
    	final PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), titles);

    	final ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
    	_pager = pager;
    	pager.setAdapter(adapter);

    	final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
    	//this is needed to make tab titles span the whole screen width
    	slidingTabLayout.setDistributeEvenly(true);
    	// Every tab returns the same indicator color, whatever its position.
    	slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
    	    @Override
    	    public int getIndicatorColor(int position) {
    			return view.getResources().getColor(R.color.background_color);
    	    }
    	});

    	slidingTabLayout.setViewPager(pager);

    	return view;
    }
    
    /**
     * Declared static, so it keeps no reference to the enclosing fragment.
     */
    private static final class PagerAdapter extends FragmentPagerAdapter {
    	private final String[] _titles;

    	/**
    	 * The topic fragment is created once and returned again on later getItem calls for
    	 * position 0.
    	 */
    	private HotTopicFragment hotTopicFragment;
    	
    	public PagerAdapter(FragmentManager fragmentManager, String[] titles) {
    	    super(fragmentManager);
    	    _titles = titles;
        }

    	@Override
    	public Fragment getItem(int position) {
    		// Maps each position to its fragment. A position without a case is logged and gets
    		// null.
    		switch (position) {
    			case 0:
    				if (hotTopicFragment == null) {
    	        		hotTopicFragment = HotTopicFragment.create(position, _titles[position]);
    	        	}
    			    return hotTopicFragment;
    			case 1: return HotQuestionFragment.create(position, _titles[position], QuestionLoaderWrapper.Order.EDITORS_CHOICE);
    			case 2: return HotQuestionFragment.create(position, _titles[position], QuestionLoaderWrapper.Order.HOTTEST);
    			case 3: return HotQuestionFragment.create(position, _titles[position], QuestionLoaderWrapper.Order.NEWEST);
    			default: Log.e("****AiHu****", "Position " + position + " not supported");
    	    }
    	    return null;
    	}

    	@Override
    	public CharSequence getPageTitle(int position) {
    		return _titles[position];
    	}

    	@Override
    	public int getCount() {
    		return _titles.length;
    	}
    }

}
