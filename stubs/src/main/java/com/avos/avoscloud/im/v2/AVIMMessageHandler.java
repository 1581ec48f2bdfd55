package com.avos.avoscloud.im.v2;

/**
 * Stand-in for the LeanCloud IM SDK's message handler: told of each message that reaches an open
 * client.
 */
public abstract class AVIMMessageHandler {

    public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
}
