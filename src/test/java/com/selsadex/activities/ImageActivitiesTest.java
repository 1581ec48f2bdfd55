package com.selsadex.activities;

import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVFile;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.selsadex.TestSupport;
import com.selsadex.cloud.objects.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J33: an image full screen, from a topic's picture, and in the zooming viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivitiesTest {

	/** Draws the view as the screen shows it and answers the colour at its centre. */
	static int centre(View view) {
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
		TestSupport.waitUntil(() -> image.getHeight() == image.getWidth() / 2);
		assertEquals(Color.RED, centre(image));
	}

	@Test
	public void zoomingViewerShowsALocalFileOrTheCloudCopy() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		File local = new File(host.getFilesDir(), "local.png");
		Files.write(local.toPath(), png(120, 80, Color.RED));
		ImageDisplayActivity.displayImage(host, local.getPath(), null);
		final Activity fromFile = next(host, ImageDisplayActivity.class);
		final SubsamplingScaleImageView view = (SubsamplingScaleImageView) fromFile.findViewById(R.id.image);
		TestSupport.waitUntil(() -> centre(view) == Color.RED && view.isImageLoaded());
		assertEquals(120, view.getSWidth());
		assertEquals(View.GONE, fromFile.findViewById(R.id.progress).getVisibility());

		Topic holder = new Topic();
		holder.put("pic", new AVFile("cloud.png", png(64, 48, Color.RED)));
		holder.save();
		File gone = new File(host.getFilesDir(), "gone.png");
		ImageDisplayActivity.displayImage(host, gone.getPath(), holder.getAVFile("pic").getUrl());
		final Activity fromCloud = next(host, ImageDisplayActivity.class);
		final SubsamplingScaleImageView cloudView = (SubsamplingScaleImageView) fromCloud.findViewById(R.id.image);
		TestSupport.waitUntil(() -> centre(cloudView) == Color.RED);
		assertEquals(64, cloudView.getSWidth());
		assertEquals(View.GONE, fromCloud.findViewById(R.id.progress).getVisibility());

		ImageDisplayActivity.displayImage(host, gone.getPath(), null);
		Activity missing = next(host, ImageDisplayActivity.class);
		assertTrue(missing.isFinishing());
		assertEquals(missing.getString(R.string.toast_img_not_exist), ShadowToast.getTextOfLatestToast());
	}
}
