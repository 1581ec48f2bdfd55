/*
 * Lists the users already invited for one object and lets more be invited. Paging and the adapter
 * come from UserListActivity, and each fetched page arrives in onUserListRetrieved. Both the
 * invite button and the send-invitation menu item open InviteActivity for a result. A returned
 * user is appended to the adapter locally, with no new fetch. When the first page comes back
 * empty, the invite search opens on its own.
 */
package com.selsadex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.ArrayList;
import java.util.List;

public class InvitedUserListActivity extends UserListActivity {
	/**
	 * Request code for InviteActivity, matched in onActivityResult.
	 */
	public static final int REQUEST_SEARCH_INVITE = 1;
	
	/**
	 * Fills the KEY_TITLE, KEY_MODE and KEY_ID extras defined in UserListActivity. The title is
	 * always the invited-user-list string.
	 */
	public static void start(Activity activity, int mode, String id) {
		Intent intent = new Intent(activity, InvitedUserListActivity.class);
		intent.putExtra(KEY_TITLE, activity.getResources().getString(R.string.title_activity_invited_user_list));
		intent.putExtra(KEY_MODE, mode);
		intent.putExtra(KEY_ID, id);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btn_invite_answer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does the same as the send-invitation menu item: getObjectId() is passed as the
				// qid.
				InviteActivity.startForResult(InvitedUserListActivity.this, REQUEST_SEARCH_INVITE, getObjectId());
			}
		});
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_invited_user_list;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_send_invitation) {
			InviteActivity.startForResult(this, REQUEST_SEARCH_INVITE, getObjectId());
		}
		// Returns true for every item, so none reaches the base class handling.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a non-cancelled result from the invite search is used. The returned user is
		// appended and the list redrawn at once.
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == REQUEST_SEARCH_INVITE) {
				ParcelableUser user = data.getParcelableExtra(InviteActivity.KEY_SELECTED_USER);
				getAdapter().appendList(user);
				getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onUserListRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableUser> objects) {
		// On a failed fetch, the page is passed on as an empty list and the adapter shows the
		// no-network message instead of the no-invitee one.
		if (signal != CloudSignals.OK) {
			getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
			objects = new ArrayList<ParcelableUser>();
			super.notifyListChanged(retrieveParam, objects);
		} else {
			getAdapter().setNoResultsMessage(R.string.empty_message_no_invitee, 0);
			// getSkip() of 0 marks the first page. For example, skip 0 with 0 rows opens
			// InviteActivity, while skip 20 with 0 rows only ends the list. In both cases the page
			// is still handed to notifyListChanged.
			int count = objects.size();
			
			// Nobody invited yet: open the invite search right away
			if (retrieveParam.getSkip() == 0 && count == 0) {
				InviteActivity.startForResult(this, REQUEST_SEARCH_INVITE, getObjectId());
			}
			super.notifyListChanged(retrieveParam, objects);
		}
	}
}
