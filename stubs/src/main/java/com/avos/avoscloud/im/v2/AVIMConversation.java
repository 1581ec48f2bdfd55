package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.List;

/**
 * Stand-in for the LeanCloud IM SDK's conversation, as one client sees it: its members, sending,
 * the last messages (reading them clears this client's unread count), the last message and the
 * unread count.
 */
public class AVIMConversation {

    private final AVIMClient client;
    private final MessageRouter.Record record;

    AVIMConversation(AVIMClient client, MessageRouter.Record record) {
        this.client = client;
        this.record = record;
    }

    public String getConversationId() {
        return record.id;
    }

    public List<String> getMembers() {
        return record.members;
    }

    public void sendMessage(AVIMMessage message, final AVIMConversationCallback callback) {
        final boolean open = MessageRouter.isOpen(client.getClientId());
        if (open) {
            MessageRouter.send(client.getClientId(), record, message);
        }
        MessageRouter.post(new Runnable() {
            @Override
            public void run() {
                callback.done(open ? null : client.notOpen());
            }
        });
    }

    public void queryMessages(int limit, final AVIMMessagesQueryCallback callback) {
        final List<AVIMMessage> messages = MessageRouter.read(client.getClientId(), record, limit);
        MessageRouter.post(new Runnable() {
            @Override
            public void run() {
                callback.done(messages, null);
            }
        });
    }

    /** Null while nothing has been sent. */
    public AVIMMessage getLastMessage() {
        return MessageRouter.lastMessage(record);
    }

    public int getUnreadCount() {
        return MessageRouter.unreadCount(record, client.getClientId());
    }
}
