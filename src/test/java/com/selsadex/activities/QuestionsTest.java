/*
 * Drives the question screens in Robolectric, from asking through editing, changing topics,
 * following and anonymity. Each test checks what the screens show and what is stored as Question,
 * QuestionFollower, Anonymous and SystemMessage records. next yields the screen that the previous
 * one started, returnTo goes back from a screen to the one that opened it, and runService runs the
 * service a screen started and returns its class. Gallery is a content provider that serves one
 * PNG file, so the picture picker can be answered with a content URI.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.ask;
import static com.selsadex.TestSupport.confirm;
import static com.selsadex.TestSupport.find;
import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.returnTo;
import static com.selsadex.TestSupport.runService;
import static com.selsadex.TestSupport.search;
import static com.selsadex.TestSupport.started;
import static com.selsadex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.TestSupport;
import com.avos.avoscloud.AVQuery;
import com.selsadex.cloud.FollowQuestionToggle;
import com.selsadex.cloud.intentservice.EditQuestionIntentService;
import com.selsadex.cloud.intentservice.PostQuestionIntentService;
import com.selsadex.cloud.objects.Question;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.CustomImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The question jobs, driven through the screens against the LeanCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

	/** Serves one picture, as the gallery does, with the size column AskDetailActivity reads. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by a test before the provider is registered; every URI serves this one file.
		 */
		static File picture;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// A one-row cursor with only the size column, filled with the file's length whatever
			// URI or projection is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.SIZE});
			cursor.addRow(new Object[] {picture.length()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opens the same file read-only for every URI and mode.
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** Waits for a list row that shows the text and taps it (its clickable part, if it has one). */
	private static void tapRow(Activity screen, final String text) throws Exception {
		final View root = screen.getWindow().getDecorView();
		waitUntil(() -> find(root, text) != null);
		View row = find(root, text);
		View tapped = null;
		// Climbs from the text to the ListView's direct child, which is the row, keeping the first
		// clickable view on the way. That is the one nearest the text. The text must sit inside a
		// ListView.
		for (; !(row.getParent() instanceof ListView); row = (View) row.getParent()) {
			if (tapped == null && row.isClickable()) tapped = row;
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// Without a clickable part, the row is clicked as the list itself does, with its position
		// and id.
		if (tapped != null) tapped.performClick();
		else list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Opens the question as a list of the main page does, once its rows are bound. */
	private static QuestionDetailActivity open(ParcelableQuestion question) throws Exception {
		final QuestionDetailActivity screen = TestSupport.openQuestion(question);
		// The follow button turns enabled only once the question's rows are bound, so later reads
		// see loaded data.
		waitUntil(() -> screen.findViewById(R.id.followQuestionButton) != null
				&& screen.findViewById(R.id.followQuestionButton).isEnabled());
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Question stored(String questionId) throws Exception {
		// Reads the question back from storage by id, not from the screen.
		return (Question) AVQuery.getQuery("Question").get(questionId);
	}

	@Test
	public void askWithTopicAndPictureThenSeeIt() throws Exception {
		TestSupport.signUp("Li", "Lei");
		TestSupport.topic("Cooking", "Food at home");
		Gallery.picture = File.createTempFile("picture", ".png");
		Files.write(Gallery.picture.toPath(), TestSupport.png(40, 30, 0xff3366cc));
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");

		final AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
		search(ask, "How long to boil an egg?");
		// The button to ask a new question appears only after the search for the text has run.
		waitUntil(() -> ask.findViewById(R.id.btn_ask_new_q).isShown());
		ask.findViewById(R.id.btn_ask_new_q).performClick();
		final EditQActivity edit = next(ask, EditQActivity.class);
		assertEquals("How long to boil an egg?", ((TextView) edit.findViewById(R.id.question_text)).getText().toString());

		edit.findViewById(R.id.btn_add_topic).performClick();
		final AddTopicActivity topics = next(edit, AddTopicActivity.class);
		// AddTopicActivity starts SearchTopicActivity on opening, so it is taken at once.
		final SearchTopicActivity searchTopic = next(topics, SearchTopicActivity.class);
		tapRow(searchTopic, "Cooking");
		returnTo(topics, searchTopic);
		shadowOf(topics).clickMenuItem(R.id.action_complete);
		returnTo(edit, topics);
		// Once a topic is chosen, the topic button shows its name.
		assertEquals("Cooking", ((TextView) edit.findViewById(R.id.btn_add_topic)).getText().toString());

		edit.findViewById(R.id.btn_add_desc).performClick();
		Intent opened = started(edit, AskDetailActivity.class);
		Parcel kept = Parcel.obtain();
		// The intent is copied into a Parcel before the screen uses it, as the system keeps it.
		// The rebuilt screen then gets an exact copy and not the object this screen may have
		// changed.
		opened.writeToParcel(kept, 0);
		ActivityController<AskDetailActivity> detailScreen = Robolectric.buildActivity(AskDetailActivity.class, opened).setup();
		AskDetailActivity picking = detailScreen.get();
		((TextView) picking.findViewById(R.id.question_detail)).append("Soft, please. ");
		picking.findViewById(R.id.btn_pick_image).performClick();
		// Answers the picker with the gallery's URI, so the screen reads the size column and the
		// file.
		shadowOf(picking).receiveResult(shadowOf(picking).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.gallery/1")));
		// Brought back after its process ended, with the intent that the system kept and its saved state,
		// the screen keeps the text and the picture it was given.
		Bundle saved = new Bundle();
		detailScreen.pause().saveInstanceState(saved).stop();
		// The parcel must be rewound before it is read back.
		kept.setDataPosition(0);
		final AskDetailActivity detail = Robolectric.buildActivity(AskDetailActivity.class,
				Intent.CREATOR.createFromParcel(kept)).setup(saved).get();
		TextView detailText = (TextView) detail.findViewById(R.id.question_detail);
		// The picture is restored asynchronously, so the wait holds until exactly one image span
		// is in the text.
		waitUntil(() -> ((Spanned) detailText.getText()).getSpans(0, detailText.length(), CustomImageSpan.class).length == 1);
		assertTrue(detailText.getText().toString().startsWith("Soft, please. "));
		shadowOf(detail).clickMenuItem(R.id.action_detail_complete);
		returnTo(edit, detail);

		shadowOf(edit).clickMenuItem(R.id.action_post);
		assertEquals(PostQuestionIntentService.class, runService(edit));
		confirm(edit.getString(R.string.dialog_title_ask_success));
		final QuestionDetailActivity question = next(edit, QuestionDetailActivity.class);
		waitUntil(() -> {
			TextView d = (TextView) question.findViewById(R.id.questionDescriptionTextView);
			return d != null && ((Spanned) d.getText()).getSpans(0, d.length(), CustomImageSpan.class).length == 1;
		});
		TextView d = (TextView) question.findViewById(R.id.questionDescriptionTextView);
		CustomImageSpan image = ((Spanned) d.getText()).getSpans(0, d.length(), CustomImageSpan.class)[0];
		// The picture is uploaded, and the image span holds a URL on the loopback address.
		assertTrue(image.getImageUrl().startsWith("http://127.0.0.1"));
		// A bounds width above zero shows the picture was loaded and not just referenced.
		assertTrue(image.getDrawable().getBounds().width() > 0);
		assertTrue(d.getText().toString().startsWith("Soft, please. "));
		assertEquals("How long to boil an egg?", ((TextView) question.findViewById(R.id.rowQuestionQuestionTitleTextView)).getText().toString());
		ViewGroup chips = (ViewGroup) question.findViewById(R.id.topicFlowLayout);
		assertEquals("Cooking", ((TextView) chips.getChildAt(0)).getText().toString());
	}

	@Test
	public void emptyOrTooLongQuestionIsRefused() throws Exception {
		TestSupport.signUp("Wang", "Fang");
		EditQActivity edit = Robolectric.buildActivity(EditQActivity.class,
				new Intent().putExtra(EditQActivity.QUESTION, "Why?")).setup().get();
		TextView text = edit.findViewById(R.id.question_text);
		// Text of only spaces counts as empty.
		text.setText("   ");
		shadowOf(edit).clickMenuItem(R.id.action_post);
		assertNull(shadowOf(edit).getNextStartedService());
		assertEquals(edit.getString(R.string.error_cannot_be_empty), text.getError().toString());
		// A new char array is all '\0', so replacing it gives max_q_length + 1 'a's, one over the
		// limit.
		text.setText(new String(new char[edit.getResources().getInteger(R.integer.max_q_length) + 1]).replace('\0', 'a'));
		shadowOf(edit).clickMenuItem(R.id.action_post);
		assertNull(shadowOf(edit).getNextStartedService());
		assertEquals(edit.getString(R.string.error_too_long), text.getError().toString());
		// Both refusals keep the screen open and start no service.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void editTextAndDetail() throws Exception {
		TestSupport.signUp("Han", "Meimei");
		final ParcelableQuestion posted = ask("Old question?", "Old detail", new ArrayList<ParcelableTopic>(), 0);
		final QuestionDetailActivity question = open(posted);
		shadowOf(question).clickMenuItem(R.id.action_edit_question);
		final EditQActivity edit = next(question, EditQActivity.class);
		((TextView) edit.findViewById(R.id.question_text)).setText("New question?");
		edit.findViewById(R.id.btn_add_desc).performClick();
		final AskDetailActivity detail = next(edit, AskDetailActivity.class);
		final TextView detailText = detail.findViewById(R.id.question_detail);
		// The old detail loads asynchronously; waiting first keeps it from arriving late and
		// replacing the new text.
		waitUntil(() -> "Old detail".equals(detailText.getText().toString()));
		detailText.setText("New detail");
		shadowOf(detail).clickMenuItem(R.id.action_detail_complete);
		returnTo(edit, detail);
		shadowOf(edit).clickMenuItem(R.id.action_post);
		assertEquals(EditQuestionIntentService.class, runService(edit));
		// The edit service is run by runService; the screen closes once it reports back.
		waitUntil(edit::isFinishing);
		returnTo(question, edit);

		// The question screen reloads after the edit, so the wait holds for the new detail first.
		waitUntil(() -> "New detail".equals(text(question, R.id.questionDescriptionTextView)));
		assertEquals("New question?", text(question, R.id.rowQuestionQuestionTitleTextView));
		assertEquals("New question?", stored(posted.getId()).getText());
		assertEquals("New detail", stored(posted.getId()).getDetail());
	}

	@Test
	public void changeTopicsOfAQuestionThatHasNone() throws Exception {
		TestSupport.signUp("Zhang", "Wei");
		TestSupport.topic("Travel", "Going places");
		TestSupport.topic("Cooking", "Food at home");
		TestSupport.topic("Time Travel", "Going to other times"); // holds a title, is not one
		final ParcelableQuestion posted = ask("Where to eat in Rome?");
		final QuestionDetailActivity question = open(posted);
		// The first pass adds Travel to a question with none; the second adds Cooking on top of
		// it.
		for (String title : new String[] {"Travel", "Cooking"}) {
			question.findViewById(R.id.topicFlowLayout).performClick();
			final EditTopicsActivity topics = next(question, EditTopicsActivity.class);
			// With Travel saved, the topic editor first lists that one topic, and Cooking is added
			// through its button. In the first pass the search screen opens at once.
			if (title.equals("Cooking")) { // the topic chosen first is loaded, then one is added
				final ListView added = topics.findViewById(android.R.id.list);
				waitUntil(() -> added.getAdapter().getCount() == 1);
				topics.findViewById(R.id.btn_add_topic).performClick();
			}
			final SearchTopicActivity search = next(topics, SearchTopicActivity.class);
			if (title.equals("Cooking")) { // the keywords show bold in the topic already added too
				final View root = search.getWindow().getDecorView();
				// Two keywords: Travel is already added and shows as "Travel (already added)". Its
				// first 6 characters, the word Travel, must carry one bold span.
				search(search, "Travel Cooking");
				waitUntil(() -> find(root, "Travel (already added)") instanceof TextView && ((Spanned) ((TextView)
						find(root, "Travel (already added)")).getText()).getSpans(0, 6, StyleSpan.class).length == 1);
			}
			tapRow(search, title);
			returnTo(topics, search);
			shadowOf(topics).clickMenuItem(R.id.action_complete);
			// Each save confirms with a dialog on the question screen before returning to it.
			confirm(question.getString(R.string.dialog_title_edit_topic_success));
			returnTo(question, topics);
		}
		final ViewGroup chips = question.findViewById(R.id.topicFlowLayout);
		waitUntil(() -> chips.getChildCount() == 2);
		// Chips follow the order added, so Cooking is second; the stored tags keep the same order.
		assertEquals("Cooking", ((TextView) chips.getChildAt(1)).getText().toString());
		assertEquals("[Travel, Cooking]", stored(posted.getId()).getTags().toString());
	}

	@Test
	public void followAndUnfollow() throws Exception {
		TestSupport.signUp("Liu", "Yang");
		// Asked with no detail at all, the question shows an empty description.
		final QuestionDetailActivity question = open(ask("Is tea better than coffee?", null, new ArrayList<ParcelableTopic>(), 0));
		// A null detail shows as an empty description, not as text.
		assertEquals("", text(question, R.id.questionDescriptionTextView));
		final FollowQuestionToggle follow = question.findViewById(R.id.followQuestionButton);
		assertEquals("0", text(question, R.id.questionFollowCountButton));
		follow.performClick();
		// The toggle is disabled while the request runs; enabled and checked together mean the
		// follow is stored.
		waitUntil(() -> follow.isEnabled() && follow.isChecked());
		assertEquals("1", text(question, R.id.questionFollowCountButton));
		assertEquals(question.getString(R.string.toast_msg_followed_question), ShadowToast.getTextOfLatestToast());
		follow.performClick();
		waitUntil(() -> follow.isEnabled() && !follow.isChecked());
		assertEquals("0", text(question, R.id.questionFollowCountButton));
		// Unfollowing removes the follower record, leaving none.
		assertEquals(0, AVQuery.getQuery("QuestionFollower").count());
	}

	@Test
	public void askedAnonymouslyStaysSoThroughAnEditAndTurnsOffAndOn() throws Exception {
		TestSupport.signUp("Chen", "Jing");
		EditQActivity compose = Robolectric.buildActivity(EditQActivity.class,
				new Intent().putExtra(EditQActivity.QUESTION, "Can I ask this quietly?")).setup().get();
		((CheckBox) compose.findViewById(R.id.tog_anonymous)).setChecked(true);
		shadowOf(compose).clickMenuItem(R.id.action_post);
		assertEquals(PostQuestionIntentService.class, runService(compose));
		confirm(compose.getString(R.string.dialog_title_ask_success));
		final QuestionDetailActivity question = next(compose, QuestionDetailActivity.class);
		// Once the screen has read the asker's anonymity, its editor opens ticked.
		final AtomicReference<EditQActivity> edit = new AtomicReference<>();
		// The editor can open before the screen has read the asker's anonymity. Each try opens
		// another editor until one opens ticked, and the ticked one is kept.
		waitUntil(() -> {
			shadowOf(question).clickMenuItem(R.id.action_edit_question);
			edit.set(next(question, EditQActivity.class));
			return ((CheckBox) edit.get().findViewById(R.id.tog_anonymous)).isChecked();
		});
		((TextView) edit.get().findViewById(R.id.question_text)).setText("May I ask this quietly?");
		shadowOf(edit.get()).clickMenuItem(R.id.action_post);
		assertEquals(EditQuestionIntentService.class, runService(edit.get()));
		waitUntil(edit.get()::isFinishing);
		// Only one question exists, so the first found is the one asked.
		Question asked = (Question) AVQuery.getQuery("Question").find().get(0);
		assertEquals("May I ask this quietly?", asked.getText());
		assertTrue(asked.isAnonymous());

		// Turning anonymity off deletes the Anonymous record and clears the question's flag. Two
		// system messages then carry user1Anonymous false.
		shadowOf(question).clickMenuItem(R.id.action_anonymous);
		final String off = question.getString(R.string.toast_msg_turn_off_anonymous_success);
		waitUntil(() -> off.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, AVQuery.getQuery("Anonymous").count());
		assertFalse(stored(asked.getObjectId()).isAnonymous());
		// The feeds show what a user did only where it was not anonymous.
		assertEquals(2, AVQuery.getQuery("SystemMessage").whereEqualTo("user1Anonymous", false).count());
		// Turning it back on restores one Anonymous record and the flag, and no system message is
		// left with user1Anonymous false.
		shadowOf(question).clickMenuItem(R.id.action_anonymous);
		final String on = question.getString(R.string.toast_msg_turn_on_anonymous_success);
		waitUntil(() -> on.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, AVQuery.getQuery("Anonymous").count());
		assertTrue(stored(asked.getObjectId()).isAnonymous());
		assertEquals(0, AVQuery.getQuery("SystemMessage").whereEqualTo("user1Anonymous", false).count());
	}
}
