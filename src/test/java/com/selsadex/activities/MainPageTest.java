/*
 * Drives the main page's tabs in Robolectric as a user would. Each test sets up data through
 * TestSupport and the CloudServices calls, opens the main page through WelcomeActivity, then reads
 * what the shown list's rows display. tap finds a view by its text and clicks it or selects its
 * tab. shownPage walks nested fragments down to the one in view, and rows and titles bind each
 * adapter row afresh, polling until enough rows exist. Cloud calls report by adding a CloudSignals
 * to a list, and a test waits on that list's size before its next step reads the stored data.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.ask;
import static com.selsadex.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.selsadex.TestSupport;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.cloud.objects.Question;
import com.selsadex.cloud.objects.Topic;
import com.selsadex.cloud.tasks.VoteTask;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The main page's tabs, driven as a user does, against the LeanCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	@Test
	public void hotTabListsNewestFirstAndByFollowCount() throws Exception {
		// Ann asks three questions; only the first has a topic, Books, which row 124 relies on.
		TestSupport.signUp("Lee", "Ann");
		ask("First question?", "", Collections.singletonList(TestSupport.topic("Books", "Reading").toParcelable()), 0);
		String second = ask("Second question?").getId();
		String third = ask("Third question?").getId();
		// Bo follows the second and third, and Cy follows the second and answers it: follow counts
		// end at 2, 1 and 0, the order the Hot tab must show.
		TestSupport.signUp("Ng", "Bo");
		TestSupport.followQuestion(second, false);
		TestSupport.followQuestion(third, false);
		TestSupport.signUp("Ho", "Cy");
		TestSupport.followQuestion(second, false);
		TestSupport.answer(second, "Because it is.");

		FragmentActivity page = open().get();
		tap(page, "Newest");
		// Newest lists by creation, last asked first.
		assertEquals("[Third question?, Second question?, First question?]", titles(page, 3));
		tap(page, "Hot questions");
		assertEquals("[Second question?, Third question?, First question?]", titles(page, 3));
		// Only the second question has an answer, so the other rows show an empty summary.
		assertEquals("[Because it is., , ]", rows(page, R.id.answerSummaryTextView, 3));
		// In the Hot order row 2 is the first question, which carries Books. Binding row 0, which
		// has no topic, into that row's view must clear the old topic text rather than keep it.
		assertEquals("", recycledTopic(page, 2, 0));
	}

	@Test
	public void editorsChoiceListsOnlyQuestionsWithAPositiveScore() throws Exception {
		TestSupport.signUp("Lee", "Ann");
		// One question never gets the score field, one gets 0 and one gets 3; only the 3 passes
		// the positive-score filter.
		ask("Unscored question?");
		score(ask("Zero-scored question?").getId(), 0);
		score(ask("Picked question?").getId(), 3);

		FragmentActivity page = open().get();
		tap(page, "Editors' choice");
		assertEquals("[Picked question?]", titles(page, 1));
	}

	@Test
	public void randomPageSortsAsChosen() throws Exception {
		AiUser ann = TestSupport.signUp("Lee", "Ann");
		// Before any question exists, Discover must show the no-question message and make it
		// visible.
		FragmentActivity empty = open().get();
		tap(empty, "Discover");
		String none = empty.getString(R.string.empty_message_no_question);
		TestSupport.waitUntil(() -> find(shownPage(empty), none) != null && find(shownPage(empty), none).isShown());
		// Created in the order 5, 20, 10; only Reward 5? has a topic and an answer, and that
		// answer gets one up vote.
		String five = ask("Reward 5?", "", Collections.singletonList(TestSupport.topic("Maths", "Numbers").toParcelable()), 5).getId();
		voteUp(TestSupport.answer(five, "Five is enough.").getId(), ann.getObjectId(), five);
		ask("Reward 20?", "", new ArrayList<ParcelableTopic>(), 20);
		ask("Reward 10?", "", new ArrayList<ParcelableTopic>(), 10);

		FragmentActivity page = open().get();
		tap(page, "Discover");
		// A page starts at a random question: the user pulls down for another until it starts at the first.
		while (titles(page, 1).split(",").length < 3) {
			View shown = shownPage(page);
			pullDown(shown);
			// The refresh counts as done once the layout stops refreshing; the next check would
			// otherwise read the old list.
			TestSupport.waitUntil(() -> !((SwipeRefreshLayout) shown.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
		}
		// The first sort puts the newest first: 10 was asked last, then 20, then 5.
		assertEquals("[Reward 10?, Reward 20?, Reward 5?]", titles(page, 3));
		Spinner sort = (Spinner) page.findViewById(R.id.randomQuestionSortSpinner);
		sort.setSelection(1);
		// The second sort orders by reward, 20 > 10 > 5.
		assertEquals("[Reward 20?, Reward 10?, Reward 5?]", titles(page, 3));
		sort.setSelection(2);
		assertEquals("[Reward 5?, Reward 20?, Reward 10?]", titles(page, 3));
		// After the third sort, row 0 is Reward 5? with its Maths topic. Row 1 has no topic and
		// must show an empty topic when bound into row 0's view.
		assertEquals("", recycledTopic(page, 0, 1));
	}

	@Test
	public void followFeedShowsWhatAFollowedUserAskedAndAnsweredInItsThreeTabs() throws Exception {
		AiUser bo = TestSupport.signUp("Ng", "Bo");
		Topic books = TestSupport.topic("Books", "Reading");
		// Bo asks with no topic and a reward of 5, then answers it himself.
		ParcelableQuestion asked = ask("Where is the library?", "", new ArrayList<ParcelableTopic>(), 5);
		String question = asked.getId();
		TestSupport.answer(question, "Next to the park.");
		// Its topic is chosen once answered, as EditTopicsActivity saves it.
		asked.setTags(Collections.singletonList(books.toParcelable()));
		final List<CloudSignals> out = new ArrayList<>();
		// The edit that adds the topic is stored before Ann signs up; the wait holds until its one
		// signal arrives.
		CloudServices.get().QA.editQ(asked, out::add);
		TestSupport.waitUntil(() -> out.size() == 1);
		TestSupport.signUp("Lee", "Ann");
		CloudServices.get().USER.followUser(bo.getObjectId(), out::add);
		CloudServices.get().TOPIC.followTopic(books.getObjectId(), out::add);
		// The follow of Bo and the follow of the topic each add a signal, so three in all means
		// both are stored.
		TestSupport.waitUntil(() -> out.size() == 3);
		TestSupport.followQuestion(question, false);

		FragmentActivity page = open().get();
		tap(page, "Following");
		// The feed shows Bo's answer above his question, newest first, each with the fixed action
		// text.
		assertEquals("[answered this question, asked this question]", rows(page, R.id.userNewsTextView2, 2));
		assertEquals("[NgBo, NgBo]", rows(page, R.id.usernameTextView, 2));
		ListView feed = (ListView) shownPage(page).findViewById(R.id.listView);
		// The reward of 5 is not yet claimed, so the first row's reward shows that colour.
		assertEquals(page.getResources().getColor(R.color.question_reward_not_claimed),
				((TextView) feed.getAdapter().getView(0, null, feed).findViewById(R.id.rewardTextView)).getCurrentTextColor());
		tap(page, page.getString(R.string.title_followed_questions));
		assertEquals("[Where is the library?]", rows(page, R.id.q_text, 1));
		// The question's one answer shows as 1 plus the count_ans suffix.
		assertEquals("[1" + page.getString(R.string.count_ans) + "]", rows(page, R.id.ans_count, 1));
		tap(page, page.getString(R.string.title_followed_topics));
		// The followed-topics tab lists Books, then the question filed under it with its answer's
		// summary.
		assertEquals("[Books]", rows(page, R.id.topicTextView, 1));
		assertEquals("[Where is the library?]", titles(page, 1));
		assertEquals("[Next to the park.]", rows(page, R.id.answerSummaryTextView, 1));
	}

	@Test
	public void notificationsListWhatOthersDidToTheUserAndClearTheUnreadCount() throws Exception {
		AiUser ann = TestSupport.signUp("Lee", "Ann");
		// Ann asks and answers her own question, so the only notices she gets come from Bo.
		String question = ask("Where is the library?").getId();
		String answer = TestSupport.answer(question, "Next to the park.").getId();
		TestSupport.signUp("Ng", "Bo");
		final List<CloudSignals> out = new ArrayList<>();
		// Bo's actions go into one list: the follow, the comment, two invitations and the delete,
		// five signals checked in row 222.
		CloudServices.get().USER.followUser(ann.getObjectId(), out::add);
		TestSupport.waitUntil(() -> out.size() == 1);
		TestSupport.answer(question, "Ask at the desk.");
		CloudServices.get().COMMENT.postNewComment(Comment.CommentType.QUESTION_COMMENT, question, null, null,
				"Which one?", false, null, (signal, comment) -> out.add(signal));
		TestSupport.waitUntil(() -> out.size() == 2);
		// voteUp uses its own list, so it does not add to out.
		voteUp(answer, ann.getObjectId(), question);
		CloudServices.get().QA.inviteAnswer(ask("Which book first?").getId(), ann.getObjectId(), 0, out::add);
		String gone = ask("Which shelf?").getId();
		CloudServices.get().QA.inviteAnswer(gone, ann.getObjectId(), 0, out::add);
		TestSupport.waitUntil(() -> out.size() == 4);
		CloudServices.get().QA.deleteQ(gone, out::add); // the invitation's notice goes with it
		TestSupport.waitUntil(() -> out.size() == 5);
		assertEquals("[OK, OK, OK, OK, OK]", out.toString());
		AVUser.logIn(ann.getUsername(), TestSupport.PASSWORD, AiUser.class);
		// Stores an unread count of 1 so the News tab's dot starts visible.
		SharedPreferences unread = RuntimeEnvironment.getApplication().getSharedPreferences("unreadStatus", Context.MODE_PRIVATE);
		unread.edit().putInt("newsTabSystemNewsUnreadCount", 1).commit();

		ActivityController<MainPageActivity> main = open();
		FragmentActivity page = main.get();
		tap(page, "News");
		View indicator = unreadIndicator(page);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		tap(page, "Notifications");
		// Notifications list newest first. There are five rows, not six, since the invitation to
		// the deleted question is gone.
		assertEquals("[NgBo invited you to answer \"Which book first?\", NgBo liked your answer to \"Where is the library?\", "
				+ "NgBo commented on your question \"Where is the library?\", NgBo answered your question \"Where is the library?\", "
				+ "NgBo followed you]", rows(page, R.id.systemMessageTextView, 5));
		// Opening Notifications hides the dot and writes the stored count back to 0.
		assertEquals(View.INVISIBLE, indicator.getVisibility());
		assertEquals(0, unread.getInt("newsTabSystemNewsUnreadCount", -1));

		// After a rotation on the chats page, the restored notifications page still hides the indicator.
		tap(page, "Updates");
		// The count is set again while another tab is open, so the recreated activity has
		// something to show.
		unread.edit().putInt("newsTabSystemNewsUnreadCount", 1).commit();
		// recreate rebuilds the activity as a rotation does; the same stored count must show the
		// dot again.
		page = main.recreate().get();
		indicator = unreadIndicator(page);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		tap(page, "Notifications");
		assertEquals(View.INVISIBLE, indicator.getVisibility());
	}

	@Test
	public void questionRowOpensItsDetailAndADeletedQuestionLeavesTheList() throws Exception {
		TestSupport.signUp("Lee", "Ann");
		ask("Kept question?");
		ask("Deleted question?");
		ActivityController<MainPageActivity> main = open();
		FragmentActivity page = main.get();
		tap(page, "Newest");
		// Waits until both questions are listed before tapping one of them.
		titles(page, 2);
		tap(shownPage(page), "Deleted question?");

		QuestionDetailActivity screen = TestSupport.next(page, QuestionDetailActivity.class);
		tap(screen.getWindow().getDecorView(), "Delete");
		// Two dialogs in turn: one asks for confirmation, the other reports the deletion.
		TestSupport.confirm(screen.getString(R.string.dialog_title_delete_q));
		TestSupport.confirm(screen.getString(R.string.dialog_title_q_deleted));

		TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// The detail screen starts the main page, and its intent is handed to the running main
		// page as a new intent. The list must then drop the deleted row.
		main.newIntent(shadowOf(screen).getNextStartedActivity());
		assertEquals("[Kept question?]", rows(page, R.id.questionTitleTextView).toString());
		// Only one question is left in storage.
		assertEquals(1, AVQuery.getQuery("Question").count());
	}

	@Test
	public void aQuestionDeletedElsewhereLeavesTheListWhenItsPageFindsOut() throws Exception {
		TestSupport.signUp("Lee", "Ann");
		ask("Kept question?");
		ParcelableQuestion gone = ask("Gone question?");
		ActivityController<MainPageActivity> main = open();
		FragmentActivity page = main.get();
		tap(page, "Newest");
		titles(page, 2);
		tap(shownPage(page), "Gone question?");
		QuestionDetailActivity screen = TestSupport.next(page, QuestionDetailActivity.class);

		// Deleted from the user's other phone; a refresh of the page finds out.
		final List<CloudSignals> out = new ArrayList<>();
		// Deletes behind the open detail screen, as another device would, and waits for the
		// service's reply.
		CloudServices.get().QA.deleteQ(gone.getId(), out::add);
		TestSupport.waitUntil(() -> !out.isEmpty());
		// A refresh of the detail screen finds the question gone and shows a dialog; its positive
		// button leads back to the main page.
		pullDown(screen.getWindow().getDecorView());
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		main.newIntent(shadowOf(screen).getNextStartedActivity());
		assertEquals("[Kept question?]", rows(page, R.id.questionTitleTextView).toString());
	}

	/** The current user votes the answer up, as the vote dialog does. */
	private static void voteUp(String answerId, String authorId, String questionId) throws Exception {
		// The vote reports through this list; its first signal is the result.
		final List<CloudSignals> out = new ArrayList<>();
		VoteTask vote = new VoteTask();
		// The Param is built through the task instance because it is an inner class; the current
		// user votes on the answer of the user given as authorId.
		vote.execute(vote.new Param(AVUser.getCurrentUser().getObjectId(), authorId, answerId, VoteTask.Target.ANSWER,
				VoteTask.Action.UP, questionId, false, out::add));
		TestSupport.waitUntil(() -> !out.isEmpty());
		assertEquals(CloudSignals.OK, out.get(0));
	}

	/** The editors' score, which only the service's operators set. */
	private static void score(String questionId, int score) throws Exception {
		// A Question holding only the id and the one field is saved under an existing id, so the
		// stored question gains editorsChoiceScore.
		Question question = new Question();
		question.setObjectId(questionId);
		question.put("editorsChoiceScore", score);
		question.save();
	}

	/** The start as Android makes it: the launcher routes a signed-in user to the main page. */
	private static ActivityController<MainPageActivity> open() {
		// Lets WelcomeActivity run its start-up, then builds the main page from the intent it
		// started, so the page gets whatever extras a real launch passes.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		return Robolectric.buildActivity(MainPageActivity.class, TestSupport.started(welcome, MainPageActivity.class)).setup();
	}

	private static void tap(FragmentActivity activity, String text) throws Exception {
		tap(activity.getWindow().getDecorView(), text);
	}

	/** Taps the view under root that shows the text, once it shows. */
	private static void tap(View root, String text) throws Exception {
		// Views appear after loading, so the lookup waits for the text before clicking.
		TestSupport.waitUntil(() -> find(root, text) != null);
		View v = find(root, text);
		// Climbs from the matched view to the first ancestor with a click listener or one whose
		// parent is a TabHost. The text must sit under one of these.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof TabHost)) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof TabHost) {
			// Robolectric's TabHost keeps the tab views itself, after its content, and wires no
			// clicks: the tap selects the tab as TabWidget's click listener does.
			TabHost host = (TabHost) v.getParent();
			host.setCurrentTab(host.indexOfChild(v) - 1);
		} else {
			v.performClick();
		}
		TestSupport.waitUntil(() -> true);
	}

	/** The page the user sees: the innermost fragment shown to the user. */
	/** The unread dot on the News page's Notifications tab. */
	private static View unreadIndicator(FragmentActivity page) {
		// The dot is a sibling of the Notifications label, so it is looked up under the label's
		// parent.
		return ((View) find(page.getWindow().getDecorView(), "Notifications").getParent())
				.findViewById(R.id.newsTabUnreadIndicatorView);
	}

	/**
	 * At each level the last fragment that is both visible and marked visible to the user is
	 * chosen. This is how a pager's current page differs from its neighbours, and the walk then
	 * goes into its child fragments. It stops when no child qualifies. If no top-level fragment
	 * qualifies, shown stays null and getView throws.
	 */
	private static View shownPage(FragmentActivity activity) {
		Fragment shown = null;
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		while (fragments != null) {
			Fragment next = null;
			for (Fragment f : fragments) {
				if (f != null && f.isVisible() && f.getUserVisibleHint()) next = f;
			}
			if (next == null) break;
			shown = next;
			fragments = next.getChildFragmentManager().getFragments();
		}
		return shown.getView();
	}

	/**
	 * Calls the layout's private refresh listener by reflection, since only a touch gesture calls
	 * it otherwise.
	 */
	private static void pullDown(View page) throws Exception {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipeRefreshLayout);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// The spinner is turned on first, as a real pull does, so waiting for it to turn off tells
		// when the listener's work has finished.
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	/** The texts of the rows' views with that id in the shown list, once it holds at least count rows. */
	private static String rows(FragmentActivity activity, int textId, int count) throws Exception {
		// Rows arrive after loading, so the list is read afresh on each poll until it has count
		// rows; more rows are allowed.
		TestSupport.waitUntil(() -> rows(activity, textId).size() >= count);
		return rows(activity, textId).toString();
	}

	private static List<String> rows(FragmentActivity activity, int textId) {
		// Each row is bound with a null convertView, so every row is a new view filled from the
		// adapter. Rows without the id are skipped, and a list with no adapter yet gives an empty
		// list.
		ListView list = (ListView) shownPage(activity).findViewById(R.id.listView);
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView text = (TextView) adapter.getView(i, null, list).findViewById(textId);
			if (text != null) texts.add(text.getText().toString());
		}
		return texts;
	}

	/** The topic that row {@code to} of the shown list shows when it is handed the view of row {@code from}. */
	private static String recycledTopic(FragmentActivity activity, int from, int to) {
		ListView list = (ListView) shownPage(activity).findViewById(R.id.listView);
		// The view bound for row from is then passed to row to as its convertView, checking that
		// binding overwrites the old topic text.
		View row = list.getAdapter().getView(from, null, list);
		return ((TextView) list.getAdapter().getView(to, row, list).findViewById(R.id.topicTextView)).getText().toString();
	}

	private static String titles(FragmentActivity activity, int count) throws Exception {
		return rows(activity, R.id.questionTitleTextView, count);
	}
}
