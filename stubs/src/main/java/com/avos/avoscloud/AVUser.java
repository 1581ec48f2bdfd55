package com.avos.avoscloud;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the LeanCloud SDK's AVUser: a row of "_User" whose password the in-process server
 * keeps. signUp and logIn make the user current; the current user lasts until the next
 * AVOSCloud.initialize.
 */
public class AVUser extends AVObject {
	private String password;

	public AVUser() {
		super("_User");
	}

	public static AVUser getCurrentUser() {
		return Server.get().currentUser;
	}

	/** The current user as a cls; from then on getCurrentUser() answers that same object. */
	public static <T extends AVUser> T getCurrentUser(Class<T> cls) {
		Server server = Server.get();
		synchronized (server) {
			if (server.currentUser != null && !cls.isInstance(server.currentUser)) {
				server.currentUser = convert(server.currentUser, cls);
			}
			return cls.cast(server.currentUser);
		}
	}

	public static <T extends AVUser> T logIn(String username, String password, Class<T> cls) throws AVException {
		Server server = Server.get();
		Map<String, Object> row = server.findRow("_User", "username", username);
		if (row == null) {
			throw new AVException(211, "Could not find user");
		}
		if (!password.equals(server.password((String) row.get("objectId")))) {
			throw new AVException(210, "The username and password mismatch.");
		}
		T user = cls.cast(instantiate("_User", cls));
		Codec.decodeRow(row, user, Collections.<String>emptySet(), null);
		server.currentUser = user;
		return user;
	}

	public static void requestPasswordResetInBackground(final String email, RequestPasswordResetCallback callback) {
		Background.run(() -> {
			if (Server.get().findRow("_User", "email", email) == null) {
				throw new AVException(205, "Could not find user by email.");
			}
			return null;
		}, (result, e) -> callback.done(e));
	}

	public static <T extends AVUser> AVQuery<T> getQuery(Class<T> cls) {
		return new AVQuery<>("_User", cls);
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		put("email", email);
	}

	public String getUsername() {
		return getString("username");
	}

	public String getEmail() {
		return getString("email");
	}

	public String getMobilePhoneNumber() {
		return getString("mobilePhoneNumber");
	}

	/** Creates the user (a taken username is refused with code 202) and makes it current. */
	public void signUp() throws AVException {
		save();
		Server server = Server.get();
		server.setPassword(getObjectId(), password);
		server.currentUser = this;
	}
}
