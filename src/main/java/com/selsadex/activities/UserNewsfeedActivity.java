/*
 * Shows a paged list of newsfeed messages for the user whose id arrives in the launching intent,
 * and opens the question or answer a tapped message refers to. The endless-scroll base class asks
 * for each page through retrieveList, which restarts a loader; the loader's result returns through
 * onSystemMessagesRetrieved and is passed back to the base class with the same RetrieveParam. Taps
 * go through onItemClick to the question or answer manager, and the results of activities those
 * managers start come back through onActivityResult. Both managers are created in onCreate and
 * released in onDestroy.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.SystemMessageLoaderListener;
import com.selsadex.cloud.loaders.SystemMessageLoaderWrapper;
import com.selsadex.logistics.AnswerManager;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.parcelable.ParcelableSystemMessage.SystemMessageType;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.SimpleAlertDialog;
import com.selsadex.tools.StringUtil;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListActivity;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.ArrayList;
import java.util.List;

public class UserNewsfeedActivity
	extends EndlessScrollListActivity<ParcelableSystemMessage>
	implements AdapterView.OnItemClickListener,
        SystemMessageLoaderListener.OnSystemMessagesRetrievedListener,
		LogisticsListeners.OnQuestionSelectedListener, LogisticsListeners.OnAnswerSelectedListener,
		LogisticsListeners.OnQuestionUpdatedListener, LogisticsListeners.OnAnswerUpdatedListener
{
	/**
	 * Intent extra key under which callers put the user id; if the extra is absent, userId stays
	 * null and is sent to the loader as is.
	 */
	public static final String KEY_USER_ID = "UserAskedActivity.userID";

	private QuestionManager     questionManager;
	private AnswerManager       answerManager;

	private String userId;
	private SystemMessageLoaderListener loaderListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class's onCreate runs with this
		// layout already in place.
		setContentView(R.layout.activity_user_newsfeed);
		super.onCreate(savedInstanceState);

		ActionBar    actionBar   = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		questionManager = new QuestionManager(this);
		answerManager = new AnswerManager   (this);

		userId = getIntent().getStringExtra(KEY_USER_ID);
		// The listener holds the application context and this activity; it carries the current
		// RetrieveParam from retrieveList to onSystemMessagesRetrieved.
		loaderListener = new SystemMessageLoaderListener(this.getApplicationContext(), this);
		setAdapter(new SystemMessageAdapter(this));
		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both managers are created in onCreate, so they exist by the time the activity is
		// destroyed.
		questionManager.destroy();
		answerManager.destroy ();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_user_newsfeed, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void retrieveList(RetrieveParam retrieveParam) {
		// Builds the loader arguments: skip comes from the request, and limit is the base class's
		// page size. For example, with a page size of 20, the third page asks for skip 40 and
		// limit 20.
		super.retrieveList(retrieveParam);
		Bundle bundle = new Bundle();
		bundle.putInt("skip", retrieveParam.getSkip());
		bundle.putInt("limit", getPageSize());
		bundle.putString("user1Id", userId);
		// The param is stored before the loader restarts, so the callback can report which request
		// its result answers.
		loaderListener.setRetrieveParam(retrieveParam);
		// restartLoader discards any earlier load with this id, so each page request starts a
		// fresh query instead of reusing a cached result.
		getLoaderManager().restartLoader(SystemMessageLoaderWrapper.Mode.USER_NEWSFEED,
				bundle, loaderListener.createCallbacks());
	}

    ///////////////////////////////////
    /// Implement OnSystemMessagesRetrievedListener
    ///////////////////////////////////
	@Override
	public void onSystemMessagesRetrieved(RetrieveParam retrieveParam,
			CloudSignals signal, List<ParcelableSystemMessage> result) {
		if (result != null) {
			AiLog.i(this, "onSystemMessagesRetrieved completed result count:" + Integer.toString(result.size()));
		}

		// Set no results message.
		if (signal != CloudSignals.OK) {
			result = new ArrayList<ParcelableSystemMessage>();
			getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
		} else {
			getAdapter().setNoResultsMessage(R.string.empty_message_no_newsfeed, 0);
		}
		notifyListChanged(retrieveParam, result);
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object obj = getAdapter().getItem(position);
        if (obj != null) {
            ParcelableSystemMessage nm = (ParcelableSystemMessage)obj;
            String referObjNotExist = "";
            try {
                // The "not found" message is picked before the reference object is built and
                // selected. If either step throws IllegalArgumentException, the catch block shows
                // the message for the right kind of object. Message types not listed here do
                // nothing on tap.
                switch (nm.getType()) {
                    case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_QUESTION:
                    case SystemMessageType.SYSTEM_MESSAGE_TYPE_FOLLOW_QUESTION:
                        referObjNotExist = getString(R.string.question_not_exist);
                        onSelected(new ParcelableQuestion(nm.getQuestionId()), this);
                        break;
                    case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_ANSWER:
                    case SystemMessageType.SYSTEM_MESSAGE_TYPE_LIKE_ANSWER:
                    case SystemMessageType.SYSTEM_MESSAGE_TYPE_RECEIVE_REWARD:
                        referObjNotExist = getString(R.string.answer_not_exist);
                        onSelected(new ParcelableAnswer(nm.getAnswerId()), this);
                        break;
                    default:
                        //do nothing
                }
            } catch (IllegalArgumentException e) {
                // Only a listed type can reach here, so the message is already set.
                SimpleAlertDialog.show(this, referObjNotExist);
            }
        }
	}

	@Override
	public int getOrigin() {
		return LogisticsManager.ORIGIN_USER_NEWSFEED_ACTIVITY;
	}

	/**
	 * Renders news rows; the paging base adapter supplies the items and any rows it draws itself.
	 */
	class SystemMessageAdapter
			extends EndlessScrollAdapter<ParcelableSystemMessage>
	{
		public SystemMessageAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			// A non-null view from the base adapter means it renders that position itself, so only
			// a null result goes on to build a news row.
			View view = super.getView(pos, convertView, parent);
			if (view != null) {
				return view;
			}
			// Reuses the recycled row when one is given and inflates a new row only otherwise.
			view = convertView;

			if (view == null) {
				LayoutInflater li = (LayoutInflater)CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.row_user_news, parent, false);
			}

			Object obj = getItem(pos);
			ParcelableSystemMessage item = null;
			if (obj != null) {
				item = (ParcelableSystemMessage)obj;
			}

            if(item==null) {
                AiLog.e(this, "getView() item not found");
            } else {
                buildUserNewView(view, item);
            }
			return view;
		}

		private void buildUserNewView(
				final View rowView, final ParcelableSystemMessage item)
		{
			TextView  usernameTextView  = (TextView)  rowView.findViewById(R.id.usernameTextView);
			TextView  userNewsTextView1 = (TextView)  rowView.findViewById(R.id.userNewsTextView1);
			TextView  userNewsTextView2 = (TextView)  rowView.findViewById(R.id.userNewsTextView2);
			TextView  rewardTextView    = (TextView)  rowView.findViewById(R.id.rewardTextView);
			TextView  questionTitleTextView= (TextView)  rowView.findViewById(R.id.questionTitleTextView);
			View      answerLayout      = rowView.findViewById(R.id.answerRelativeLayout);
			TextView  netUpvoteTextView = (TextView)  rowView.findViewById(R.id.netUpvoteTextView);
			TextView  answerSummaryTextView = (TextView) rowView.findViewById(R.id.answerSummaryTextView);

			usernameTextView.setText(item.getUser1FullName());
			// The first news line is always hidden; the second one carries the action text for the
			// message type.
			userNewsTextView1.setVisibility(View.GONE);

			switch (item.getType()) {
				case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_QUESTION:
					userNewsTextView2.setText(getString(R.string.asked_this_question));
					break;
				case SystemMessageType.SYSTEM_MESSAGE_TYPE_FOLLOW_QUESTION:
					userNewsTextView2.setText(getString(R.string.followed_this_question));
					break;
				case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_ANSWER:
					userNewsTextView2.setText(getString(R.string.answered_this_question));
					break;
				case SystemMessageType.SYSTEM_MESSAGE_TYPE_LIKE_ANSWER:
					userNewsTextView2.setText(getString(R.string.liked_this_answer));
					break;
				case SystemMessageType.SYSTEM_MESSAGE_TYPE_RECEIVE_REWARD:
					userNewsTextView2.setText(getString(R.string.answer_won_reward));
                    break;
			}//end switch


			// Question
			questionTitleTextView.setText(item.getQuestionText());
            // The reward label shows only for a positive reward, for example the reward string
            // followed by "50", in one colour if claimed and another if not. INVISIBLE keeps the
            // label's space in the row, unlike GONE.
            if (item.getQuestionReward() > 0) {
                rewardTextView.setText(getString(R.string.reward) + Integer.toString(item.getQuestionReward()));
                rewardTextView.setVisibility(View.VISIBLE);
                if (item.isQuestionRewardClaimed()) {
					rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_claimed));
				} else {
					rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_not_claimed));
				}
			} else {
                rewardTextView.setVisibility(View.INVISIBLE);
            }

			// Answer
            if (item.getAnswerId()!=null && item.getAnswerContent()!= null && !item.getAnswerContent().isEmpty()){
                String answerContent= item.getAnswerContent();

                answerSummaryTextView.setText(StringUtil.replaceNewline(ContentSpannableString.removeAllImgTags(answerContent)));
                answerLayout.setVisibility(View.VISIBLE);

                // Shows the answer score in abbreviated form.
                netUpvoteTextView.setText(NumberAbbreviator.format(item.getAnswerScore()));

            } else {
                answerLayout.setVisibility(View.GONE);
            }




		}
	}

	@Override
	public void onSelected(ParcelableQuestion q, LogisticsListeners.OnQuestionUpdatedListener l) {
		questionManager.onSelected(q, l);
	}

	@Override
	public void onUpdated(boolean isDeleted, ParcelableQuestion q) {

	}

	@Override
	public void onSelected(ParcelableAnswer a, LogisticsListeners.OnAnswerUpdatedListener l) {
		answerManager.onSelected(a, l);
	}

	@Override
	public void onUpdated(boolean isDeleted, ParcelableAnswer a) {

	}




	/**
	 * Hands the returned data to both managers; requestCode and resultCode are not checked here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		questionManager.process(data);
		answerManager.process  (data);
	}




}
