package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMMessage;

/**
 * Stand-in for the LeanCloud IM SDK's location message; the app only names the type.
 */
public class AVIMLocationMessage extends AVIMMessage {
}
