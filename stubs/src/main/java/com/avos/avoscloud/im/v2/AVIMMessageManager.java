/*
 * Holds one static handler per event kind; deliveries run on the main looper and are dropped if
 * that handler is still unset.
 */
package com.avos.avoscloud.im.v2;

/**
 * Stand-in for the LeanCloud IM SDK's message manager: the handlers that the open clients'
 * messages and invitations are handed to, on the main looper.
 */
public class AVIMMessageManager {

    private static AVIMMessageHandler messageHandler;
    private static AVIMConversationEventHandler conversationEventHandler;

    public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        messageHandler = handler;
    }

    public static void setConversationEventHandler(AVIMConversationEventHandler handler) {
        conversationEventHandler = handler;
    }

    static void deliverMessage(final AVIMClient client, final MessageRouter.Record record,
                               final AVIMMessage message) {
        MessageRouter.post(new Runnable() {
            @Override
            public void run() {
                if (messageHandler != null) {
                    messageHandler.onMessage(message, new AVIMConversation(client, record), client);
                }
            }
        });
    }

    static void deliverInvitation(final AVIMClient client, final MessageRouter.Record record,
                                  final String operator) {
        MessageRouter.post(new Runnable() {
            @Override
            public void run() {
                if (conversationEventHandler != null) {
                    conversationEventHandler.onInvited(client, new AVIMConversation(client, record), operator);
                }
            }
        });
    }
}
