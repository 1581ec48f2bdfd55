/*
 * Lets the user write a comment on the question, answer or user named in the launching intent,
 * optionally as a reply that mentions another user. A validator keeps the text within a length
 * limit and not blank. The completion menu action posts the comment through the cloud comment
 * service with this activity as callback. onCreated closes the screen with RESULT_OK on success,
 * or keeps it open with a failure dialog. Unsaved text survives rotation, and leaving with text in
 * the field first asks for confirmation.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.parcelable.ParcelableComment;
import com.selsadex.tools.ProgressControl;
import com.selsadex.validation.LimitedTextValidator;

public class WriteCommentActivity extends Activity
	implements CloudEventListeners.OnObjectCreatedListener<ParcelableComment>
{
	/**
	 * Intent extra keys that callers use to configure the comment; onCreate reads each of them.
	 */
	public static final String COMMENT_TYPE = "com.aihu.activities.WriteCommentActivity.commentType";
	public static final String QUESTION_ID = "com.aihu.activities.WriteCommentActivity.questionId";
	public static final String ANSWER_ID = "com.aihu.activities.WriteCommentActivity.answerId";
	public static final String USER_ID = "com.aihu.activities.WriteCommentActivity.userId";
	public static final String MENTION_USER_ID = "com.aihu.activities.WriteCommentActivity.mentionUserId";
	public static final String MENTION_USER_FULLNAME = "com.aihu.activities.WriteCommentActivity.mentionUserFullName";
	public static final String CURRENT_USER_ANONYMOUS = "com.aihu.activities.WriteCommentActivity.CURRENT_USER_ANONYMOUS";

	/**
	 * Bundle key for the draft text kept across a configuration change.
	 */
	private static final String COMMENT_CONTENT = "com.aihu.vst.activities.WriteCommentActivity.commentContent";

	private ProgressControl progressCtrl;

	private String questionId;
	private String answerId;
	private String userId;
	private String mentionUserId;
	private Comment.CommentType commentType;
    private LimitedTextValidator validator;
    private EditText commentContentEditText;
	private boolean currentUserAnonymous;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_comment);

		ActionBar    actionBar   = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

        progressCtrl = new ProgressControl(this);
        // A missing type extra reaches fromInt as 0.
        commentType = Comment.CommentType.fromInt(getIntent().getIntExtra(COMMENT_TYPE, 0));
        questionId = getIntent().getStringExtra(QUESTION_ID);
		answerId = getIntent().getStringExtra(ANSWER_ID);
		userId = getIntent().getStringExtra(USER_ID);
		mentionUserId = getIntent().getStringExtra(MENTION_USER_ID);
		currentUserAnonymous = getIntent().getBooleanExtra(CURRENT_USER_ANONYMOUS, false);

		String mentionUserFullName = getIntent().getStringExtra(MENTION_USER_FULLNAME);
		// A reply to a mentioned user sets the title to the reply string followed by that user's
		// name; without that extra the default title stays.
		if(mentionUserFullName!=null) {
			setTitle(getString(R.string.reply) + mentionUserFullName);
		}

        //Construct limited text field
        TextView textLimit              = (TextView)findViewById(R.id.limit);
        Resources res                   = getResources();
        commentContentEditText          = (EditText)findViewById(R.id.commentContentTextView);
        // The limit counter label and the maximum length come from resources; the override adds an
        // error when the text is empty or only whitespace, so a blank comment cannot pass.
        validator = new LimitedTextValidator(
                commentContentEditText,
                textLimit,
				res.getInteger(R.integer.max_comment_content_length)
        ) {
            @Override
            public void onValidate(EditText et) {
                super.onValidate(et);
                if (isWhitespacesOnly() || isEmpty()) {
                    et.setError(getResources().getString(R.string.error_cannot_be_empty));
                } else {
                    et.setError(null);
                }
            }
        };

        validator.setSuffix(res.getString(R.string.word));
        // The suffix is set before init, so the counter text uses it from the start.
        validator.init();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_write_comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean bRet = true;
		switch (id) {
			// Returns true once the action is handled; other items go to the base class.
			case R.id.action_detail_complete:
				addComment();
				break;
			default:
				bRet = super.onOptionsItemSelected(item);
				break;
		}
		return bRet;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressCtrl.destroy();
	}

	//Refresh processing after screen rotation.
	@Override
	protected void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current draft so onRestoreInstanceState can put it back after rotation.
		outState.putString(COMMENT_CONTENT, commentContentEditText.getText().toString());
	}
	@Override
	protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to an empty field if nothing was saved.
		commentContentEditText.setText(savedInstanceState.getString(COMMENT_CONTENT, ""));
	}

	@Override
	public void onBackPressed() {
		// Only display "Alert user" dialog if there's user input
		if (!commentContentEditText.getText().toString().isEmpty()) {
			alertUser();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

    //Display unfinished comment alert dialog
    private void alertUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_alert_unsaved);
        builder.setMessage(R.string.dialog_msg_alert_unsaved);
        // Confirming discards the draft and closes with RESULT_CANCELED; the negative button has
        // no listener, so it only closes the dialog and the user keeps editing.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			});
        builder.setNegativeButton(R.string.btn_cancel, null );
        builder.show();
    }

	// Post a comment
	private void addComment() {
        // Connectivity is checked first, then validity; an invalid comment returns before any
        // progress UI is shown.
        if (AiApp.hasConnection()) {
            if (!validator.isValid()) {
                return;
            }

            String comment = commentContentEditText.getText().toString();
            // The progress dialog opened here stays up until onCreated dismisses it.
            progressCtrl.show(R.string.process_posting_comment, R.string.inst_please_wait);
            CloudServices.get().COMMENT.postNewComment(
                    commentType,
                    questionId,
                    answerId,
                    userId,
                    comment,
					currentUserAnonymous,
                    mentionUserId,
                    this);
        } else {
            AiApp.alertNoInternet(this);
        }
	}

	///////////////////////////////////
	/// Implement OnObjectCreatedListener
	///////////////////////////////////

	@Override
	public void onCreated(CloudSignals signal, ParcelableComment result) {
		// Dismisses the progress dialog opened in addComment before any branch runs.
		progressCtrl.dismiss();
		if (signal == CloudSignals.OK) {
			setResult(RESULT_OK);
			finish();
		} else if(signal == CloudSignals.BLOCKED_USER){
			showResultDialog(R.string.dialog_title_write_comment_failure,
					R.string.dialog_msg_blocked_user,
					R.string.dialog_pos_write_comment_failure,
					null);
		}
		else {
			showResultDialog(R.string.dialog_title_write_comment_failure,
							 R.string.dialog_msg_write_comment_failure,
							 R.string.dialog_pos_write_comment_failure,
							 null);
		}
	}

	/**
	 * Shows a dialog with a single positive button; a null listener lets the button simply close
	 * it.
	 */
	private void showResultDialog(int title,
								  int message,
								  int positiveMsg,
								  DialogInterface.OnClickListener positiveListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveMsg, positiveListener);
		builder.show();
	}
}
