/*
 * Shows a paged list of the answers one user has written, where each row pairs an answer with its
 * question. The activity reads the user id and title from the intent that started it and installs
 * an AnswerAdapter. On each page request it asks the cloud QA service for answer/question pairs
 * and feeds them to notifyListChanged; on failure it feeds an empty list instead. Taps on a row's
 * question or answer area go to the question or answer manager. Those managers' update callbacks
 * then patch or drop rows in place, and onActivityResult passes returned data to both managers.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.ParcelablePair;
import com.selsadex.logistics.AnswerManager;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.StringUtil;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListActivity;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class UserAnsweredActivity
	extends EndlessScrollListActivity<ParcelablePair<ParcelableAnswer, ParcelableQuestion>>
	implements
		LogisticsListeners.OnQuestionUpdatedListener,
		LogisticsListeners.OnAnswerUpdatedListener {

	/**
	 * Intent extra keys. Callers put the target user's object id and the screen title under these,
	 * and onCreate reads both without checking that they are present.
	 */
	public final static String KEY_USER_ID = "UserAnsweredActivity.userID";
	public final static String KEY_TITLE = "UserAnsweredActivity.title";
	private final static String TAG = "UserAnsweredActivity";

	/**
	 * Object id of the user whose answers are listed. retrieveList compares it with the signed-in
	 * user's id to choose the skipAnonymous flag.
	 */
	private String userObjectId;

	/**
	 * Both managers are created in onCreate, and the row click listeners and onActivityResult rely
	 * on them being set.
	 */
	private QuestionManager qm;
	private AnswerManager am;

	/**
	 * Handles question changes. A deleted question drops the first row carrying it; otherwise that
	 * row's question half is replaced and its answer kept. The cast holds because onCreate
	 * installs an AnswerAdapter.
	 */
	@Override
	public void onUpdated(boolean isDeleted, ParcelableQuestion question) {
		if (isDeleted) {
			((AnswerAdapter) getAdapter()).removeItem(question);
		}
		else {
			((AnswerAdapter) getAdapter()).updateItem(question);
		}
	}

	/**
	 * Same as the question callback but keyed on the answer half of each row, so an edited answer
	 * replaces only that half.
	 */
	@Override
	public void onUpdated(boolean isDeleted, ParcelableAnswer answer) {
		if (isDeleted) {
			((AnswerAdapter) getAdapter()).removeItem(answer);
		}
		else {
			((AnswerAdapter) getAdapter()).updateItem(answer);
		}
	}

	/**
	 * Identifies this screen to the logistics layer as the user-answered list.
	 */
	@Override
	public int getOrigin() {
		return LogisticsManager.ORIGIN_USER_ANSWERED_ACTIVITY;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class's setup runs with this
		// content view already in place.
		setContentView(R.layout.activity_user_answered);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		qm = new QuestionManager(this);
		am = new AnswerManager(this);

		// Parse arguments from intent
		Intent intent = getIntent();
		// A missing extra leaves userObjectId null. The equals check in retrieveList is then
		// false, and skipAnonymous stays true.
		userObjectId = intent.getStringExtra(KEY_USER_ID);
		String title = intent.getStringExtra(KEY_TITLE);
		setTitle(title);

		setAdapter(new AnswerAdapter(this));
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to both managers, answer manager first, with no check of requestCode
		// or resultCode.
		am.process(data);
		qm.process(data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_user_answered, menu);
		return true;
	}

	@Override
	protected void retrieveList(RetrieveParam retrieveParam) {
		// The base class runs first; the page is then fetched with getPageSize() and the skip
		// offset carried by retrieveParam.
		super.retrieveList(retrieveParam);
		Log.i(TAG,
				"retrieveAnswers skip:" + Integer.toString(retrieveParam.getSkip())
						+ " type:" + retrieveParam.getType().toString());

		// Check whether the user is viewing his own answered questions
		boolean skipAnonymous = true;
		// Example: when the signed-in user's object id equals userObjectId, skipAnonymous is
		// false. For any other user's list it stays true.
		if (AVUser.getCurrentUser().getObjectId().equals(userObjectId)) {
			skipAnonymous = false;
		}

		// Retrieve wrapped answers from Cloud
		CloudServices.get().QA.searchDetailsAByUser(
			getPageSize(),
			retrieveParam.getSkip(),
			userObjectId,
			skipAnonymous,
			new CloudEventListeners.OnDetailPairsRetrievedListener<ParcelableAnswer, ParcelableQuestion>() {
				@Override
				public void onRetrieved(CloudSignals signal,
						List<ParcelablePair<ParcelableAnswer, ParcelableQuestion>> objects) {
					// The same retrieveParam is handed on, so the result is applied to the page
					// that asked for it.
					onAnswersRetrieved(retrieveParam, signal, objects);
				}
			}
		);
	}

	/**
	 * On any signal other than OK, the received list is discarded and an empty one is passed on,
	 * with the no-connectivity message set. On OK the list passes through unchanged, and the
	 * no-answers message is the one shown if it is empty.
	 */
	private void onAnswersRetrieved(
			RetrieveParam retrieveParam,
			CloudSignals signal,
			List<ParcelablePair<ParcelableAnswer, ParcelableQuestion>> objects) {
		Log.i(TAG,
				"onAnswersRetrieved completed skip:" + Integer.toString(retrieveParam.getSkip())
						+ " type:" + retrieveParam.getType().toString());
		if (objects != null) {
			Log.i(TAG,
				"onAnswersRetrieved completed result count:" + Integer.toString(objects.size()));
		}
		if (signal != CloudSignals.OK) {
			objects = new ArrayList<ParcelablePair<ParcelableAnswer, ParcelableQuestion>>();

			// Set the message shown when the list is empty
			getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
		}
		else {
			// Set the message shown when the list is empty
			getAdapter().setNoResultsMessage(R.string.empty_message_no_answered, 0);
		}
		super.notifyListChanged(retrieveParam, objects);
	}
	
	//
	// AnswerAdapter class
	//
	class AnswerAdapter extends EndlessScrollAdapter<ParcelablePair<ParcelableAnswer, ParcelableQuestion>> {

		public AnswerAdapter(Context context) {
			super(context);
		}

		/**
		 * Scans LIST from the start and removes the first row whose question equals the given one.
		 * Only that one row goes, even if several rows share the question. With no match the list
		 * is untouched and no refresh is sent.
		 */
		public void removeItem(ParcelableQuestion question) {
			int delete = -1;
			for (int index = 0; index < LIST.size(); index++) {
				ParcelablePair<ParcelableAnswer, ParcelableQuestion> item = LIST.get(index);
				ParcelableQuestion rowQuestion = item.getSecond();
				if (rowQuestion.equals(question)) {
					delete = index;
					break;
				}
			}

			// Remove the matched item
			if (delete != -1) {
				LIST.remove(delete);

				// Notify the main thread on UI
				notifyDataSetChanged();
			}
		}

		/**
		 * Replaces the first matching row with a new pair that keeps the row's answer and takes
		 * the given question. It then refreshes and stops. With no match, nothing changes.
		 */
		public void updateItem(ParcelableQuestion question) {
			for (int index = 0; index < LIST.size(); index++) {
				ParcelablePair<ParcelableAnswer, ParcelableQuestion> item = LIST.get(index);
				ParcelableQuestion rowQuestion = item.getSecond();
				if (rowQuestion.equals(question)) {
					ParcelablePair<ParcelableAnswer, ParcelableQuestion> updatedItem =
						new ParcelablePair<ParcelableAnswer, ParcelableQuestion>(
							item.getFirst(), question);
					LIST.set(index, updatedItem);

					// Notify the main thread on UI
					notifyDataSetChanged();
					break;
				}
			}
		}

		/**
		 * Same search as the question overload, but it compares the answer half of each row.
		 */
		public void removeItem(ParcelableAnswer answer) {
			int delete = -1;
			for (int index = 0; index < LIST.size(); index++) {
				ParcelablePair<ParcelableAnswer, ParcelableQuestion> item = LIST.get(index);
				ParcelableAnswer rowAnswer = item.getFirst();
				if (rowAnswer.equals(answer)) {
					delete = index;
					break;
				}
			}

			// Remove the matched item
			if (delete != -1) {
				LIST.remove(delete);

				// Notify the main thread on UI
				notifyDataSetChanged();
			}
		}

		/**
		 * Builds a new pair from the given answer and the row's existing question, because only
		 * the answer changed.
		 */
		public void updateItem(ParcelableAnswer answer) {
			for (int index = 0; index < LIST.size(); index++) {
				ParcelablePair<ParcelableAnswer, ParcelableQuestion> item = LIST.get(index);
				ParcelableAnswer rowAnswer = item.getFirst();
				if (rowAnswer.equals(answer)) {
					ParcelablePair<ParcelableAnswer, ParcelableQuestion> updatedItem =
						new ParcelablePair<ParcelableAnswer, ParcelableQuestion>(
							answer, item.getSecond());
					LIST.set(index, updatedItem);

					// Notify the main thread on UI
					notifyDataSetChanged();
					break;
				}
			}
		}

		/**
		 * A non-null view from the base adapter is returned as is, so the rows the base class
		 * draws skip all binding below. Otherwise convertView is reused, or a new row is inflated.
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
				view = inflater.inflate(R.layout.question_answer_list_item, parent, false);
			}

			// Try to apply the question and answer object
			Object obj = getItem(position);
			ParcelablePair<ParcelableAnswer, ParcelableQuestion> item =
					null;
			if (obj != null) {
				item = (ParcelablePair<ParcelableAnswer, ParcelableQuestion>) obj;
			}
			// With no pair at this position, the row is returned without any binding.
			if (item == null) {
				Log.e(TAG, "getView() item not found");
				return view;
			}
			
			// Preset item's subviews
			final View topicLayout =
					view.findViewById(R.id.topicRelativeLayout);
			final TextView comeFromTextView =
					(TextView) view.findViewById(R.id.comeFromTextView);
			final TextView topicTextView =
					(TextView) view.findViewById(R.id.topicTextView);
			final View questionLayout =
					view.findViewById(R.id.questionRelativeLayout);
			final TextView questionTitleTextView =
					(TextView) view.findViewById(R.id.questionTitleTextView);
			final TextView rewardTextView =
					(TextView) view.findViewById(R.id.rewardTextView);
			final View answerLayout =
					view.findViewById(R.id.answerRelativeLayout);
			final TextView netUpvoteTextView =
					(TextView) view.findViewById(R.id.netUpvoteTextView);
			final TextView answerSummaryTextView =
					(TextView) view.findViewById(R.id.answerSummaryTextView);

			// Preset the item view
			topicLayout.setVisibility(View.GONE);
			comeFromTextView.setVisibility(View.INVISIBLE);
			topicTextView.setVisibility(View.INVISIBLE);
			questionTitleTextView.setText(item.getSecond().getText());
			questionLayout.setOnClickListener(questionClickListener);
			// The position tag is how questionClickListener finds this row's pair when tapped.
			questionLayout.setTag(position);
			// Example: a reward of 20 shows the reward label followed by 20, coloured by the
			// claimed flag. A reward of 0 or less makes the text INVISIBLE, so it still keeps its
			// space.
			if (item.getSecond().getRewardAmount() > 0) {
				// Show the amount of reward, if applicable
				rewardTextView.setText(getString(R.string.reward) +
						Integer.toString(item.getSecond().getRewardAmount()));
				rewardTextView.setVisibility(View.VISIBLE);
				// Show the status of reward claimed
				if (!item.getSecond().isClaimed()) {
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
			// The answer's score is shortened by NumberAbbreviator before display.
			netUpvoteTextView.setText(NumberAbbreviator.format(item.getFirst().getScore()));
			// Check whether the answer actually has content
			if (item.getFirst().getContent() == null ||
					item.getFirst().getContent().isEmpty())
			{
				// Remove the entire answer layout
				answerLayout.setVisibility(View.GONE);
			}
			else {
				// Put the content summary to the textview
				answerSummaryTextView.setText(StringUtil.replaceNewline(
						ContentSpannableString.removeAllImgTags(
								item.getFirst().getContent())));
				answerLayout.setOnClickListener(answerClickListener);
				answerLayout.setTag(position);
				// Set VISIBLE explicitly because a recycled row may have had this layout set GONE
				// for an empty answer.
				answerLayout.setVisibility(View.VISIBLE);
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not clickable as a whole; only their question and answer layouts are
			return false;
		}

		
		/**
		 * Finds the pair by the position tag. It sets stealth mode UNKNOWN and the row's question
		 * on the answer manager before calling onSelected with the answer and this activity.
		 */
		private final View.OnClickListener answerClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				int index = (Integer) v.getTag();
				Object item = getItem(index);
				ParcelablePair<ParcelableAnswer, ParcelableQuestion> asw = null;
				if (item != null) {
					asw = (ParcelablePair<ParcelableAnswer, ParcelableQuestion>) item;
				}
				if (asw == null) {
					Log.e(TAG, "onClick() item not found");
					return;
				}
				am.setStealthMode(AnswerManager.UNKNOWN);
				am.setQuestion(asw.getSecond());
				am.onSelected(asw.getFirst(), UserAnsweredActivity.this);
			}
		};
		
		/**
		 * Opens the row's question through the question manager; the answer half of the pair is
		 * not used.
		 */
		private final View.OnClickListener questionClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				int index = (Integer) v.getTag();
				Object item = getItem(index);
				ParcelablePair<ParcelableAnswer, ParcelableQuestion> asw = null;
				if (item != null) {
					asw = (ParcelablePair<ParcelableAnswer, ParcelableQuestion>) item;
				}
				if (asw == null) {
					Log.e(TAG, "onClick() item not found");
					return;
				}
				qm.onSelected(asw.getSecond(), UserAnsweredActivity.this);
			}
		};
		
	};
}
