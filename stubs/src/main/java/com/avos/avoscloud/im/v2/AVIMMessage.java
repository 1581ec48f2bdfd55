package com.avos.avoscloud.im.v2;

/**
 * Stand-in for the LeanCloud IM SDK's message: the router fills in the sender, the conversation
 * and the time when it is sent.
 */
public class AVIMMessage {

    String from;
    String conversationId;
    long timestamp;

    public String getFrom() {
        return from;
    }

    public String getConversationId() {
        return conversationId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
