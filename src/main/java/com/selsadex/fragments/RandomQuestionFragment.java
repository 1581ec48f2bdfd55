/*
 * Shows one page of questions taken from a random offset in the cloud question set, re-sortable
 * from a spinner, where each row links to its topic, its question and its top answer. retrieveList
 * first asks the cloud for the total question count, then picks a random skip below it and
 * restarts a loader. The loader's callbacks return through onQuestionsRetrieved, which hands the
 * list to the endless-scroll base with the comparator chosen by currentSortOption.
 * onActivityCreated must run before any retrieval, because it creates _callbacks, progress and the
 * adapter, and it binds the host activity as the three selection listeners.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsadex.adapters.BaseQuestionAdapter;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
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
import com.selsadex.tools.SimpleProgressControl;
import com.selsadex.tools.StringUtil;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.selsadex.tools.endlessscrollingadapter.RetrieveType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class RandomQuestionFragment extends EndlessScrollListFragment<ParcelableQuestion>
        implements AdapterView.OnItemSelectedListener, QuestionLoaderListener.OnQuestionsRetrievedListener,
        LogisticsListeners.OnTopicUpdatedListener {
    /**
     * Set in onActivityCreated from the host activity; the row click listeners in
     * RandomQuestionAdapter call these, so they are null until that method has run.
     */
    private LogisticsListeners.OnQuestionSelectedListener   _lisQ;
    private LogisticsListeners.OnTopicSelectedListener      _lisT;
    private LogisticsListeners.OnAnswerSelectedListener answerSelectedListener;
    /**
     * Bridge to the loader; retrieveList stores the current RetrieveParam in it before each
     * restartLoader so the results come back tagged with that request.
     */
    private QuestionLoaderListener _callbacks;
    /**
     * Label of the selected spinner entry; getComparator matches it against the
     * question_sort_options array by position.
     */
    private String currentSortOption;
    private SimpleProgressControl progress;

    @Override
    public int getOrigin() {
        return LogisticsManager.ORIGIN_RANDOM_Q_FRAG;
    }

    /**
     * Newest first: negating the natural order of createdAt puts the later date ahead.
     */
    private final Comparator<ParcelableQuestion> newestQuestionComparator = new Comparator<ParcelableQuestion>() {
        @Override
        public int compare(ParcelableQuestion lhs, ParcelableQuestion rhs) {
            return lhs.getCreatedAt().compareTo(rhs.getCreatedAt()) * -1;
        }
    };

    /**
     * Highest reward first; for rewards 5 and 20, compareTo gives -1 and negation gives 1, so 20
     * sorts before 5.
     */
    private final Comparator<ParcelableQuestion> highestRewardQuestionComparator = new Comparator<ParcelableQuestion>() {
        @Override
        public int compare(ParcelableQuestion lhs, ParcelableQuestion rhs) {
            Integer reward1 = lhs.getRewardAmount();
            Integer reward2 = rhs.getRewardAmount();
            return reward1.compareTo(reward2) * -1;
        }
    };

    /**
     * Most total answer upvotes first, using the same negation as the other comparators.
     */
    private final Comparator<ParcelableQuestion> mostLikeQuestionComparator = new Comparator<ParcelableQuestion>() {
        @Override
        public int compare(ParcelableQuestion lhs, ParcelableQuestion rhs) {
            Integer upvote1 = lhs.getAllAnswerUpvote();
            Integer upvote2 = rhs.getAllAnswerUpvote();
            return upvote1.compareTo(upvote2) * -1;
        }
    };

    /**
     * Stores page and title in the arguments bundle under class-prefixed keys; nothing in this
     * class reads them back.
     */
    public static RandomQuestionFragment create(int page, String title) {
        Bundle args = new Bundle();
        args.putInt("RandomQuestionFragment.page", page);
        args.putString("RandomQuestionFragment.title", title);
        RandomQuestionFragment frag = new RandomQuestionFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default is the first sort option, which getComparator maps to newest-first.
        currentSortOption = getResources().getStringArray(R.array.question_sort_options)[0];
        // Turns off the base class's endless scrolling, so each retrieval delivers one random page
        // rather than appending more on scroll.
        setDisableEndlessScroll(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_random_question, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        View v = getView();
        // With no view it logs and returns before super.onActivityCreated, so _callbacks,
        // progress, the adapter and the listeners all stay unset.
        if (v == null) {
            AiLog.e(this, "View is null in onActivityCreated()!");
            return;
        }
        super.onActivityCreated(savedInstanceState);
        // Built with the application context and with this fragment as the receiver of
        // onQuestionsRetrieved.
        _callbacks = new QuestionLoaderListener(getActivity().getApplicationContext(), this);

        Spinner spinner = (Spinner) getView().findViewById(R.id.randomQuestionSortSpinner);
        progress = new SimpleProgressControl((ProgressBar) getView().findViewById(R.id.progress));
        // The bar starts hidden; retrieveList shows it again only for an initialization load.
        progress.dismiss();

        ArrayAdapter<CharSequence> sortOptionAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.question_sort_options, android.R.layout.simple_spinner_item);
        sortOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(sortOptionAdapter);
        // Selecting an option calls onItemSelected, which re-sorts the rows already loaded without
        // fetching again.
        spinner.setOnItemSelectedListener(this);

        // A surviving adapter is reset and reused; a new RandomQuestionAdapter is made only when
        // none exists.
        if (getAdapter() == null) {
            setAdapter(new RandomQuestionAdapter(getActivity()));
        } else {
            resetAdapter();
        }
        // The host activity must implement both the question and the topic selection listeners; a
        // failed cast is rethrown with a message naming the activity.
        try {
            _lisQ = (LogisticsListeners.OnQuestionSelectedListener) getActivity();
            _lisT = (LogisticsListeners.OnTopicSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity " + getActivity() + " must implement both LogisticsListeners.OnQuestionSelectedListener and LogisticsListeners.OnTopicSelectedListener!");
        }
        // The activity must also implement the answer listener, which answerClickListener uses.
        try {
            answerSelectedListener = (LogisticsListeners.OnAnswerSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnAnswerSelectedListener!");
        }
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam) {
        super.retrieveList(retrieveParam);
        AiLog.d(this, "retrieveList skip:" + Integer.toString(retrieveParam.getSkip()) + " type:" + retrieveParam.getType().toString());
        // Only the first load shows the progress bar; other retrieve types load without it.
        if (retrieveParam.getType() == RetrieveType.INITIALIZATION) {
            progress.show();
        }
        // The fetch takes two steps: it counts first so that the random offset falls inside the
        // question set.
        CloudServices.get().QA.getQuestionCount(new CloudEventListeners.OnCountedListener() {
            @Override
            public void onCounted(CloudSignals signal, int count) {
                // When the count fails or is zero, an empty list is reported directly, so
                // onQuestionsRetrieved still dismisses progress and sets the right empty message.
                if (signal != CloudSignals.OK) {
                    onQuestionsRetrieved(retrieveParam, signal, new ArrayList<ParcelableQuestion>());
                } else {
                    if (count == 0) {
                        onQuestionsRetrieved(retrieveParam, signal, new ArrayList<ParcelableQuestion>());
                    } else {
                        Random random = new Random();
                        // nextInt(count) yields 0 to count-1; with count 50 and a page size of 10,
                        // a skip of 47 asks for questions 47 to 56, and only 3 of those exist, so
                        // the page can be short.
                        int randomSkip = random.nextInt(count);
                        AiLog.d(this, "retrieveList randomSkip:" + Integer.toString(randomSkip) + " totalQuestionCount:" + Integer.toString(count));
                        Bundle args = new Bundle();
                        args.putInt("skip", randomSkip);
                        args.putInt("limit", getPageSize());
                        // The loader pages in newest order; the order shown on screen is then set
                        // by getComparator in onQuestionsRetrieved.
                        args.putInt("order", QuestionLoaderWrapper.Order.NEWEST);
                        // The param must be stored before restartLoader so the callbacks report
                        // results against this request.
                        _callbacks.setRetrieveParam(retrieveParam);
                        // restartLoader replaces any load already running under this mode id with
                        // one using the new random skip.
                        getLoaderManager().restartLoader(QuestionLoaderWrapper.Mode.DEFAULT, args,
                                _callbacks.createSupportCallbacks());
                    }
                }
            }
        });
    }

    @Override
    public void onQuestionsRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableQuestion> objects) {
        // Dismissed first so that the bar hides on both success and failure.
        progress.dismiss();
        if (objects != null) {
            AiLog.d(this, "onQuestionsRetrieved completed result count:" + Integer.toString(objects.size()));
        }
        // On failure the list is replaced by an empty one under a no-connectivity message; on
        // success the received objects are shown, with a no-questions message if the list is
        // empty.
        if (signal != CloudSignals.OK) {
            getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
            super.notifyListChanged(retrieveParam, new ArrayList<ParcelableQuestion>(), getComparator());
        } else {
            getAdapter().setNoResultsMessage(R.string.empty_message_no_question, 0);
            super.notifyListChanged(retrieveParam, objects, getComparator());
        }
    }

    /**
     * Maps the selected label by its index in the resource array: 0 gives newest, 1 gives reward
     * and 2 gives upvotes; any other label gives null, which onItemSelected treats as leaving the
     * order unchanged.
     */
    private Comparator<ParcelableQuestion> getComparator() {
        String[] options = getResources().getStringArray(R.array.question_sort_options);
        return currentSortOption.equals(options[0]) ? newestQuestionComparator :
               currentSortOption.equals(options[1]) ? highestRewardQuestionComparator :
               currentSortOption.equals(options[2]) ? mostLikeQuestionComparator :
               null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        currentSortOption = (String) parent.getItemAtPosition(pos);
        Comparator<ParcelableQuestion> comparator = getComparator();
        if (comparator != null) {
            getAdapter().sortList(comparator);
        }
        // Notifies even when no comparator matched, so the list still redraws.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Row adapter that builds a question_answer_list_item row whenever the BaseQuestionAdapter
     * view is null.
     */
    private final class RandomQuestionAdapter extends BaseQuestionAdapter {
        public RandomQuestionAdapter(Context context) {
            super(context, true, 0);
        }

        @Override
        public int getOrigin() {
            return LogisticsManager.ORIGIN_RANDOM_Q_FRAG;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-null view from BaseQuestionAdapter is returned as is; a question row is bound
            // below only when that result is null.
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                return view;
            } else {
                // A recycled row is rebound in place; a new one is inflated only when there is
                // none to reuse.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.question_answer_list_item, parent, false);
                }

                Object obj = getItem(position);
                ParcelableQuestion questionAnswerItem = null;
                if (obj != null) {
                    questionAnswerItem = (ParcelableQuestion) obj;
                }
                if (questionAnswerItem == null) {
                    AiLog.e(RandomQuestionFragment.this,"getView() item not found");
                } else {
                    TextView topicTextView = (TextView) convertView.findViewById(R.id.topicTextView);
                    View questionLayout = convertView.findViewById(R.id.questionRelativeLayout);
                    TextView questionTitleTextView = (TextView) convertView.findViewById(R.id.questionTitleTextView);
                    TextView rewardTextView = (TextView) convertView.findViewById(R.id.rewardTextView);
                    View answerLayout = convertView.findViewById(R.id.answerRelativeLayout);
                    TextView netUpvoteTextView = (TextView) convertView.findViewById(R.id.netUpvoteTextView);
                    TextView answerSummaryTextView = (TextView) convertView.findViewById(R.id.answerSummaryTextView);

                    // The first tag is shown as the topic; with no tags the text is cleared so a
                    // recycled row keeps no old topic.
                    if (!questionAnswerItem.getTags().isEmpty()) {
                        topicTextView.setText(questionAnswerItem.getTags().get(0));
                    } else {
                        topicTextView.setText("");
                    }
                    topicTextView.setClickable(true);
                    // The click reads the shown text and passes a topic carrying only that title
                    // to the topic listener.
                    topicTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String topicTitle = topicTextView.getText().toString();
                            ParcelableTopic parcelableTopic = new ParcelableTopic("");
                            parcelableTopic.setTitle(topicTitle);
                            _lisT.onSelected(parcelableTopic, RandomQuestionFragment.this);
                        }
                    });
                    questionTitleTextView.setText(questionAnswerItem.getText());
                    questionLayout.setOnClickListener(questionClickListener);
                    // The position is stored as the tag so the one shared questionClickListener
                    // can find the item.
                    questionLayout.setTag(Integer.valueOf(position));

                    // A reward is shown only when it is positive, coloured by its claimed state;
                    // otherwise the view is made INVISIBLE, which keeps its space in the layout.
                    if (questionAnswerItem.getRewardAmount() > 0) {
                        rewardTextView.setText(getString(R.string.reward) + Integer.toString(questionAnswerItem.getRewardAmount()));
                        rewardTextView.setVisibility(View.VISIBLE);

                        if (!questionAnswerItem.isClaimed()) {
                            rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_not_claimed));
                        } else {
                            rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_claimed));
                        }
                    } else {
                        rewardTextView.setVisibility(View.INVISIBLE);
                    }

                    // Only the first top answer is summarised: its score is abbreviated, and its
                    // content has image tags removed and newlines replaced; with no answers the
                    // block is GONE and takes no space.
                    if (questionAnswerItem.getTopAnswers() != null && questionAnswerItem.getTopAnswers().length > 0) {
                        String netUpVote = NumberAbbreviator.format(questionAnswerItem.getTopAnswers()[0].getScore());
                        netUpvoteTextView.setText(netUpVote);
                        answerSummaryTextView.setText(StringUtil.replaceNewline(
                                ContentSpannableString.removeAllImgTags(questionAnswerItem.getTopAnswers()[0].getContent())));
                        answerLayout.setOnClickListener(answerClickListener);
                        answerLayout.setTag(Integer.valueOf(position));
                        answerLayout.setVisibility(View.VISIBLE);
                    } else {
                        answerLayout.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // All rows report disabled, so list-level item clicks are off and only the per-view
            // listeners respond.
            return false;
        }

        /**
         * Finds the item from the position tag and opens its first top answer by id; an
         * IllegalArgumentException from the listener becomes an answer_not_exist alert.
         */
        private final View.OnClickListener answerClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                final Object obj = getItem(position);
                if (obj != null) {
                    ParcelableQuestion question = (ParcelableQuestion) obj;
                    if(question.getTopAnswers() != null && question.getTopAnswers().length > 0) {
                        try {
                            answerSelectedListener.onSelected(new ParcelableAnswer(question.getTopAnswers()[0].getId()), null);
                        }
                        catch(IllegalArgumentException e) {
                            SimpleAlertDialog.show(getActivity(), getString(R.string.answer_not_exist));
                        }
                    }
                }
            }
        };

        /**
         * Passes the question and the fragment's adapter to the question listener; an
         * IllegalArgumentException becomes a question_not_exist alert.
         */
        private final View.OnClickListener questionClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                final Object obj = getItem(position);
                if (obj != null) {
                    ParcelableQuestion question = (ParcelableQuestion) obj;
                    try {
                        _lisQ.onSelected(question, (BaseQuestionAdapter) RandomQuestionFragment.this.getAdapter());
                    }
                    catch(IllegalArgumentException e) {
                        SimpleAlertDialog.show(getActivity(), getString(R.string.question_not_exist));
                    }
                }
            }
        };
    }

    /**
     * Topic updates are received but cause no change to this list.
     */
    @Override
    public void onUpdated(boolean deleted, ParcelableTopic pt) {

    }
}
