package com.selsadex.cloud.chat;

import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RefreshCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat users known to this device, by objectId, so that the chat list can show their names
 * and avatars without asking the cloud for each row.
 */
public final class CacheService {

	private static final Map<String, AVUser> _users = new ConcurrentHashMap<String, AVUser>();

	private CacheService() {
	}

	public static void registerUser(AVUser user) {
		_users.put(user.getObjectId(), user);
	}

	/** Null for a user that is not cached. */
	public static AVUser lookupUser(String userId) {
		return _users.get(userId);
	}

	/** Refreshes the current user from the cloud, in place, and caches it. */
	public static void fetchSelfDetail() {
		final AVUser self = AVUser.getCurrentUser();
		self.refreshInBackground(new RefreshCallback<AVObject>() {

			@Override
			public void done(AVObject o, AVException e) {
				if (e == null) {
					registerUser(self);
				} else {
					AiLog.e(CacheService.class, "Refreshing the current user failed: " + e.getLocalizedMessage());
				}
			}
		});
	}

	/** Fetches the users that are not cached yet. Blocks: call it off the main thread. */
	public static void cacheUsers(Iterable<String> userIds) throws AVException {
		for (String userId : userIds) {
			if (!_users.containsKey(userId)) {
				registerUser(AVUser.getQuery(AVUser.class).get(userId));
			}
		}
	}
}
