package com.avos.avoscloud;

import java.util.Map;

/** Stand-in for LeanCloud cloud code calls: the app's cloud functions, run on the in-process server. */
public class AVCloud {
	@SuppressWarnings("unchecked")
	public static <T> T callFunction(String name, Map<String, ?> params) throws AVException {
		return (T) CloudFunctions.call(name, params);
	}

	public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
		Background.<T>run(() -> callFunction(name, params), callback::done);
	}
}
