package com.avos.avoscloud.im.v2;

/**
 * Stand-in for the LeanCloud IM SDK's conversation event handler: told when another member makes
 * a conversation that an open client is in.
 */
public abstract class AVIMConversationEventHandler {

    public abstract void onInvited(AVIMClient client, AVIMConversation conversation, String operator);
}
