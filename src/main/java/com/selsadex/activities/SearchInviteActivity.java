package com.selsadex.activities;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selsadex.fragments.SearchInviteFragment;

/**
 * Hosts a single SearchInviteFragment directly in the activity's content view; a picked user is
 * invited as in InviteActivity.
 */
public class SearchInviteActivity extends InviteActivity {

	@Override
	protected void initFragment() {
		FragmentManager man = getSupportFragmentManager();
		FragmentTransaction ft = man.beginTransaction();
		ft.add(android.R.id.content, new SearchInviteFragment());
		ft.commit();
	}
	
}
