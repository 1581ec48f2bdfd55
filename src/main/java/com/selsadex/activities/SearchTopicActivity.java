/*
 * Lets the user pick one topic to add, given the topics already added under
 * AddTopicActivity.ALREADY_ADDED_TOPICS. An AddTopicFragment shows the choices with a read-only
 * view of that list. A topic not already in the list is returned as the TOPIC_DETAIL extra with
 * RESULT_OK, and the activity finishes. A duplicate only shows a toast. A long press opens a menu
 * whose choice is handled by the TopicManager.
 */
package com.selsadex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.selsadex.fragments.AddTopicFragment;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.TopicManager;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.SimpleDialogAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class SearchTopicActivity extends BaseSearchActivity implements LogisticsListeners.OnTopicSelectedListener {

	public static final String TOPIC_DETAIL = "com.aihu.activities.SearchTopicActivity.TOPIC_DETAIL";
	private ArrayList<ParcelableTopic> _added;
	private TopicManager _tm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		_tm = new TopicManager(this);
		// The manager and the already-added list are set before super.onCreate, so they exist if
		// the base class builds the fragment during its own onCreate.
		_added = intent.getParcelableArrayListExtra(AddTopicActivity.ALREADY_ADDED_TOPICS);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initFragment() {
		FragmentManager man = getSupportFragmentManager();
		FragmentTransaction ft = man.beginTransaction();
		AddTopicFragment frag = new AddTopicFragment();
		// Precondition: the caller must supply the already-added list, since unmodifiableList
		// rejects null. The fragment gets a read-only view of it.
		frag.setAdded(Collections.unmodifiableList(_added));
		ft.add(android.R.id.content, frag);
		ft.commit();
	}

	@Override
	public void onSelected(ParcelableTopic pt, LogisticsListeners.OnTopicUpdatedListener frag) {
		// The duplicate check uses ParcelableTopic's equals against the list passed in. The
		// activity stays open so another topic can be picked.
		if (_added.contains(pt)) {
			Toast.makeText(this, R.string.toast_msg_cannnot_add_same_topic, Toast.LENGTH_LONG).show();
		} else {
			// Create new intent and set result, then finish this activity
			Intent intent = new Intent();
			intent.putExtra(TOPIC_DETAIL, pt);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onLongPressed(final ParcelableTopic pt, final LogisticsListeners.OnTopicUpdatedListener frag) {
	  AiLog.d(this, "onLongPressed()");
	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  builder.setTitle(pt.getTitle());
	  builder.setAdapter(new SimpleDialogAdapter(this, R.array.ctx_menu_search_topic),
	      new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	            // The clicked item index is ignored, so every menu entry leads to the same manager
	            // call.
	            _tm.onSelected(pt, frag);
	          }
	      });

	  builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  _tm.process(data);
	}
}
