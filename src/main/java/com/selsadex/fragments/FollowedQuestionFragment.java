/*
 * Shows a paged list of system messages about the questions the current user follows. An initial
 * load or a swipe refresh first loads the user's followed questions and caches their ids, then
 * requests system messages filtered by those ids. Any other retrieve type skips the question step
 * and asks for the next message page with the cached ids. Message results, or an empty list on
 * failure, go to the endless-scroll base through notifyListChanged. Row clicks pass a question
 * built from the message's question id to the hosting activity, and question update or delete
 * events patch matching rows through the inner adapter.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selsadex.adapters.SystemMessageAdapter;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.QuestionLoaderListener;
import com.selsadex.cloud.loaders.QuestionLoaderWrapper;
import com.selsadex.cloud.loaders.SystemMessageLoaderListener;
import com.selsadex.cloud.loaders.SystemMessageLoaderWrapper;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ProgressControl;
import com.selsadex.tools.SimpleAlertDialog;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.selsadex.tools.endlessscrollingadapter.RetrieveType;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class FollowedQuestionFragment extends EndlessScrollListFragment<ParcelableSystemMessage>
        implements AdapterView.OnItemClickListener, QuestionLoaderListener.OnQuestionsRetrievedListener,
        SystemMessageLoaderListener.OnSystemMessagesRetrievedListener, LogisticsListeners.OnQuestionUpdatedListener {

    /**
     * Hosting activity, cast in onActivityCreated; receives the question selected in onItemClick.
     */
    private LogisticsListeners.OnQuestionSelectedListener _listener;
    private ProgressControl _progress;

    private QuestionLoaderListener questionLoaderListener;
    private SystemMessageLoaderListener systemMessageLoaderListener;

    /**
     * Ids of the followed questions from the last successful question load, used as the filter for
     * every message page; empty until that first load succeeds.
     */
    private ArrayList<String> followedQuestions = new ArrayList<String>();

    /**
     * The cast relies on onActivityCreated having installed a QuestionAdapter; rows are found
     * through QuestionAdapter.matches, so every message about pq's id is removed or refreshed.
     */
    @Override
    public void onUpdated(boolean deleted, ParcelableQuestion pq) {
        QuestionAdapter adapter = (QuestionAdapter) getAdapter();
        if (deleted)
            adapter.removeItem(pq);
        else
            adapter.updateItem(pq);
    }

    @Override
    public int getOrigin() {
        return LogisticsManager.ORIGIN_FOLLOWED_Q_FRAG;
    }

    /**
     * Page and title go into the argument bundle so they are kept when the framework re-creates
     * the fragment.
     */
    public static FollowedQuestionFragment create(int page, String title) {
        Bundle args = new Bundle();
        args.putInt("FollowedQuestionFragment.page", page);
        args.putString("FollowedQuestionFragment.title", title);
        FollowedQuestionFragment frag = new FollowedQuestionFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_followed_question, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        View v = getView();
        // Without a view there is no list to wire up, so setup stops here, before the base class
        // runs.
        if (v == null) {
            AiLog.e(this, "View is null in onActivityCreated()!");
            return;
        }

        super.onActivityCreated(savedInstanceState);
        _progress = new ProgressControl(getActivity());
        // check if the activity has implemented the listener
        try {
            // A failed cast is rethrown with a message naming the interface the activity lacks.
            _listener = (LogisticsListeners.OnQuestionSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnQuestionSelectedListener!");
        }

        // Listeners are built once and kept if the activity is re-created; they take the
        // application context, which outlives the activity.
        if (systemMessageLoaderListener == null) {
            systemMessageLoaderListener = new SystemMessageLoaderListener (getActivity().getApplicationContext(), this);
        }
        if (questionLoaderListener == null) {
            questionLoaderListener = new QuestionLoaderListener (getActivity().getApplicationContext(), this);
        }

        // When the fragment's view is rebuilt the existing adapter is reset rather than replaced,
        // keeping it the one onUpdated casts.
        if (getAdapter() == null)
            setAdapter(new QuestionAdapter(getActivity()));
        else
            resetAdapter();

        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam) {
        super.retrieveList(retrieveParam);
        AiLog.d(this, "retrieveList skip:" + Integer.toString(retrieveParam.getSkip()) + " type:" + retrieveParam.getType().toString());
        // For example, INITIALIZATION with skip 0 loads questions and then messages, while a
        // load-more request goes straight to messages with the ids already cached.
        if (retrieveParam.getType() == RetrieveType.INITIALIZATION ||
                retrieveParam.getType() == RetrieveType.SWIPE_REFRESH) {
            retrieveFollowedQuestions(retrieveParam);
        } else {
            retrieveSystemMessages(retrieveParam);
        }
    }

    private void retrieveFollowedQuestions (RetrieveParam retrieveParam) {
        Bundle args = new Bundle();
        questionLoaderListener.setRetrieveParam(retrieveParam);
        // The question loader is keyed by the current user's object id.
        args.putString("uid", AVUser.getCurrentUser().getObjectId());
        // restartLoader drops any earlier loader with this id so the new arguments and retrieve
        // param take effect.
        getLoaderManager().restartLoader(QuestionLoaderWrapper.Mode.FOLLOWED_BY_USER, args, questionLoaderListener.createSupportCallbacks());
    }

    private void retrieveSystemMessages (RetrieveParam retrieveParam) {
        Bundle args = new Bundle();
        args.putInt("skip", retrieveParam.getSkip());
        // Skip comes from the request and limit is the page size; with skip 20 and page size 20
        // the loader asks for items 20 to 39.
        args.putInt("limit", getPageSize());
        // The bundle gets a copy, so a later clear of the field by onQuestionsRetrieved cannot
        // change arguments already handed to the loader.
        ArrayList<String> followedQuestions = new ArrayList<String>();
        followedQuestions.addAll(this.followedQuestions);
        args.putStringArrayList("followedQuestions", followedQuestions);
        systemMessageLoaderListener.setRetrieveParam(retrieveParam);
        getLoaderManager().restartLoader(SystemMessageLoaderWrapper.Mode.FOLLOWED_QUESTIONS, args, systemMessageLoaderListener.createSupportCallbacks());
    }

    @Override
    public void onQuestionsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableQuestion> objects) {
        if (objects != null)
            AiLog.d(this, "onQuestionsRetrieved completed result count:" + Integer.toString(objects.size()));
        // On failure the no-connectivity message is set and an empty page is still reported for
        // this param, so the base gets a completion for the request.
        if (signal != CloudSignals.OK) {
            getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
            super.notifyListChanged(param, new ArrayList<ParcelableSystemMessage>());
        } else {
            if (objects != null) {
                // Cached ids are replaced only on success with a non-null list; a null list keeps
                // the previous ids, and the same param is passed on so the messages finish this
                // same refresh.
                followedQuestions.clear();
                for (ParcelableQuestion q: objects) {
                    followedQuestions.add(q.getId());
                }
            }
            retrieveSystemMessages(param);
        }

    }

    @Override
    public void onSystemMessagesRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableSystemMessage> systemMessages) {
        // The result can arrive after the view is gone; in that case it is dropped without
        // notifying the base.
        View v = getView();
        if (v == null) {
            AiLog.wtf(this, "View is null!");
            return;
        }
        if (systemMessages != null)
            AiLog.i(this, "onSystemMessagesRetrieved completed result count:" + Integer.toString(systemMessages.size()));
        if (signal != CloudSignals.OK) {
            getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
            super.notifyListChanged(param, new ArrayList<ParcelableSystemMessage>());
        } else {
            // A successful load clears any earlier no-results message.
            getAdapter().setNoResultsMessage(0,0);
            TextView textView = (TextView) v.findViewById(R.id.noFollowedQuestionsTextView);
            // The empty-state text appears only when a fresh load or refresh returns no messages;
            // an empty later page hides it. On OK the message list is assumed non-null here.
            if ((param.getType() == RetrieveType.SWIPE_REFRESH || param.getType() == RetrieveType.INITIALIZATION)
                    && systemMessages.isEmpty()) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            super.notifyListChanged(param, systemMessages);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress control made in onActivityCreated is released here.
        _progress.destroy();
        _progress = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = getAdapter().getItem(position);
        // A position with no message item is ignored.
        if (obj == null)
            return;
        ParcelableSystemMessage msg = (ParcelableSystemMessage) obj;
        String qid = msg.getQuestionId();
        try {
            // An IllegalArgumentException from the selection path is taken to mean the question id
            // does not exist, and an alert is shown instead.
            _listener.onSelected(new ParcelableQuestion(qid), this);
        } catch (IllegalArgumentException  e) {
            // question id not found
            SimpleAlertDialog.show(getActivity(), getString(R.string.question_not_exist));
        }
    }

    /**
     * Adapter over system messages whose rows are addressed by question: matches picks the rows
     * onUpdated affects, and onItemUpdate copies the new question data into each one.
     */
    class QuestionAdapter extends SystemMessageAdapter<ParcelableQuestion> {
        public QuestionAdapter(Context context) {
            super(context);
        }
        @Override
        protected void onItemUpdate(ParcelableSystemMessage msg, ParcelableQuestion obj) {
            msg.updateQuestion(obj);
        }
        @Override
        public boolean matches(ParcelableSystemMessage msg, ParcelableQuestion obj) {
            return msg.getQuestionId().equals(obj.getId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // A view returned by the base is used as is; otherwise a question_search_item row is
            // inflated or the recycled one is reused.
            if (view != null) return view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.question_search_item, parent,false);
            }
            Object obj = getItem(position);
            ParcelableSystemMessage systemMessage = null;
            if (obj != null)
                systemMessage = (ParcelableSystemMessage) obj;
            // A missing item is logged and the row is returned unfilled.
            if (systemMessage == null) {
                AiLog.e(FollowedQuestionFragment.this, "getView() item not found");
            } else {
                buildView(convertView, systemMessage);
            }
            return convertView;
        }

        private void buildView(View view, ParcelableSystemMessage systemMessage) {
            TextView questionTitleTextView = (TextView) view.findViewById(R.id.q_text);
            TextView rewardTextView = (TextView) view.findViewById(R.id.reward);
            TextView follow = (TextView) view.findViewById(R.id.follow_count);
            TextView answer = (TextView) view.findViewById(R.id.ans_count);
            questionTitleTextView.setText(systemMessage.getQuestionText());
            // A positive reward is shown as the reward label plus the number, e.g. reward 5 gives
            // that label followed by 5, colored by whether it has been claimed; with no reward the
            // view is INVISIBLE so the row keeps its layout.
            if (systemMessage.getQuestionReward() > 0) {
                rewardTextView.setText(getString(R.string.reward) + Integer.toString(systemMessage.getQuestionReward()));
                rewardTextView.setVisibility(View.VISIBLE);

                if (!systemMessage.isQuestionRewardClaimed()) {
                    rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_not_claimed));

                } else {
                    rewardTextView.setTextColor(getResources().getColor(R.color.question_reward_claimed));
                }
            } else {
                rewardTextView.setVisibility(View.INVISIBLE);
            }
            // Counts are put before their labels, e.g. 3 follows shows 3 then the count_follow
            // string.
            follow.setText(systemMessage.getQuestionFollowCount() + getString(R.string.count_follow));
            answer.setText(systemMessage.getAnswerCount() + getString(R.string.count_ans));
        }
    }
}
