/*
 * Shows the user's chat rooms with avatars, last messages and unread badges, plus a state view
 * shown while the IM login runs, rooms are fetched or the chat connection is down. On activity
 * creation the fragment registers with the ChatManager singleton for connection and message-count
 * callbacks, builds the list and starts the IM login. While resumed, it listens on EventBus for
 * message events. The total unread count is recomputed on every room fetch, raised by each
 * message-count callback, and pushed to the hosting MainPageActivity. The host must also implement
 * OnUserSelectedListener, which receives avatar clicks.
 */
package com.selsadex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.selsadex.AiApp;
import com.selsadex.activities.MainPageActivity;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.chat.CacheService;
import com.selsadex.cloud.chat.ChatRoomActivity;
import com.selsadex.cloud.chat.ConversationManager;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.RetryHelper;
import com.selsadex.tools.RoundedImageView;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.ConversationHelper;
import com.avoscloud.leanchatlib.controller.MessageHelper;
import com.avoscloud.leanchatlib.model.ConversationType;
import com.avoscloud.leanchatlib.model.MessageEvent;
import com.avoscloud.leanchatlib.model.Room;
import com.avoscloud.leanchatlib.view.BaseListAdapter;
import com.avoscloud.leanchatlib.view.BaseListView;
import com.avoscloud.leanchatlib.view.ViewHolder;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatListFragment extends Fragment implements ChatManager.ConnectionListener,
        LogisticsListeners.OnUserUpdatedListener, ChatManager.MessageCountListener {

    @Bind(R.id.convList)
    BaseListView<Room> listView;

    @Bind(R.id.im_client_state_view)
    View imClientStateView;

    private ConversationManager conversationManager;
    private EventBus eventBus;
    private boolean hidden;
    /**
     * The hosting activity, cast in onActivityCreated; the adapter calls it when a one-to-one
     * room's avatar is clicked.
     */
    private LogisticsListeners.OnUserSelectedListener listener;
    /**
     * Unread total shown by the host. Each room fetch overwrites it with the sum over all rooms,
     * and onUnreadCountIncremented adds one between fetches.
     */
    private int chatUnreadCount = 0;
    /**
     * Written by setLoading, which can run on the list's background fetch, and read by loader on
     * the UI thread.
     */
    private boolean _loading = false;

    private void setLoading(boolean loading) {
        // The flag is stored before posting, so the runnable applies the newest value even if
        // several posts are queued.
        _loading = loading;
        // A fragment that has left its activity has no state view to show.
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(loader);
    }

    /**
     * One shared runnable that reads _loading when it runs rather than when it is posted, so two
     * quick calls both end with the latest state shown.
     */
    private Runnable loader = new Runnable() {

        @Override
        public void run() {
            ChatListFragment.this.imClientStateView.setVisibility(_loading ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Order matters here: conversationManager must be set before initView, whose fetch uses it.
     * onConnectionChanged then shows the current connection state. The login starts last, once the
     * host has been checked.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        eventBus = EventBus.getDefault();
        conversationManager = ConversationManager.getInstance();
        ChatManager.get().setConnectionListener(this);
        ChatManager.get().setMessageCountListener(this);
        initView();
        onConnectionChanged(ChatManager.get().isConnect());

        try {
            // A host that lacks the listener interface makes this cast fail, and the exception is
            // rethrown with a readable message.
            listener = (LogisticsListeners.OnUserSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnTopicSelectedListener.");
        }

        initIM();
    }

    /**
     * Shows the state view and logs in with the application context. When the callback arrives,
     * the view is hidden. OK and already-logged-in only write a log line. Any other signal opens a
     * retry prompt whose retry calls initIM again, starting the same cycle.
     */
    private void initIM() {
        setLoading(true);
        CloudServices.get().IM.login(getActivity().getApplicationContext(), new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                setLoading(false);
                switch (signal) {
                    case OK:
                        AiLog.d(ChatListFragment.this, "Logged in IM from ChatListFragment.initIM()");
                        break;

                    case IM_ALREADY_LOGGED_IN:
                        AiLog.d(ChatListFragment.this, "Already logged in.");
                        break;

                    default:
                        RetryHelper.show(getActivity(), false, new RetryHelper.RetryListener() {
                            @Override
                            public void retry() {
                                initIM();
                            }
                        });
                        break;

                }
            }
        });
    }

    /*
     * Initialize the listView
     */
    private void initView() {
        listView.init(new BaseListView.DataFactory<Room>() {

            @Override
            public List<Room> getDatasInBackground(int skip, int limit, List<Room> currentDatas) throws Exception {
                setLoading(true);
                List<Room> rooms;
                try {
                    rooms = conversationManager.fetchRooms();
                } finally {
                    setLoading(false);
                }
                // For example, rooms with 2, 0 and 3 unread messages give 5. This replaces
                // chatUnreadCount on the UI thread, and the post is skipped once the fragment has
                // no activity.
                final int unreadCountFinal = computeTotalUnreadCount(rooms);
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUnreadCountRetrieved(unreadCountFinal);
                    }
                });
                return rooms;
            }
        }, new RoomListAdapter(getActivity()));
        listView.setItemListener(new BaseListView.ItemListener<Room>() {

            @Override
            public void onItemSelected(Room item) {
                // Tapping a row opens the chat screen for that room's conversation.
                ChatRoomActivity.chatByConversation(getActivity(),
                        item.getConversation());
            }
        });
        listView.setToastIfEmpty(false);
        listView.setPullLoadEnable(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Kept so that onResume and onEvent skip refreshing while another tab covers this one.
        this.hidden = hidden;
        // 当Fragment重新显示的时候，刷新一下
        if (!hidden) {
            listView.onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hidden) {
            listView.onRefresh();
        }
        // Registering here and unregistering in onPause means message events arrive only while the
        // fragment is in the foreground.
        eventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    // Refreshes the list when a message event is posted
    public void onEvent(MessageEvent event) {
        // Greenrobot EventBus finds this handler by its onEvent name and MessageEvent parameter,
        // so renaming it stops the refresh.
        if (!hidden) {
            listView.onRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The chat manager outlives this fragment, so it stops calling it back.
        ChatManager.get().setConnectionListener(null);
        ChatManager.get().setMessageCountListener(null);
    }

    @Override
    public void onConnectionChanged(boolean connect) {
        // The state view is visible while disconnected and hidden once connected.
        setLoading(!connect);
    }

    @Override
    public void onUpdated(boolean deleted, ParcelableUser pu) {
        if (deleted) {
            AiLog.d(this, "User " + pu.getId() + " has been deleted.");
        }
    }

    @Override
    public int getOrigin() {
        // Tells the logistics layer that a user selection started from the chat list.
        return LogisticsManager.ORIGIN_CHAT_LIST;
    }

    @Override
    public void onUnreadCountIncremented() {
        // Adds one message between room fetches. The next fetch replaces this total with a fresh
        // sum.
        chatUnreadCount++;

        // The host must be MainPageActivity; the cast throws otherwise. A detached fragment skips
        // the update.
        MainPageActivity mainPageActivity = (MainPageActivity) getActivity();
        if (mainPageActivity != null)
            mainPageActivity.setChatUnreadCount(chatUnreadCount);
    }

    private int computeTotalUnreadCount(List<Room> rooms) {
        int unreadCount = 0;
        // A null room list counts as zero unread messages.
        if (rooms != null) {
            for (Room room : rooms) {
                unreadCount += room.getUnreadCount();
            }
        }
        return unreadCount;
    }

    private void onUnreadCountRetrieved(int count) {
        chatUnreadCount = count;

        MainPageActivity mainPageActivity = (MainPageActivity) getActivity();
        if (mainPageActivity != null)
            mainPageActivity.setChatUnreadCount(chatUnreadCount);
    }

    /*
     * Adapter for the listView
     */
    public class RoomListAdapter extends BaseListAdapter<Room> {

        public RoomListAdapter(Context context) {
            super(context);
        }

        /**
         * Rows are reused through convertView. A one-to-one room looks up the other member in
         * CacheService, shows that member's thumbnail, and sends avatar clicks to the host
         * listener with this fragment as the source. Other rooms show the conversation icon. The
         * unread badge appears only for counts above zero.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Room room = datas.get(position);
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.conversation_item, parent, false);
            }
            RoundedImageView recentAvatarView = ViewHolder.findViewById(convertView, R.id.iv_recent_avatar);
            TextView recentNameView = ViewHolder.findViewById(convertView, R.id.recent_time_text);
            TextView recentMsgView = ViewHolder.findViewById(convertView, R.id.recent_msg_text);
            TextView recentTimeView = ViewHolder.findViewById(convertView, R.id.recent_teim_text);
            TextView recentUnreadView = ViewHolder.findViewById(convertView, R.id.recent_unread);
            recentAvatarView.setDefaultImageResId(R.mipmap.default_avatar);
            recentAvatarView.setErrorImageResId(R.mipmap.default_avatar);

            if (ConversationHelper.typeOfConversation(room.getConversation()) == ConversationType.Single) {
                final ParcelableUser pu =
                        ParcelableUser.fromAVUser(
                                CacheService.lookupUser(ConversationHelper.otherIdOfConversation(room.getConversation())),
                                false,
                                false);
                recentAvatarView.setImageUrl(pu.getThumbnailUrl(), AiApp.getVolley().getImageLoader());
                recentAvatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSelected(pu, ChatListFragment.this);
                    }
                });
            } else {
                recentAvatarView.setImageBitmap(ConversationManager.getConversationIcon(room.getConversation()));
            }

            recentNameView.setText(ConversationHelper.nameOfConversation(room.getConversation()));
            int num = room.getUnreadCount();
            if (num > 0) {
                recentUnreadView.setVisibility(View.VISIBLE);
                recentUnreadView.setText(String.format("%d", num));
            } else {
                recentUnreadView.setVisibility(View.GONE);
            }
            // Time and message outline are filled in only when the room has a last message.
            if (room.getLastMessage() != null) {
                Date date = new Date(room.getLastMessage().getTimestamp());
                // Formats the message timestamp as two-digit month and day followed by 24-hour
                // time, in the device's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
                recentTimeView.setText(format.format(date));
                recentMsgView.setText(MessageHelper.outlineOfMsg(room.getLastMessage()));
            }
            return convertView;
        }
    }
}
