/*
 * Tests comments through CommentActivity and WriteCommentActivity. The list screen is built from
 * an intent carrying the extras that a question, answer or profile screen sends. Its write menu
 * records a start-for-result; openWriter builds the writer from that recorded intent, and send
 * finishes the writer and feeds its result back to the list. Context-menu items are driven with a
 * menu item that carries a row's info. Nothing links the two screens on its own, so these helpers
 * must hand each step on in this order.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.ask;
import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.selsadex.TestSupport;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.parcelable.ParcelableQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** J24: comments on a question, an answer or a user; reply, copy, and what is refused. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

	/** Opens the comments of a question, with the extras that QuestionDetailActivity sends. */
	static CommentActivity openQuestionComments(ParcelableQuestion question, boolean anonymous) {
		// COMMENT_TYPE 0 is used for question comments here, and 1 for answer comments in the
		// second test.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
				.putExtra(CommentActivity.COMMENT_TYPE, 0)
				.putExtra(CommentActivity.QUESTION_ID, question.getId())
				.putExtra(CommentActivity.QUESTION_WRITER_USER_ID, question.getUserId())
				.putExtra(CommentActivity.CURRENT_USER_ANONYMOUS, anonymous);
		return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
	}

	/** Opens the writing screen from the comments' menu (or from a reply) and types the text. */
	static WriteCommentActivity openWriter(Activity comments, String text) {
		// peek leaves the recorded intent in place, so send can still take it with
		// getNextStartedActivityForResult to route the writer's result.
		Intent intent = shadowOf(comments).peekNextStartedActivityForResult().intent;
		WriteCommentActivity write = Robolectric.buildActivity(WriteCommentActivity.class, intent).setup().get();
		((EditText) write.findViewById(R.id.commentContentTextView)).setText(text);
		return write;
	}

	/** Presses "done" on the writing screen and hands its result back to the comments. */
	static void send(CommentActivity comments, WriteCommentActivity write) throws Exception {
		shadowOf(write).clickMenuItem(R.id.action_detail_complete);
		TestSupport.waitUntil(write::isFinishing);
		// The result goes back under the writer's own start intent, which the list matches to its
		// request.
		shadowOf(comments).receiveResult(shadowOf(comments).getNextStartedActivityForResult().intent,
				shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
	}

	static void write(CommentActivity comments, String text) throws Exception {
		shadowOf(comments).clickMenuItem(R.id.action_write_comment);
		send(comments, openWriter(comments, text));
	}

	/** Picks an item of a comment row's context menu. */
	static void pick(CommentActivity comments, int row, int item) {
		ListView list = (ListView) comments.findViewById(R.id.listView);
		// The info carries the row's view and uses row for both position and id; a plain
		// RoboMenuItem has no menu info, so the subclass supplies it.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(row, null, list), row, row);
		comments.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void commentOnAQuestionReplyAndCopy() throws Exception {
		TestSupport.signUp("Wang", "Fang");
		ParcelableQuestion question = ask("Why is the sky blue?");
		TestSupport.signUp("Li", "Lei");
		final CommentActivity comments = openQuestionComments(question, false);
		// The title holds the comment count, which is 0 on a new question.
		assertEquals("Comments (0)", comments.getTitle().toString());

		write(comments, "Good question");
		TestSupport.waitUntil(() -> shows(comments, "Good question"));
		assertEquals("Comments (1)", comments.getTitle().toString());

		// Item 0 of a row's menu starts a reply, and item 1 copies the comment text.
		pick(comments, 0, 0);
		WriteCommentActivity reply = openWriter(comments, "Thanks");
		// The reply title names the commenter by last name joined to first name.
		assertEquals("Reply to LiLei", reply.getTitle().toString());
		send(comments, reply);
		// A reply is listed with the reply string and the target's name in front of its text.
		TestSupport.waitUntil(() -> shows(comments, comments.getString(R.string.reply) + " LiLei ： Thanks"));

		// Row 1 now holds the first comment, as the clipboard shows, so the reply was listed above
		// it.
		pick(comments, 1, 1);
		ClipboardManager clipboard = (ClipboardManager) comments.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Good question", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		comments.onBackPressed();
		// Back hands RESULT_COMMENTED with a count of 2, the comment and its reply, to the screen
		// that opened the list.
		assertEquals(CommentActivity.RESULT_COMMENTED, shadowOf(comments).getResultCode());
		assertEquals(2, shadowOf(comments).getResultIntent().getIntExtra(CommentActivity.COMMENT_COUNT, 0));
		// A question screen opened anew from the id alone loads the count of 2 from the server.
		final QuestionDetailActivity reopened = TestSupport.openQuestion(new ParcelableQuestion(question.getId()));
		TestSupport.waitUntil(() -> reopened.findViewById(R.id.questionCommentCountButton) != null
				&& "2".equals(((TextView) reopened.findViewById(R.id.questionCommentCountButton)).getText().toString()));
	}

	@Test
	public void commentOnAUserFromTheProfileAndOnAnAnswer() throws Exception {
		AiUser writer = TestSupport.signUp("Wang", "Fang");
		ParcelableQuestion question = ask("Why is the sky blue?");
		String answerId = TestSupport.answer(question.getId(), "Scattering.").getId();
		TestSupport.signUp("Li", "Lei");

		UserActivity profile = TestSupport.openProfile(writer.getObjectId());
		// Row 1 of the profile's list holds the user's comment-count button, which opens the
		// comments on that user.
		UserActivityTest.row(profile, 1).findViewById(R.id.userCommentCountButton).performClick();
		final CommentActivity onUser = next(profile, CommentActivity.class);
		write(onUser, "Hello Fang");
		TestSupport.waitUntil(() -> shows(onUser, "Hello Fang"));

		Intent intent = new Intent(onUser, CommentActivity.class)
				.putExtra(CommentActivity.COMMENT_TYPE, 1)
				.putExtra(CommentActivity.QUESTION_ID, question.getId())
				.putExtra(CommentActivity.ANSWER_ID, answerId)
				.putExtra(CommentActivity.ANSWER_WRITER_USER_ID, writer.getObjectId());
		final CommentActivity onAnswer = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		write(onAnswer, "Short and right");
		TestSupport.waitUntil(() -> shows(onAnswer, "Short and right"));
		// Comments are kept per target: the answer's list lacks the comment on the user, while the
		// Comment table holds both.
		assertTrue(!shows(onAnswer, "Hello Fang"));
		assertEquals(2, new AVQuery<AVObject>("Comment").count());
	}

	@Test
	public void emptyAndAnonymousCommentsAreRefused() throws Exception {
		TestSupport.signUp("Wang", "Fang");
		ParcelableQuestion own = ask("Why is the sky blue?");
		CommentActivity comments = openQuestionComments(own, true);
		shadowOf(comments).clickMenuItem(R.id.action_write_comment);
		WriteCommentActivity write = openWriter(comments, "   ");
		// Spaces get the empty error. An empty field after setText("") also keeps an error, and
		// the writer stays open both times.
		shadowOf(write).clickMenuItem(R.id.action_detail_complete);
		EditText field = (EditText) write.findViewById(R.id.commentContentTextView);
		assertEquals(write.getString(R.string.error_cannot_be_empty), field.getError().toString());
		field.setText("");
		shadowOf(write).clickMenuItem(R.id.action_detail_complete);
		assertNotNull(field.getError());
		assertTrue(!write.isFinishing());

		// Anonymous on the own question: allowed; anonymous on another's question: refused.
		send(comments, openWriter(comments, "Asked it myself"));
		TestSupport.signUp("Li", "Lei");
		// Lei opens Fang's question with the anonymous flag set, so writing there is refused.
		CommentActivity others = openQuestionComments(own, true);
		TestSupport.waitUntil(() -> shows(others, "Asked it myself"));
		shadowOf(others).clickMenuItem(R.id.action_write_comment);
		// No writer is started, only a toast is shown.
		assertNull(shadowOf(others).getNextStartedActivityForResult());
		assertEquals(others.getString(R.string.toast_cannot_write_question_comment_anonymously),
				ShadowToast.getTextOfLatestToast());
		// An anonymous comment gets no reply.
		pick(others, 0, 0);
		// Row 0 is Fang's anonymous comment, so the reply item starts nothing.
		assertNull(shadowOf(others).getNextStartedActivityForResult());
		assertEquals(others.getString(R.string.toast_cannot_reply_anonymous_comment), ShadowToast.getTextOfLatestToast());
	}
}
