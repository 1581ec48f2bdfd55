package com.avoscloud.leanchatlib.model;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;

/**
 * Stand-in for leanchatlib's room: a conversation in the chat list with its last message (null
 * if none) and the signed-in user's unread count.
 */
public class Room {

    private final AVIMConversation conversation;
    private final AVIMMessage lastMessage;
    private final int unreadCount;

    public Room(AVIMConversation conversation) {
        this.conversation = conversation;
        this.lastMessage = conversation.getLastMessage();
        this.unreadCount = conversation.getUnreadCount();
    }

    public AVIMConversation getConversation() {
        return conversation;
    }

    public AVIMMessage getLastMessage() {
        return lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
