/*
 * Tests the rules and refusals of CloudServices by turning its callback API into blocking calls.
 * await hands a call a two-argument listener that stores the signal and the value, then polls
 * until they arrive. signal, done and ok pick parts out of that pair: done adapts a one-argument
 * OnActionCompleteListener, and ok asserts OK before it returns the value. The tests cover
 * invitation codes, following questions, server refusals and blocked users, and each one signs up
 * its users first.
 */
package com.selsadex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.selsadex.TestSupport;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** The cloud layer's rules and refusals: CloudServices on the LeanCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
	/**
	 * One instance is shared by every test in the class.
	 */
	private static final CloudServices CLOUD = CloudServices.get();

	/** Starts a call whose listener is given a signal and a value, and waits for them. */
	private static Object[] await(Consumer<BiConsumer<CloudSignals, Object>> call) throws Exception {
		// The reference stays null until the listener runs, which is the condition waitUntil
		// polls, and it lets the listener publish from whichever thread calls it.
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
		// The listener passes null as the value, so done gives back only the signal.
		return signal(l -> call.accept(s -> l.accept(s, null)));
	}

	/** The value of a call that answers OK. */
	@SuppressWarnings("unchecked")
	private static <T> T ok(Consumer<BiConsumer<CloudSignals, Object>> call) throws Exception {
		Object[] out = await(call);
		assertEquals(CloudSignals.OK, out[0]);
		// The cast is unchecked, so a wrong T fails with a ClassCastException at the caller's
		// assignment and not here.
		return (T) out[1];
	}

	private static String ask(String text) throws Exception {
		return TestSupport.ask(text).getId();
	}

	private static CloudSignals signUp(String email, String code) throws Exception {
		// Names and password are fixed, so only the email and the code vary between calls.
		return done(l -> CLOUD.USER.signUp("Wang", "Fang", email, TestSupport.PASSWORD, 1, null, code, l));
	}

	@Test
	public void anInvitationCodeServesOneSignUpAndATakenEmailClashes() throws Exception {
		String email = "wang.fang@example.com";
		assertEquals(CloudSignals.OK, done(l -> CLOUD.MISC.requestInvitationCode(email, "A student", l)));
		AVObject code = new AVQuery<>("InvitationCode").whereEqualTo("email", email).find().get(0);

		// The first sign-up with a code claims it, so reusing it for a new email gives
		// INVALID_INVITATION_CODE.
		assertEquals(CloudSignals.OK, signUp(email, code.getObjectId()));
		assertEquals(email, AVUser.getCurrentUser().getEmail());
		assertTrue(AVQuery.getQuery("InvitationCode").get(code.getObjectId()).getBoolean("claimed"));
		assertEquals(CloudSignals.INVALID_INVITATION_CODE, signUp("li.lei@example.com", code.getObjectId()));
		// An email that is already taken gives NAME_CLASH whatever code comes with it.
		assertEquals(CloudSignals.NAME_CLASH, signUp(email, "any code"));
		// One user row proves that neither refused sign-up created an account.
		assertEquals(1, new AVQuery<>("_User").count());
	}

	private static int followCount(String questionId) throws Exception {
		// The method reference adapts the listener to the callback type that getQuestion expects.
		ParcelableQuestion q = ok(l -> CLOUD.QA.getQuestion(questionId, l::accept));
		return q.getFollowCount();
	}

	@Test
	public void aSecondFollowIsADoubleActionAndUnfollowTakesTheCountBack() throws Exception {
		TestSupport.signUp("Li", "Lei");
		String id = ask("Why?");
		assertEquals(CloudSignals.OK, done(l -> CLOUD.QA.followQ(id, false, l)));
		// A second follow is refused with DOUBLE_ACTION and leaves the count at 1, not 2.
		assertEquals(CloudSignals.DOUBLE_ACTION, done(l -> CLOUD.QA.followQ(id, true, l)));
		assertEquals(CloudSignals.YES, done(l -> CLOUD.QA.checkFollowedQ(id, l)));
		assertEquals(1, followCount(id));

		assertEquals(CloudSignals.OK, done(l -> CLOUD.QA.unfollowQ(id, l)));
		assertEquals(CloudSignals.NO, done(l -> CLOUD.QA.checkFollowedQ(id, l)));
		assertEquals(0, followCount(id));
	}

	@Test
	public void refusalsOfTheServerReachTheirSignals() throws Exception {
		TestSupport.signUp("Li", "Lei");
		String id = ask("Why?");
		assertEquals(CloudSignals.NO_SUCH_OBJECT, signal(l -> CLOUD.QA.getQuestion("no-such-id", l::accept)));
		assertEquals(CloudSignals.NO_SUCH_OBJECT, signal(l -> CLOUD.QA.postNewA("no-such-id", "Yes", false, l::accept)));
		assertEquals(CloudSignals.OK, signal(l -> CLOUD.QA.postNewA(id, "Because", false, l::accept)));
		// A question that already has an answer can no longer be deleted by its asker.
		assertEquals(CloudSignals.QUESTION_ALREADY_ANSWERED, done(l -> CLOUD.QA.deleteQ(id, l)));

		// Signing up a second user makes that user current, so the edit is attempted on a question
		// that user did not write.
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
		// The flag is written straight into the _User row and saved, so every later call in this
		// test finds the user blocked.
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
}
