package com.avos.avoscloud;

import java.util.Map;

/** Stand-in for LeanCloud cloud code: the app's cloud functions, run on the in-process server. */
public class AVCloud {
	@SuppressWarnings("unchecked")
	public static <T> T callFunction(String name, Map<String, ?> params) throws AVException {
		throw new AVException(141, "Cloud function " + name + " not found");
	}

	public static <T> void callFunctionInBackground(final String name, final Map<String, ?> params, final FunctionCallback<T> callback) {
	}
}
