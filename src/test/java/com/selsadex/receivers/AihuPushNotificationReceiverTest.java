/*
 * Tests the push receiver by sending it the app's UPDATE_STATUS broadcast with a JSON payload and
 * inspecting the notifications it posts. Each notification's content intent opens WelcomeActivity
 * with the payload's IDs as extras. The welcome screen then starts the matching detail screen,
 * QuestionDetailActivity when there is only a question ID and AnswerDetailActivity when there is
 * also an answer ID. From a question opened this way, Back starts the main page.
 */
package com.selsadex.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selsadex.TestSupport;
import com.selsadex.activities.AnswerDetailActivity;
import com.selsadex.activities.MainPageActivity;
import com.selsadex.activities.QuestionDetailActivity;
import com.selsadex.activities.R;
import com.selsadex.activities.WelcomeActivity;
import com.selsadex.logistics.AnswerManager;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** J35: a push broadcast posts a notification that opens the question through the welcome screen; Back leads to the main page. */
@RunWith(RobolectricTestRunner.class)
public class AihuPushNotificationReceiverTest {

	@Test
	public void pushBroadcastPostsANotificationThatOpensTheQuestion() throws Exception {
		TestSupport.signUp("Li", "Lei");
		String questionId = TestSupport.ask("Why is the sky blue?").getId();
		Application app = RuntimeEnvironment.getApplication();
		// The payload carries the title, alert text, message type and question ID, and setPackage
		// keeps the broadcast inside this app.
		app.sendBroadcast(new Intent("com.selsadex.UPDATE_STATUS").setPackage(app.getPackageName())
				.putExtra("com.avos.avoscloud.Data", "{\"title\":\"New answer\",\"alert\":\"Your question has an answer\","
						+ "\"messageType\":\"1\",\"questionId\":\"" + questionId + "\"}"));
		// Broadcasts are delivered on the main looper, so the receiver runs only when the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("New answer", shadowOf(notification).getContentTitle().toString());
		assertEquals("Your question has an answer", shadowOf(notification).getContentText().toString());
		// Robolectric records the intent wrapped in the notification's PendingIntent, which is
		// what a tap would send.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(WelcomeActivity.KEY_FROM_PUSH_NOTIFICATION, false));
		assertEquals(questionId, open.getStringExtra(WelcomeActivity.KEY_QUESTION_ID));
		assertEquals("1", open.getStringExtra("com.aihu.activities.WelcomeActivity.KEY_MESSAGE_TYPE"));

		// Building the welcome screen with the saved intent is what a tap on the notification
		// would do, and it must forward straight to the question detail, marked with the
		// notification origin.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, open).setup().get();
		Intent detail = TestSupport.started(welcome, QuestionDetailActivity.class);
		assertEquals(LogisticsManager.ORIGIN_NOTIFICATION, detail.getIntExtra(LogisticsManager.ORIGIN, 0));
		assertEquals(questionId, ((ParcelableQuestion) detail.getParcelableExtra(QuestionManager.QUESTION)).getId());
		QuestionDetailActivity question = Robolectric.buildActivity(QuestionDetailActivity.class, detail).setup().get();
		// Because of that origin, Back starts the main page instead of only closing the screen.
		question.onBackPressed();
		TestSupport.started(question, MainPageActivity.class);
	}

	@Test
	public void eachOfTwoPushesOpensItsOwnQuestionOrAnswer() throws Exception {
		TestSupport.signUp("Li", "Lei");
		String questionId = TestSupport.ask("Why is the sky blue?").getId();
		String answerId = TestSupport.answer(questionId, "Scattering.").getId();
		Application app = RuntimeEnvironment.getApplication();
		// Each fragment leaves its last value's closing quote open, and the send appends it with
		// the closing brace.
		for (String data : new String[] {"\"title\":\"Followed\",\"questionId\":\"" + questionId,
				"\"title\":\"Answered\",\"questionId\":\"" + questionId + "\",\"answerId\":\"" + answerId}) {
			app.sendBroadcast(new Intent("com.selsadex.UPDATE_STATUS").setPackage(app.getPackageName())
					.putExtra("com.avos.avoscloud.Data", "{\"alert\":\"News\"," + data + "\"}"));
		}
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Two pushes give two separate notifications, and neither replaces the other.
		assertEquals(2, posted.size());
		for (Notification notification : posted) {
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, open).setup().get();
			// The notifications are told apart by their titles, because their order is not
			// checked.
			if ("Followed".equals(shadowOf(notification).getContentTitle().toString())) {
				Intent detail = TestSupport.started(welcome, QuestionDetailActivity.class);
				assertEquals(questionId, ((ParcelableQuestion) detail.getParcelableExtra(QuestionManager.QUESTION)).getId());
			} else {
				Intent detail = TestSupport.started(welcome, AnswerDetailActivity.class);
				assertEquals(answerId, ((ParcelableAnswer) detail.getParcelableExtra(AnswerManager.ANSWER)).getId());
				// While the question loads (its load held here), the comment button, whose screen is told its writer, is
				// off, and a tap on the question's place opens nothing.
				ShadowPausedAsyncTask.overrideExecutor(load -> { });
				AnswerDetailActivity answer = Robolectric.buildActivity(AnswerDetailActivity.class, detail).setup().get();
				assertFalse(answer.findViewById(R.id.commentButton).isEnabled());
				answer.findViewById(R.id.answerDetailFullQuestionTextView).performClick();
				assertNull(shadowOf(answer).getNextStartedActivity());
				// Passing null restores the normal executor so that later tasks run again.
				ShadowPausedAsyncTask.overrideExecutor(null);
			}
		}
	}
}
