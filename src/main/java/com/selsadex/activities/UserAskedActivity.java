/*
 * Shows a paged list of the questions one user has asked. Page requests go through the
 * LoaderManager: retrieveList packs the user id, the skipAnonymous flag and the skip offset into a
 * Bundle. It also stores the RetrieveParam on the QuestionLoaderListener and restarts the BY_USER
 * loader. Results come back through onQuestionsRetrieved and on to notifyListChanged. Tapping a
 * row hands the question and the adapter to the question manager, which is destroyed with the
 * activity.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selsadex.adapters.BaseQuestionAdapter;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.QuestionLoaderListener;
import com.selsadex.cloud.loaders.QuestionLoaderWrapper;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListActivity;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class UserAskedActivity
	extends EndlessScrollListActivity<ParcelableQuestion>
	implements
		AdapterView.OnItemClickListener,
		QuestionLoaderListener.OnQuestionsRetrievedListener {

	/**
	 * Intent extra keys for the target user's object id and the screen title, both read in
	 * onCreate.
	 */
	public final static String KEY_USER_ID = "UserAskedActivity.userID";
	public final static String KEY_TITLE = "UserAskedActivity.title";
	private final static String TAG = "UserAskedActivity";

	private String userObjectId;

	private QuestionManager qm;
	/**
	 * Loader callback holder, built with this activity as its result listener. It is handed the
	 * RetrieveParam of each request before the loader restarts.
	 */
	private QuestionLoaderListener _callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class's setup runs with this
		// content view in place.
		setContentView(R.layout.activity_user_asked);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		qm = new QuestionManager(this);
		_callback = new QuestionLoaderListener(getApplicationContext(), this);

		// Parse arguments from intent
		Intent intent = getIntent();
		// A missing extra leaves userObjectId null, so the ownership check in retrieveList fails
		// and skipAnonymous stays true.
		userObjectId = intent.getStringExtra(KEY_USER_ID);
		String title = intent.getStringExtra(KEY_TITLE);
		setTitle(title);

		setAdapter(new QuestionAdapter(this));
		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The question manager is released after the base class's teardown.
		qm.destroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_user_asked, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void retrieveList(RetrieveParam retrieveParam) {
		super.retrieveList(retrieveParam);
		Log.i(TAG,
				"retrieveQuestions skip:" + Integer.toString(retrieveParam.getSkip())
						+ " type:" + retrieveParam.getType().toString());

		// Check whether the user is viewing his own asked questions
		boolean skipAnonymous = true;
		// Example: viewing your own list gives skipAnonymous false; any other user's list gives
		// true.
		if (AVUser.getCurrentUser().getObjectId().equals(userObjectId)) {
			skipAnonymous = false;
		}
		
		// The arguments reach the loader under the keys uid, skipAnonymous and skip.
		Bundle args = new Bundle();
		args.putString("uid", userObjectId);
		args.putBoolean("skipAnonymous", skipAnonymous);
		args.putInt("skip", retrieveParam.getSkip());
		// The param is stored before the restart so the callback can tag the result with its page.
		// restartLoader replaces any unfinished load under the BY_USER id, so only the latest
		// request's result is delivered.
		_callback.setRetrieveParam(retrieveParam);
		getLoaderManager().restartLoader(QuestionLoaderWrapper.Mode.BY_USER, args,
				_callback.createCallbacks());
	}

	/**
	 * On any signal other than OK, an empty list replaces the result and the no-connectivity
	 * message is set. On OK the list is passed on with the no-questions message for an empty page.
	 */
	public void onQuestionsRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableQuestion> objects) {
		Log.i(TAG,
				"onQuestionsRetrieved completed skip:" + Integer.toString(retrieveParam.getSkip())
						+ " type:" + retrieveParam.getType());
		if (objects != null) {
			Log.i(TAG,
				"onQuestionsRetrieved completed result count:" + Integer.toString(objects.size()));
		}
		if (signal != CloudSignals.OK) {
			objects = new ArrayList<ParcelableQuestion>();

			// Set the message shown when the list is empty
			getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
		}
		else {
			// Set the message shown when the list is empty
			getAdapter().setNoResultsMessage(R.string.empty_message_no_asked, 0);
		}
		super.notifyListChanged(retrieveParam, objects);
	}

	/**
	 * Null items are ignored. The cast to BaseQuestionAdapter holds because onCreate installs a
	 * QuestionAdapter.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = getAdapter().getItem(position);
		if (obj != null) {
			ParcelableQuestion question = (ParcelableQuestion) obj;
			qm.onSelected(question, (BaseQuestionAdapter) getAdapter());
		}
	}


	//
	// QuestionAdapter class
	//
	class QuestionAdapter
		extends BaseQuestionAdapter {

		public QuestionAdapter(Context context) {
			super(context);
		}

		/**
		 * A non-null view from the base adapter is returned untouched; otherwise the row is reused
		 * or inflated, then bound to the question.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// First, check if we have got custom loading view for the item view
			View view = super.getView(position, convertView, parent);
			if (view != null) {
				return view;
			}
			else {
				view = convertView;
			}

			// Try to reuse or inflate the view
			if (view == null) {
				LayoutInflater inflater =
						(LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.question_search_item, parent, false);
			}

			// Try to apply the question object
			Object obj = getItem(position);
			ParcelableQuestion qu =
					null;
			if (obj != null) {
				qu = (ParcelableQuestion) obj;
			}
			if (qu == null) {
				Log.e(TAG, "getView() item not found");
				return view;
			}

			// Preset item's subviews
			final TextView questionTitleTextView =
					(TextView) view.findViewById(R.id.q_text);
			final TextView rewardTextView =
					(TextView) view.findViewById(R.id.reward);
			final TextView follow =
					(TextView) view.findViewById(R.id.follow_count);
			final TextView answer =
					(TextView) view.findViewById(R.id.ans_count);

			// Preset the item view
			questionTitleTextView.setText(qu.getText());
			// Example: a reward of 20 shows the reward label plus 20, coloured by the claimed
			// flag. A reward of 0 or less hides the text but keeps its space.
			if (qu.getRewardAmount() > 0)
			{
				// Show the amount of reward, if applicable
				rewardTextView.setText(getString(R.string.reward) +
						Integer.toString(qu.getRewardAmount()));
				rewardTextView.setVisibility(View.VISIBLE);
				// Show the status of reward claimed
				if (!qu.isClaimed()) {
					rewardTextView.setTextColor(
							getResources().getColor(R.color.question_reward_not_claimed));
				}
				else {
					rewardTextView.setTextColor(
							getResources().getColor(R.color.question_reward_claimed));
				}
			}
			else {
				rewardTextView.setVisibility(View.INVISIBLE);
			}
			// Both counts are shortened by NumberAbbreviator and then followed by their unit
			// strings.
			follow.setText(NumberAbbreviator.format(qu.getFollowCount()) + getString(R.string.count_follow));
			answer.setText(NumberAbbreviator.format(qu.getAnswerCount()) + getString(R.string.count_ans));

			return view;
		}

		/**
		 * Identifies list selections to the logistics layer as coming from the user-asked screen.
		 */
		@Override
		public int getOrigin() {
			return LogisticsManager.ORIGIN_USER_ASKED_ACTIVITY;
		}
	}
}
