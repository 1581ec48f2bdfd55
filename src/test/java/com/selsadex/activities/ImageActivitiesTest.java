/*
 * Signs a user up, gives a topic a 300 by 150 red PNG as its picture, and opens that topic's page.
 * It then taps the picture in the first list row and checks that the preview screen takes the
 * topic's title. Once laid out at the picture's shape, the preview must draw red at its centre.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.png;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVFile;
import com.selsadex.TestSupport;
import com.selsadex.cloud.objects.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J33: an image full screen, from a topic's picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivitiesTest {

	/** Draws the view as the screen shows it and answers the colour at its centre. */
	static int centre(View view) {
		// The bitmap takes the view's own size, so the view must already be laid out: a width or
		// height of zero makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	@Test
	public void topicPictureOpensFullScreen() throws Exception {
		TestSupport.signUp("Lin", "Mei");
		Topic topic = TestSupport.topic("Tea", "All about Tea");
		topic.put("pic", new AVFile("tea.png", png(300, 150, Color.RED)));
		topic.save();
		TopicActivity page = TopicActivityTest.openTopic("Tea");
		ListView list = (ListView) page.findViewById(R.id.topicDetailListView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.topicProfilePicImageView).performClick();
		Activity preview = next(page, ImagePreviewActivity.class);
		assertEquals("Tea", preview.getTitle().toString());
		final View image = preview.findViewById(R.id.image);
		// The view takes the picture's 2:1 ratio once it is loaded, 300 / 2 = 150, so the centre
		// pixel read next falls on the picture.
		TestSupport.waitUntil(() -> image.getHeight() == image.getWidth() / 2);
		assertEquals(Color.RED, centre(image));
	}
}
