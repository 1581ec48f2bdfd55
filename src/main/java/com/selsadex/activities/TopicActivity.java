/*
 * Shows one topic as a fixed three-row list: a detail row with title, description and picture, an
 * action row with a follow toggle and follower count, and a row that opens the topic's question
 * list. A TopicManager, built from the launching intent, holds the current ParcelableTopic, and
 * every row and listener reads it through getDetail. A swipe, or the first layout when the
 * manager's topic is hollow, calls reload, which restarts a loader that looks the topic up by id
 * or by title. onTopicsRetrieved stores the first returned topic in the manager and notifies the
 * adapter so all rows redraw. A back press is handed to the manager with RESULT_UPDATED.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.CloudToggleButton;
import com.selsadex.cloud.loaders.TopicLoaderListener;
import com.selsadex.cloud.loaders.TopicLoaderWrapper;
import com.selsadex.cloud.loaders.UserLoaderWrapper;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.TopicManager;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.ProgressControl;
import com.selsadex.tools.RoundedImageView;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.List;

/**
 * TopicActivity is the control panel of the current topic which contains 
 * 1. the header section: title, description, picture;
 * 2. the action section: follow/un-follow the topic;
 * 3. the question: go to TopicQuestionsActivity for more detail.
 */
public class TopicActivity extends Activity 
implements
	AdapterView.OnItemClickListener,
	TopicLoaderListener.OnTopicsRetrievedListener,
	SwipeRefreshLayout.OnRefreshListener {
	
	public static final String TOPICS = "com.aihu.vst.activities.TopicActivity.TOPICS";
	
	//UI
	private SwipeRefreshLayout swiper;
	//Adapter
	private TopicAdapter adapter;
	//Controller
	private TopicManager manager;
	//Callback
	private TopicLoaderListener cb;
	//Resources
	private ProgressControl progress;
	
	/**
	 * Called by the swipe gesture; it goes through reload, the same path as the initial load.
	 */
	@Override
	public void onRefresh() {
		reload();
	}

	/**
	 * Reads the manager's topic fresh on every call, so after onTopicsRetrieved replaces it, rows
	 * and click listeners use the new topic without keeping their own copy.
	 */
	private ParcelableTopic getDetail() {
		return manager.getData();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic);
		
		// Configure Action Bar
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
		}
		
		// View
		ListView listView = (ListView) findViewById(R.id.topicDetailListView);
		
		// Adapter
		adapter = new TopicAdapter(this);
		
		// Callbacks
		cb = new TopicLoaderListener(getApplicationContext(), this);
		
		// Controller
		manager = new TopicManager(this, getIntent());
		
		// Resources
		progress = new ProgressControl(this);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		swiper = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swiper.setOnRefreshListener(this);
		// Posting to the swiper defers the first load until its queued work runs after onCreate
		// returns. The load runs only when the manager's topic is hollow, so a topic passed in
		// complete is shown without a lookup.
		swiper.post(new Runnable() {
			@Override
			public void run() {
				if (manager.getData().isHollow()) {
					reload();
				}
			}
		});
	}

	@Override
	public void onTopicsRetrieved(RetrieveParam param, CloudSignals signal,
			List<ParcelableTopic> topics) {
		// The spinner stops on every result, failures included; for any signal other than OK the
		// stored topic and the rows stay as they were.
		swiper.setRefreshing(false);
		if (signal == CloudSignals.OK) {
			// Only the first topic of the returned list is kept as the manager's data.
			ParcelableTopic pt = topics.get(0);
			manager.setData(pt);
			adapter.notifyDataSetChanged();
		}
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the ProgressControl created in onCreate.
		progress.destroy();
	}
	
	/**
	 * Picks the lookup from the current topic: an empty id searches by title (ACCURATE_BY_TITLE),
	 * any other id by id (ACCURATE). restartLoader with the mode as loader id replaces an earlier
	 * load of that mode, so repeated swipes do not stack requests. Results come back through cb to
	 * onTopicsRetrieved.
	 */
	private void reload() {
		swiper.setRefreshing(true);		
		Bundle args;
		
		// Topics without an id are looked up by title
		if (manager.getData().getId().equals("")) {
			args = cb.buildArgsAccurateTopicByTitle(null, null, 0, manager.getData().getTitle());
			getLoaderManager().restartLoader(TopicLoaderWrapper.Mode.ACCURATE_BY_TITLE, args, cb.createCallbacks());		
		} else {
			args = cb.buildArgsAccurateTopic(null, null, 0, manager.getData().getId());
			getLoaderManager().restartLoader(TopicLoaderWrapper.Mode.ACCURATE, args, cb.createCallbacks());
		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling is not called; the manager receives RESULT_UPDATED and
		// controls how the activity is left.
		manager.backToPrevious(LogisticsManager.RESULT_UPDATED);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_topic, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; every selection falls to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the questions row reacts, since isEnabled turns off the other two rows. The current
		// topic goes as a parcelable extra under KEY_TOPIC, which TopicQuestionsActivity reads in
		// its onCreate.
		if (position == TopicAdapter.ALL_QUESTION_POSITION) {
			// Go to AllQuestions
			Intent intent = new Intent(this, TopicQuestionsActivity.class);
			intent.putExtra(TopicQuestionsActivity.KEY_TOPIC, getDetail());
			startActivity(intent);
		}
	}
	
	/**
	 * Fixed three-row adapter where each position is also its own view type. Rows are filled from
	 * getDetail rather than from adapter items, so one notifyDataSetChanged after a load
	 * re-renders all three.
	 */
	class TopicAdapter extends BaseAdapter {

		private static final int TOPIC_DETAIL_POSITION = 0;
		private static final int TOPIC_ACTION_POSITION = 1;
		public static final int ALL_QUESTION_POSITION = 2;
		
		private static final int ROW_COUNT = 3;
		
		private Context context;
		
		// Views
		private CloudToggleButton btnFollow;
		/**
		 * Reassigned each time the action row is bound; the follow toggle's success callback
		 * writes to whichever view was bound last.
		 */
		private TextView tvFollowCount;
		
		// Listeners
		private final View.OnClickListener followerCountOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicActivity.this, UserListActivity.class);
				intent.putExtra(UserListActivity.KEY_ID, getDetail().getId());
				intent.putExtra(UserListActivity.KEY_TITLE, Integer.toString(getDetail().getFollowCount())
						+ getResources().getString(R.string.count_follow));
				intent.putExtra(UserListActivity.KEY_MODE, UserLoaderWrapper.Mode.TOPIC_FOLLOWER);
				startActivity(intent);
			}

		};
		
		// Listeners
		private final View.OnClickListener picOnClickListener 
		= new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set only when the detail row is bound with a non-empty id, so until
				// then taps do nothing; a topic without a thumbnail URL opens no preview either.
				if (v.getTag() == null) {
					return;
				}
				ParcelableTopic parcelableTopic = (ParcelableTopic) v.getTag();
				if (parcelableTopic.getThumbnailUrl() != null) {
					Intent intent = new Intent(TopicActivity.this, ImagePreviewActivity.class);
					intent.putExtra(ImagePreviewActivity.KEY_IMAGE_URL, parcelableTopic.getThumbnailUrl());
					intent.putExtra(ImagePreviewActivity.KEY_DEFAULT_IMAGE_RES_ID, R.mipmap.gray);
					intent.putExtra(ImagePreviewActivity.KEY_ERROR_IMAGE_RES_ID, R.mipmap.gray);
					intent.putExtra(ImagePreviewActivity.KEY_TITLE, parcelableTopic.getTitle());
					
					startActivity(intent);
				}
			}
		};

		public TopicAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return ROW_COUNT;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item objects; getView reads the data from getDetail instead.
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Each row has its own layout, so a recycled view goes back only to the row it came from.
		@Override
		public int getViewTypeCount() {
			return ROW_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as it is; since each position has its own view type,
			// convertView already has that position's layout.
			View listItem = convertView;
			if (listItem == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				switch (position) {
				case TOPIC_DETAIL_POSITION:
					listItem = inflater.inflate(R.layout.row_topic_detail, parent, false);
					break;
				case TOPIC_ACTION_POSITION:
					listItem = inflater.inflate(R.layout.row_topic_action, parent, false);
					break;
				case ALL_QUESTION_POSITION:
					listItem = inflater.inflate(R.layout.simple_list_item, parent, false);
					break;				
				}
			}
			// While the topic's id is empty, rows are returned with only their inflated layout and
			// no data; they are bound on the next notifyDataSetChanged after a load.
			if (getDetail().getId().equals("")) {
				return listItem;
			}
			
			switch (position) {
			case TOPIC_DETAIL_POSITION:
				// Topic Title
				TextView topicTitleTextView = (TextView) listItem.findViewById(R.id.topicTitleTextView);
				topicTitleTextView.setText(getDetail().getTitle());
				
				// Topic Description
				TextView topicDescriptionTextView = (TextView) listItem.findViewById(R.id.topicDescriptionTextView);
				topicDescriptionTextView.setText(getDetail().getDescription());
				
				// Topic image
				RoundedImageView topicProfilePicImageView = (RoundedImageView)listItem.findViewById(R.id.topicProfilePicImageView);
				topicProfilePicImageView.setDefaultImageResId(R.mipmap.gray);
				topicProfilePicImageView.setErrorImageResId(R.mipmap.gray); 
				
				// Default and error images are set before the URL so a missing or failing image
				// shows the gray placeholder. The tag set below is what picOnClickListener reads.
				topicProfilePicImageView.setImageUrl(getDetail().getThumbnailUrl(), AiApp.getVolley().getImageLoader());
				topicProfilePicImageView.setTag(getDetail());
				topicProfilePicImageView.setOnClickListener(picOnClickListener);
				break;
			case TOPIC_ACTION_POSITION:
				constructTopicActionView(listItem);
				break;
			case ALL_QUESTION_POSITION:
				TextView textView = (TextView)listItem.findViewById(R.id.text1);
				textView.setText(getString(R.string.btn_all_questions));
				TextView questionCountTextView = (TextView)listItem.findViewById(R.id.text2);
				// The question count is shown as a plain integer, unlike the follower count, which
				// goes through NumberAbbreviator.
				questionCountTextView.setText(Integer.toString(getDetail().getQuestionCount()));
				break;
			}
			return listItem;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Only ALL_QUESTION_POSITION is clickable as a row; the detail and action rows take
			// taps through their own views' listeners.
			return (!(position == TOPIC_DETAIL_POSITION || position == TOPIC_ACTION_POSITION));
		}
		
		/*
		 * Construct View for TOPIC_ACTION_POSITION 
		 * Follow Button +Follower Count
		 */
		private void constructTopicActionView(View listItem) {
			
			// Initialize Button and progressbar
			ProgressBar bar = (ProgressBar) listItem.findViewById(R.id.followTopicButtonProgress);
			// Each bind initializes the toggle with the current topic id and attaches a new toggle
			// listener.
			btnFollow = (CloudToggleButton) listItem.findViewById(R.id.followTopicButton);
			btnFollow.initialize(getDetail().getId());
			btnFollow.setProgressBar(bar);
			btnFollow.setOnToggledListener(new CloudToggleButton.OnToggledListener() {
				@Override
				public void onSuccess(CloudToggleButton btn) {
					// The follow count is adjusted locally instead of reloaded: checked after
					// success means now following, so plus one, otherwise minus one. A topic with
					// 999 followers that is followed successfully becomes 1000, shown through
					// NumberAbbreviator.
					if (btn.isChecked()) {
						getDetail().incrementFollowCount();
					} else {
						getDetail().decrementFollowCount();
					}
					tvFollowCount.setText(NumberAbbreviator.format(getDetail().getFollowCount()));
				}

				@Override
				public void onFailure(CloudToggleButton btn) {
					// A failed toggle only shows a toast; the count and its text are left
					// unchanged.
					Toast.makeText(TopicActivity.this, R.string.conn_failure, Toast.LENGTH_LONG).show();					
				}

				@Override
				public void onDoubleAction() {
				}
			});
			
			// Follower Clickable View
			View vFollowCount = listItem.findViewById(R.id.topicFollowerView);
			// Follower TextView
			tvFollowCount = (TextView) listItem.findViewById(R.id.topicFollowerCountTextView);
			// Shows the current count in abbreviated form; the success callback above rewrites
			// this same text.
			tvFollowCount.setText(NumberAbbreviator.format(getDetail().getFollowCount()));		
			
			
			vFollowCount.setOnClickListener(followerCountOnClickListener);	
		}
	}
}
