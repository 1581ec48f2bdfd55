package com.avoscloud.leanchatlib.controller;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avoscloud.leanchatlib.model.ConversationType;

/**
 * Stand-in for leanchatlib's conversation helpers, seen from the signed-in user (ChatManager's
 * self id); names come from the ChatManagerAdapter.
 */
public class ConversationHelper {

    public static ConversationType typeOfConversation(AVIMConversation conversation) {
        return conversation.getMembers().size() == 2 ? ConversationType.Single : ConversationType.Group;
    }

    /** The first member other than the signed-in user. */
    public static String otherIdOfConversation(AVIMConversation conversation) {
        String self = ChatManager.get().getSelfId();
        for (String member : conversation.getMembers()) {
            if (!member.equals(self)) {
                return member;
            }
        }
        return self;
    }

    /** The other member's name, or the other members' names joined for a group. */
    public static String nameOfConversation(AVIMConversation conversation) {
        if (typeOfConversation(conversation) == ConversationType.Single) {
            return nameOf(otherIdOfConversation(conversation));
        }
        StringBuilder names = new StringBuilder();
        for (String member : conversation.getMembers()) {
            if (!member.equals(ChatManager.get().getSelfId())) {
                names.append(names.length() == 0 ? "" : ", ").append(nameOf(member));
            }
        }
        return names.toString();
    }

    private static String nameOf(String userId) {
        ChatManagerAdapter adapter = ChatManager.get().getChatManagerAdapter();
        return adapter == null ? userId : adapter.getUserName(userId);
    }
}
