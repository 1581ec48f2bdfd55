/*
 * Shows a paged list of system messages about questions in the topics the current user follows.
 * Each row shows a topic label, the question with any reward, and up to three answer summaries. On
 * first load or swipe refresh it loads the user's followed topics, stores their titles, then loads
 * a page of messages filtered by those titles; later pages go straight to the message loader with
 * the stored titles. Loader results come back through the listener callbacks and reach the
 * endless-scroll base class through notifyListChanged. Taps are forwarded to the hosting activity,
 * and question updates from elsewhere patch or remove matching rows.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.adapters.SystemMessageAdapter;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.SystemMessageLoaderListener;
import com.selsadex.cloud.loaders.SystemMessageLoaderWrapper;
import com.selsadex.cloud.loaders.TopicLoaderListener;
import com.selsadex.cloud.loaders.TopicLoaderWrapper;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.ProgressControl;
import com.selsadex.tools.SimpleAlertDialog;
import com.selsadex.tools.StringUtil;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.selsadex.tools.endlessscrollingadapter.RetrieveType;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are ParcelableSystemMessage items. The fragment is both the target of the two loader
 * listeners and a receiver of question and topic update notifications.
 */
public class FollowedTopicFragment extends EndlessScrollListFragment<ParcelableSystemMessage>
        implements TopicLoaderListener.OnTopicsRetrievedListener, SystemMessageLoaderListener.OnSystemMessagesRetrievedListener,
        LogisticsListeners.OnQuestionUpdatedListener, LogisticsListeners.OnTopicUpdatedListener
{
    /**
     * The hosting activity cast to the selection interfaces in onActivityCreated; these stay null
     * until then.
     */
    private LogisticsListeners.OnQuestionSelectedListener _lisQ;
    private LogisticsListeners.OnTopicSelectedListener _lisT;
    private LogisticsListeners.OnAnswerSelectedListener answerSelectedListener;
    /**
     * Titles from the last successful topic load. The message query and the row topic label both
     * read this list.
     */
    private ArrayList<String> followedTopics = new ArrayList<>();
    /**
     * Created in onActivityCreated and destroyed and cleared in onDestroy.
     */
    private ProgressControl _progress;
    /**
     * Both loader listeners are created once and kept when onActivityCreated runs again. Each
     * holds the RetrieveParam of its pending request so the callback can report it back.
     */
    private TopicLoaderListener topicLoaderListener;
    private SystemMessageLoaderListener systemMessageLoaderListener;

    /**
     * Factory that stores page and title in the argument bundle under fragment-prefixed keys.
     */
    public static FollowedTopicFragment create(int page, String title)
    {
        Bundle args = new Bundle();
        args.putInt("FollowedTopicFragment.page", page);
        args.putString("FollowedTopicFragment.title", title);
        FollowedTopicFragment frag = new FollowedTopicFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_followed_topic, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        View v = getView();
        // Without a view the method returns before calling super, so no listeners, progress
        // control or adapter are set up.
        if(v == null)
        {
            AiLog.e(this, "View is null in onActivityCreated()!");
            return;
        }
        super.onActivityCreated(savedInstanceState);
        _progress = new ProgressControl(getActivity());

        // Both casts share one try, so a failure on either reports the message that names both
        // interfaces.
        try
        {
            _lisQ = (LogisticsListeners.OnQuestionSelectedListener)getActivity();
            _lisT = (LogisticsListeners.OnTopicSelectedListener)getActivity();
        }
        catch(ClassCastException ex)
        {
            throw new ClassCastException("Hosting activity must implement both LogisticsListeners.OnQuestionSelectedListener and LogisticsListeners.OnTopicSelectedListener!");
        }

        try
        {
            answerSelectedListener = (LogisticsListeners.OnAnswerSelectedListener) getActivity();
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnAnswerSelectedListener!");
        }

        // The listeners get the application context rather than the activity. The null checks keep
        // existing instances when the fragment outlives a view.
        if (systemMessageLoaderListener == null)
        {
            systemMessageLoaderListener = new SystemMessageLoaderListener(getActivity().getApplicationContext(), this);
        }

        if (topicLoaderListener == null)
        {
            topicLoaderListener = new TopicLoaderListener(getActivity().getApplicationContext(), this);
        }

        // The first run installs a new TopicAdapter; later runs reset the existing adapter instead
        // of replacing it.
        if (this.getAdapter() == null)
        {
            this.setAdapter(new TopicAdapter(getActivity()));
        }
        else
        {
            resetAdapter();
        }
    }

    @Override
    public int getOrigin()
    {
        return LogisticsManager.ORIGIN_FOLLOWED_T_FRAG;
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam)
    {
        // The base class handles the request first; this override only chooses which loader starts
        // the chain.
        super.retrieveList(retrieveParam);
        AiLog.d(this, "retrieveList skip:" + Integer.toString(retrieveParam.getSkip()) + " type:" +
                retrieveParam.getType().toString());

        // Only a full reload re-reads the followed topics. Any other type, such as loading the
        // next page, reuses the titles already stored.
        if (retrieveParam.getType() == RetrieveType.INITIALIZATION || retrieveParam.getType() == RetrieveType.SWIPE_REFRESH)
        {
            retrieveFollowedTopics(retrieveParam);
        }
        else
        {
            retrieveSystemMessages(retrieveParam);
        }
    }

    private void retrieveFollowedTopics(RetrieveParam retrieveParam)
    {
        Bundle args = new Bundle();
        // The param must be stored on the listener before the loader starts, because
        // onTopicsRetrieved receives it from there.
        topicLoaderListener.setRetrieveParam(retrieveParam);
        // Requires a logged-in user, since the user's object id is the query key.
        args.putString("uid", AVUser.getCurrentUser().getObjectId());
        // restartLoader drops any earlier loader with this id, so each refresh runs a new query
        // instead of returning cached data.
        getLoaderManager().restartLoader(TopicLoaderWrapper.Mode.FOLLOWED_TOPICS, args,
                topicLoaderListener.createSupportCallbacks());
    }

    private void retrieveSystemMessages(RetrieveParam retrieveParam)
    {
        Bundle args = new Bundle();
        // Paging comes from the base class: skip from the request and limit from the page size.
        args.putInt("skip", retrieveParam.getSkip());
        args.putInt("limit", getPageSize());
        // The loader gets its own copy of the titles, so later changes to the field do not alter
        // an in-flight query.
        ArrayList<String> followedTopics = new ArrayList<>();
        followedTopics.addAll(this.followedTopics);
        args.putStringArrayList("followedTopics", followedTopics);
        systemMessageLoaderListener.setRetrieveParam(retrieveParam);
        getLoaderManager().restartLoader(SystemMessageLoaderWrapper.Mode.FOLLOWED_TOPICS, args,
                systemMessageLoaderListener.createSupportCallbacks());
    }

    @Override
    public void onTopicsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableTopic> objects)
    {
        if (objects != null)
            AiLog.d(this, "onTopicsRetrieved completed result count:" + Integer.toString(objects.size()));

        // On any non-OK signal the no-network message is shown. An empty list is handed to the
        // base class so the refresh still completes, and no messages are requested.
        if (signal != CloudSignals.OK)
        {
            this.getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
            super.notifyListChanged(param, new ArrayList<ParcelableSystemMessage>());
            return;
        }

        // A null list with an OK signal keeps the previous titles. An empty list clears them, and
        // the messages are still requested.
        if (objects != null)
        {
            followedTopics.clear();
            for (ParcelableTopic topic : objects)
            {
                followedTopics.add(topic.getTitle());
            }
        }

        // Passing the same param on means the message results are reported as INITIALIZATION or
        // SWIPE_REFRESH, which lets the empty-state check below recognise a first page.
        retrieveSystemMessages(param);
    }

    @Override
    public void onSystemMessagesRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableSystemMessage> systemMessages)
    {
        // The callback can arrive after the view is gone; the result is then dropped without
        // notifying the base class.
        View v = getView();
        if(v == null)
        {
            AiLog.wtf(this, "View is null!");
            return;
        }

        if (systemMessages != null)
            AiLog.i(this, "onSystemMessagesRetrieved completed result count:" + Integer.toString(systemMessages.size()));

        if (signal != CloudSignals.OK)
        {
            this.getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
            super.notifyListChanged(param, new ArrayList<ParcelableSystemMessage>());
            return;
        }

        // Clears any earlier no-network message once a load succeeds.
        this.getAdapter().setNoResultsMessage(0, 0);

        TextView textView = (TextView)v.findViewById(R.id.noFollowedTopicsTextView);
        // The "no followed topics" text appears only when a first page or refresh returns nothing.
        // An empty later page means the end of the list and hides the text.
        if ((param.getType() == RetrieveType.SWIPE_REFRESH || param.getType() == RetrieveType.INITIALIZATION) &&
                systemMessages.isEmpty())
        {
            textView.setVisibility(View.VISIBLE);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }

        super.notifyListChanged(param, systemMessages);
    }

    @Override
    public void onUpdated(boolean deleted, ParcelableQuestion pq)
    {
        // The adapter was installed as a TopicAdapter in onActivityCreated. removeItem and
        // updateItem find rows through matches, which compares question ids.
        TopicAdapter adapter = (TopicAdapter)this.getAdapter();
        if (deleted)
        {
            adapter.removeItem(pq);
        }
        else
        {
            adapter.updateItem(pq);
        }
        // Explicit refresh so the edited or removed row is redrawn at once.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdated(boolean deleted, ParcelableTopic pt)
    {
        // Do nothing for Topic-update
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        _progress.destroy();
        _progress = null;
    }


    /**
     * A non-static inner class, so rows read the fragment's followedTopics and selection listeners
     * directly. The four click listeners are shared by all rows and find their row through the
     * view tag.
     */
    private final class TopicAdapter extends SystemMessageAdapter<ParcelableQuestion>
    {
        public TopicAdapter(Context context)
        {
            super(context);
        }

        @Override
        protected void onItemUpdate(ParcelableSystemMessage entry, ParcelableQuestion item)
        {
            // Applies an updated question to the matching row's message.
            entry.updateQuestion(item);
        }

        @Override
        public boolean matches(ParcelableSystemMessage entry, ParcelableQuestion item)
        {
            // A row matches an updated question when the message's question id equals the
            // question's id.
            return entry.getQuestionId().equals(item.getId());
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Prevent the entire row to respond to clicks so manually use each TextView to capture touches
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // When the base adapter supplies a view for this position, it is returned unchanged.
            // Only a null result leads to binding a normal message row.
            View listItem = super.getView(position, convertView, parent);
            if(listItem != null)
                return listItem;

            // A recycled row is reused as is; every field is rebound below, so no stale content
            // survives.
            listItem = convertView;
            if(listItem == null)
            {
                LayoutInflater mInflater = (LayoutInflater)CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItem = mInflater.inflate(R.layout.question_answer_list_item, parent, false);
            }

            Object obj = getItem(position);
            ParcelableSystemMessage systemMessage = null;
            if (obj != null)
            {
                systemMessage = (ParcelableSystemMessage)obj;
            }
            // A missing item is logged and the unbound row is returned.
            if (systemMessage == null)
            {
                AiLog.e(FollowedTopicFragment.this, "getView() item not found");
            }
            else
            {
                buildView(listItem, position, systemMessage);
            }

            return listItem;
        }

        /**
         * Fills one row from a message: the topic label, the question and reward, and three answer
         * slots. Each clickable part stores the position for the shared listeners.
         */
        private void buildView(View view, int position, ParcelableSystemMessage msg)
        {
            // Get all widgets
            final TextView topicTextView = (TextView)view.findViewById(R.id.topicTextView);
            View questionLayout = view.findViewById(R.id.questionRelativeLayout);
            TextView questionTitleTextView = (TextView)view.findViewById(R.id.questionTitleTextView);
            TextView rewardTextView = (TextView)view.findViewById(R.id.rewardTextView);
            View answerLayout = view.findViewById(R.id.answerRelativeLayout);
            TextView netUpvoteTextView = (TextView)view.findViewById(R.id.netUpvoteTextView);
            TextView answerSummaryTextView = (TextView)view.findViewById(R.id.answerSummaryTextView);
            View answer2Layout = view.findViewById(R.id.answer2RelativeLayout);
            TextView netUpvote2TextView = (TextView)view.findViewById(R.id.netUpvote2TextView);
            TextView answer2SummaryTextView = (TextView)view.findViewById(R.id.answer2SummaryTextView);
            View answer3Layout = view.findViewById(R.id.answer3RelativeLayout);
            TextView netUpvote3TextView = (TextView)view.findViewById(R.id.netUpvote3TextView);
            TextView answer3SummaryTextView = (TextView)view.findViewById(R.id.answer3SummaryTextView);

            // Build the view by content
            if (!msg.getTopics().isEmpty())
            {
                // The label is the first of the message's topics that the user follows, or empty
                // when none match.
                topicTextView.setText(getFirstFollowedTopicIn(msg.getTopics()));
            }
            else
            {
                topicTextView.setText("");
            }
            topicTextView.setClickable(true);
            // The click reads the label text at click time and sends a topic with an empty id and
            // only its title set. An empty label still fires with an empty title.
            topicTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String topicTitle = topicTextView.getText().toString();
                    ParcelableTopic topic = new ParcelableTopic("");
                    topic.setTitle(topicTitle);
                    _lisT.onSelected(topic, FollowedTopicFragment.this);
                }
            });
            questionTitleTextView.setText(msg.getQuestionText());

            questionLayout.setOnClickListener(questionClickListener);
            // The tag is reset on every bind because recycled rows change position; the shared
            // listener would otherwise open the wrong question.
            questionLayout.setTag(Integer.valueOf(position));
            // Only a positive reward is shown, coloured by its claimed state. Zero hides the text
            // but keeps its space, since it is INVISIBLE rather than GONE.
            if (msg.getQuestionReward() > 0)
            {
                rewardTextView.setText(getString(R.string.reward) + Integer.toString(msg.getQuestionReward()));
                rewardTextView.setVisibility(View.VISIBLE);
                if (!msg.isQuestionRewardClaimed())
                {
                    rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_not_claimed));
                }
                else
                {
                    rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_claimed));
                }
            }
            else
            {
                rewardTextView.setVisibility(View.INVISIBLE);
            }

            // The three calls differ only in which answer fields, views and listener they use. A
            // message with one answer shows slot one and hides slots two and three.
            buildAnswerLayout(msg.getType(), msg.getAnswerId(), msg.getAnswerContent(),
                    msg.getAnswerScore(), answerLayout, netUpvoteTextView, answerSummaryTextView,
                    answerClickListener, position);

            buildAnswerLayout(msg.getType(), msg.getAnswer2Id(), msg.getAnswer2Content(),
                    msg.getAnswer2Score(), answer2Layout, netUpvote2TextView, answer2SummaryTextView,
                    answer2ClickListener, position);

            buildAnswerLayout(msg.getType(), msg.getAnswer3Id(), msg.getAnswer3Content(),
                    msg.getAnswer3Score(), answer3Layout, netUpvote3TextView, answer3SummaryTextView,
                    answer3ClickListener, position);
        }

        private void buildAnswerLayout(int systemMessageType, String answerId, String answerContent,
                                       int answerScore, View answerLayout, TextView netUpvoteTextView,
                                       TextView answerSummaryTextView, View.OnClickListener listener, int position)
        {
            // A slot is hidden when its id is null or its content is null or empty. Such a slot
            // keeps whatever listener and tag it had before.
            if (answerId == null || answerContent == null || answerContent.isEmpty())
            {
                answerLayout.setVisibility(View.GONE);
            }
            else
            {
                // Image tags are stripped and newlines replaced so the summary fits one text view.
                // The score is shown in abbreviated form by NumberAbbreviator.
                String summary = ContentSpannableString.removeAllImgTags(answerContent);
                answerSummaryTextView.setText(StringUtil.replaceNewline(summary));
                answerLayout.setVisibility(View.VISIBLE);
                netUpvoteTextView.setText(NumberAbbreviator.format(answerScore));

                // All three calls here pass a listener; the null check only matters for other
                // callers.
                if (listener != null)
                {
                    answerLayout.setOnClickListener(listener);
                    answerLayout.setTag(Integer.valueOf(position));
                }
            }
        }

        /**
         * Opens the first answer of the tapped row. An IllegalArgumentException while building or
         * opening the answer becomes an alert instead of a crash.
         */
        private final View.OnClickListener answerClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = ((Integer) v.getTag()).intValue();
                Object obj = getItem(position);
                if (obj != null)
                {
                    ParcelableSystemMessage msg = (ParcelableSystemMessage) obj;
                    try
                    {
                        answerSelectedListener.onSelected(new ParcelableAnswer(msg.getAnswerId()), null);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        SimpleAlertDialog.show(getActivity(), getString(R.string.answer_not_exist));
                    }
                }
            }
        };

        /**
         * Same as the first-answer listener but uses the second answer's id.
         */
        private final View.OnClickListener answer2ClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = ((Integer) v.getTag()).intValue();
                Object obj = getItem(position);
                if (obj != null)
                {
                    ParcelableSystemMessage msg = (ParcelableSystemMessage) obj;
                    try
                    {
                        answerSelectedListener.onSelected(new ParcelableAnswer(msg.getAnswer2Id()), null);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        SimpleAlertDialog.show(getActivity(), getString(R.string.answer_not_exist));
                    }
                }
            }
        };

        /**
         * Same as the first-answer listener but uses the third answer's id.
         */
        private final View.OnClickListener answer3ClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = ((Integer) v.getTag()).intValue();
                Object obj = getItem(position);
                if (obj != null)
                {
                    ParcelableSystemMessage msg = (ParcelableSystemMessage) obj;
                    try
                    {
                        answerSelectedListener.onSelected(new ParcelableAnswer(msg.getAnswer3Id()), null);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        SimpleAlertDialog.show(getActivity(), getString(R.string.answer_not_exist));
                    }
                }
            }
        };

        /**
         * Opens the tapped row's question with the fragment as the source. An
         * IllegalArgumentException becomes a "question not exist" alert.
         */
        private final View.OnClickListener questionClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = ((Integer)v.getTag()).intValue();
                Object obj = getItem(position);
                if (obj != null)
                {
                    ParcelableSystemMessage msg = (ParcelableSystemMessage) obj;
                    String qid = msg.getQuestionId();

                    // Here the log tag object is the anonymous listener, unlike the fragment used
                    // by other log calls.
                    AiLog.d(this, "Selected question ID: " + qid);

                    try
                    {
                        _lisQ.onSelected(new ParcelableQuestion(qid), FollowedTopicFragment.this);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        SimpleAlertDialog.show(getActivity(), getString(R.string.question_not_exist));
                    }
                }
            }
        };

        /**
         * Keeps the message's topic order: for topics ["A","B"] with followed titles ["B","A"], it
         * returns "A". Each lookup is a linear contains on the followed list.
         */
        private String getFirstFollowedTopicIn(List<String> topics)
        {
            if (topics == null)
                return "";

            for (String topic :
                    topics)
            {
                if (followedTopics.contains(topic))
                    return topic;
            }

            return "";
        }
    }
}
