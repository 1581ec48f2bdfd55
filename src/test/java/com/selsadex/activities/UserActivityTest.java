/*
 * Tests a user's profile, whose list has a detail row at 0, a follow row at 2 and rows at 3, 4 and
 * 5 that open the user's newsfeed, answers and questions. row builds a fresh view for a position
 * and tap clicks a row and returns the screen it starts. The tests cover viewing another user's
 * profile, following and unfollowing with both follower lists, a follow the server refuses, a
 * question's follower list with an anonymous follower, and a profile for an id that does not
 * exist.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.started;
import static com.selsadex.TestSupport.openProfile;
import static com.selsadex.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.selsadex.TestSupport;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.logistics.UserManager;
import com.selsadex.parcelable.ParcelableUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** J31, J32, J25: a user's profile, its lists, following the user and the follower lists. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	/**
	 * A null convertView makes the adapter inflate a new view for the row each time.
	 */
	static View row(UserActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.userDetailListView);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void profileShowsTheUserAndTheirAnswersQuestionsAndActivity() throws Exception {
		AiUser writer = TestSupport.signUp("Wang", "Fang");
		String questionId = TestSupport.ask("Why is the sky blue?").getId();
		TestSupport.answer(questionId, "Scattering of light.");

		TestSupport.signUp("Li", "Lei");
		// The second sign-up is current, so this profile belongs to someone else.
		UserActivity profile = openProfile(writer.getObjectId());
		assertEquals("WangFang", ((TextView) row(profile, 0).findViewById(R.id.nicknameTextView)).getText().toString());
		// Another user's profile has 6 rows; the current user's own profile below has 5.
		assertEquals(6, ((ListView) profile.findViewById(R.id.userDetailListView)).getAdapter().getCount());
		// Rows 4 and 5 count the writer's one answer and one question.
		assertEquals("1", ((TextView) row(profile, 4).findViewById(R.id.text2)).getText().toString());
		assertEquals("1", ((TextView) row(profile, 5).findViewById(R.id.text2)).getText().toString());

		final Activity feed = tap(profile, 3, UserNewsfeedActivity.class);
		TestSupport.waitUntil(() -> shows(feed, "Why is the sky blue?"));
		final Activity answers = tap(profile, 4, UserAnsweredActivity.class);
		TestSupport.waitUntil(() -> shows(answers, "Scattering of light."));
		assertEquals("WangFang" + profile.getString(R.string.title_activity_user_answered), answers.getTitle().toString());
		final Activity asked = tap(profile, 5, UserAskedActivity.class);
		TestSupport.waitUntil(() -> shows(asked, "Why is the sky blue?"));
	}

	static Activity tap(UserActivity activity, int position, Class<? extends Activity> opens) {
		ListView list = (ListView) activity.findViewById(R.id.userDetailListView);
		// The row's view, its position and the position again as id are passed, as a real tap
		// would.
		list.performItemClick(row(activity, position), position, position);
		return next(activity, opens);
	}

	@Test
	public void followAndUnfollowAUserAndSeeTheFollowerLists() throws Exception {
		AiUser followee = TestSupport.signUp("Wang", "Fang");
		TestSupport.signUp("Li", "Lei");
		UserActivity profile = openProfile(followee.getObjectId());
		View action = row(profile, 2);
		View detail = row(profile, 0);
		final ToggleButton follow = (ToggleButton) action.findViewById(R.id.followUserButton);
		TextView followers = (TextView) detail.findViewById(R.id.followerCountTextView);
		// The follow button is expected to stay disabled until the follow state has loaded.
		TestSupport.waitUntil(follow::isEnabled);
		assertFalse(follow.isChecked());

		follow.performClick();
		TestSupport.waitUntil(follow::isEnabled);
		assertTrue(follow.isChecked());
		// The follower count sits in the detail row, apart from the button's row.
		assertEquals("1", followers.getText().toString());

		detail.findViewById(R.id.followerCountView).performClick();
		final Activity list = next(profile, UserListActivity.class);
		TestSupport.waitUntil(() -> shows(list, "LiLei"));

		UserActivity mine = openProfile(AVUser.getCurrentUser().getObjectId());
		assertEquals(5, ((ListView) mine.findViewById(R.id.userDetailListView)).getAdapter().getCount());
		// The current user's own profile shows one followed user in its following count.
		assertEquals("1", ((TextView) row(mine, 0).findViewById(R.id.followingCountTextView)).getText().toString());
		row(mine, 0).findViewById(R.id.followingCountView).performClick();
		final Activity following = next(mine, UserListActivity.class);
		TestSupport.waitUntil(() -> shows(following, "WangFang"));

		follow.performClick();
		TestSupport.waitUntil(follow::isEnabled);
		assertFalse(follow.isChecked());
		assertEquals("0", followers.getText().toString());
		// Unfollowing deletes the UserFollower object.
		assertEquals(0, new AVQuery<AVObject>("UserFollower").count());
	}

	@Test
	public void aFailedFollowPutsTheButtonBackAndKeepsTheFollow() throws Exception {
		AiUser followee = TestSupport.signUp("Wang", "Fang");
		TestSupport.signUp("Li", "Lei");
		UserActivity profile = openProfile(followee.getObjectId());
		final ToggleButton follow = (ToggleButton) row(profile, 2).findViewById(R.id.followUserButton);
		TextView followers = (TextView) row(profile, 0).findViewById(R.id.followerCountTextView);
		TestSupport.waitUntil(follow::isEnabled);
		// Followed meanwhile from elsewhere: the server refuses a second follow.
		AtomicReference<CloudSignals> done = new AtomicReference<>();
		// Following through the service bypasses the button, so the screen still shows the user as
		// not followed.
		CloudServices.get().USER.followUser(followee.getObjectId(), done::set);
		TestSupport.waitUntil(() -> done.get() != null);

		follow.performClick();
		// The toast comes first; the button is enabled again only after that.
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		TestSupport.waitUntil(follow::isEnabled);
		assertEquals(profile.getString(R.string.conn_failure), ShadowToast.getTextOfLatestToast());
		// After the failure the button is unchecked again and the count stays at 0, while the
		// server keeps the one follow made above.
		assertFalse(follow.isChecked());
		assertEquals("0", followers.getText().toString());
		assertEquals(1, new AVQuery<AVObject>("UserFollower").count());
	}

	@Test
	public void questionFollowersShowAnonymousOnesWithoutAProfile() throws Exception {
		TestSupport.signUp("Wang", "Fang");
		String questionId = TestSupport.ask("Why is the sky blue?").getId();
		TestSupport.signUp("Li", "Lei");
		TestSupport.followQuestion(questionId, true);
		TestSupport.signUp("Zhao", "Min");
		// Only the second follower is listed by name, and the anonymous label appears while the
		// first's name does not, so the true flag is the anonymous follow.
		TestSupport.followQuestion(questionId, false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class)
				.putExtra(UserListActivity.KEY_MODE, 202).putExtra(UserListActivity.KEY_ID, questionId);
		final UserListActivity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
		TestSupport.waitUntil(() -> shows(list, "ZhaoMin"));
		assertTrue(shows(list, list.getString(R.string.anonymous_user)));
		assertFalse(shows(list, "LiLei"));

		ListView rows = (ListView) list.findViewById(R.id.listView);
		// Row 1, the anonymous follower, opens nothing, while row 0 opens a profile.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		started(list, UserActivity.class);
	}

	@Test
	public void anUnknownUserLeadsBackToTheMainPage() throws Exception {
		TestSupport.signUp("Li", "Lei");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The id matches no user, so the profile fails to load and shows a dialog.
		new UserManager(host).onSelected(new ParcelableUser("nosuchuser"), null);
		UserActivity profile = next(host, UserActivity.class);
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog()
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
		// Confirming the dialog starts the main page with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((started(profile, MainPageActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
