/*
 * One shared instance keeps the signed-in user's id, and openClient, fetchConversationWithUserId
 * and findRecentRooms all look up the client by that id, so they read whatever
 * setupManagerWithUserId last set. init has to run for any message to be seen, and its handler
 * skips messages that reach a client with another id. Switching to a different user id clears the
 * connect flag until openClient reports success again.
 */
package com.avoscloud.leanchatlib.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.leanchatlib.model.MessageEvent;
import com.avoscloud.leanchatlib.model.Room;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Stand-in for leanchatlib's ChatManager (the library is not served by any registry): the
 * signed-in user's IM client on the in-process router. A message that reaches that client
 * raises the MessageCountListener and posts a MessageEvent on EventBus's default bus; opening
 * the client raises the ConnectionListener.
 */
public class ChatManager {

    private static final String TAG = "ChatManager";

    public interface ConnectionListener {
        void onConnectionChanged(boolean connect);
    }

    public interface MessageCountListener {
        void onUnreadCountIncremented();
    }

    private static ChatManager instance;
    private static boolean debugEnabled;

    private String selfId;
    private boolean connect;
    private ChatManagerAdapter chatManagerAdapter;
    private ConnectionListener connectionListener;
    private MessageCountListener messageCountListener;

    public static synchronized ChatManager get() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void init(Context context) {
        AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
            @Override
            public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
                if (!client.getClientId().equals(selfId)) {
                    return;
                }
                if (debugEnabled) {
                    Log.d(TAG, "Message from " + message.getFrom() + " in " + conversation.getConversationId());
                }
                if (messageCountListener != null) {
                    messageCountListener.onUnreadCountIncremented();
                }
                EventBus.getDefault().post(new MessageEvent(conversation, message));
            }
        });
    }

    public void setupManagerWithUserId(String selfId) {
        if (!selfId.equals(this.selfId)) {
            connect = false;
        }
        this.selfId = selfId;
    }

    public String getSelfId() {
        return selfId;
    }

    public void setConversationEventHandler(AVIMConversationEventHandler handler) {
        AVIMMessageManager.setConversationEventHandler(handler);
    }

    public void setChatManagerAdapter(ChatManagerAdapter adapter) {
        chatManagerAdapter = adapter;
    }

    public ChatManagerAdapter getChatManagerAdapter() {
        return chatManagerAdapter;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setMessageCountListener(MessageCountListener listener) {
        messageCountListener = listener;
    }

    public boolean isConnect() {
        return connect;
    }

    public void openClient(final AVIMClientCallback callback) {
        AVIMClient.getInstance(selfId).open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                connect = e == null;
                if (connectionListener != null) {
                    connectionListener.onConnectionChanged(connect);
                }
                callback.done(client, e);
            }
        });
    }

    /** The signed-in user's conversation with that user, made the first time. */
    public void fetchConversationWithUserId(String userId, final AVIMConversationCreatedCallback callback) {
        AVIMClient client = AVIMClient.getInstance(selfId);
        List<String> members = Arrays.asList(selfId, userId);
        for (final AVIMConversation conversation : client.getConversations()) {
            List<String> have = conversation.getMembers();
            if (have.size() == 2 && have.containsAll(members)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(conversation, null);
                    }
                });
                return;
            }
        }
        client.createConversation(Arrays.asList(userId), callback);
    }

    /** The signed-in user's rooms, the latest active first. */
    public List<Room> findRecentRooms() {
        List<Room> rooms = new ArrayList<>();
        for (AVIMConversation conversation : AVIMClient.getInstance(selfId).getConversations()) {
            rooms.add(new Room(conversation));
        }
        return rooms;
    }
}
