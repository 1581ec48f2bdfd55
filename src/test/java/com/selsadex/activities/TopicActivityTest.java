/*
 * Tests the topic page. openTopic builds a topic that carries only a title, lets TopicManager
 * start the page from it, and waits until the page has loaded the real topic. text reads a
 * TextView from a freshly built row of the page's list. One test checks the description, the
 * question count, row reuse while scrolling and the opening of the questions pager; the other
 * follows and unfollows the topic and checks the count and the stored "TopicFollower" objects.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.selsadex.TestSupport;
import com.selsadex.cloud.CloudToggleButton;
import com.selsadex.cloud.objects.Topic;
import com.selsadex.logistics.TopicManager;
import com.selsadex.parcelable.ParcelableTopic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** J22, J23: a topic page found by its title, its questions, and following the topic. */
@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {

	/** Opens the topic page the way a topic chip does: a hollow topic that carries only its title. */
	static TopicActivity openTopic(String title) throws Exception {
		// A plain host activity gives TopicManager something to start from, and its shadow records
		// the intent it starts.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ParcelableTopic hollow = new ParcelableTopic("");
		hollow.setTitle(title);
		new TopicManager(host).onSelected(hollow, null);
		Intent intent = shadowOf(host).getNextStartedActivity();
		final TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
		// The title row stays empty until the page has found the topic by its title.
		TestSupport.waitUntil(() -> !text(topic, 0, R.id.topicTitleTextView).isEmpty());
		return topic;
	}

	static String text(TopicActivity activity, int row, int id) {
		ListView list = (ListView) activity.findViewById(R.id.topicDetailListView);
		// A null convertView makes the adapter inflate a new row, so the result does not depend on
		// what the list has laid out.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void topicPageShowsTheTopicAndItsQuestions() throws Exception {
		TestSupport.signUp("Lin", "Mei");
		Topic topic = TestSupport.topic("Tea", "All about Tea");
		TestSupport.ask("Which tea is best?", "", Collections.singletonList(topic.toParcelable()), 0);

		TopicActivity activity = openTopic("Tea");
		// Row 0 shows the description, and row 2 shows the number of questions, here the one asked
		// above.
		assertEquals("All about Tea", text(activity, 0, R.id.topicDescriptionTextView));
		assertEquals("1", text(activity, 2, R.id.text2));

		ListView list = (ListView) activity.findViewById(R.id.topicDetailListView);
		// On a screen a row high, scrolling down hands each row a view of its own layout.
		list.setAdapter(list.getAdapter());
		// With a list one pixel high, each pass selects a row, measures and lays out just that
		// row; after the last pass row 2 is the only child, so getChildAt(0) below is row 2.
		for (int row = 0; row < 3; row++) {
			list.setSelection(row);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, list.getWidth(), 1);
		}
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.text2)).getText().toString());
		// The click passes row 2's view, position 2 and id 2, as a real tap on that row would.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		final TopicQuestionsActivity questions = next(activity, TopicQuestionsActivity.class);
		assertEquals("Tea", questions.getTitle().toString());
		TestSupport.waitUntil(() -> shows(questions, "Which tea is best?"));
		// The questions screen pages through three lists.
		assertEquals(3, ((ViewPager) questions.findViewById(R.id.viewPager)).getAdapter().getCount());
	}

	@Test
	public void followAndUnfollowTheTopic() throws Exception {
		TestSupport.signUp("Lin", "Mei");
		TestSupport.topic("Tea", "All about Tea");
		TopicActivity activity = openTopic("Tea");
		ListView list = (ListView) activity.findViewById(R.id.topicDetailListView);
		// Row 1 holds the follow button and the follower count.
		View action = list.getAdapter().getView(1, null, list);
		final CloudToggleButton follow = (CloudToggleButton) action.findViewById(R.id.followTopicButton);
		TextView count = (TextView) action.findViewById(R.id.topicFollowerCountTextView);
		// The waits rely on the button staying disabled until its state or a change has come back
		// from the server.
		TestSupport.waitUntil(follow::isEnabled);
		assertEquals("0", count.getText().toString());

		follow.performClick();
		TestSupport.waitUntil(follow::isEnabled);
		assertTrue(follow.isChecked());
		assertEquals("1", count.getText().toString());
		// Following saves one TopicFollower object, and unfollowing below deletes it again.
		assertEquals(1, new AVQuery<AVObject>("TopicFollower").count());
		action.findViewById(R.id.topicFollowerView).performClick();
		final Activity followers = next(activity, UserListActivity.class);
		TestSupport.waitUntil(() -> shows(followers, "LinMei"));
		// The followers screen's title is the count followed by the count_follow string.
		assertEquals("1" + activity.getString(R.string.count_follow), followers.getTitle().toString());

		follow.performClick();
		TestSupport.waitUntil(follow::isEnabled);
		assertEquals("0", count.getText().toString());
		assertEquals(0, new AVQuery<AVObject>("TopicFollower").count());
	}
}
