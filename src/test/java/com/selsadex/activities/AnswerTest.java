/*
 * Drives the answer flow end to end under Robolectric. Each test starts from a question that one
 * signed-up user asks and then acts as a second user: it opens the question screen, taps its write
 * button to build the editor, types and picks images, and then posts or leaves and reads the
 * result on the answer screen. The helpers share one piece of state, editorController, which
 * editor sets and finished tears down, so each editor opened must be closed through post or leave
 * before the next one opens. Loading, posting and voting complete after the click returns, so
 * every check on their outcome goes through waitUntil.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.dialog;
import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.returnTo;
import static com.selsadex.TestSupport.runService;
import static com.selsadex.TestSupport.started;
import static com.selsadex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsadex.AiApp;
import com.selsadex.TestSupport;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.CustomImageSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

/** Answers through the screens, from the question screen: write with images and drafts, edit, read, vote. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerTest {
	/**
	 * Set anew for each test by askQuestion; its id is the key the draft lookups in AiApp use.
	 */
	private ParcelableQuestion question;
	/**
	 * Controller of the editor last built by editor; finished pauses, stops and destroys it, so it
	 * must belong to the editor being closed.
	 */
	private ActivityController<AnswerActivity> editorController;

	/** Ann asks a question; Will, who answers, is then the current user. */
	@Before
	public void askQuestion() throws Exception {
		TestSupport.signUp("Asker", "Ann");
		// Asked while Ann is current, before Will signs up, so the question is Ann's and not
		// Will's.
		question = TestSupport.ask("Which river is longest?");
		TestSupport.signUp("Writer", "Will");
	}

	@Test
	public void writeAnswerWithImagesAnonymously() throws Exception {
		QuestionDetailActivity qd = openQuestion();
		// The button label tells three states apart: no answer yet, a kept draft ("Continue my
		// draft") and a posted answer ("Edit my answer").
		assertEquals("Write an answer", writeButton(qd).getText().toString());
		AnswerActivity editor = editor(qd);
		// Text and pictures alternate, so the content is text, image, text, image; the cursor is
		// left at the end after each step, so they build up in that order.
		type(editor, "The Nile.");
		// Emptying the clipboard while writing changes nothing.
		((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
		pick(editor, "a.png", Color.RED);
		type(editor, " Seen from space.");
		pick(editor, "b.png", Color.BLUE);
		((CheckBox) editor.findViewById(R.id.tog_anonymous)).setChecked(true);
		post(qd, editor);
		assertEquals("Edit my answer", writeButton(qd).getText().toString());

		AnswerDetailActivity detail = openAnswer(qd);
		TextView text = content(detail);
		// The posted content keeps a line break right after the first text, before the first
		// picture.
		assertTrue(text.getText().toString().startsWith("The Nile.\n"));
		assertTrue(text.getText().toString().contains(" Seen from space."));
		CustomImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), CustomImageSpan.class);
		assertEquals(2, images.length);
		assertTrue(images[0].getImageUrl().startsWith("http://127.0.0.1:"));
		// A picture is scaled to the text's inner width, the view width minus left and right
		// padding; for example, a 60×40 picture in a view 300 wide with 10 on each side gets
		// bounds 280 wide.
		assertEquals(text.getWidth() - text.getPaddingLeft() - text.getPaddingRight(), images[1].getDrawable().getBounds().width());
		// Because tog_anonymous was ticked before posting, the answer screen shows the anonymous
		// label in place of Will's nickname.
		assertEquals("Anonymous user", ((TextView) detail.findViewById(R.id.answerDetailUserNicknameTextView)).getText().toString());
	}

	@Test
	public void draftIsOfferedBackAndDeletedByDiscardingOrPosting() throws Exception {
		QuestionDetailActivity qd = openQuestion();
		AnswerActivity editor = editor(qd);
		type(editor, "Half an answer");
		pick(editor, "a.png", Color.GREEN);
		// Positive in the leave dialog keeps the text and the image as a draft, and the question
		// screen's button label changes to match.
		leave(qd, editor, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Continue my draft", writeButton(qd).getText().toString());

		editor = editor(qd);
		EditText field = (EditText) editor.findViewById(R.id.content);
		// The draft's picture comes back after the editor opens, so the test waits for its span
		// before reading the text.
		waitUntil(() -> images(field) == 1);
		assertTrue(field.getText().toString().startsWith("Half an answer"));
		// Negative discards: the label goes back to a fresh answer and AiApp holds no draft for
		// this question id.
		leave(qd, editor, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Write an answer", writeButton(qd).getText().toString());
		assertNull(AiApp.getDraftAnswer(question.getId()));

		editor = editor(qd);
		type(editor, "A second try");
		leave(qd, editor, DialogInterface.BUTTON_POSITIVE);
		editor = editor(qd);
		// The restored text ends with one line break after what was typed, so the exact string is
		// "A second try\n".
		assertEquals("A second try\n", ((EditText) editor.findViewById(R.id.content)).getText().toString());
		post(qd, editor);
		assertEquals("Edit my answer", writeButton(qd).getText().toString());
		// Posting clears the draft as well, just as discarding does.
		assertNull(AiApp.getDraftAnswer(question.getId()));
	}

	@Test
	public void editMyAnswerTextAndImages() throws Exception {
		QuestionDetailActivity qd = openQuestion();
		AnswerActivity editor = editor(qd);
		type(editor, "First version.");
		pick(editor, "a.png", Color.RED);
		post(qd, editor);

		editor = editor(qd);
		// Reopened after posting, the editor is in edit mode: its title changes, and the posted
		// text and picture are loaded back into the field.
		assertEquals("Edit answer", editor.getTitle().toString());
		EditText field = (EditText) editor.findViewById(R.id.content);
		waitUntil(() -> images(field) == 1);
		assertTrue(field.getText().toString().startsWith("First version."));
		type(editor, " Second version.");
		pick(editor, "b.png", Color.BLUE);
		post(qd, editor);

		AnswerDetailActivity detail = openAnswer(qd);
		TextView text = content(detail);
		assertTrue(text.getText().toString().contains(" Second version."));
		// One old picture plus one new makes two, so editing keeps the earlier picture rather than
		// replacing the content.
		assertEquals(2, images(text));
		// After an edit the date label starts with "Edited ". The nickname is the last name joined
		// to the first, "Writer" + "Will".
		assertTrue(((TextView) detail.findViewById(R.id.answerDateTextView)).getText().toString().startsWith("Edited "));
		assertEquals("WriterWill", ((TextView) detail.findViewById(R.id.answerDetailUserNicknameTextView)).getText().toString());
	}

	@Test
	public void readAnAnswerAndChangeTheFontSize() throws Exception {
		QuestionDetailActivity qd = openQuestion();
		AnswerActivity editor = editor(qd);
		type(editor, "Readable text.");
		post(qd, editor);

		AnswerDetailActivity detail = openAnswer(qd);
		TextView text = content(detail);
		assertEquals("Readable text.", text.getText().toString());
		assertEquals("Which river is longest?", ((TextView) detail.findViewById(R.id.answerDetailFullQuestionTextView)).getText().toString());
		// Dividing the pixel size by scaledDensity gives sp, so the answer starts at 16 sp.
		assertEquals(16, text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity, 0.01);
		View bar = detail.findViewById(R.id.fontSizeBottomLayout);
		// The font-size bar stays hidden until the action_font_size menu item shows it.
		assertEquals(View.GONE, bar.getVisibility());
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_font_size));
		assertEquals(View.VISIBLE, bar.getVisibility());
		((SeekBar) detail.findViewById(R.id.fontSizeSeekBar)).setProgress(3);
		// Seek bar progress 3 gives 22 sp, 6 sp above the default of 16.
		assertEquals(22, text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity, 0.01);

		// The size stays for the next answer read.
		TextView again = content(openAnswer(qd));
		// The chosen size outlives the screen, so a newly opened answer screen starts at 22 sp as
		// well.
		assertEquals(22, again.getTextSize() / again.getResources().getDisplayMetrics().scaledDensity, 0.01);
	}

	@Test
	public void voteUpDownAndCancelWithTheScoreFollowing() throws Exception {
		QuestionDetailActivity qd = openQuestion();
		AnswerActivity editor = editor(qd);
		type(editor, "Vote on me.");
		post(qd, editor);
		// Vic signs up so that the votes come from someone other than the writer, and the question
		// is reopened as Vic.
		TestSupport.signUp("Voter", "Vic");
		qd = openQuestion();
		AnswerDetailActivity detail = openAnswer(qd);
		// Opened before any vote, this second screen keeps what it loaded: score 0 and no vote by
		// Vic.
		AnswerDetailActivity stale = openAnswer(qd);
		Button vote = (Button) detail.findViewById(R.id.answerDetailVoteButton);
		// The vote button stays disabled until the answer's vote state has loaded.
		waitUntil(vote::isEnabled);
		assertEquals("0", vote.getText().toString());

		// Each tap acts against the current vote: up from none gives 1, up again cancels to 0,
		// down gives -1, and up from down goes straight to 1, a change of 2.
		vote(vote, R.id.btn_up, "1");
		vote(vote, R.id.btn_up, "0");
		vote(vote, R.id.btn_down, "-1");
		vote(vote, R.id.btn_up, "1");

		// The second screen, opened before, shows no vote: voting up there again counts nothing.
		Button staleVote = (Button) stale.findViewById(R.id.answerDetailVoteButton);
		assertEquals("0", staleVote.getText().toString());
		staleVote.performClick();
		ToggleButton up = (ToggleButton) ShadowDialog.getLatestDialog().findViewById(R.id.btn_up);
		// The stale screen still believes there is no vote, so its up tap is sent and the toggle
		// is disabled while that is pending. Once the toggle is enabled again, the dialog is still
		// open, and a freshly opened screen still reads 1: the repeated up vote added nothing.
		up.performClick();
		assertFalse(up.isEnabled());
		waitUntil(up::isEnabled);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Button fresh = (Button) openAnswer(openQuestion()).findViewById(R.id.answerDetailVoteButton);
		assertEquals("1", fresh.getText().toString());
	}

	@Test
	public void editorRefusesAnEmptyAnswerAndASixthImage() throws Exception {
		QuestionDetailActivity qd = openQuestion();
		AnswerActivity editor = editor(qd);
		EditText field = (EditText) editor.findViewById(R.id.content);
		type(editor, "   ");
		// Text made only of spaces fails the empty check: the field gets an error and no posting
		// service starts.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_answer));
		assertEquals("This cannot be empty.", String.valueOf(field.getError()));
		assertNull(shadowOf(editor).getNextStartedService());

		File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// One byte over 5 × 1024 × 1024 = 5,242,880; the editor turns it away with a toast and
			// inserts no span.
			file.setLength(5 * 1024 * 1024 + 1);
		}
		pick(editor, Uri.fromFile(big));
		assertEquals("The image is larger than 5 MB.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, images(field));

		// All six pictures go into the text; the limit of five is enforced only when posting, as
		// the toast after the send tap shows. The colours 40, 80 … 240 of red keep the files
		// distinct.
		for (int i = 1; i <= 6; i++) {
			pick(editor, i + ".png", Color.rgb(40 * i, 0, 0));
		}
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_answer));
		assertEquals("You can insert at most 5 images.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(editor).getNextStartedService());

		// Backspace inside a picture takes the whole picture out, and five may be posted.
		Editable text = field.getText();
		// Deleting just the last character of the first image span removes the whole span, leaving
		// five of the six pictures, which may then be posted.
		int end = text.getSpanEnd(text.getSpans(0, text.length(), CustomImageSpan.class)[0]);
		text.delete(end - 1, end);
		assertEquals(5, images(field));
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_answer));
		assertNotNull(shadowOf(editor).getNextStartedService());
	}

	private QuestionDetailActivity openQuestion() throws Exception {
		QuestionDetailActivity qd = TestSupport.openQuestion(question);
		// The button label depends on loaded state, so tests read it only once the button exists
		// and is enabled.
		waitUntil(() -> writeButton(qd) != null && writeButton(qd).isEnabled());
		return qd;
	}

	private static Button writeButton(Activity qd) {
		return (Button) qd.findViewById(R.id.writeAnswerButton);
	}

	/** Taps the write button and opens the answer editor it starts. */
	private AnswerActivity editor(QuestionDetailActivity qd) {
		writeButton(qd).performClick();
		// The click only records a start intent; started takes that intent from qd, the editor is
		// built from it, and its controller is kept for finished.
		editorController = Robolectric.buildActivity(AnswerActivity.class, started(qd, AnswerActivity.class)).setup();
		return editorController.get();
	}

	private static void type(AnswerActivity editor, String text) {
		EditText field = (EditText) editor.findViewById(R.id.content);
		field.getText().append(text);
		// Putting the cursor at the end keeps later text and pictures after what is already there.
		field.setSelection(field.length());
	}

	/** Picks a small picture of one colour in the gallery, as a file Uri. */
	private static void pick(AnswerActivity editor, String name, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A 60×40 PNG of one colour is written to the app's cache dir; names must differ within a
		// test, or a later write replaces an earlier picture's file.
		Files.write(file.toPath(), TestSupport.png(60, 40, color));
		pick(editor, Uri.fromFile(file));
	}

	private static void pick(AnswerActivity editor, Uri picked) {
		editor.findViewById(R.id.btn_pick_image).performClick();
		// The pick button starts an ACTION_PICK intent, which Robolectric only records;
		// receiveResult then delivers the file Uri as if it had been chosen in the gallery.
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		((EditText) editor.findViewById(R.id.content)).setSelection(((EditText) editor.findViewById(R.id.content)).length());
	}

	/** Sends the answer, runs the service it starts, closes the "posted" dialog and hands the result back. */
	private void post(QuestionDetailActivity qd, AnswerActivity editor) throws Exception {
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_answer));
		// Under Robolectric a started service does not run by itself, so without this step nothing
		// would be posted.
		runService(editor);
		dialog("Answer posted").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		finished(qd, editor);
	}

	/** Presses Back in the editor and answers the dialog with the button. */
	private void leave(QuestionDetailActivity qd, AnswerActivity editor, int button) throws Exception {
		editor.onBackPressed();
		dialog("Leave this answer?").getButton(button).performClick();
		finished(qd, editor);
	}

	private void finished(QuestionDetailActivity qd, AnswerActivity editor) throws Exception {
		// The editor finishes by itself after its dialog. It is then driven through destroy,
		// returnTo hands its result to qd, and the wait lets the question screen settle before its
		// label is read.
		waitUntil(editor::isFinishing);
		editorController.pause().stop().destroy();
		returnTo(qd, editor);
		waitUntil(() -> writeButton(qd).isEnabled());
	}

	/** Waits for the first answer row of the question screen, taps it and opens the answer screen. */
	private static AnswerDetailActivity openAnswer(QuestionDetailActivity qd) throws Exception {
		ListView list = (ListView) qd.findViewById(R.id.listView);
		// A one-element array lets the lambda record the row it found; -1 means none found yet.
		int[] row = {-1};
		waitUntil(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				// The DUMMY entry is skipped. The loop keeps the last real answer row, which with
				// a single answer is that answer's row.
				if (item instanceof ParcelableAnswer && item != ParcelableAnswer.DUMMY) row[0] = i;
			}
			return row[0] >= 0;
		});
		// The click goes through with no row view and id 0; next then takes the
		// AnswerDetailActivity that the click started.
		list.performItemClick(null, row[0], 0);
		return next(qd, AnswerDetailActivity.class);
	}

	/** The answer text, once the screen has shown it. */
	private static TextView content(AnswerDetailActivity detail) throws Exception {
		TextView text = (TextView) detail.findViewById(R.id.answerContentTextView);
		// The text is loaded after the screen opens, so its length is the sign that it has been
		// shown.
		waitUntil(() -> text.length() > 0);
		return text;
	}

	/** The image spans the text shows, after 100 ms on the main looper (so that the images Volley has loaded are shown). */
	private static int images(TextView text) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		CharSequence shown = text.getText();
		// Text that is not Spanned can hold no image span, so it counts as 0.
		return shown instanceof Spanned ? ((Spanned) shown).getSpans(0, shown.length(), CustomImageSpan.class).length : 0;
	}

	/** Taps the vote button, then the toggle, and waits for the score shown. */
	private static void vote(Button vote, int toggle, String score) throws Exception {
		vote.performClick();
		ToggleButton button = (ToggleButton) ShadowDialog.getLatestDialog().findViewById(toggle);
		// The dialog's toggles stay disabled until the current vote is known.
		waitUntil(button::isEnabled);
		button.performClick();
		// The score is updated only after the vote completes, so the test waits for the expected
		// string instead of reading it at once.
		waitUntil(() -> score.equals(vote.getText().toString()));
	}
}
