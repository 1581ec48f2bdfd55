/*
 * Text messages show their text; images and locations get fixed labels; others show empty.
 */
package com.avoscloud.leanchatlib.controller;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMLocationMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

/**
 * Stand-in for leanchatlib's message helpers.
 */
public class MessageHelper {

    /** A message's one-line outline for the chat list. */
    public static CharSequence outlineOfMsg(AVIMMessage message) {
        if (message instanceof AVIMTextMessage) {
            return ((AVIMTextMessage) message).getText();
        } else if (message instanceof AVIMImageMessage) {
            return "[Image]";
        } else if (message instanceof AVIMLocationMessage) {
            return "[Location]";
        }
        return "";
    }
}
