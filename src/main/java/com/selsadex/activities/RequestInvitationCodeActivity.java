package com.selsadex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.tools.ProgressControl;
import com.selsadex.validation.TextValidator;

/**
 * Asks for an invitation code for an e-mail address, with a few words about the asker
 * (CloudServices.MISC.requestInvitationCode). The success dialog closes the screen.
 */
public class RequestInvitationCodeActivity extends Activity implements CloudEventListeners.OnActionCompleteListener {
	private EditText _edit_email;
	private EditText _edit_description;
	private TextValidator _emailValidator;
	private ProgressControl _progressCtrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_invitation_code);
		_edit_email = (EditText) findViewById(R.id.edit_email);
		_edit_description = (EditText) findViewById(R.id.invitationDescriptionEditText);
		_progressCtrl = new ProgressControl(this);
		_emailValidator = new TextValidator(_edit_email) {
			@Override
			public void onValidate(EditText et) {
				Resources res = getResources();
				if (isEmpty())
					et.setError(res.getString(R.string.error_cannot_be_empty));
				else if (!isValidEmail())
					et.setError(res.getString(R.string.signup_invalid_email_msg));
				else et.setError(null);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_request_invitation_code, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_submit) {
			if (!AiApp.hasConnection()) {
				AiApp.alertNoInternet(this);
			} else if (_emailValidator.isValid()) {
				_progressCtrl.show(R.string.process_requesting_invitation_code, R.string.inst_please_wait);
				CloudServices.get().MISC.requestInvitationCode(_edit_email.getText().toString(),
						_edit_description.getText().toString(), this);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onComplete(CloudSignals signal) {
		_progressCtrl.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		if (signal == CloudSignals.OK) {
			builder.setTitle(R.string.dialog_title_request_invitation_code_success)
					.setMessage(R.string.dialog_msg_invitation_code_success)
					.setPositiveButton(R.string.dialog_pos_invitation_code, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			builder.setTitle(R.string.dialog_title_request_invitation_code)
					.setMessage(R.string.conn_failure)
					.setPositiveButton(android.R.string.ok, null);
		}
		builder.show();
	}
}
