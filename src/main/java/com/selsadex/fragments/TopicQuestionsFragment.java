/*
 * Lists the questions of one topic in an endless-scroll list, loading them one page at a time.
 * create() stores the topic and the sort order as arguments, and onCreate reads them back.
 * onActivityCreated builds the loader listener and the adapter and binds the host as the question
 * and answer listener. Each retrieveList call restarts the question loader with the skip, page
 * size, order and topic title. The results arrive in onQuestionsRetrieved, which picks the
 * empty-list message and passes the page to notifyListChanged. The inner QuestionAdapter draws
 * each question with its reward and first top answer, and sends taps on those parts to the host.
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

public class TopicQuestionsFragment extends EndlessScrollListFragment<ParcelableQuestion> implements
        QuestionLoaderListener.OnQuestionsRetrievedListener {

    /**
     * These are the argument-bundle keys written by create() and read back in onCreate.
     */
    private static final String KEY_TOPIC = "TopicNewestQuestionsFragment.Topic";
    private static final String KEY_ORDER = "TopicNewestQuestionsFragment.Order";
    /**
     * Stays null unless the arguments carry a topic. retrieveList reads its title, so the fragment
     * has to be built through create().
     */
    private ParcelableTopic topic = null;
    private int order;
    private QuestionLoaderListener _callback;
    private LogisticsListeners.OnQuestionSelectedListener _listener;
    private LogisticsListeners.OnAnswerSelectedListener answerSelectedListener;

    /**
     * Storing the values in the fragment's arguments lets the framework hand them back to onCreate
     * when it recreates the fragment.
     */
    public static TopicQuestionsFragment create(ParcelableTopic topic, int order) {
        TopicQuestionsFragment frag = new TopicQuestionsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_TOPIC, topic);
        args.putInt(KEY_ORDER, order);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            topic = args.getParcelable(KEY_TOPIC);
            order = args.getInt(KEY_ORDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topic_questions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        View v = getView();
        // Without a view, all setup is skipped, including the super call, the loader listener, the
        // adapter and the host listeners.
        if (v == null) {
            AiLog.e(this, "View is null in onActivityCreated()!");
            return;
        }

        super.onActivityCreated(savedInstanceState);
        // The listener gets the application context, and this fragment as the receiver of the
        // results.
        _callback = new QuestionLoaderListener(getActivity().getApplicationContext(), this);

        // An adapter that survives from an earlier creation is reset instead of replaced, so only
        // the first pass builds a QuestionAdapter.
        if (getAdapter() == null) {
            setAdapter(new QuestionAdapter(getActivity()));
        } else {
            resetAdapter();
        }

        try {
            _listener = (LogisticsListeners.OnQuestionSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity " + getActivity()
                    + " must implement QuestionDetailActivity.OnQuestionSelectedListener interface!");
        }

        try {
            answerSelectedListener = (LogisticsListeners.OnAnswerSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnAnswerSelectedListener!");
        }
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam) {

        super.retrieveList(retrieveParam);
        AiLog.d(this, "retrieveList skip:" + Integer.toString(retrieveParam.getSkip()) + " type:"
                + retrieveParam.getType().toString());

        Bundle bundle = new Bundle();

        bundle.putInt("skip", retrieveParam.getSkip());
        // The limit is the base class page size. Skip advances by pages as the list scrolls, so
        // each call asks for the next slice in the chosen order.
        bundle.putInt("limit", getPageSize());
        bundle.putInt("order", order);
        bundle.putString("title", topic.getTitle());

        // The page parameter is stored on the listener so that it comes back with the results.
        // That tells notifyListChanged which page the results belong to.
        _callback.setRetrieveParam(retrieveParam);

        // restartLoader with the BY_TOPIC id drops any load already running under that id, so only
        // the newest request delivers results.
        getLoaderManager().restartLoader(QuestionLoaderWrapper.Mode.BY_TOPIC, bundle,
                _callback.createSupportCallbacks());
    }

    @Override
    public void onQuestionsRetrieved(final RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableQuestion> objects) {

        if (objects != null) {
            AiLog.d(this, "onQuestionsRetrieved completed result count:" + Integer.toString(objects.size()));
        }

        // On any failure an empty page is still delivered, with the connectivity message set
        // first, so the list shows that message in place of stale results.
        if (signal != CloudSignals.OK) {
            getAdapter().setNoResultsMessage(R.string.no_network_connectivity,0);
            super.notifyListChanged(retrieveParam, new ArrayList<ParcelableQuestion>());
        } else {
            getAdapter().setNoResultsMessage(R.string.empty_message_no_question,0);
            super.notifyListChanged(retrieveParam, objects);
        }
    }

    /**
     * Draws rows for the list and sends taps on a row's question or answer area to the host's
     * listeners.
     */
    private final class QuestionAdapter extends BaseQuestionAdapter implements LogisticsListeners.OnAnswerUpdatedListener {

        public QuestionAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A non-null view from the base adapter is returned as it is. Only when the base
            // returns null does this code build a question row.
            View result = super.getView(position, convertView, parent);

            if (result != null) {
                return result;
            } else {

                // A recycled row is reused. Every field below is set again on each bind, so no
                // earlier question's content shows through.
                View view = convertView;

                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.question_answer_list_item, parent, false);
                }

                ParcelableQuestion questionAnswerItem = null;
                Object obj = getItem(position);

                if (obj != null) {
                    questionAnswerItem = (ParcelableQuestion) obj;
                }

                // For a missing item the error is logged and the view is returned without binding,
                // so a recycled row keeps its previous content.
                if (questionAnswerItem == null) {
                    AiLog.e(TopicQuestionsFragment.this, "getView() item not found");
                } else {
                    View topicLayout = view.findViewById(R.id.topicRelativeLayout);
                    TextView topicComeFromTextView = (TextView) view.findViewById(R.id.comeFromTextView);
                    TextView topicTextView = (TextView) view.findViewById(R.id.topicTextView);
                    View questionLayout = view.findViewById(R.id.questionRelativeLayout);
                    TextView questionTitleTextView = (TextView) view.findViewById(R.id.questionTitleTextView);
                    TextView rewardTextView = (TextView) view.findViewById(R.id.rewardTextView);
                    View answerLayout = view.findViewById(R.id.answerRelativeLayout);
                    TextView netUpvoteTextView = (TextView) view.findViewById(R.id.netUpvoteTextView);
                    TextView answerSummaryTextView = (TextView) view.findViewById(R.id.answerSummaryTextView);

                    // hide topic
                    topicLayout.setVisibility(View.GONE);
                    topicComeFromTextView.setVisibility(View.INVISIBLE);
                    topicTextView.setVisibility(View.INVISIBLE);

                    // question
                    questionTitleTextView.setText(questionAnswerItem.getText());
                    questionLayout.setOnClickListener(questionClickListener);
                    // The position is stored in the tag, which the click listeners read to find
                    // the question. It is reset on every bind because rows are recycled between
                    // positions.
                    questionLayout.setTag(position);

                    // For example, a reward of 50 shows the reward string followed by "50". A
                    // reward of zero or less hides the field but keeps its space.
                    if (questionAnswerItem.getRewardAmount() > 0) {
                        rewardTextView.setText(getString(R.string.reward)
                                + Integer.toString(questionAnswerItem.getRewardAmount()));
                        rewardTextView.setVisibility(View.VISIBLE);

                        // change the text color for reward claimed and not
                        // claimed
                        if (!questionAnswerItem.isClaimed()) {
                            rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_not_claimed));
                        } else {
                            rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_claimed));
                        }
                    } else {
                        rewardTextView.setVisibility(View.INVISIBLE);
                    }

                    // answer
                    if (questionAnswerItem.getTopAnswers() != null && questionAnswerItem.getTopAnswers().length > 0) {
                        netUpvoteTextView.setText(NumberAbbreviator.format(questionAnswerItem.getTopAnswers()[0].getScore()));

                        //remove img tag in answer summary
                        answerSummaryTextView.setText(StringUtil.replaceNewline(ContentSpannableString
                                .removeAllImgTags(questionAnswerItem.getTopAnswers()[0].getContent())));

                        answerLayout.setOnClickListener(answerClickListener);
                        answerLayout.setTag(position);
                        answerLayout.setVisibility(View.VISIBLE);
                    } else {
                        // With no top answers the answer area is removed from the layout, along
                        // with its click target.
                        answerLayout.setVisibility(View.GONE);
                    }
                }
                return view;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // All rows are disabled, so the list itself takes no row clicks. Taps work only
            // through the question and answer area listeners set in getView.
            return false;
        }

        private final View.OnClickListener questionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position stored in getView and looks the question up again, so the tap
                // acts on the item now at that position.
                int pos = (Integer) view.getTag();
                Object obj = getItem(pos);
                if (obj != null) {
                    ParcelableQuestion question = (ParcelableQuestion) obj;
                    try {
                        // If the host throws IllegalArgumentException, the tap is turned into a
                        // dialog saying the question does not exist.
                        _listener.onSelected(question, (BaseQuestionAdapter) getAdapter());
                    } catch (IllegalArgumentException e) {
                        SimpleAlertDialog.show(TopicQuestionsFragment.this.getActivity(),
                                getString(R.string.question_not_exist));
                    }
                }
            }
        };

        private final View.OnClickListener answerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (Integer) view.getTag();
                Object obj = getItem(pos);
                if (obj != null) {
                    ParcelableQuestion question = (ParcelableQuestion) obj;
                    if (question.getTopAnswers() != null && question.getTopAnswers().length > 0) {
                        try {
                            // The host receives an answer built from the top answer's id alone,
                            // together with this adapter.
                            answerSelectedListener.onSelected(
                                    new ParcelableAnswer(question.getTopAnswers()[0].getId()),
                                    (QuestionAdapter) getAdapter());
                        } catch (IllegalArgumentException e) {
                            SimpleAlertDialog.show(TopicQuestionsFragment.this.getActivity(),
                                    getString(R.string.answer_not_exist));
                        }
                    }
                }
            }
        };

        @Override
        public void onUpdated(boolean isDeleted, ParcelableAnswer answer) {
        }

        @Override
        public int getOrigin() {
            // Identifies this list as the origin when LogisticsManager handles selections coming
            // from it.
            return LogisticsManager.ORIGIN_T_Q_FRAG;
        }
    }
}
