/*
 * Shows a paged, endlessly scrolling list of questions, each row with its first tag as a topic
 * link, the question text, any reward and a summary of its top answer. Pages are requested through
 * a question loader, using the skip offset from the scroll base class, the page size and an order
 * value from the fragment arguments. Results come back through onQuestionsRetrieved and are handed
 * to the base list. onActivityCreated must run before any retrieval, because it creates the loader
 * callback and takes the host activity's selection listeners. Clicks on the topic, the question or
 * the answer in a row go to those listeners.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.adapters.BaseQuestionAdapter;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.QuestionLoaderListener;
import com.selsadex.cloud.loaders.QuestionLoaderWrapper;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.SimpleAlertDialog;
import com.selsadex.tools.StringUtil;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.ArrayList;
import java.util.List;

public class HotQuestionFragment extends EndlessScrollListFragment<ParcelableQuestion> implements
		QuestionLoaderListener.OnQuestionsRetrievedListener, // for question/answer retrieval
		LogisticsListeners.OnTopicUpdatedListener
{
	/**
	 * Argument key that create writes and onCreate reads; the two only need to use the same
	 * constant.
	 */
	private static final String KEY_ORDER = "TopicNewestQuestionsFragment.Order";

	/**
	 * Sent to the loader as "order" with every page request; it stays 0 when the fragment has no
	 * arguments.
	 */
	private int order;
	/**
	 * Created in onActivityCreated; retrieveList uses it without a null check.
	 */
	private QuestionLoaderListener _callback;
	/**
	 * The three listeners are the host activity itself, cast in onActivityCreated; row clicks call
	 * them.
	 */
	private LogisticsListeners.OnQuestionSelectedListener _lisQ;
	private LogisticsListeners.OnTopicSelectedListener _lisT;
    private LogisticsListeners.OnAnswerSelectedListener answerSelectedListener;

    @Override
	public int getOrigin() { return LogisticsManager.ORIGIN_HOT_Q_FRAG; }

    /**
     * Packs page, title and question order into the argument bundle; of these, onCreate reads back
     * only the order.
     */
    public static HotQuestionFragment create(int page, String title, int questionOrder) {
        Bundle args = new Bundle();
        args.putInt("HotQuestionFragment.page", page);
        args.putString("HotQuestionFragment.title", title);
        args.putInt(KEY_ORDER, questionOrder);
        HotQuestionFragment frag = new HotQuestionFragment();
        frag.setArguments(args);
        return frag;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        AiLog.d(this, "onCreate");
		super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment built without arguments keeps order at its default 0.
        if (args!=null) {
		    order = args.getInt(KEY_ORDER);
        }
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
        AiLog.d(this, "onCreateView");
        return inflater.inflate(R.layout.fragment_hot_question, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AiLog.d(this,"onActivityCreated");
        // The null-view check comes before super.onActivityCreated, so on a null view the base
        // class setup and everything below it are skipped.
        View v = getView();
        if(v == null) {
            AiLog.e(this,"View is null in onActivityCreated()!");
            return;
        }
        super.onActivityCreated(savedInstanceState);

		// Built on the application context, with this fragment as the receiver of results through
		// onQuestionsRetrieved.
		_callback = new QuestionLoaderListener(getActivity().getApplicationContext(), this);

		// The first time, a new row adapter is installed; if this instance already has one from an
		// earlier view, it is kept and resetAdapter is called instead.
		if (getAdapter() == null) {
			HotQuestionAdapter adapter = new HotQuestionAdapter(getActivity());
			setAdapter(adapter);
		} else {
			resetAdapter();
		}

        // The host must implement both selection interfaces; the cast fails here with a message
        // naming them, rather than later on a click.
        try {
            this._lisQ = (LogisticsListeners.OnQuestionSelectedListener) getActivity();
            this._lisT = (LogisticsListeners.OnTopicSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity " + getActivity()
                    + " must implement both LogisticsListeners.OnQuestionSelectedListener and LogisticsListeners.OnTopicSelectedListener interface!");
        }

        // Checked separately, so the message names only the answer interface.
        try {
            this.answerSelectedListener = (LogisticsListeners.OnAnswerSelectedListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnAnswerSelectedListener!");
        }
    }

	@Override
	protected void retrieveList(RetrieveParam retrieveParam) {
		super.retrieveList(retrieveParam);

        AiLog.d(this,"retrieveList skip:" + Integer.toString(retrieveParam.getSkip()) +
                " type:" + retrieveParam.getType().toString());

		Bundle arg = new Bundle();
        arg.putInt("skip", retrieveParam.getSkip());
        arg.putInt("limit", getPageSize());
		arg.putInt("order", order);
        // Stored on the callback, which passes it back to onQuestionsRetrieved so the result is
        // matched to the request that produced it.
        _callback.setRetrieveParam(retrieveParam);
		getLoaderManager().restartLoader(
                QuestionLoaderWrapper.Mode.DEFAULT,
				arg,
				_callback.createSupportCallbacks());
	}

    @Override
	public void onQuestionsRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableQuestion> objects) {
		if (objects != null) {
			AiLog.d(this, "onQuestionsRetrieved completed result count:" + Integer.toString(objects.size()));
		}
		if (signal != CloudSignals.OK) {
			objects = new ArrayList<ParcelableQuestion>();
			getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
		} else {
			getAdapter().setNoResultsMessage(R.string.empty_message_no_question, 0);
		}
		super.notifyListChanged(retrieveParam, objects);
	}

	@Override
	public void onUpdated(boolean deleted, ParcelableTopic pt) {

	}

    /**
     * Row adapter for this list. Each row first goes to the base adapter's getView, and only rows
     * it leaves to this class are drawn from question_answer_list_item.
     */
    private final class HotQuestionAdapter extends BaseQuestionAdapter {

        public HotQuestionAdapter(Context context) {
            super(context);
        }

        @Override
        public int getOrigin() {
            return LogisticsManager.ORIGIN_HOT_Q_FRAG;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-null view from the base class is returned as is; only null falls through to
            // the question layout below.
            View retv = super.getView(position, convertView, parent);
            if (retv != null) {
                return retv;
            }
            // A recycled convertView is reused and assumed to come from the same layout, since its
            // child views are looked up by id.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)CONTEXT.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.question_answer_list_item, parent, false);
            }

            ParcelableQuestion itemq = (ParcelableQuestion)getItem(position);
            // With no item at this position, the view is returned without being filled.
            if (itemq == null) {
                AiLog.e(HotQuestionFragment.this, "getView() item not found");
                return v;
            }

            final TextView topicTextView = (TextView) v.findViewById(R.id.topicTextView);
            View questionLayout = v.findViewById (R.id.questionRelativeLayout);
            TextView questionTitleTextView = (TextView) v.findViewById(R.id.questionTitleTextView);
            TextView rewardTextView = (TextView) v.findViewById(R.id.rewardTextView);
            View answerLayout = v.findViewById (R.id.answerRelativeLayout);
            TextView netUpvoteTextView = (TextView) v.findViewById(R.id.netUpvoteTextView);
            TextView answerSummaryTextView = (TextView) v.findViewById(R.id.answerSummaryTextView);

            // Only the first tag is shown. An empty tag list clears the text so a recycled row
            // shows no earlier topic.
            if (!itemq.getTags().isEmpty()) {
                topicTextView.setText(itemq.getTags().get(0));
            } else {
                topicTextView.setText("");
            }
            topicTextView.setClickable(true);
            // The topic sent on click is built from an empty-string constructor argument plus the
            // title currently shown. A row without tags therefore sends an empty title.
            topicTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String topicTitle = topicTextView.getText().toString();
                    ParcelableTopic parcelableTopic = new ParcelableTopic("");
                    parcelableTopic.setTitle(topicTitle);

                    _lisT.onSelected(parcelableTopic, HotQuestionFragment.this);
                }
            });


            questionTitleTextView.setText(itemq.getText());

            // One shared listener serves every row; the position stored as the tag tells it which
            // item was clicked.
            questionLayout.setOnClickListener(questionClickListener);
            questionLayout.setTag(position);

            // Shown only for a positive amount: 50 displays the reward string followed by "50",
            // colored by whether it has been claimed. INVISIBLE, not GONE, keeps the row layout
            // the same either way.
            if (itemq.getRewardAmount()>0) {
                rewardTextView.setText(getString(R.string.reward)+
                        Integer.toString(itemq.getRewardAmount()));
                rewardTextView.setVisibility(View.VISIBLE);

                if (!itemq.isClaimed()) {
                    rewardTextView.setTextColor(
                            getResources().getColor(R.color.question_reward_not_claimed));
                } else {
                    rewardTextView.setTextColor(
                            getResources().getColor(R.color.question_reward_claimed));
                }
            } else {
                rewardTextView.setVisibility(View.INVISIBLE);
            }
            // Only the first top answer is shown: its score goes through NumberAbbreviator, and
            // its content has img tags removed and newlines replaced. Without answers the block is
            // GONE and the row collapses.
            if (itemq.getTopAnswers() != null && itemq.getTopAnswers().length > 0) {
                String netUpVote = NumberAbbreviator.format(itemq.getTopAnswers()[0].getScore());
                netUpvoteTextView.setText(netUpVote);
                answerSummaryTextView.setText(StringUtil.replaceNewline(
                        ContentSpannableString.removeAllImgTags(itemq.getTopAnswers()[0].getContent())));

                answerLayout.setOnClickListener(answerClickListener);
                answerLayout.setTag(position);

                answerLayout.setVisibility(View.VISIBLE);
            } else {
                answerLayout.setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // items are not selectable; clicks are handled by the question and answer layouts
            return false;
        }

        /**
         * Looks the item up again from the tag position and re-checks its top answers before
         * opening the first one by id. If the listener throws IllegalArgumentException, an alert
         * says the answer does not exist.
         */
        private final View.OnClickListener answerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                Object obj = getItem(position);
                if (obj!=null) {
                    ParcelableQuestion parcQ = (ParcelableQuestion)obj;
                    if (parcQ.getTopAnswers()!=null && parcQ.getTopAnswers().length>0) {
                        try {
                            answerSelectedListener.onSelected(new ParcelableAnswer(parcQ.getTopAnswers()[0].getId()), null);
                        } catch (IllegalArgumentException e) {
                            SimpleAlertDialog.show(getActivity(), getString(R.string.answer_not_exist));
                        }
                    }
                }
            }
        };

        /**
         * Passes the question together with the fragment's adapter to the host. An
         * IllegalArgumentException from it becomes a question-not-found alert.
         */
        private final View.OnClickListener questionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                Object obj = getItem(position);
                if (obj != null) {
                    ParcelableQuestion parcQ = (ParcelableQuestion) obj;
                    try {
                        _lisQ.onSelected(parcQ, (BaseQuestionAdapter)HotQuestionFragment.this.getAdapter());
                    } catch (IllegalArgumentException e) {
                        SimpleAlertDialog.show(getActivity(), getString(R.string.question_not_exist));
                    }
                }
            }
        };

    }
}
