package com.selsadex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.selsadex.cloud.objects.AiUser;

import java.util.concurrent.Callable;

/** Shared by the tests: users made on the LeanCloud stand-in, and waiting for background work. */
public final class TestSupport {
	public static final String PASSWORD = "secret1";

	private TestSupport() {
	}

	/** Signs up a user with an e-mail made from the names (as SignUpTask does); it becomes the current user. */
	public static AiUser signUp(String lastName, String firstName) throws AVException {
		AiUser user = new AiUser();
		user.setLastName(lastName);
		user.setFirstName(firstName);
		user.setFullName(lastName + firstName);
		user.setGender(AiUser.Gender.MALE.getValue());
		String email = (lastName + "." + firstName + "@example.com").toLowerCase();
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword(PASSWORD);
		user.signUp();
		return user;
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(10);
		}
	}
}
