package com.selsadex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selsadex.logistics.AnswerManager;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.avos.avoscloud.AVUser;

/**
 * The launcher. A signed-in user goes on to the main page, or, when started from a push, to the
 * pushed answer or question with origin ORIGIN_NOTIFICATION, whose Back leads to the main page.
 * Anyone else may log in, sign up or request an invitation code here.
 */
public class WelcomeActivity extends Activity {
	public static final String KEY_FROM_PUSH_NOTIFICATION = "com.aihu.activities.WelcomeActivity.KEY_FROM_PUSH_NOTIFICATION";
	public static final String KEY_QUESTION_ID = "com.aihu.activities.WelcomeActivity.KEY_QUESTION_ID";
	public static final String KEY_ANSWER_ID = "com.aihu.activities.WelcomeActivity.KEY_ANSWER_ID";

	private static final int REQUEST_SIGN_IN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AVUser.getCurrentUser() != null) {
			route();
		} else {
			setContentView(R.layout.activity_welcome);
		}
	}

	private void route() {
		Intent intent = getIntent();
		boolean fromPush = intent.getBooleanExtra(KEY_FROM_PUSH_NOTIFICATION, false);
		String answerId = intent.getStringExtra(KEY_ANSWER_ID);
		String questionId = intent.getStringExtra(KEY_QUESTION_ID);
		if (fromPush && answerId != null) {
			AnswerManager am = new AnswerManager(this);
			am.setData(new ParcelableAnswer(answerId));
			am.launch(LogisticsManager.ORIGIN_NOTIFICATION, AnswerDetailActivity.class);
		} else if (fromPush && questionId != null) {
			QuestionManager qm = new QuestionManager(this);
			qm.setData(new ParcelableQuestion(questionId));
			qm.launch(LogisticsManager.ORIGIN_NOTIFICATION, QuestionDetailActivity.class);
		} else {
			startActivity(new Intent(this, MainPageActivity.class));
		}
		finish();
	}

	/**
	 * LogInActivity opens the main page itself after an e-mail login and finishes with RESULT_OK,
	 * so nothing is left to route. It finishes without a result after a QQ or Weibo sign-in, and
	 * SignUpActivity finishes after its success dialog: whoever is signed in then is routed on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SIGN_IN && resultCode == RESULT_OK) {
			finish();
		} else if (requestCode == REQUEST_SIGN_IN && AVUser.getCurrentUser() != null) {
			route();
		}
	}

	public void onLogInSelected(View view) {
		startActivityForResult(new Intent(this, LogInActivity.class), REQUEST_SIGN_IN);
	}

	public void onSignUpSelected(View view) {
		startActivityForResult(new Intent(this, SignUpActivity.class), REQUEST_SIGN_IN);
	}

	public void onRequestInvitationCodeSelected(View view) {
		startActivity(new Intent(this, RequestInvitationCodeActivity.class));
	}
}
