package com.selsadex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Shared by the tests: users and questions made on the LeanCloud stand-in, and waiting for background work. */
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

	/** Posts a question of the current user through the app's cloud services, as the composer does. */
	public static ParcelableQuestion ask(String text, String detail, List<ParcelableTopic> topics, int reward)
			throws Exception {
		AtomicReference<ParcelableQuestion> posted = new AtomicReference<>();
		CloudServices.get().QA.postNewQ(text, detail, false, topics, reward, (signal, question) -> {
			assertEquals(CloudSignals.OK, signal);
			posted.set(question);
		});
		waitUntil(() -> posted.get() != null);
		return posted.get();
	}

	public static ParcelableQuestion ask(String text) throws Exception {
		return ask(text, "", new ArrayList<ParcelableTopic>(), 0);
	}

	/**
	 * Runs the main looper, its clock moving on (delayed posts such as Volley's answers run too),
	 * until the condition holds, while background threads do their work.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000; // generous: a loaded machine is slow
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(10);
		}
	}
}
