package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's AVUser: a row of "_User" with a password kept by the in-process server, and the current user. */
public class AVUser extends AVObject {
	private String password;

	public AVUser() {
		super("_User");
	}

	public static AVUser getCurrentUser() {
		return null;
	}

	public static <T extends AVUser> T getCurrentUser(Class<T> cls) {
		return null;
	}

	public static <T extends AVUser> T logIn(String username, String password, Class<T> cls) throws AVException {
		return null;
	}

	public static void requestPasswordResetInBackground(String email, RequestPasswordResetCallback callback) {
	}

	public static <T extends AVUser> AVQuery<T> getQuery(Class<T> cls) {
		return new AVQuery<>("_User");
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

	public void signUp() throws AVException {
	}
}
