package com.selsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.selsadex.activities.QuestionDetailActivity;
import com.selsadex.activities.R;
import com.selsadex.activities.UserActivity;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.cloud.objects.Topic;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.logistics.UserManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.parcelable.ParcelableUser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared by the tests: users and questions made on the LeanCloud stand-in, waiting for background
 * work, and moving between screens as Android does.
 */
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

	/** Posts an answer of the current user through the app's cloud services, as the answer service does. */
	public static ParcelableAnswer answer(String questionId, String text) throws Exception {
		AtomicReference<ParcelableAnswer> posted = new AtomicReference<>();
		CloudServices.get().QA.postNewA(questionId, text, false, (signal, answer) -> {
			assertEquals(CloudSignals.OK, signal);
			posted.set(answer);
		});
		waitUntil(() -> posted.get() != null);
		return posted.get();
	}

	/** The current user follows the question through the app's cloud services, as its follow button does. */
	public static void followQuestion(String questionId, boolean anonymous) throws Exception {
		AtomicReference<CloudSignals> done = new AtomicReference<>();
		CloudServices.get().QA.followQ(questionId, anonymous, done::set);
		waitUntil(() -> done.get() != null);
		assertEquals(CloudSignals.OK, done.get());
	}

	/** A topic: the service's operators make them, so it is written to the stand-in directly. */
	public static Topic topic(String title, String summary) throws AVException {
		Topic topic = new Topic();
		topic.put("title", title);
		topic.put("summary", summary);
		topic.save();
		return topic;
	}

	/** A picture of one colour, as PNG bytes. */
	public static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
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

	/** The intent of the screen started last, checked to start a cls. */
	public static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the screen started last, checked to be a cls. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	/** Opens a question's screen as a tap on it does, through QuestionManager. */
	public static QuestionDetailActivity openQuestion(ParcelableQuestion question) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new QuestionManager(host).onSelected(question, null);
		return next(host, QuestionDetailActivity.class);
	}

	/** Opens a user's profile as an avatar tap does (a hollow user through UserManager), once it shows the name. */
	public static UserActivity openProfile(String userId) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new UserManager(host).onSelected(new ParcelableUser(userId), null);
		UserActivity profile = next(host, UserActivity.class);
		ListView list = (ListView) profile.findViewById(R.id.userDetailListView);
		waitUntil(() -> !((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nicknameTextView))
				.getText().toString().isEmpty());
		return profile;
	}

	/** Hands the result of a finished screen to the screen that started it. */
	public static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Runs the service that from started last, on a worker thread of its own as Android does; answers its class. */
	public static Class<?> runService(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedService();
		Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		Robolectric.buildIntentService(cls, intent).create().get().onStartCommand(intent, 0, 1);
		return cls;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Types into the action bar's search field, once the menu has been built. */
	public static void search(Activity activity, String text) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int field = activity.getResources().getIdentifier("android:id/search_src_text", null, null);
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** The first view under root that shows the text, or null. */
	public static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** True when a view in the activity's window shows the text. */
	public static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	/** Waits until the alert dialog with the title shows, and answers it. */
	public static AlertDialog dialog(String title) throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the positive button of the dialog with the title, and runs what the press posts. */
	public static void confirm(String title) throws Exception {
		dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
