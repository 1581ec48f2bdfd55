/*
 * Checks the discover tab's comic list and the comic screen. Comic records are saved directly with
 * AVObject, the main page is built, and its tab host is switched to discover and its pager to the
 * comic page. The list is then read through its adapter. A row click starts ComicActivity for a
 * result; the test builds that activity from the recorded intent and returns its Back result to
 * the main page.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.selsadex.TestSupport;
import com.selsadex.fragments.ComicFragment;
import com.selsadex.parcelable.ParcelableComic;
import com.selsadex.tools.CustomNetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J37: the discover tab lists the published comics of series 0, newest episode first; a row opens the comic's screen. */
@RunWith(RobolectricTestRunner.class)
public class ComicTest {

	/** Comics are set by the operators, so they are written to the stand-in directly. */
	static AVObject comic(int series, int episode, String title, boolean published) throws Exception {
		// Each record carries the fields the list filters and sorts on, plus one-byte thumbnail
		// and pic files whose URLs the comic screen shows.
		AVObject comic = new AVObject("Comic");
		comic.put("series", series);
		comic.put("episode", episode);
		comic.put("title", title);
		comic.put("published", published);
		comic.put("thumbnail", new AVFile("thumbnail.jpg", new byte[] {1}));
		comic.put("pic", new AVFile("pic.jpg", new byte[] {2}));
		comic.save();
		return comic;
	}

	static String rowTitle(ListView list, int row) {
		// With no convert view, getView binds a fresh row, so the title read is exactly what the
		// adapter shows at that position.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.comicTitleTextView))
				.getText().toString();
	}

	@Test
	public void discoverTabListsThePublishedComicsAndOpensOneWhichBackHandsBack() throws Exception {
		TestSupport.signUp("Lin", "Mei");
		// Only two of these four records should be listed: "Draft" is unpublished and "Other
		// series" is in series 1.
		AVObject first = comic(0, 1, "First", true);
		comic(0, 2, "Second", true);
		comic(0, 3, "Draft", false);
		comic(1, 4, "Other series", true);
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1); // the discover tab (Robolectric draws no tab views)
		TestSupport.waitUntil(() -> comicFragment(main) != null);
		final ListView list = (ListView) comicFragment(main).getView().findViewById(R.id.listView);
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3); // two comics and the loading row
		// Rows read "episode. title", with the highest episode in row 0.
		assertEquals("2. Second", rowTitle(list, 0));

		// Row 1 is the older comic, "First", which the opened screen must show.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertTrue(open.requestCode >= 0); // started for a result, so that the comic comes back
		ComicActivity comic = Robolectric.buildActivity(ComicActivity.class, open.intent).setup().get();
		assertEquals("First", comic.getTitle().toString());
		assertEquals(first.getAVFile("pic").getUrl(),
				((CustomNetworkImageView) comic.findViewById(R.id.comicPicImageView)).getImageURL());

		comic.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(comic).getResultCode());
		ParcelableComic back = shadowOf(comic).getResultIntent().getParcelableExtra(ComicActivity.KEY_COMIC);
		assertEquals(first.getObjectId(), back.getId());
		returnTo(main, comic);
		// After the comic is handed back, its row still reads "1. First".
		assertEquals("1. First", rowTitle(list, 1));
	}

	static Fragment comicFragment(MainPageActivity main) {
		// Returns null until the discover fragment, its pager and a ComicFragment with a view all
		// exist, so it can be polled by waitUntil. Each call also moves the pager to page 1, which
		// brings the comic page into being.
		Fragment discover = main.getSupportFragmentManager().findFragmentByTag("DiscoverFragment");
		ViewPager pager = discover == null ? null : (ViewPager) discover.getView().findViewById(R.id.viewPager);
		if (pager == null) return null;
		pager.setCurrentItem(1);
		for (Fragment f : discover.getChildFragmentManager().getFragments()) {
			if (f instanceof ComicFragment && f.getView() != null) return f;
		}
		return null;
	}
}
