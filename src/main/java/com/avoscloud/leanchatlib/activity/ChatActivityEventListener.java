/*
 * Declares callbacks a chat screen invokes when the user taps messages, avatars or the
 * add-location control.
 */
package com.avoscloud.leanchatlib.activity;

import android.view.View;

import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMLocationMessage;

public interface ChatActivityEventListener {
  /**
   * Receives the tapped image message plus a client id string.
   */
  void onImageMessageViewClicked(AVIMImageMessage imageMessage, String clientId);

  void onAvatarViewClicked(String clientId);

  void onAddLocationButtonClicked(View view);

  void onLocationMessageViewClicked(AVIMLocationMessage locationMessage);
}
