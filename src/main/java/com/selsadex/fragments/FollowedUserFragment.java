/*
 * Shows a paged, endlessly scrolling list of system messages about users the current user follows.
 * An initial load or a swipe refresh first asks a user loader for the current user's followees and
 * stores their ids. It then asks a system-message loader for one page of messages about those ids.
 * Later pages skip the followee query and reuse the stored ids. Each result goes to the base list
 * through notifyListChanged, and the inner adapter draws the rows. A tap on a row opens its
 * question or answer through listener interfaces that the hosting activity must implement.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.SystemMessageLoaderListener;
import com.selsadex.cloud.loaders.SystemMessageLoaderWrapper;
import com.selsadex.cloud.loaders.UserLoaderListener;
import com.selsadex.cloud.loaders.UserLoaderWrapper;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.parcelable.ParcelableSystemMessage.SystemMessageType;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.SimpleAlertDialog;
import com.selsadex.tools.StringUtil;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.selsadex.tools.endlessscrollingadapter.RetrieveType;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class FollowedUserFragment extends EndlessScrollListFragment<ParcelableSystemMessage> implements AdapterView.OnItemClickListener,
	SystemMessageLoaderListener.OnSystemMessagesRetrievedListener,
	UserLoaderListener.OnUsersRetrievedListener {

    /**
     * Ids of followed users, refilled from each successful followee query that returns a list, and
     * read by retrieveSystemMessages for every page. It stays empty until the first followee query
     * completes.
     */
    private ArrayList<String> followees = new ArrayList<String>();

    /**
     * Builds the fragment with its page number and title stored in the arguments bundle under keys
     * prefixed with the class name.
     */
    public static FollowedUserFragment create(int pageNumber, String title) {
	FollowedUserFragment fragment = new FollowedUserFragment();
	Bundle args = new Bundle();
	args.putInt("FollowedUserFragment.page", pageNumber);
	args.putString("FollowedUserFragment.title", title);
	fragment.setArguments(args);
	return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.fragment_followed_user, container, false);
	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	// If there is no view yet, this logs and returns before super.onActivityCreated. In that case
	// no listeners or adapter are set up and no list is loaded.
	View view = getView();
	if (view == null) {
	    AiLog.e(this, "View is null in onActivityCreated()!");
	    return;
	}

	super.onActivityCreated(savedInstanceState);

	// Detect hosting activity's type at runtime for questionSelectedListener.
	try {
	    // Casting the activity fails fast with a message that names the interface the host is
	    // missing, instead of failing later at the first click.
	    questionSelectedListener = (LogisticsListeners.OnQuestionSelectedListener) getActivity();
	}
	catch (ClassCastException e) {
	    throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnQuestionSelectedListener!");
	}

	// Detect hosting activity's type at runtime for answerSelectedListener.
	try {
	    answerSelectedListener = (LogisticsListeners.OnAnswerSelectedListener) getActivity();
	}
	catch (ClassCastException e) {
	    throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnAnswerSelectedListener!");
	}

	// The loader listeners are created only once per fragment instance. They get the application
	// context, not the activity, so they hold no reference to an activity that may be recreated.
	if (systemMessageLoaderListener == null) {
	    systemMessageLoaderListener = new SystemMessageLoaderListener(getActivity().getApplicationContext(), this);
	}

	if (userLoaderListener == null) {
	    userLoaderListener = new UserLoaderListener(getActivity().getApplicationContext(), this);
	}

	// The adapter is kept across activity re-creation and only reset, so the base class can reload
	// it from the first page.
	if (getAdapter() == null) {
	    setAdapter(new SystemMessageAdapter(getActivity()));
	}
	else {
	    resetAdapter();
	}

	// Set onItemClickListener for ListView.
	getListView().setOnItemClickListener(this);
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam) {
	super.retrieveList(retrieveParam);
	// The retrieve type decides whether the followee list must be fetched again before messages
	// are loaded.
	AiLog.d(this, "retrieveList skip:" + Integer.toString(retrieveParam.getSkip()) + " type:" + retrieveParam.getType().toString());

	if (retrieveParam.getType() == RetrieveType.INITIALIZATION || retrieveParam.getType() == RetrieveType.SWIPE_REFRESH) {
	    // Initialization query and follow-up swipe refresh query:
	    // --get user's followees first, then --query system messages associated with the followees.
	    retrieveFollowees(retrieveParam);
	}
	else { // Other retrieve types load further pages and skip followee
	    // retrieval, since the followee ids were already retrieved in the initialization
	    // or swipe refresh query.
	    retrieveSystemMessages(retrieveParam);
	}
    }

    /**
     * Starts the first half of a two-step load. The followee query runs under the loader id
     * USER_FOLLOWEE. Because restartLoader is used, a new request replaces any pending one with
     * the same id. The retrieve param is stored on the listener so that onUserListRetrieved
     * receives it back and can pass it on unchanged.
     */
    private void retrieveFollowees(RetrieveParam retrieveParam) {
	Bundle args = new Bundle();
	args.putString("id", AVUser.getCurrentUser().getObjectId()); // current user's objectId

	userLoaderListener.setRetrieveParam(retrieveParam);
	getLoaderManager().restartLoader(UserLoaderWrapper.Mode.USER_FOLLOWEE, args, userLoaderListener.createSupportCallbacks());
    }

    /**
     * Asks for one page of messages. For example, skip 20 with a page size of 20 asks for the
     * third page. The followee ids are copied into a new list, so a later clear or refill of the
     * field does not change a request already in flight.
     */
    private void retrieveSystemMessages(RetrieveParam retrieveParam) {
	Bundle args = new Bundle();
	args.putInt("skip", retrieveParam.getSkip());
	args.putInt("limit", getPageSize());
	ArrayList<String> tmpFollowees = new ArrayList<String>();
	tmpFollowees.addAll(this.followees);
	args.putStringArrayList("followees", tmpFollowees); // shallow copy of the followees

	systemMessageLoaderListener.setRetrieveParam(retrieveParam);
	getLoaderManager().restartLoader(SystemMessageLoaderWrapper.Mode.FOLLOWED_USER, args, systemMessageLoaderListener.createSupportCallbacks());
    }

    /**
     * Callback for the followee query. On failure, the list receives an empty page with a
     * connectivity message, so the load ends without any messages being requested. On success with
     * a null result, the previous followee ids stay in use. On any success, the message query for
     * the same retrieve param follows.
     */
    @Override
    public void onUserListRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableUser> result) {
	if (signal != CloudSignals.OK) {
	    getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
	    super.notifyListChanged(retrieveParam, new ArrayList<ParcelableSystemMessage>());
	}
	else {
	    if (result != null) {
		this.followees.clear();
		for (ParcelableUser user : result) {
		    this.followees.add(user.getId());
		}
	    }
	    // Retrieve the system messages associated with the followees.
	    retrieveSystemMessages(retrieveParam);
	}
    }

    /**
     * Callback for the message query and the end of either load path. It hands the page to the
     * base list, which uses the retrieve type to place it.
     */
    @Override
    public void onSystemMessagesRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableSystemMessage> systemMessages) {
	if (systemMessages != null) {
	    AiLog.i(this, "onSystemMessagesRetrieved completed result count:" + Integer.toString(systemMessages.size()));
	}
	if (signal != CloudSignals.OK) {
	    getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
	    super.notifyListChanged(param, new ArrayList<ParcelableSystemMessage>());
	}
	else { // signal == CloudSignals.OK
	    // Clears a connectivity message left by an earlier failure, so an empty successful page
	    // does not show it.
	    getAdapter().setNoResultsMessage(0, 0);

	    // The no-followees hint appears only when a first page (initialization or swipe refresh)
	    // comes back empty. Pages loaded by scrolling always hide it.
	    TextView tv = (TextView) getView().findViewById(R.id.noFolloweesTextView);
	    if ((param.getType() == RetrieveType.SWIPE_REFRESH || param.getType() == RetrieveType.INITIALIZATION) && systemMessages.isEmpty()) {
		tv.setVisibility(View.VISIBLE);
	    }
	    else {
		tv.setVisibility(View.GONE);
	    }
	    super.notifyListChanged(param, systemMessages);
	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Opens the item behind a tapped message. Each case sets errMsg before building its object, so
	// an IllegalArgumentException thrown while building or dispatching shows the message that
	// matches that case. Types not listed do nothing on click.
	Object o = getAdapter().getItem(position);

	if (o != null) {
	    ParcelableSystemMessage clickedItem = (ParcelableSystemMessage) o;
	    String errMsg = "";
	    try {
		// Message types 1 and 2 refer to a question, 6, 7 and 9 to an answer.
		switch (clickedItem.getType()) {
		case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_QUESTION:
		case SystemMessageType.SYSTEM_MESSAGE_TYPE_FOLLOW_QUESTION:
		    errMsg = getString(R.string.question_not_exist);
		    ParcelableQuestion question = new ParcelableQuestion(clickedItem.getQuestionId());
		    questionSelectedListener.onSelected(question, null);
		    break;
		case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_ANSWER:
		case SystemMessageType.SYSTEM_MESSAGE_TYPE_LIKE_ANSWER:
		case SystemMessageType.SYSTEM_MESSAGE_TYPE_RECEIVE_REWARD:
		    errMsg = getString(R.string.answer_not_exist);
		    ParcelableAnswer answer = new ParcelableAnswer(clickedItem.getAnswerId());
		    answerSelectedListener.onSelected(answer, null);
		    break;
		}
	    }
	    catch (IllegalArgumentException e) {
		SimpleAlertDialog.show(this.getActivity(), errMsg);
	    }
	}
    }


    /**
     * Row adapter for system messages. The base class can supply a row itself; only when it
     * returns null does this adapter recycle convertView or inflate row_user_news and fill it from
     * the message.
     */
    class SystemMessageAdapter extends EndlessScrollAdapter<ParcelableSystemMessage> {
	public SystemMessageAdapter(Context context) {
	    super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // A non-null view from the base class is a row it handles itself and is returned
	    // unchanged.
	    View view = super.getView(position, convertView, parent);
	    if (view != null) {
		return view;
	    } else {
		view = convertView;
	    }

	    // Inflate a new row if convertView is null.
	    if (view == null) {
		LayoutInflater inflater = (LayoutInflater) this.CONTEXT
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.row_user_news, parent, false);
	    }

	    Object o = getItem(position);
	    ParcelableSystemMessage systemMessageItem = null;

	    if (o != null) {
		systemMessageItem = (ParcelableSystemMessage) o;
	    }

	    // A missing item is logged, and the row is returned without its fields filled in.
	    if (systemMessageItem == null) {
		AiLog.e(FollowedUserFragment.this, "getView() item not found");
		return view;
	    }

	    buildView(view, systemMessageItem);

	    return view;
	}

	/**
	 * Fills one row. The first news line is always hidden, and the second shows a phrase chosen by
	 * the message type.
	 */
	private void buildView(View view, ParcelableSystemMessage systemMessageItem) {
	    TextView usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
	    TextView userNewsTextView1 = (TextView) view.findViewById(R.id.userNewsTextView1);
	    TextView userNewsTextView2 = (TextView) view.findViewById(R.id.userNewsTextView2);
	    TextView rewardTextView = (TextView) view.findViewById(R.id.rewardTextView);
	    TextView questionTitleTextView = (TextView) view.findViewById(R.id.questionTitleTextView);
	    View answerLayout = view.findViewById(R.id.answerRelativeLayout);
	    TextView netUpvoteTextView = (TextView) view.findViewById(R.id.netUpvoteTextView);
	    TextView answerSummaryTextView = (TextView) view.findViewById(R.id.answerSummaryTextView);

	    usernameTextView.setText(systemMessageItem.getUser1FullName());
	    userNewsTextView1.setVisibility(View.GONE);

	    switch (systemMessageItem.getType()) {
	    case SystemMessageType.SYSTEM_MESSAGE_TYPE_RECEIVE_REWARD:
		userNewsTextView2.setText(
			FollowedUserFragment.this.getString(R.string.answer_won_reward));
		break;
	    case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_ANSWER:
		userNewsTextView2.setText(
			FollowedUserFragment.this.getString(R.string.answered_this_question));
		break;
	    case SystemMessageType.SYSTEM_MESSAGE_TYPE_FOLLOW_QUESTION:
		userNewsTextView2.setText(
			FollowedUserFragment.this.getString(R.string.followed_this_question));
		break;
	    case SystemMessageType.SYSTEM_MESSAGE_TYPE_LIKE_ANSWER:
		userNewsTextView2.setText(
			FollowedUserFragment.this.getString(R.string.liked_this_answer));
		break;
	    case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_QUESTION:
		userNewsTextView2.setText(
			FollowedUserFragment.this.getString(R.string.asked_this_question));
		break;
	    default:
		break;
	    }

	    questionTitleTextView.setText(systemMessageItem.getQuestionText());

	    // A reward is shown only when it is positive. For example, a reward of 5 shows the reward
	    // label followed by 5, colored by whether it has been claimed. INVISIBLE keeps the row
	    // layout the same when there is no reward.
	    if (systemMessageItem.getQuestionReward() > 0) {
		rewardTextView.setText(FollowedUserFragment.this.getString(R.string.reward) + Integer.toString(systemMessageItem.getQuestionReward()));
		rewardTextView.setVisibility(View.VISIBLE);
		if (systemMessageItem.isQuestionRewardClaimed()) {
		    rewardTextView.setTextColor(FollowedUserFragment.this.getResources().getColor(R.color.question_reward_claimed));
		}
		else {
		    rewardTextView.setTextColor(FollowedUserFragment.this.getResources().getColor(R.color.question_reward_not_claimed));
		}
	    }
	    else {
		rewardTextView.setVisibility(View.INVISIBLE);
	    }

	    // The answer block appears only when the message has both an answer id and non-empty
	    // content. Image tags are removed and newlines replaced before the text is shown as a
	    // summary, and the score is abbreviated.
	    if (systemMessageItem.getAnswerId() == null ||
		    systemMessageItem.getAnswerContent() == null ||
		    systemMessageItem.getAnswerContent().isEmpty()) {
		answerLayout.setVisibility(View.GONE);
	    }
	    else {
		answerSummaryTextView.setText(StringUtil.replaceNewline(ContentSpannableString.removeAllImgTags(systemMessageItem.getAnswerContent())));
		answerLayout.setVisibility(View.VISIBLE);
		netUpvoteTextView.setText(NumberAbbreviator.format(systemMessageItem.getAnswerScore()));
	    }
	}
    }

    /**
     * Loader callbacks created in onActivityCreated. The retrieve methods use them, so they must
     * not run before that.
     */
    private SystemMessageLoaderListener systemMessageLoaderListener;
    private UserLoaderListener userLoaderListener;

    /**
     * The hosting activity, cast once in onActivityCreated and used by onItemClick to open
     * questions and answers.
     */
    private LogisticsListeners.OnQuestionSelectedListener questionSelectedListener;
    private LogisticsListeners.OnAnswerSelectedListener answerSelectedListener;
}
