package com.selsadex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.selsadex.AiApp;
import com.selsadex.TestSupport;
import com.selsadex.cloud.loaders.QuestionLoaderWrapper;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.cloud.objects.Topic;
import com.selsadex.cloud.objects.UserSettings;
import com.selsadex.cloud.tasks.LogInTask;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.parcelable.ParcelableUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** The cloud layer's rules: CloudServices, its tasks and loaders on the LeanCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
	private static final CloudServices CLOUD = CloudServices.get();

	/** Starts a call whose listener is given a signal and a value, and waits for them. */
	private static Object[] await(Consumer<BiConsumer<CloudSignals, Object>> call) throws Exception {
		AtomicReference<Object[]> out = new AtomicReference<>();
		call.accept((signal, value) -> out.set(new Object[] {signal, value}));
		TestSupport.waitUntil(() -> out.get() != null);
		return out.get();
	}

	private static CloudSignals signal(Consumer<BiConsumer<CloudSignals, Object>> call) throws Exception {
		return (CloudSignals) await(call)[0];
	}

	/** The signal of a call with an OnActionCompleteListener. */
	private static CloudSignals done(Consumer<CloudEventListeners.OnActionCompleteListener> call) throws Exception {
		return signal(l -> call.accept(s -> l.accept(s, null)));
	}

	/** The value of a call that answers OK. */
	@SuppressWarnings("unchecked")
	private static <T> T ok(Consumer<BiConsumer<CloudSignals, Object>> call) throws Exception {
		Object[] out = await(call);
		assertEquals(CloudSignals.OK, out[0]);
		return (T) out[1];
	}

	private static String ask(String text) throws Exception {
		return TestSupport.ask(text).getId();
	}

	/** Topics are made by the service's operators. */
	private static Topic topic(String title, String summary, int questions) throws AVException {
		Topic topic = new Topic();
		topic.put("title", title);
		topic.put("summary", summary);
		topic.put("numQuestions", questions);
		topic.save();
		return topic;
	}

	private static CloudSignals signUp(String email, String code) throws Exception {
		return done(l -> CLOUD.USER.signUp("Wang", "Fang", email, TestSupport.PASSWORD, 1, null, code, l));
	}

	@Test
	public void anInvitationCodeServesOneSignUpAndATakenEmailClashes() throws Exception {
		String email = "wang.fang@example.com";
		assertEquals(CloudSignals.OK, done(l -> CLOUD.MISC.requestInvitationCode(email, "A student", l)));
		AVObject code = new AVQuery<>("InvitationCode").whereEqualTo("email", email).find().get(0);

		assertEquals(CloudSignals.OK, signUp(email, code.getObjectId()));
		assertEquals(email, AVUser.getCurrentUser().getEmail());
		assertTrue(AVQuery.getQuery("InvitationCode").get(code.getObjectId()).getBoolean("claimed"));
		assertEquals(CloudSignals.INVALID_INVITATION_CODE, signUp("li.lei@example.com", code.getObjectId()));
		assertEquals(CloudSignals.NAME_CLASH, signUp(email, "any code"));
		assertEquals(1, new AVQuery<>("_User").count());
	}

	@Test
	public void logInTellsAnUnknownUserFromAWrongPassword() throws Exception {
		AiUser user = TestSupport.signUp("Li", "Lei");
		AtomicReference<LogInTask.TaskOutput> out = new AtomicReference<>();
		CLOUD.USER.logIn("nobody@example.com", TestSupport.PASSWORD, out::set);
		TestSupport.waitUntil(() -> out.get() != null);
		assertEquals(CloudSignals.NO_SUCH_USER, out.get().getSignal());
		out.set(null);
		CLOUD.USER.logIn(user.getEmail(), "wrong1", out::set);
		TestSupport.waitUntil(() -> out.get() != null);
		assertEquals(CloudSignals.USERNAME_PW_MISMATCH, out.get().getSignal());
		assertNull(out.get().getUser());
	}

	private static List<String> listQuestions(int order) {
		Bundle args = new Bundle();
		args.putInt("mode", QuestionLoaderWrapper.Mode.DEFAULT);
		args.putInt("order", order);
		args.putInt("limit", 10);
		List<String> ids = new ArrayList<>();
		for (ParcelableQuestion q : new QuestionLoaderWrapper(RuntimeEnvironment.getApplication()).createLoader(args).loadInBackground()) {
			ids.add(q.getId());
		}
		return ids;
	}

	@Test
	public void questionsListNewestFirstByFollowCountAndByEditorsChoice() throws Exception {
		TestSupport.signUp("Li", "Lei");
		String first = ask("First?");
		String second = ask("Second?");
		String third = ask("Third?");
		assertEquals(CloudSignals.OK, done(l -> CLOUD.QA.followQ(first, false, l)));
		// The editors' scores are set by the service's operators.
		for (String id : Arrays.asList(second, third)) {
			AVObject question = AVQuery.getQuery("Question").get(id);
			question.put("editorsChoiceScore", id.equals(second) ? 5 : 0);
			question.save();
		}

		assertEquals(Arrays.asList(third, second, first), listQuestions(QuestionLoaderWrapper.Order.NEWEST));
		assertEquals(Arrays.asList(first, third, second), listQuestions(QuestionLoaderWrapper.Order.HOTTEST));
		assertEquals(Collections.singletonList(second), listQuestions(QuestionLoaderWrapper.Order.EDITORS_CHOICE));
	}

	private static int followCount(String questionId) throws Exception {
		ParcelableQuestion q = ok(l -> CLOUD.QA.getQuestion(questionId, l::accept));
		return q.getFollowCount();
	}

	@Test
	public void aSecondFollowIsADoubleActionAndUnfollowTakesTheCountBack() throws Exception {
		TestSupport.signUp("Li", "Lei");
		String id = ask("Why?");
		assertEquals(CloudSignals.OK, done(l -> CLOUD.QA.followQ(id, false, l)));
		assertEquals(CloudSignals.DOUBLE_ACTION, done(l -> CLOUD.QA.followQ(id, true, l)));
		assertEquals(CloudSignals.YES, done(l -> CLOUD.QA.checkFollowedQ(id, l)));
		assertEquals(1, followCount(id));

		assertEquals(CloudSignals.OK, done(l -> CLOUD.QA.unfollowQ(id, l)));
		assertEquals(CloudSignals.NO, done(l -> CLOUD.QA.checkFollowedQ(id, l)));
		assertEquals(0, followCount(id));
	}

	@Test
	public void refusalsOfTheServerReachTheirSignals() throws Exception {
		AiUser invitee = TestSupport.signUp("Wang", "Fang");
		TestSupport.signUp("Li", "Lei");
		String id = ask("Why?");
		assertEquals(CloudSignals.NO_SUCH_OBJECT, signal(l -> CLOUD.QA.getQuestion("no-such-id", l::accept)));
		assertEquals(CloudSignals.NO_SUCH_OBJECT, signal(l -> CLOUD.QA.postNewA("no-such-id", "Yes", false, l::accept)));
		assertEquals(CloudSignals.OK, signal(l -> CLOUD.QA.postNewA(id, "Because", false, l::accept)));
		assertEquals(CloudSignals.QUESTION_ALREADY_ANSWERED, done(l -> CLOUD.QA.deleteQ(id, l)));
		assertEquals(CloudSignals.OK, done(l -> CLOUD.QA.inviteAnswer(id, invitee.getObjectId(), 5, l)));
		assertEquals(CloudSignals.DOUBLE_ACTION, done(l -> CLOUD.QA.inviteAnswer(id, invitee.getObjectId(), 5, l)));

		TestSupport.signUp("Zhang", "Wei");
		ParcelableQuestion others = ok(l -> CLOUD.QA.getQuestion(id, l::accept));
		assertEquals(CloudSignals.ILLEGAL, done(l -> CLOUD.QA.editQ(others, l)));
	}

	@Test
	public void aBlockedUserCannotAskAnswerCommentInviteOrEdit() throws Exception {
		AiUser user = TestSupport.signUp("Li", "Lei");
		String id = ask("Why?");
		ParcelableQuestion question = ok(l -> CLOUD.QA.getQuestion(id, l::accept));
		// Users are blocked by the service's operators.
		AVObject row = AVQuery.getQuery("_User").get(user.getObjectId());
		row.put("blocked", true);
		row.save();

		assertEquals(CloudSignals.BLOCKED_USER,
				signal(l -> CLOUD.QA.postNewQ("Again?", "", false, new ArrayList<ParcelableTopic>(), 0, l::accept)));
		assertEquals(CloudSignals.BLOCKED_USER, signal(l -> CLOUD.QA.postNewA(id, "Because", false, l::accept)));
		assertEquals(CloudSignals.BLOCKED_USER, signal(l -> CLOUD.COMMENT.postNewComment(
				com.selsadex.cloud.objects.Comment.CommentType.QUESTION_COMMENT, id, null, null, "Hm", false, null, l::accept)));
		assertEquals(CloudSignals.BLOCKED_USER, done(l -> CLOUD.QA.inviteAnswer(id, user.getObjectId(), 5, l)));
		assertEquals(CloudSignals.BLOCKED_USER, done(l -> CLOUD.QA.editQ(question, l)));
	}

	private static List<String> texts(List<ParcelableQuestion> questions) {
		List<String> texts = new ArrayList<>();
		for (ParcelableQuestion q : questions) {
			texts.add(q.getText());
		}
		Collections.sort(texts);
		return texts;
	}

	private static List<String> titles(List<ParcelableTopic> topics) {
		List<String> titles = new ArrayList<>();
		for (ParcelableTopic t : topics) {
			titles.add(t.getTitle());
		}
		return titles;
	}

	@Test
	public void searchesMatchEitherOfTwoKeywords() throws Exception {
		TestSupport.signUp("Wang", "Fang");
		TestSupport.signUp("Wang", "Wei");
		TestSupport.signUp("Li", "Lei");
		ask("Why do cats purr?");
		ask("How are engines tuned?");
		ask("Is tea good?");
		topic("Cats", "Small felines", 1);
		topic("Engines", "Machines", 7);
		topic("Tea", "Leaves", 3);
		HashSet<String> keywords = new HashSet<>(Arrays.asList("cats", "engines"));

		List<ParcelableQuestion> questions = ok(l -> CLOUD.QA.searchDetailsQ(keywords, true, l::accept));
		assertEquals(Arrays.asList("How are engines tuned?", "Why do cats purr?"), texts(questions));
		// Topics by title or summary, the most asked first.
		HashSet<String> topicWords = new HashSet<>(Arrays.asList("Cats", "Machines"));
		assertEquals(Arrays.asList("Engines", "Cats"), titles(ok(l -> CLOUD.TOPIC.searchDetails(topicWords, l::accept))));
		assertEquals(CloudSignals.EMPTY_KEYWORD_SET, signal(l -> CLOUD.TOPIC.searchDetails(new HashSet<String>(), l::accept)));
		List<ParcelableUser> users = ok(l -> CLOUD.USER.searchDetails("Wang", 0, 0, l::accept));
		assertEquals(2, users.size());
	}

	@Test
	public void topicsByTitleThroughCqlByNameAndTheMostAsked() throws Exception {
		Topic tea = topic("Tea", "Leaves", 3);
		topic("Coffee", "Beans", 5);
		assertEquals(Arrays.asList("Tea", "Coffee"), ok(l -> CLOUD.TOPIC.getAllTitles(l::accept)));
		ParcelableTopic byName = ok(l -> CLOUD.TOPIC.getByName("Tea", l::accept));
		assertEquals(tea.getObjectId(), byName.getId());
		List<ParcelableTopic> byNames = ok(l -> CLOUD.TOPIC.getTopicsByName(Arrays.asList("Tea", "Coffee", "Milk"), l::accept));
		assertEquals(2, byNames.size());
		assertEquals(Collections.singletonList("Coffee"), titles(ok(l -> CLOUD.TOPIC.searchDetailsTopN(1, l::accept))));
	}

	private static List<String> names(List<ParcelableUser> users) {
		List<String> names = new ArrayList<>();
		for (ParcelableUser u : users) {
			names.add(u.getFullName());
		}
		return names;
	}

	@Test
	public void followersOfATopicAndOfAUserAndWhomAUserFollows() throws Exception {
		AiUser fang = TestSupport.signUp("Wang", "Fang");
		AiUser lei = TestSupport.signUp("Li", "Lei");
		String tea = topic("Tea", "Leaves", 3).getObjectId();
		assertEquals(CloudSignals.OK, done(l -> CLOUD.TOPIC.followTopic(tea, l)));
		assertEquals(CloudSignals.OK, done(l -> CLOUD.USER.followUser(fang.getObjectId(), l)));

		assertEquals(1, (int) ok(l -> CLOUD.TOPIC.getFollowerCount(tea, l::accept)));
		assertEquals(Collections.singletonList("LiLei"), names(ok(l -> CLOUD.TOPIC.getFollowers(tea, 10, 0, true, l::accept))));
		assertEquals(Collections.singletonList("LiLei"),
				names(ok(l -> CLOUD.USER.getFollowers(fang.getObjectId(), 10, 0, true, l::accept))));
		assertEquals(Collections.singletonList("WangFang"),
				names(ok(l -> CLOUD.USER.getFollowees(lei.getObjectId(), true, true, 10, 0, true, l::accept))));
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String fetch(String url) throws Exception {
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void filesAreUploadedServedReplacedAndCachedAsThumbnails() throws Exception {
		TestSupport.signUp("Li", "Lei");
		AtomicReference<AVFile> file = new AtomicReference<>();
		assertEquals(CloudSignals.OK, done(l -> file.set(CLOUD.MISC.uploadFile("note.txt", "Hello".getBytes(), l))));
		assertEquals("Hello", fetch(file.get().getUrl()));

		assertEquals(CloudSignals.OK, done(l -> CLOUD.USER.uploadProfilePic(png(), l)));
		String old = AVUser.getCurrentUser().getAVFile("profilePic").getUrl();
		assertEquals(CloudSignals.OK, done(l -> CLOUD.USER.uploadProfilePic(png(), l)));
		fetch(AVUser.getCurrentUser().getAVFile("profilePic").getUrl());
		try {
			fetch(old);
			throw new AssertionError("the old picture is still served");
		} catch (FileNotFoundException expected) {
		}

		Topic tea = topic("Tea", "Leaves", 3);
		Topic milk = topic("Milk", "White", 1);
		byte[] pic = png();
		tea.put("pic", new AVFile("tea.png", pic));
		tea.put("picUpdatedAt", new java.util.Date());
		tea.save();
		byte[] bytes = ok(l -> CLOUD.MISC.loadThumbnail("Topic", "pic", "picUpdatedAt", "topics", tea.getObjectId(), l::accept));
		assertArrayEquals(pic, bytes);
		File cached = AiApp.getCachedFile("topics", tea.getObjectId());
		TestSupport.waitUntil(() -> cached.length() > 0);
		assertEquals(CloudSignals.FILE_NOT_EXIST,
				signal(l -> CLOUD.MISC.loadThumbnail("Topic", "pic", "picUpdatedAt", "topics", milk.getObjectId(), l::accept)));
	}

	@Test
	public void settingsAreKeptForTheirUserAlone() throws Exception {
		TestSupport.signUp("Li", "Lei");
		UserSettings setting = new UserSettings();
		setting.put("key", "notifyAnswers");
		setting.put("value", false);
		assertEquals(CloudSignals.OK, done(l -> CLOUD.USER_SETTINGS.set(Collections.singletonList(setting), l)));
		TestSupport.waitUntil(() -> setting.getObjectId() != null);
		List<String> keys = Arrays.asList("notifyAnswers", "notifyComments");
		List<UserSettings> mine = ok(l -> CLOUD.USER_SETTINGS.get(keys, l::accept));
		assertEquals(1, mine.size());

		TestSupport.signUp("Wang", "Fang");
		assertEquals(0, ((List<?>) ok(l -> CLOUD.USER_SETTINGS.get(keys, l::accept))).size());
	}
}
