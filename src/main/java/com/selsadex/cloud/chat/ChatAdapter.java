package com.selsadex.cloud.chat;

import android.content.Context;
import android.text.TextUtils;

import com.avos.avoscloud.AVUser;
import com.avoscloud.leanchatlib.controller.ChatManagerAdapter;

/**
 * Gives the chat library the names of the app's users, from CacheService.
 */
public class ChatAdapter implements ChatManagerAdapter {

	public ChatAdapter(Context ctx) {
	}

	/**
	 * The full name; else last and first name as SaveUserTask joins them; else the user name. The
	 * id itself for a user that is not cached.
	 */
	@Override
	public String getUserName(String userId) {
		AVUser user = CacheService.lookupUser(userId);
		if (user == null) {
			return userId;
		}
		String name = user.getString("fullName");
		if (TextUtils.isEmpty(name)) {
			name = nonNull(user.getString("lastName")) + nonNull(user.getString("firstName"));
		}
		return TextUtils.isEmpty(name) ? user.getUsername() : name;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
