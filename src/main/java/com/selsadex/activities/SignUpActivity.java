package com.selsadex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.tools.ImagePickHelper;
import com.selsadex.tools.ProgressControl;
import com.selsadex.validation.TextValidator;

import java.io.ByteArrayOutputStream;

/**
 * Signs up with names, e-mail, password, gender, an optional picture and an invitation code
 * (CloudServices.USER.signUp). Signing up also logs in; the success dialog closes the screen and
 * WelcomeActivity goes on to the main page.
 */
public class SignUpActivity extends Activity implements CloudEventListeners.OnActionCompleteListener {
	private static final int REQUEST_LOAD_IMAGE = 1;
	private static final int REQUEST_CROP_IMAGE = 2;
	private static final int REQUEST_TAKE_PIC = 3;

	private EditText _edit_last_name, _edit_first_name, _edit_email, _edit_password, _edit_code;
	private RadioGroup _gender;
	private ImageView _profilePic;
	private byte[] _profilePicData;
	private TextValidator[] _validators;
	private ImagePickHelper _imagePickHelper;
	private ProgressControl _progressCtrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		_edit_last_name = (EditText) findViewById(R.id.signup_edit_last_name);
		_edit_first_name = (EditText) findViewById(R.id.signup_edit_first_name);
		_edit_email = (EditText) findViewById(R.id.signup_edit_email);
		_edit_password = (EditText) findViewById(R.id.signup_edit_password);
		_edit_code = (EditText) findViewById(R.id.signup_edit_invitation_code);
		_gender = (RadioGroup) findViewById(R.id.signup_rgroup_gender);
		_profilePic = (ImageView) findViewById(R.id.signup_profile_pic);
		_progressCtrl = new ProgressControl(this);

		Resources res = getResources();
		// The picture is cropped 1:1 to the profile picture's size, as on the profile editor.
		_imagePickHelper = new ImagePickHelper(this, EditUserActivity.TEMP_PHOTO_FILE_NAME, null,
				REQUEST_LOAD_IMAGE, REQUEST_TAKE_PIC, REQUEST_CROP_IMAGE, 1, 1,
				res.getDimensionPixelSize(R.dimen.profile_pic_max_width),
				res.getDimensionPixelSize(R.dimen.profile_pic_max_height));
		_profilePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_imagePickHelper.openGallery();
			}
		});

		_validators = new TextValidator[] {
				nameValidator(_edit_last_name, R.integer.lastname_len_min, R.integer.lastname_len_max),
				nameValidator(_edit_first_name, R.integer.firstname_len_min, R.integer.firstname_len_max),
				requiredValidator(_edit_email, true),
				requiredValidator(_edit_password, false),
				requiredValidator(_edit_code, false) };
	}

	/** Names as on the profile editor: not blank, and within their length resources. */
	private TextValidator nameValidator(EditText edit, final int minLen, final int maxLen) {
		return new TextValidator(edit) {
			@Override
			public void onValidate(EditText et) {
				Resources res = getResources();
				if (isEmpty() || isWhitespacesOnly())
					et.setError(res.getString(R.string.error_cannot_be_empty));
				else if (isTooShort(res.getInteger(minLen)))
					et.setError(res.getString(R.string.error_too_short));
				else if (isTooLong(res.getInteger(maxLen)))
					et.setError(res.getString(R.string.error_too_long));
				else et.setError(null);
			}
		};
	}

	/** Not empty, and a well formed address where email is set, as on the login screen. */
	private TextValidator requiredValidator(EditText edit, final boolean email) {
		return new TextValidator(edit) {
			@Override
			public void onValidate(EditText et) {
				Resources res = getResources();
				if (isEmpty())
					et.setError(res.getString(R.string.error_cannot_be_empty));
				else if (email && !isValidEmail())
					et.setError(res.getString(R.string.signup_invalid_email_msg));
				else et.setError(null);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sign_up, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_submit) {
			trySignUp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bitmap bmp = _imagePickHelper.processOnActivityResult(requestCode, data);
			if (bmp != null) {
				_profilePic.setImageBitmap(bmp);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 30, baos);
				_profilePicData = baos.toByteArray();
			}
		}
	}

	private void trySignUp() {
		if (AiApp.hasConnection()) {
			// Every validator runs, so every invalid field shows its error.
			boolean valid = true;
			for (TextValidator v : _validators) {
				valid &= v.isValid();
			}
			if (valid) {
				int gender = _gender.getCheckedRadioButtonId() == R.id.signup_radio_female
						? AiUser.Gender.FEMALE.getValue() : AiUser.Gender.MALE.getValue();
				_progressCtrl.show(R.string.process_signing_up, R.string.inst_please_wait);
				CloudServices.get().USER.signUp(_edit_last_name.getText().toString(),
						_edit_first_name.getText().toString(), _edit_email.getText().toString(),
						_edit_password.getText().toString(), gender, _profilePicData,
						_edit_code.getText().toString(), this);
			}
		} else {
			AiApp.alertNoInternet(this);
		}
	}

	@Override
	public void onComplete(CloudSignals signal) {
		_progressCtrl.dismiss();
		switch (signal) {
			case OK:
				showSimpleDialog(R.string.dialog_title_signup_success, R.string.dialog_msg_signup_success,
						R.string.dialog_pos_signup_success, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				break;
			case NAME_CLASH:
				showSimpleDialog(R.string.dialog_title_signup_failure, R.string.dialog_msg_signup_failure_username_unavil, R.string.dialog_pos_signup_failure, null);
				break;
			case INVALID_INVITATION_CODE:
				showSimpleDialog(R.string.dialog_title_signup_failure, R.string.dialog_msg_signup_failure_invalid_invitation_code, R.string.dialog_pos_signup_failure, null);
				break;
			default:
				showSimpleDialog(R.string.dialog_title_signup_failure, R.string.conn_failure, R.string.dialog_pos_signup_failure, null);
				break;
		}
	}

	private void showSimpleDialog(int title, int msg, int positive, DialogInterface.OnClickListener lis) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(positive, lis)
				.show();
	}
}
