package com.avoscloud.leanchatlib.model;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;

/**
 * Stand-in for leanchatlib's event, posted on EventBus's default bus when a message reaches the
 * signed-in user's client. The message is null when only the conversation changed.
 */
public class MessageEvent {

    private final AVIMConversation conversation;
    private final AVIMMessage message;

    public MessageEvent(AVIMConversation conversation, AVIMMessage message) {
        this.conversation = conversation;
        this.message = message;
    }

    public AVIMConversation getConversation() {
        return conversation;
    }

    public AVIMMessage getMessage() {
        return message;
    }
}
