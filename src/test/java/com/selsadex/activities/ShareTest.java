/*
 * Tests sharing. Sharing a question saves a "Page" object pointing at the question and starts a
 * chooser whose wrapped send intent carries the question text, a space and the page URL. Sharing a
 * comic the server does not have shows the server-error toast and starts nothing.
 */
package com.selsadex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.selsadex.AiAPIKeys;
import com.selsadex.TestSupport;
import com.selsadex.parcelable.ParcelableComic;
import com.selsadex.parcelable.ParcelableQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J36: sharing makes a page on the server and hands its URL to the share chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void sharingAQuestionHandsThePageUrlToTheChooser() throws Exception {
		TestSupport.signUp("Lin", "Mei");
		ParcelableQuestion posted = TestSupport.ask("Which tea is best?");
		final QuestionDetailActivity detail = TestSupport.openQuestion(posted);

		shadowOf(detail).clickMenuItem(R.id.action_share_question);
		// peekNextStartedActivity leaves the intent in place, so the next line can still take it.
		TestSupport.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The test shares once, so the first Page found is expected to be the one made for this
		// question.
		AVObject page = new AVQuery<AVObject>("Page").find().get(0);
		assertEquals(posted.getId(), page.getAVObject("question").getObjectId());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// For example "Which tea is best? " followed by the base URL and the page's object id.
		assertEquals("Which tea is best? " + AiAPIKeys.AIHU_PAGE_BASE_URL + page.getObjectId(),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sharingAComicTheServerNoLongerHasShowsTheServerError() throws Exception {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ComicActivity.class)
				.putExtra(ComicActivity.KEY_COMIC, new ParcelableComic("gone", 0, 1, "First", "", "", true));
		ComicActivity comic = Robolectric.buildActivity(ComicActivity.class, open).setup().get();
		shadowOf(comic).clickMenuItem(R.id.action_share_comic);
		// Any toast ends the wait; the next line checks that it is the server-error text.
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(comic.getString(R.string.toast_internal_server_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(comic).getNextStartedActivity());
	}
}
