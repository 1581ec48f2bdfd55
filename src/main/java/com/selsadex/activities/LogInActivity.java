/*
 * Signs a user in with email and password. It also offers a password-reset dialog and QQ or Weibo
 * sign-in through SSOActivity. The login menu action runs tryLogIn, which checks connectivity and
 * field validation, shows progress, and calls CloudServices.USER.logIn with this activity as
 * listener. The reply comes to onLogIn, which either shows a failure dialog or opens
 * MainPageActivity and finishes. A non-cancelled SSOActivity result also finishes this screen.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.tasks.LogInTask;
import com.selsadex.tools.ProgressControl;
import com.selsadex.validation.TextValidator;
import com.avos.sns.SNSType;

public class LogInActivity extends Activity implements CloudEventListeners.OnLogInListener {
	/**
	 * Set to true on the MainPageActivity intent after a successful password login.
	 */
	public final static String IS_FIRST_TIME = "com.aihu.activities.LogInActivity.IS_FIRST_TIME";
	//EditText for email, password
	private EditText _edit_email;
	private EditText _edit_password;
	/**
	 * Shown in tryLogIn and dismissed when onLogIn runs.
	 */
	private ProgressControl _progressCtrl;
	
	/**
	 * Built in configValidation. Each validator writes its error text onto its own field.
	 */
	private TextValidator _emailValidator;
	private TextValidator _passwordValidator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_in);
		_edit_email = (EditText) findViewById(R.id.login_edit_email);
        _edit_password = (EditText) findViewById(R.id.login_edit_password);
        
        _progressCtrl = new ProgressControl(this);
        
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        
        // Must follow the findViewById calls, because each validator is built around its EditText.
        configValidation();
        
        Button forgotPasswordButton = (Button) findViewById(R.id.forgot_password);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryResetPassword();
			}
		});
	}
	
	private void configValidation() {
		// Checks run in order: an empty field first, then email format. Otherwise setError(null)
		// clears any earlier message.
		_emailValidator = new TextValidator(_edit_email) {
			@Override
			public void onValidate(EditText et) {
				Resources res = getResources();
				if (this.isEmpty()) {
					et.setError(res.getString(R.string.error_cannot_be_empty));
				} else if (!this.isValidEmail()) {
					et.setError(res.getString(R.string.signup_invalid_email_msg));
				} else {
					et.setError(null);
				}
			}
		};
		
		_passwordValidator = new TextValidator(_edit_password) {
			@Override
			public void onValidate(EditText et) {
				if (this.isEmpty()) {
					et.setError(getResources().getString(R.string.error_cannot_be_empty));
				} else {
					et.setError(null);
				}
			}
		};
	}
	
	private boolean checkValid() {
		// Both results are stored in locals before they are combined. This makes the password
		// isValid call run even when the email is invalid; a direct && would skip it.
		boolean emailValid = _emailValidator.isValid();
		boolean passwordValid = _passwordValidator.isValid();
		return emailValid && passwordValid;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_log_in, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// This menu action is the only caller of tryLogIn.
		if (id == R.id.action_login) {
			tryLogIn();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-cancelled result from SSOActivity means the user signed in there, so this screen
		// closes as well.
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == SSOActivity.REQUEST_CODE) {
				finish();
			}
		}
	}
	
	private void tryLogIn() {
		// Offline, no request is made and the validators are not run.
		if (AiApp.hasConnection()) {
			if (checkValid()) {
				_progressCtrl.show(R.string.process_logging_in, R.string.inst_please_wait);
				// Passing this as the listener routes the reply to onLogIn.
				CloudServices.get().USER.logIn(_edit_email.getText().toString(),
						_edit_password.getText().toString(), this);
			}
		} else {
			AiApp.alertNoInternet(this);
		}
	}

	@Override
	public void onLogIn(LogInTask.TaskOutput output) {
		// The progress dialog is dismissed before branching, so it closes on every outcome.
		_progressCtrl.dismiss();
		// A null user means the login failed, and the signal picks the message. For example,
		// USERNAME_PW_MISMATCH shows dialog_msg_login_failure, while NO_SUCH_USER shows
		// dialog_msg_no_such_user.
		if (output.getUser() == null) {
			switch (output.getSignal()) {
				case FAILURE:
					showSimpleDialog(R.string.dialog_title_login_failure, R.string.conn_failure, R.string.dialog_pos_login_failure, null);
					break;
				case USERNAME_PW_MISMATCH:
					showSimpleDialog(R.string.dialog_title_login_failure, R.string.dialog_msg_login_failure, R.string.dialog_pos_signup_failure, null);
					break;
				case NO_SUCH_USER:
					showSimpleDialog(R.string.dialog_title_login_failure, R.string.dialog_msg_no_such_user, R.string.dialog_pos_login_failure, null);
					break;
					
				default:
					break;
			}
		}
		else {
			Intent intent = new Intent(this, MainPageActivity.class);
			intent.putExtra(IS_FIRST_TIME, true);
	    	startActivity(intent);
	    	// RESULT_OK is set before finish, so a caller that started this screen for a result
	    	// sees success.
	    	setResult(RESULT_OK);
	    	finish();
		}
	}
	
	private void showSimpleDialog(int title, int msg, int positve, DialogInterface.OnClickListener lis) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		// Not cancelable, so only the button closes the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(positve, lis);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void tryResetPassword() {
		final EditText input = new EditText(this);
		input.setMaxLines(1);
		input.setSingleLine();
		// The field is prefilled with the current email text, so the user can confirm it or edit
		// it.
		input.setText(_edit_email.getText());
		input.setHint(R.string.user_email);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_title_forgot_password)
			.setView(input)
			.setPositiveButton(R.string.dialog_pos_forgot_password, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String email = input.getText().toString();
					// An empty entry closes the dialog without sending a request.
					if (email == null || email.isEmpty()) {
						return;
					}
					resetPassword(email);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}
	
	private void resetPassword(String email) {
		if (AiApp.hasConnection()) {
			CloudServices.get().USER.resetPassword(email, new CloudEventListeners.OnActionCompleteListener() {
				@Override
				public void onComplete(CloudSignals signal) {
					// Any signal other than OK is shown as user_not_exist.
					if (signal == CloudSignals.OK) {
						Toast.makeText(LogInActivity.this, R.string.toast_msg_reset_password, Toast.LENGTH_SHORT).show();
					} else {
						new AlertDialog.Builder(LogInActivity.this)
							.setTitle(R.string.dialog_title_forgot_password_failure)
							.setMessage(R.string.user_not_exist)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					}
				}
			});
		} else {
			AiApp.alertNoInternet(this);
		}
	}
	
	/**
	 * Passes the SNS type as a string under SSOActivity.KEY_TYPE. The public (View) signature
	 * matches Android's layout click-handler form, and the result returns with
	 * SSOActivity.REQUEST_CODE.
	 */
	public void onSignUpQQSelected(View view) {
		Intent intent = new Intent(this, SSOActivity.class);
		intent.putExtra(SSOActivity.KEY_TYPE, SNSType.AVOSCloudSNSQQ.toString());
		startActivityForResult(intent, SSOActivity.REQUEST_CODE);
	}
	
	public void onSignUpWeiboSelected(View view) {
		Intent intent = new Intent(this, SSOActivity.class);
		intent.putExtra(SSOActivity.KEY_TYPE, SNSType.AVOSCloudSNSSinaWeibo.toString());
		startActivityForResult(intent, SSOActivity.REQUEST_CODE);
	}
}
