package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the LeanCloud push service: no push server exists here, so nothing is registered. */
public class PushService {
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
	}
}
