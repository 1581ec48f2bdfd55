/*
 * Shows three pages in a ViewPager. Each page is a BlankFragmentV4 created with its position and
 * the title "Page n". Fragments are held by the child fragment manager, so the pages belong to
 * this fragment and not to the activity.
 */
package com.selsadex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsadex.aihu.R;

public class NestedTabFragment extends Fragment {

	private FragmentTabHost _tabHost;
	private ViewPager _pager;
	private PagerAdapter _adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_nested_tab, container, false);

		_pager = (ViewPager)v.findViewById(R.id.viewPager);
		_adapter = new PagerAdapter(getChildFragmentManager());
		_pager.setAdapter(_adapter);

		return v;
	}

	/**
	 * Static, so the adapter keeps no reference to the enclosing fragment.
	 */
	private static class PagerAdapter extends FragmentPagerAdapter {
		private final static int NUM_ITEMS = 3;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			BlankFragmentV4 retv = null;

			switch (position) {
			case 0:
				retv = BlankFragmentV4.create(position, getPageTitle(position).toString());
				break;
			case 1:
				retv = BlankFragmentV4.create(position, getPageTitle(position).toString());
				break;
			case 2:
				retv = BlankFragmentV4.create(position, getPageTitle(position).toString());
				break;
			default:
				Log.i("****AiHu****","Position "+position+" not supported");
				retv=null;
				break;
			}
			return retv;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Page " + position;
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

	}
}
