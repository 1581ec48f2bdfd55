/*
 * Robolectric tests that drive the search, report, feedback and invite screens against the cloud
 * backend, using the TestSupport helpers to sign users up and post content first. Each test then
 * clicks menu items, buttons and list rows, and checks the next started intent and the objects the
 * server saved. The private helpers each wrap a repeated step: turning the search pager to a tab,
 * opening a list's single result, filling and sending the complaint form and reading back its
 * "Report", tapping the invite button, confirming an invitation, and reading an invitee list. The
 * screens load their data asynchronously, so the tests idle the main looper or poll with waitUntil
 * before asserting; checking too early would find empty adapters or no started activity.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.ask;
import static com.selsadex.TestSupport.confirm;
import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.returnTo;
import static com.selsadex.TestSupport.search;
import static com.selsadex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.selsadex.TestSupport;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Search, reports and feedback, and invitations to answer, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Turns the search screen to a tab and gives the list it shows. */
	private static ListView tab(SearchActivity search, int position) {
		((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(position);
		// Idling runs the queued page change, so the fragment for this position is attached before
		// the lookup below.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag follows the pattern the support FragmentPagerAdapter gives the fragments it
		// adds, for example "android:switcher:<pager id>:1" for the topics tab; the lookup depends
		// on the pager using that adapter.
		String tag = "android:switcher:" + R.id.viewPager + ":" + position;
		// If no fragment has been made for this position, findFragmentByTag returns null and this
		// line throws a NullPointerException.
		return (ListView) search.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listView);
	}

	/** Waits for the list's one result, taps it and gives the screen that it opens. */
	private static String openOnlyRow(Activity from, ListView list) throws Exception {
		// The adapter is already attached but fills asynchronously, so the first item stays null
		// until the result arrives.
		waitUntil(() -> list.getAdapter().getItem(0) != null);
		// A count of 2 means exactly one match; a second match would make it 3 and fail, so each
		// keyword set must hit only one object on every tab.
		assertEquals(2, list.getAdapter().getCount()); // the result and the loading row
		shadowOf(list).performItemClick(0);
		// getNextStartedActivity removes the intent it returns, so repeated calls on the same
		// screen each see the activity started after the previous one.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void searchFindsQuestionsTopicsAndUsersByKeywordsAndOpensThem() throws Exception {
		// The signed-up user becomes current, so the question and topic below are theirs and the
		// users tab can find them by the keyword "lovelace".
		TestSupport.signUp("Lovelace", "Ada");
		ask("Why do cats purr?");
		ask("How are engines tuned?");
		TestSupport.topic("Cats", "Small felines");

		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// The menu id comes from com.selsadex.aihu.R, not from the R of this package.
		shadowOf(main).clickMenuItem(com.selsadex.aihu.R.id.action_search);
		SearchActivity search = next(main, SearchActivity.class);
		// A bracket is no pattern: the keywords match as typed.
		search(search, "CATS  lovelace cats [purr]");
		// Of the two questions, only the cats one shares words with the keywords, so the questions
		// tab holds a single row.
		assertEquals(QuestionDetailActivity.class.getName(), openOnlyRow(search, tab(search, 0)));
		ListView topics = tab(search, 1);
		assertEquals(TopicActivity.class.getName(), openOnlyRow(search, topics));
		// getView with a null convertView inflates a new row for position 0, independent of what
		// the list has laid out.
		TextView title = (TextView) topics.getAdapter().getView(0, null, topics).findViewById(R.id.topic_name);
		Spanned shown = (Spanned) title.getText(); // "Cats", marked although the keywords differ in case
		// The first underline span found over characters 0 to 4 ends at 4, so the whole word
		// "Cats" is underlined.
		assertEquals(4, shown.getSpanEnd(shown.getSpans(0, 4, UnderlineSpan.class)[0]));
		assertEquals(UserActivity.class.getName(), openOnlyRow(search, tab(search, 2)));
	}

	/** Opens a question's page as the lists do. */
	private static QuestionDetailActivity openQuestion(ParcelableQuestion q) {
		QuestionDetailActivity detail = TestSupport.openQuestion(q);
		// Running tasks posted up to 100 ms ahead lets the page finish the setup it schedules
		// before a test clicks on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return detail;
	}

	/** Picks a reason, writes the detail, sends, and acknowledges the answer; gives the saved report. */
	private static AVObject complain(ComplainActivity complain, int reason, String detail) throws Exception {
		((Spinner) complain.findViewById(R.id.reportSummarySpinner)).setSelection(reason);
		((EditText) complain.findViewById(R.id.content)).setText(detail);
		// The form's reason comes from the spinner position and its text from the content field
		// set just above.
		shadowOf(complain).clickMenuItem(R.id.action_submit);
		// The confirmation dialog has to be dismissed before the screen sets its result.
		confirm(complain.getString(R.string.dialog_title_complaint_received));
		assertEquals(Activity.RESULT_OK, shadowOf(complain).getResultCode());
		AVQuery<AVObject> reports = AVQuery.getQuery("Report");
		reports.whereEqualTo("detail", detail);
		// Each caller passes a distinct detail text, so the first Report found with it is the one
		// just sent.
		return reports.find().get(0);
	}

	@Test
	public void reportAQuestionWithAReasonFromItsList() throws Exception {
		// The author is current while asking; the second sign-up makes someone else the reporter,
		// so reportee must be the author and not the current user.
		AiUser author = TestSupport.signUp("Curie", "Marie");
		ParcelableQuestion question = ask("Is radium safe?");
		TestSupport.signUp("Bohr", "Niels");
		QuestionDetailActivity detail = openQuestion(question);
		shadowOf(detail).clickMenuItem(R.id.action_report_question);
		ComplainActivity complain = next(detail, ComplainActivity.class);
		assertEquals("Report question", complain.getTitle().toString());
		// Spinner position 1 in the question form gives the reason "Rude or abusive", and a
		// question report is saved with type 0.
		AVObject report = complain(complain, 1, "Sounds like a trap");
		assertEquals(0, report.getInt("type"));
		assertEquals("Rude or abusive", report.getString("reason"));
		assertEquals(question.getId(), report.getAVObject("question").getObjectId());
		assertEquals(author.getObjectId(), report.getAVObject("reportee").getObjectId());
	}

	/** Files a report the way the answer, comment and user screens start it. */
	private static AVObject report(int type, String id, int reason) throws Exception {
		// REPORTEE is filled with the current user's id; the report screen only receives ids in
		// the extras, not the objects.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplainActivity.class)
				.putExtra(ComplainActivity.COMPLAINT_TYPE, type).putExtra(ComplainActivity.OBJECT_ID, id)
				.putExtra(ComplainActivity.REPORTEE, AVUser.getCurrentUser().getObjectId());
		// The detail text "report " plus the type keeps each of the three reports in one test
		// apart for the lookup in complain.
		return complain(Robolectric.buildActivity(ComplainActivity.class, intent).setup().get(), reason, "report " + type);
	}

	@Test
	public void reportAnAnswerACommentAndAUserWithTheirOwnReasons() throws Exception {
		AiUser user = TestSupport.signUp("Feynman", "Richard");
		final String answer = TestSupport.answer(ask("Why is the sky blue?").getId(), "Scattering").getId();
		final AtomicReference<String> comment = new AtomicReference<>();
		// The callback hands back the saved comment; the AtomicReference lets the lambda store its
		// id and be polled below.
		CloudServices.get().COMMENT.postNewComment(Comment.CommentType.ANSWER_COMMENT, null, answer, null, "Nice", false, null,
				(signal, c) -> comment.set(c.getId()));
		waitUntil(() -> comment.get() != null);
		// The same spinner position 2 gives a different reason in each form, as the three reason
		// checks show.
		AVObject onAnswer = report(ComplainActivity.TYPE_REPORT_ANSWER, answer, 2);
		assertEquals("Does not answer the question", onAnswer.getString("reason"));
		assertEquals(answer, onAnswer.getAVObject("answer").getObjectId());
		AVObject onComment = report(ComplainActivity.TYPE_REPORT_COMMENT, comment.get(), 2);
		assertEquals("Off topic", onComment.getString("reason"));
		assertEquals(comment.get(), onComment.getAVObject("comment").getObjectId());
		AVObject onUser = report(ComplainActivity.TYPE_REPORT_USER, user.getObjectId(), 2);
		assertEquals("Pretends to be someone else", onUser.getString("reason"));
		assertEquals(user.getObjectId(), onUser.getAVObject("user").getObjectId());
	}

	@Test
	public void sendFeedbackWithTheDeviceInfo() throws Exception {
		TestSupport.signUp("Hopper", "Grace");
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		shadowOf(main).clickMenuItem(com.selsadex.aihu.R.id.action_user_feedback);
		ComplainActivity complain = next(main, ComplainActivity.class);
		assertEquals("Feedback", complain.getTitle().toString());
		// In the feedback form, spinner position 1 gives "Idea for the app", and feedback is saved
		// with type 4.
		AVObject feedback = complain(complain, 1, "A dark theme please");
		assertEquals(4, feedback.getInt("type"));
		assertEquals("Idea for the app", feedback.getString("reason"));
		// The report only points at the DebugInfo object, so it is fetched by id to read its
		// fields.
		AVObject info = AVQuery.getQuery("DebugInfo").get(feedback.getAVObject("debugInfo").getObjectId());
		assertEquals("android", info.getString("deviceType"));
		// endsWith rather than equals allows the stored model to carry text before Build.MODEL.
		assertTrue(info.getString("deviceModel").endsWith(Build.MODEL));
	}

	/** Taps the question page's invite button, once the page knows whether I am anonymous on it. */
	private static void tapInvite(QuestionDetailActivity detail) throws Exception {
		waitUntil(() -> detail.findViewById(R.id.inviteAnswerButton) != null);
		// The button can exist before its click handling is ready; running the next 100 ms of
		// queued tasks lets that setup run first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		detail.findViewById(R.id.inviteAnswerButton).performClick();
	}

	/** Searches a user on an invite screen, taps the first row and confirms. */
	private static void invite(InviteActivity invite, String name) throws Exception {
		search(invite, name);
		ListView users = (ListView) invite.findViewById(R.id.listView);
		waitUntil(() -> users.getAdapter().getItem(0) != null);
		shadowOf(users).performItemClick(0);
		// Tapping a user opens a confirmation dialog; its positive button sends the invitation,
		// and idling runs what that click posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The full names that an invitee list shows, once it has loaded. */
	private static String shown(InvitedUserListActivity list) throws Exception {
		ListView view = (ListView) list.findViewById(R.id.listView);
		waitUntil(() -> view.getAdapter().getItem(0) != null);
		// The count minus the loading row gives the number of invitees, so "TuringAlan of 1" means
		// one invitee with that full name first.
		return ((ParcelableUser) view.getAdapter().getItem(0)).getFullName() + " of " + (view.getAdapter().getCount() - 1);
	}

	@Test
	public void inviteAUserToAnswerMyQuestionOnceOnly() throws Exception {
		TestSupport.signUp("Turing", "Alan");
		// The second sign-up is current when asking, so the first user is someone else who can be
		// invited.
		TestSupport.signUp("Lamarr", "Hedy");
		ParcelableQuestion question = ask("How does frequency hopping work?");
		QuestionDetailActivity detail = openQuestion(question);
		tapInvite(detail);
		Intent listIntent = shadowOf(detail).getNextStartedActivity();
		ActivityController<InvitedUserListActivity> first = Robolectric.buildActivity(InvitedUserListActivity.class, listIntent).setup();
		waitUntil(() -> shadowOf(first.get()).peekNextStartedActivityForResult() != null); // nobody yet: the search opens
		ShadowActivity.IntentForResult search = shadowOf(first.get()).getNextStartedActivityForResult();
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, search.intent).setup().get();
		// The upper-case query must still find the user.
		invite(invite, "TURING");
		// The invite screen finishes only after the invitation succeeds.
		waitUntil(invite::isFinishing);
		returnTo(first.get(), invite);
		assertEquals("TuringAlan of 1", shown(first.get()));
		// Destroying the first list and draining the page's started intents leaves the second
		// build below to load the stored invitation by itself.
		first.pause().stop().destroy();
		while (shadowOf(detail).getNextStartedActivity() != null) shadowOf(detail).getNextStartedActivityForResult();

		// The same intent builds a new list, which now finds the invitee saved earlier.
		InvitedUserListActivity again = Robolectric.buildActivity(InvitedUserListActivity.class, listIntent).setup().get();
		assertEquals("TuringAlan of 1", shown(again));
		assertNull(shadowOf(again).getNextStartedActivity()); // the search does not open by itself
		// With someone already invited, the search opens only through this button.
		again.findViewById(R.id.btn_invite_answer).performClick();
		Intent searchAgain = shadowOf(again).getNextStartedActivityForResult().intent;
		InviteActivity twice = Robolectric.buildActivity(InviteActivity.class, searchAgain).setup().get();
		invite(twice, "alan");
		// The second invitation of the same user, this time found by a lower-case part of the
		// name, is refused with the already_invited toast.
		waitUntil(() -> twice.getString(R.string.already_invited).equals(ShadowToast.getTextOfLatestToast()));
		// After a refusal the invite screen stays open.
		assertFalse(twice.isFinishing());
	}

	@Test
	public void invitingWhileAnonymousOnTheQuestionIsRefused() throws Exception {
		TestSupport.signUp("Nakamoto", "Satoshi");
		QuestionDetailActivity detail = openQuestion(ask("Who am I?"));
		// Turning on anonymity is confirmed by its toast before the invite button is tapped.
		shadowOf(detail).clickMenuItem(R.id.action_anonymous);
		waitUntil(() -> detail.getString(R.string.toast_msg_turn_on_anonymous_success).equals(ShadowToast.getTextOfLatestToast()));
		tapInvite(detail);
		assertEquals(detail.getString(R.string.toast_cannot_invite_anonymously), ShadowToast.getTextOfLatestToast());
		// The refusal starts no activity.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}
