/*
 * Shows a paged list of users for a mode and object id chosen by the caller, usually through
 * start. The mode is used as the loader id: retrieveList restarts that loader with arguments built
 * by UserLoaderListener plus the id. Results come back through onUserListRetrieved into
 * notifyListChanged. Tapping a non-anonymous user opens their page through the user manager, whose
 * update callbacks remove or refresh rows. The layout, the menu and the selection steps are
 * protected methods, so a subclass can replace them.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.selsadex.adapters.UserListAdapter;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.UserLoaderListener;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.UserManager;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListActivity;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity
	extends EndlessScrollListActivity<ParcelableUser>
	implements
		AdapterView.OnItemClickListener,
		UserLoaderListener.OnUsersRetrievedListener,
		LogisticsListeners.OnUserUpdatedListener {

	public static final String KEY_MODE = "com.aihu.activities.UserListActivity.KEY_MODE";
	public static final String KEY_ID = "com.aihu.activities.UserListActivity.KEY_ID";
	public static final String KEY_TITLE = "UserListActivity.title";

	/**
	 * Packs the title, mode and id under the three keys that onCreate reads, then starts this
	 * activity from the given one.
	 */
	public static void start(Activity context, String title, int mode, String id) {
		Intent intent = new Intent(context, UserListActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_MODE, mode);
		intent.putExtra(KEY_ID, id);
		context.startActivity(intent);
	}

	/**
	 * _mode is -1 when the intent has no mode extra, and it is later used as the loader id.
	 */
	private int _mode;
	private String _id;
	private UserManager _um;
	private UserLoaderListener _callbacks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getLayout() is called before super.onCreate, so an overriding subclass's layout is in
		// place before the base setup runs.
		setContentView(getLayout());
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		_um = new UserManager(this);
		// Parse arguments from intent
		Intent intent = getIntent();
		_mode = intent.getIntExtra(KEY_MODE, -1);
		AiLog.d(this, "onCreate() - mode: " + _mode);
		_id = intent.getStringExtra(KEY_ID);
		String title = intent.getStringExtra(KEY_TITLE);
		setTitle(title);

		_callbacks = new UserLoaderListener(this.getApplicationContext(), this);
		setAdapter(new UserListAdapter(this));
		getListView().setOnItemClickListener(this);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_um.destroy();
	}

	/**
	 * Gives subclasses the id that came with the intent.
	 */
	protected String getObjectId() {
		return _id;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(getMenuLayout(), menu);
		return true;
	}

	protected int getMenuLayout() {
		return R.menu.menu_user_list;
	}

	protected int getLayout() {
		return R.layout.activity_user_list;
	}
	
	@Override
	protected void retrieveList(RetrieveParam retrieveParam) {
		super.retrieveList(retrieveParam);
		AiLog.i(this, "retrieveUserList skip:" + Integer.toString(retrieveParam.getSkip())
				+ " type:" + retrieveParam.getType().toString());

		Bundle args = new Bundle();
		// The Bundle returned by buildArgs replaces args, and the id is then added to it under the
		// key id.
		args = _callbacks.buildArgs(args, retrieveParam, getPageSize());
		args.putString("id", _id);

		// Restarting under the mode's id replaces any unfinished load for that mode, so only the
		// latest page request is delivered.
		getLoaderManager().restartLoader(_mode, args,
				_callbacks.createCallbacks());
	}
	
	/**
	 * On any signal other than OK, the result becomes an empty list with the no-connectivity
	 * message. On OK, the no-follower message is set for an empty page, whatever the mode.
	 */
	public void onUserListRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableUser> objects) {
		if (signal != CloudSignals.OK) {
			objects = new ArrayList<ParcelableUser>();
			// Set the message shown when the list is empty
			getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
		}
		else {
			// Set the message shown when the list is empty
			getAdapter().setNoResultsMessage(R.string.empty_message_no_follower, 0);
		}
		super.notifyListChanged(retrieveParam, objects);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = getAdapter().getItem(position);
		// The instanceof check also rejects null and any row object that is not a ParcelableUser.
		if (obj != null && obj instanceof ParcelableUser) {
			ParcelableUser user = (ParcelableUser) obj;
			onUserSelected(user);
		}
	}

	protected void onUserSelected(ParcelableUser user) {
		// Taps on anonymous users do nothing.
		if (!user.isAnonymous()) {
			goToUserPage(user);
		}
	}
	
	protected void goToUserPage(ParcelableUser user) {
		_um.onSelected(user, this);
	}
	
	@Override
	public void onUpdated(boolean isDeleted, ParcelableUser user) {
		// A deleted user's row is removed, otherwise it is updated in place; the adapter is
		// refreshed after either branch.
		if (isDeleted) {
			getAdapter().removeItem(user);
		}
		else {
			getAdapter().updateItem(user);
		}
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * Identifies this screen to the logistics layer as the user list.
	 */
	@Override
	public int getOrigin() {
		return LogisticsManager.ORIGIN_USER_LIST_ACTIVITY;
	}
}
