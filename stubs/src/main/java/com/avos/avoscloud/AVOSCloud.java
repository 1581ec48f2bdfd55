package com.avos.avoscloud;

import android.content.Context;

/**
 * Stand-in for the LeanCloud SDK's AVOSCloud: initialize starts a fresh, empty in-process server
 * (no rows, files or current user) and keeps the context.
 */
public class AVOSCloud {
	public static Context applicationContext;

	public static void initialize(Context context, String appId, String clientKey) {
		applicationContext = context;
		Server.reset();
	}
}
