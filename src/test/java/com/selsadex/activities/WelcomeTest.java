/*
 * Drives the welcome, sign-up, login, single-sign-on and password-reset screens under Robolectric,
 * end to end against the cloud back end. Each test builds its own activity, clicks views or menu
 * items, types into fields, and follows the activities each screen starts through TestSupport's
 * next, started and returnTo helpers. Results are checked through AVUser's current user, the
 * latest dialog or toast, and the extras of started intents. Background work answers
 * asynchronously, so tests poll with TestSupport.waitUntil or through dialog(). The private signUp
 * helper fills the form the same way for both sign-up tests, and only the invitation code differs.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.confirm;
import static com.selsadex.TestSupport.find;
import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.returnTo;
import static com.selsadex.TestSupport.started;
import static com.selsadex.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.selsadex.TestSupport;
import com.selsadex.cloud.objects.AiUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: the welcome screen, signing up, logging in, resetting a password. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	/**
	 * The request form, the InvitationCode lookup and the signUp helper all use this one address,
	 * so the query finds the row that this test's own request created.
	 */
	private static final String EMAIL = "wang.fang@example.com";

	@Test
	public void signUpWithARequestedCodeLandsOnTheMainPage() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The request screen is reached only through the welcome screen's button, so the test also
		// checks that the button starts RequestInvitationCodeActivity.
		welcome.findViewById(R.id.request_for_invitation_code).performClick();
		Activity request = next(welcome, RequestInvitationCodeActivity.class);
		type(request, R.id.edit_email, EMAIL);
		type(request, R.id.invitationDescriptionEditText, "A student of history");
		shadowOf(request).clickMenuItem(R.id.action_submit);
		// The request screen is checked as finishing only after its success dialog has been
		// confirmed.
		confirm(text(R.string.dialog_title_request_invitation_code_success));
		assertTrue(request.isFinishing());
		// The row's objectId is the code that sign-up accepts, and the first row for this email is
		// taken.
		String code = new AVQuery<>("InvitationCode").whereEqualTo("email", EMAIL).find().get(0).getObjectId();

		// On success, the sign-up screen's dialog is confirmed and control returns to the welcome
		// screen, which must then start the main page.
		SignUpActivity signUp = signUp(welcome, code);
		confirm(text(R.string.dialog_title_signup_success));
		returnTo(welcome, signUp);
		started(welcome, MainPageActivity.class);
		// The last and first names typed in signUp are stored joined with no space between them.
		assertEquals(EMAIL, AVUser.getCurrentUser().getEmail());
		// The name that answers, search and profiles show.
		assertEquals("WangFang", AVUser.getCurrentUser().getString("fullName"));
	}

	@Test
	public void signUpWithAWrongCodeIsRefused() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// An unknown code must bring the invalid-code message and leave no user signed in.
		signUp(welcome, "not-a-code");
		assertEquals(text(R.string.dialog_msg_signup_failure_invalid_invitation_code), shadowOf(dialog()).getMessage());
		assertNull(AVUser.getCurrentUser());
	}

	@Test
	public void logInOpensTheMainPage() throws Exception {
		// The account is created through the cloud helper and not through the screens, so only the
		// login screen is exercised.
		AiUser user = TestSupport.signUp("Li", "Lei");
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		type(login, R.id.login_edit_email, user.getEmail());
		type(login, R.id.login_edit_password, TestSupport.PASSWORD);
		shadowOf(login).clickMenuItem(R.id.action_login);
		// Login answers in the background, so the test waits until some activity is started before
		// it checks which one.
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(started(login, MainPageActivity.class).getBooleanExtra(LogInActivity.IS_FIRST_TIME, false));
	}

	@Test
	public void anEmptyEmailIsNotSentAWrongPasswordAndAnUnknownUserAreRefused() throws Exception {
		AiUser user = TestSupport.signUp("Li", "Lei");
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		EditText email = (EditText) login.findViewById(R.id.login_edit_email);
		type(login, R.id.login_edit_password, "wrong1");
		shadowOf(login).clickMenuItem(R.id.action_login);
		assertEquals(text(R.string.error_cannot_be_empty), email.getError().toString());
		// An empty email gets a field error and no dialog at all, not even a progress dialog, so
		// no request was sent.
		assertNull(ShadowDialog.getLatestDialog());

		email.setText(user.getEmail());
		shadowOf(login).clickMenuItem(R.id.action_login);
		assertEquals(text(R.string.dialog_msg_login_failure), shadowOf(dialog()).getMessage());
		// The old dialog is dismissed so that dialog() does not return it, still showing, for the
		// next attempt.
		dialog().dismiss();

		email.setText("nobody@example.com");
		shadowOf(login).clickMenuItem(R.id.action_login);
		assertEquals(text(R.string.dialog_msg_no_such_user), shadowOf(dialog()).getMessage());
	}

	@Test
	public void qqSignInReachesTheMainPage() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btn_login).performClick();
		Activity login = next(welcome, LogInActivity.class);
		find(login.getWindow().getDecorView(), text(R.string.qq_login)).performClick();
		Activity sso = next(login, SSOActivity.class);
		// The single-sign-on screen finishes by itself once its background work answers, and its
		// result must be RESULT_OK.
		TestSupport.waitUntil(sso::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sso).getResultCode());

		// The OK result has to travel back through the login screen to the welcome screen, which
		// then starts the main page.
		returnTo(login, sso);
		returnTo(welcome, login);
		started(welcome, MainPageActivity.class);
		assertTrue(AVUser.getCurrentUser().getUsername().startsWith("qq_"));
	}

	@Test
	public void resetPasswordForAKnownAndAnUnknownEmail() throws Exception {
		AiUser user = TestSupport.signUp("Li", "Lei");
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		type(login, R.id.login_edit_email, user.getEmail());
		login.findViewById(R.id.forgot_password).performClick();
		// The reset is sent only when the confirmation dialog's positive button is pressed, and a
		// known email is answered with a toast.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text(R.string.toast_msg_reset_password), ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_edit_email, "nobody@example.com");
		login.findViewById(R.id.forgot_password).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An unknown email is answered with a dialog instead of a toast.
		assertEquals(text(R.string.user_not_exist), shadowOf(dialog()).getMessage());
	}

	/**
	 * Submits the form without waiting, and each caller waits for the dialog it expects.
	 */
	private static SignUpActivity signUp(WelcomeActivity welcome, String code) throws Exception {
		welcome.findViewById(R.id.btn_signup).performClick();
		SignUpActivity signUp = next(welcome, SignUpActivity.class);
		type(signUp, R.id.signup_edit_last_name, "Wang");
		type(signUp, R.id.signup_edit_first_name, "Fang");
		type(signUp, R.id.signup_edit_email, EMAIL);
		type(signUp, R.id.signup_edit_password, TestSupport.PASSWORD);
		type(signUp, R.id.signup_edit_invitation_code, code);
		shadowOf(signUp).clickMenuItem(R.id.action_submit);
		return signUp;
	}

	/** The message dialog that the screen shows once the background work has answered. */
	private static AlertDialog dialog() throws Exception {
		TestSupport.waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so without this exclusion the spinner shown
			// during background work would be returned, and isShowing skips an earlier dialog that
			// was dismissed but is still the latest one.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Resolves string resources so that assertions compare against the app's own texts.
	 */
	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
