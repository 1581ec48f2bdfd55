/*
 * Lets the user build a list of topics and hand it back to the screen that opened it. The caller
 * passes its current list as a parcelable extra, which onCreate loads into a list adapter; if that
 * list is empty, the topic search screen opens at once. Each topic picked there comes back through
 * onActivityResult and is appended. The context menu either removes a row or hands it to
 * TopicManager for details, whose updates return through onUpdated. Every add, addAll or remove on
 * the adapter also updates the add button, the title and the changed flag. The complete action
 * returns the list with RESULT_OK, but shows an alert instead if the list is empty.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.TopicManager;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.ProgressControl;
import com.selsadex.tools.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AddTopicActivity extends Activity
		implements LogisticsListeners.OnTopicUpdatedListener {
	
	/**
	 * Request code for the topic search screen; onActivityResult ignores results with any other
	 * code.
	 */
	public static final int REQUEST_TOPIC = 1;
	/*Intent Extra*/
	public static final String ALREADY_ADDED_TOPICS
			= "com.aihu.activities.AddTopicActivity.ALREADY_ADDED_TOPICS";
	private static final String NAME_ONLY
			= "com.aihu.activities.AddTopicActivity.NAME_ONLY";
	/*Flags*/
	private boolean _changed = false;
	/*UI*/
	private TopicAdapter _adapter;
	/**
	 * Enabled, disabled and relabelled only by onTagCountChanged, as the list size changes.
	 */
	private Button _btn_addTopic;

	/**
	 * Created in onCreate and destroyed in onDestroy; it is used only for the details action.
	 */
	private TopicManager _manager;
	private ProgressControl _progress;

	/**
	 * onTagCountChanged disables adding only when the count equals this exactly, e.g. 5 topics
	 * leave 0 slots.
	 */
	public static final int TAG_LIMIT = 5;
	
	/**
	 * The caller's list travels under ALREADY_ADDED_TOPICS, the same key under which
	 * finishAddTopic returns the edited list.
	 */
	public static void startForResult(Activity from,
	                                  int requestCode, ArrayList<ParcelableTopic> topics) {
		Intent intent = new Intent(from, AddTopicActivity.class);
		intent.putExtra(NAME_ONLY, false);
		intent.putParcelableArrayListExtra(ALREADY_ADDED_TOPICS, topics);
		from.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_topic);
		
		ActionBar bar = getActionBar();
		if (null != bar) {
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
		}
		_manager = new TopicManager(this);
		_progress = new ProgressControl(this);
		_btn_addTopic = (Button) findViewById(R.id.btn_add_topic);
		_btn_addTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTopic();
			}
		});
		// The platform list id is what onCreateContextMenu checks before building its menu.
		ListView lv = (ListView) findViewById(android.R.id.list);
		// The adapter constructor calls onTagCountChanged(0), which uses _btn_addTopic, so the
		// button must be looked up before this line.
		_adapter = new TopicAdapter(
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		lv.setAdapter(_adapter);
		registerForContextMenu(lv);
		obtainTopics();
	}
	
	/**
	 * If the extra is missing, the list stays empty and no search opens. Because addAll marks the
	 * screen as changed even for an empty list, pressing back after any passed list asks for
	 * confirmation.
	 */
	protected void obtainTopics() {
		Intent intent = getIntent();
		ArrayList<ParcelableTopic> topics = intent.getParcelableArrayListExtra(ALREADY_ADDED_TOPICS);
		if (null != topics) {
			_adapter.addAll(topics);
			_adapter.notifyDataSetChanged();
			if (topics.size() == 0) {
				addTopic();
			}
		}
	}
	
	/**
	 * Set to true by every adapter mutation; onBackPressed uses it to decide whether to confirm
	 * leaving.
	 */
	protected void setChanged(boolean changed) {
		this._changed = changed;
	}
	
	protected TopicAdapter getAdapter() {
		return this._adapter;
	}
	
	protected ProgressControl getProgressControl() {
		return _progress;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_progress.destroy();
		_manager.destroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == android.R.id.list) {
			// The position indexes the adapter's list directly, because every row reports item id
			// 0.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(_adapter.getTopics().get(info.position).getTitle());
			
			// Each menu item's id is its index in the array, so the array order must match the
			// switch in onContextItemSelected: 0 deletes and 1 opens details.
			String[] menuItems = getResources().getStringArray(R.array.ctx_menu_add_topic);
			
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		Object obj;
		
		switch (item.getItemId()) {
			case 0: //delete
				_adapter.remove(info.position);
				_adapter.notifyDataSetChanged();
				break;
			case 1: //details
				obj = _adapter.getItem(info.position);
				if (null != obj && obj instanceof ParcelableTopic) {
					// This activity is passed as the update listener, so a changed topic comes
					// back through onUpdated.
					_manager.onSelected((ParcelableTopic) obj,this);
				}
				break;
			default:
				break;
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_topic, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_TOPIC:
				if (resultCode == Activity.RESULT_OK) {
					ParcelableTopic topic = data.getParcelableExtra(
							SearchTopicActivity.TOPIC_DETAIL);
					// Besides storing the topic, appending refreshes the add button and title and
					// marks the screen as changed.
					_adapter.add(topic);
					_adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		int id = item.getItemId();
		if (id == R.id.action_complete) {
			finishAddTopic();
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
	
	private void finishAddTopic() {
		// An empty list keeps the screen open behind an alert whose only button dismisses it.
		if (_adapter.getAlreadyAdded().isEmpty()) {
			AiApp.alertFailure(AddTopicActivity.this,
					R.string.dialog_title_q_no_tag,
					R.string.dialog_msg_q_no_tag,
					R.string.dialog_pos_q_no_tag,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else {
			Intent intent = new Intent();
			// This is the adapter's live list, so the result carries exactly what is shown.
			intent.putParcelableArrayListExtra(ALREADY_ADDED_TOPICS,
					_adapter.getAlreadyAdded());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	protected void addTopic() {
		Intent intent = new Intent(this, SearchTopicActivity.class);
		// Sends the current list to the search screen under the same key.
		intent.putExtra(ALREADY_ADDED_TOPICS, _adapter.getAlreadyAdded());
		startActivityForResult(intent, REQUEST_TOPIC);
	}
	
	@Override
	public void onBackPressed() {
		// With no changes the screen closes at once; otherwise only the confirm button closes it,
		// and dismissing the dialog keeps the screen open.
		if (_changed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_abort_add_topic);
			builder.setMessage(R.string.dialog_msg_abort_add_topic);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(RESULT_CANCELED);
							finish();
						}
					});
			builder.show();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	//更新View视图
	private void onTagCountChanged(int tagCount) {
		// For example, 3 topics leave 2 slots, so the button stays enabled with its normal label;
		// the title becomes the count followed by the title string.
		int canStillAdd = TAG_LIMIT - tagCount;
		if (canStillAdd == 0) {
			//禁用添加按钮
			_btn_addTopic.setEnabled(false);
			_btn_addTopic.setText(R.string.dialog_title_too_many_topics);
		} else {
			//还有可添加话题，显示并且启用按钮
			_btn_addTopic.setEnabled(true);
			_btn_addTopic.setText(R.string.btn_add_topic);
		}
		setTitle(tagCount + getResources().getString(R.string.title_activity_add_topic));
	}

	@Override
	public void onUpdated(boolean deleted, ParcelableTopic pt) {
		// Swaps in the returned copy for the first entry equal to it, then redraws the list.
		_adapter.updateItem(pt);
		_adapter.notifyDataSetChanged();
	}

	@Override
	public int getOrigin() {
		// Identifies this screen to the logistics layer as the origin of topic updates.
		return LogisticsManager.ORIGIN_ADD_T_ACTIVITY;
	}

	/**
	 * Owns the topic list shown on screen; add, addAll and remove also report the new size to
	 * onTagCountChanged, but clear does not.
	 */
	protected final class TopicAdapter extends BaseAdapter {
		private final LayoutInflater _inflater;
        private ArrayList<ParcelableTopic> _topics;

		private TopicAdapter(LayoutInflater inflater) {
			_inflater = inflater;
			_topics = new ArrayList<>(0);
			onTagCountChanged(0);
		}
		
		public List<ParcelableTopic> getTopics() {
			return _topics;
		}
		
		public void add(ParcelableTopic info) {
			_topics.add(info);
			onTagCountChanged(_topics.size());
			setChanged(true);
		}
		
		public void addAll(List<ParcelableTopic> topics) {
			for (ParcelableTopic t : topics) {
				_topics.add(t);
			}
			setChanged(true);
			onTagCountChanged(_topics.size());
		}
		
		public void remove(int i) {
			// The int cast selects ArrayList.remove(int), which removes by index and throws for an
			// out-of-range index, so the null check only skips removed null entries.
			if (_topics.remove((int) i) != null) {
				onTagCountChanged(_topics.size());
				setChanged(true);
			}
		}
		
		public void clear() {
			_topics.clear();
			setChanged(true);
		}
		
		/**
		 * Returns the same live list as getTopics, not a copy.
		 */
		public ArrayList<ParcelableTopic> getAlreadyAdded() {
			return _topics;
		}
		
		/* Required Method */
		@Override
		public int getCount() {
			return _topics.size();
		}
		
		@Override
		public Object getItem(int position) {
			return _topics.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; writeView overwrites the title, description and image, so
			// no stale content shows.
			if (null == convertView) {
				convertView = _inflater.inflate(R.layout.topic_search_item, parent, false);
			}
			writeView(position, convertView);
			return convertView;
		}
		
		private void writeView(int position, View view) {
			ParcelableTopic info = _topics.get(position);
			TextView title = (TextView) view.findViewById(R.id.topic_name);
			TextView desc = (TextView) view.findViewById(R.id.topic_desc);
			RoundedImageView img = (RoundedImageView) view.findViewById(R.id.image_topic);
			title.setText(info.getTitle());
			desc.setText(info.getDescription());
			// A gray placeholder shows while the thumbnail loads and if loading fails; the image
			// comes through the app's Volley ImageLoader.
			img.setDefaultImageResId(R.mipmap.gray);
			img.setErrorImageResId(R.mipmap.gray);
			img.setImageUrl(info.getThumbnailUrl(), AiApp.getVolley().getImageLoader());
		}

		public void updateItem(ParcelableTopic pt) {
			for (int i = 0; i < _topics.size(); i++) {
				// Matching relies on ParcelableTopic.equals; only the first match is replaced, and
				// with no match the list is unchanged.
				if (_topics.get(i).equals(pt)) {
					_topics.set(i, pt);
					break;
				}
			}
		}
	}

}
