package com.selsadex;

/**
 * Settings: the ids and keys of the backend and of the QQ and Weibo sign-in are placeholders for
 * the in-process stand-ins, and the share page address points at this machine.
 */
public final class AiAPIKeys {

	private AiAPIKeys() {
	}

	public static final String LEANCLOUD_APP_ID = "local-app-id";
	public static final String LEANCLOUD_CLIENT_KEY = "local-client-key";

	public static final String QQ_APP_ID = "local-qq-app-id";
	public static final String QQ_APP_SECRET = "local-qq-app-secret";
	public static final String QQ_CALLBACK_URL = "http://127.0.0.1/qq/callback";

	public static final String WEIBO_APP_ID = "local-weibo-app-id";
	public static final String WEIBO_APP_SECRET = "local-weibo-app-secret";
	public static final String WEIBO_CALLBACK_URL = "http://127.0.0.1/weibo/callback";

	/** A shared page's address is this base followed by the page id. */
	public static final String AIHU_PAGE_BASE_URL = "http://127.0.0.1/page/";
}
