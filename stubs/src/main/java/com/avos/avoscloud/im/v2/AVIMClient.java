package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the LeanCloud IM SDK's client (the SDK is not served by any registry): one client
 * per user id on the in-process MessageRouter. A client receives messages once it is open.
 */
public class AVIMClient {

    private static final Map<String, AVIMClient> CLIENTS = new HashMap<>();

    private final String clientId;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = CLIENTS.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            CLIENTS.put(clientId, client);
        }
        return client;
    }

    public String getClientId() {
        return clientId;
    }

    public void open(final AVIMClientCallback callback) {
        final AVIMException error = clientId == null || clientId.isEmpty()
                ? new AVIMException("A client needs a client id") : null;
        if (error == null) {
            MessageRouter.open(clientId);
        }
        MessageRouter.post(new Runnable() {
            @Override
            public void run() {
                callback.done(error == null ? AVIMClient.this : null, error);
            }
        });
    }

    /** A new conversation of this client and the given members. */
    public void createConversation(List<String> members, final AVIMConversationCreatedCallback callback) {
        final AVIMConversation conversation = MessageRouter.isOpen(clientId)
                ? new AVIMConversation(this, MessageRouter.create(clientId, members)) : null;
        MessageRouter.post(new Runnable() {
            @Override
            public void run() {
                callback.done(conversation, conversation == null ? notOpen() : null);
            }
        });
    }

    /** This client's conversations, the latest active first (answered at once). */
    public List<AVIMConversation> getConversations() {
        List<AVIMConversation> conversations = new ArrayList<>();
        for (MessageRouter.Record record : MessageRouter.conversationsOf(clientId)) {
            conversations.add(new AVIMConversation(this, record));
        }
        return conversations;
    }

    AVIMException notOpen() {
        return new AVIMException("The client " + clientId + " is not open");
    }
}
