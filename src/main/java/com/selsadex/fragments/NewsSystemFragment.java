/*
 * Lists the current user's system messages page by page through the endless-scroll base class.
 * Each row shows a sentence made from the named users, an action phrase and the question text, and
 * a tapped row opens its answer or question. retrieveList sends skip and page size to a loader
 * through SystemMessageLoaderListener. The results come back to onSystemMessagesRetrieved, which
 * passes them to notifyListChanged. When the page becomes visible, the stored unread count is set
 * to zero and the SystemNewsListener set by the owner is told. The host activity must implement
 * both selection listeners, because onActivityCreated casts it to them.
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
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.parcelable.ParcelableSystemMessage.SystemMessageType;
import com.selsadex.tools.DateConverter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.selsadex.tools.endlessscrollingadapter.RetrieveType;

import java.util.ArrayList;
import java.util.List;

/**
 * The system news page of NewsFragment: the current user's system messages. Showing the page
 * marks them read, which clears the unread count that NewsFragment reads.
 */
public class NewsSystemFragment extends EndlessScrollListFragment<ParcelableSystemMessage>
        implements AdapterView.OnItemClickListener, SystemMessageLoaderListener.OnSystemMessagesRetrievedListener {

    public interface SystemNewsListener {
        void onUnreadSystemNewsCountReset();
    }

    /**
     * May stay null if the owner never sets it; setUserVisibleHint checks for that.
     */
    private SystemNewsListener systemNewsListener;
    private SystemMessageLoaderListener systemMessageLoaderListener;
    private LogisticsListeners.OnQuestionSelectedListener questionSelectedListener;
    private LogisticsListeners.OnAnswerSelectedListener answerSelectedListener;

    public void setNewsSystemListener(SystemNewsListener listener) {
        systemNewsListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_system, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the host activity does not implement these listener
        // interfaces.
        questionSelectedListener = (LogisticsListeners.OnQuestionSelectedListener) getActivity();
        answerSelectedListener = (LogisticsListeners.OnAnswerSelectedListener) getActivity();
        systemMessageLoaderListener = new SystemMessageLoaderListener(getActivity().getApplicationContext(), this);
        // When the adapter survives a re-created view, it is reset rather than replaced.
        if (getAdapter() == null) {
            setAdapter(new SystemMessageAdapter(getActivity()));
        } else {
            resetAdapter();
        }
        getListView().setOnItemClickListener(this);
    }

    /**
     * The pager calls this with true when the user turns to this page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may call this before the fragment is attached. getActivity is null then, and
        // the count is left as it is.
        if (isVisibleToUser && getActivity() != null) {
            // apply writes the zero asynchronously, and the listener is told right after the call,
            // not after the write finishes.
            getActivity().getSharedPreferences("unreadStatus", Context.MODE_PRIVATE).edit()
                    .putInt("newsTabSystemNewsUnreadCount", 0).apply();
            if (systemNewsListener != null) {
                systemNewsListener.onUnreadSystemNewsCountReset();
            }
        }
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam) {
        super.retrieveList(retrieveParam);
        Bundle args = new Bundle();
        // The skip comes from the request; the limit is always the page size.
        args.putInt("skip", retrieveParam.getSkip());
        args.putInt("limit", getPageSize());
        // The param is stored in the loader listener so that it comes back with the results and
        // notifyListChanged knows which request they answer.
        systemMessageLoaderListener.setRetrieveParam(retrieveParam);
        // Every page uses the same loader id, and restartLoader sends the new args each time. A
        // new request therefore replaces one that is still pending.
        getLoaderManager().restartLoader(SystemMessageLoaderWrapper.Mode.MY_SYSTEM_MESSAGES, args,
                systemMessageLoaderListener.createSupportCallbacks());
    }

    @Override
    public void onSystemMessagesRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableSystemMessage> systemMessages) {
        // On failure, the no-network message is set and an empty list is passed on, so the base
        // class still finishes the request.
        if (signal != CloudSignals.OK) {
            getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
            systemMessages = new ArrayList<ParcelableSystemMessage>();
        } else {
            getAdapter().setNoResultsMessage(0, 0);
            // Any type other than load-more-on-scroll counts as a first page. The "no messages"
            // text shows only when a first page comes back empty, and any successful page hides
            // it.
            boolean firstPage = param.getType() != RetrieveType.LOAD_MORE_UPON_SCROLLING;
            getView().findViewById(R.id.noSystemMessageTextView).setVisibility(
                    firstPage && systemMessages.isEmpty() ? View.VISIBLE : View.GONE);
        }
        super.notifyListChanged(param, systemMessages);
    }

    /**
     * A row opens the answer it names, or else its question.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item is ignored.
        ParcelableSystemMessage msg = (ParcelableSystemMessage) getAdapter().getItem(position);
        if (msg == null) {
            return;
        }
        // When a message names both an answer and a question, the answer wins.
        if (msg.getAnswerId() != null) {
            answerSelectedListener.onSelected(new ParcelableAnswer(msg.getAnswerId()), null);
        } else if (msg.getQuestionId() != null) {
            questionSelectedListener.onSelected(new ParcelableQuestion(msg.getQuestionId()), null);
        }
    }

    private String actionOf(int type) {
        switch (type) {
            case SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_COMMENT_QUESTION: return getString(R.string.commented_your_question);
            case SystemMessageType.SYSTEM_MESSAGE_TYPE_ANSWER_INVITATION: return getString(R.string.invite_you_to_write_answer);
            case SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_ANSWER: return getString(R.string.answered_your_question);
            case SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_LIKE_ANSWER: return getString(R.string.liked_your_answer);
            case SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_COMMENT_ANSWER: return getString(R.string.commented_your_answer);
            case SystemMessageType.SYSTEM_MESSAGE_TYPE_REPLY_COMMENT: return getString(R.string.mention_you_in_comment);
            case SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_FOLLOW_USER: return getString(R.string.followed_you);
            // An unknown type gives an empty phrase. The row text is then the names plus a
            // trailing space, which the adapter trims.
            default: return "";
        }
    }

    /**
     * "A", "A and B", "A, B and C": the named users, anonymous ones under the anonymous name.
     */
    private String namesOf(ParcelableSystemMessage m) {
        // Up to five users; a null name is skipped, even if that slot's anonymous flag is set.
        String[] names = {m.getUser1FullName(), m.getUser2FullName(), m.getUser3FullName(),
                m.getUser4FullName(), m.getUser5FullName()};
        boolean[] anonymous = {m.isUser1Anonymous(), m.isUser2Anonymous(), m.isUser3Anonymous(),
                m.isUser4Anonymous(), m.isUser5Anonymous()};
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                shown.add(anonymous[i] ? getString(R.string.anonymous_user) : names[i]);
            }
        }
        String text = "";
        for (int i = 0; i < shown.size(); i++) {
            // For shown = [A, B, C]: i=0 adds "A", i=1 is not last and adds ", B", and i=2 is last
            // and adds " and C", giving "A, B and C". One name gives just "A", and no names give
            // "".
            text += (i == 0 ? "" : i == shown.size() - 1 ? " " + getString(R.string.and) + " " : ", ") + shown.get(i);
        }
        return text;
    }

    private final class SystemMessageAdapter extends EndlessScrollAdapter<ParcelableSystemMessage> {
        public SystemMessageAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-null view from the base adapter is returned as it is; only a null result goes
            // on to build a message row.
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                return view;
            }
            // A recycled row is reused, and only a missing one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(CONTEXT).inflate(R.layout.row_system_message, parent, false);
            }
            ParcelableSystemMessage m = (ParcelableSystemMessage) getItem(position);
            // For example: "A and B", a space, the liked-your-answer phrase, then the question
            // text in quotes when there is one.
            String text = namesOf(m) + " " + actionOf(m.getType());
            if (m.getQuestionText() != null) {
                text += " \"" + m.getQuestionText() + "\"";
            }
            ((TextView) convertView.findViewById(R.id.systemMessageTextView)).setText(text.trim());
            ((TextView) convertView.findViewById(R.id.systemMessageDateTextView))
                    .setText(DateConverter.format(CONTEXT, m.getUpdatedAt()));
            return convertView;
        }
    }
}
