package com.selsadex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.selsadex.TestSupport;
import com.selsadex.cloud.intentservice.PostQuestionIntentService;
import com.selsadex.cloud.objects.Topic;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.CustomImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The question jobs, driven through the screens against the LeanCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

	/** Serves one picture, as the gallery does, with the size column AskDetailActivity reads. */
	public static class Gallery extends ContentProvider {
		static File picture;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.SIZE});
			cursor.addRow(new Object[] {picture.length()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** Runs the main looper, its clock moving on (Volley's image loader answers after a delay), until the condition holds. */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			if (i == 1000) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen that from started last, checking its class. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** Hands the result of a finished screen to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(),
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Runs the service that from started last on its own worker thread, as Android does. */
	private static void runService(Activity from, Class<? extends IntentService> cls) {
		Intent intent = shadowOf(from).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(cls, intent).create().get().onStartCommand(intent, 0, 1);
	}

	/** Waits for the dialog with that title and presses its positive button. */
	private static void clickPositive(int title) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(title);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && text.equals(item.toString())) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The first view of that class under root, such as the search field in the action bar. */
	private static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root)) return cls.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}

	private static File picture() throws Exception {
		File file = File.createTempFile("picture", ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void askWithTopicAndPictureThenSeeIt() throws Exception {
		TestSupport.signUp("Li", "Lei");
		Topic cooking = new Topic();
		cooking.put("title", "Cooking");
		cooking.put("summary", "Food at home");
		cooking.save();
		Gallery.picture = picture();
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");

		final AskActivity ask = start(AskActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		SearchView search = find(ask.getWindow().getDecorView(), SearchView.class);
		search.setQuery("How long to boil an egg?", false);
		waitUntil(() -> ask.findViewById(R.id.btn_ask_new_q).isShown());
		ask.findViewById(R.id.btn_ask_new_q).performClick();
		final EditQActivity edit = next(ask, EditQActivity.class);
		assertEquals("How long to boil an egg?", ((TextView) edit.findViewById(R.id.question_text)).getText().toString());

		edit.findViewById(R.id.btn_add_topic).performClick();
		final AddTopicActivity topics = next(edit, AddTopicActivity.class);
		final SearchTopicActivity searchTopic = next(topics, SearchTopicActivity.class);
		final ListView topicList = find(searchTopic.getWindow().getDecorView(), ListView.class);
		waitUntil(() -> topicList.getAdapter() != null && topicList.getAdapter().getCount() > 0);
		clickRow(topicList, "Cooking");
		returnTo(topics, searchTopic);
		shadowOf(topics).clickMenuItem(R.id.action_complete);
		returnTo(edit, topics);
		assertEquals("Cooking", ((TextView) edit.findViewById(R.id.btn_add_topic)).getText().toString());

		edit.findViewById(R.id.btn_add_desc).performClick();
		final AskDetailActivity detail = next(edit, AskDetailActivity.class);
		TextView detailText = (TextView) detail.findViewById(R.id.question_detail);
		detailText.append("Soft, please. ");
		detail.findViewById(R.id.btn_pick_image).performClick();
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.gallery/1")));
		shadowOf(detail).clickMenuItem(R.id.action_detail_complete);
		returnTo(edit, detail);

		shadowOf(edit).clickMenuItem(R.id.action_post);
		runService(edit, PostQuestionIntentService.class);
		clickPositive(R.string.dialog_title_ask_success);
		final QuestionDetailActivity question = next(edit, QuestionDetailActivity.class);
		waitUntil(() -> {
			TextView d = (TextView) question.findViewById(R.id.questionDescriptionTextView);
			return d != null && ((Spanned) d.getText()).getSpans(0, d.length(), CustomImageSpan.class).length == 1;
		});
		TextView d = (TextView) question.findViewById(R.id.questionDescriptionTextView);
		CustomImageSpan image = ((Spanned) d.getText()).getSpans(0, d.length(), CustomImageSpan.class)[0];
		assertTrue(image.getImageUrl().startsWith("http://127.0.0.1"));
		assertTrue(image.getDrawable().getBounds().width() > 0);
		assertTrue(d.getText().toString().startsWith("Soft, please. "));
		assertEquals("How long to boil an egg?", ((TextView) question.findViewById(R.id.rowQuestionQuestionTitleTextView)).getText().toString());
		ViewGroup chips = (ViewGroup) question.findViewById(R.id.topicFlowLayout);
		assertEquals("Cooking", ((TextView) chips.getChildAt(0)).getText().toString());
	}
}
