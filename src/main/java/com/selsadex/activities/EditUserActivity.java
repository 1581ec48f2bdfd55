/*
 * Lets the signed-in user edit first and last name, gender, short and long description and profile
 * picture, then saves them all in one cloud call. onCreate finds the views, sets up the image
 * picker with its request codes, builds a validator for each text field and fills the fields from
 * the current user. The long description is fetched in the background. A picked or captured
 * picture comes back through onActivityResult and is kept as JPEG bytes in profilePicData. The
 * complete action checks the connection, the validators and the gender, then calls saveCurrentUser
 * with this activity as listener, and onComplete either finishes or shows a failure dialog.
 */
package com.selsadex.activities;

import android.app.ActionBar;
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
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selsadex.AiApp;
import com.selsadex.InternalImageProvider;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ImagePickHelper;
import com.selsadex.tools.ProgressControl;
import com.selsadex.tools.RoundedImageView;
import com.selsadex.tools.SimpleDialogAdapter;
import com.selsadex.validation.TextValidator;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RefreshCallback;

import java.io.ByteArrayOutputStream;

/**
 *
 * Activity that performs the following functions:
 *
 * 1. Edit user's personal information, such as user name.
 * 2. Pick up photo as profile picture
 * 3. Save info to AVCloud
 *
 * The progress of validation:
 *
 * A. User name (first name, last name)
 *    1) Cannot be empty
 *    2) Cannot be all white spaces
 *    3) Cannot be too short (< min len)
 *    4) Cannot be too long (> max len)
 * B. Descriptions
 *    1) Cannot be too long. No min len.
 *
 */
public class EditUserActivity extends Activity
        implements CloudEventListeners.OnActionCompleteListener {

    /** Value used to indicate picking pic from gallery. */
    private static final int ACTION_PICK_EXISTING = 0;

    /** Value used to indicate taking a new pic. */
    private static final int ACTION_TAKE_NEW = 1;

    /** Cached pic file name. */
    public static final String TEMP_PHOTO_FILE_NAME = "temp.jpg";


    /** Request code when loading an image. */
    public static final int REQUEST_LOAD_IMAGE = 1;

    /** Request code when taking a new pic. */
    public static final int REQUEST_TAKE_PIC = 3;

    /** Request code when cropping image. */
    public static final int REQUEST_CROP_IMAGE = 2;

    // validators
    private TextValidator lastNameValidator;
    private TextValidator firstNameValidator;
    private TextValidator userShortDescriptionValidator;
    private TextValidator userDescriptionValidator;


    //profile picture
    private RoundedImageView profilePicImageView;

    // edit text views
    private EditText lastNameEditText;
    private EditText firstNameEditText;
    private EditText userShortDescriptionEditText;
    private EditText userDescriptionEditText;

    // gender radio button group
    private RadioGroup genderRadioGroup;

    private ImagePickHelper imagePickHelper;

    private ProgressControl progressCtrl;

    /**
     * This stays null unless a new picture was picked in this session, and it is passed as is to
     * saveCurrentUser.
     */
    private byte[] profilePicData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Home and up are hidden, so the screen is left through the complete item or the back
            // button, which asks for confirmation first.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        profilePicImageView = (RoundedImageView) findViewById(R.id.editUserProfilePic);
        lastNameEditText = (EditText) findViewById(R.id.editUserLastName);
        firstNameEditText = (EditText) findViewById(R.id.editUserFirstName);
        genderRadioGroup = (RadioGroup) findViewById(R.id.editUserRgroupGender);
        userShortDescriptionEditText = (EditText) findViewById(R.id.userShortDescriptionEditText);
        userDescriptionEditText = (EditText) findViewById(R.id.userDescriptionEditText);
        Resources res = getResources();
        // The crop output size comes from dimension resources in pixels and is passed to the
        // picker together with the 1:1 aspect ratio.
        final int outputX = res.getDimensionPixelSize(R.dimen.profile_pic_max_width);
        final int outputY = res.getDimensionPixelSize(R.dimen.profile_pic_max_height);

        progressCtrl = new ProgressControl(this);
        // 1:1 crop aspect ratio
        imagePickHelper = new ImagePickHelper(this, TEMP_PHOTO_FILE_NAME,
                InternalImageProvider.CONTENT_URI,
                REQUEST_LOAD_IMAGE, REQUEST_TAKE_PIC, REQUEST_CROP_IMAGE,
                1, 1,
                outputX, outputY);

        // Each validator is bound to an EditText, so this call must come after the findViewById
        // lookups above.
        configValidations();
        initValues();

        profilePicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickProfilePic(R.string.dialog_title_choose_avatar);
            }
        });
    }

    private void configValidations() {
        // An empty or whitespace-only name fails first. Otherwise the length is checked against
        // integer resources, and the error is cleared only when both bounds pass. For example,
        // with a minimum of 2, "A" gets error_too_short.
        lastNameValidator = new TextValidator(lastNameEditText){
            @Override
            public void onValidate(EditText et) {
                Resources res = getResources();
                if (isEmpty() || isWhitespacesOnly())
                    et.setError(res.getString(R.string.error_cannot_be_empty));
                else {
                    int minLen = res.getInteger(R.integer.lastname_len_min);
                    int maxLen = res.getInteger(R.integer.lastname_len_max);
                    if (isTooShort(minLen))
                        et.setError(res.getString(R.string.error_too_short));
                    else if (isTooLong(maxLen))
                        et.setError(res.getString(R.string.error_too_long));
                    else et.setError(null);
                }
            }
        };
        // Applies the same rules as the last name, with its own pair of length resources.
        firstNameValidator = new TextValidator(firstNameEditText){
            @Override
            public void onValidate(EditText et) {
                Resources res = getResources();
                if (isEmpty() || isWhitespacesOnly())
                    et.setError(res.getString(R.string.error_cannot_be_empty));
                else{
                    int minLen = res.getInteger(R.integer.firstname_len_min);
                    int maxLen = res.getInteger(R.integer.firstname_len_max);
                    if (isTooShort(minLen))
                        et.setError(res.getString(R.string.error_too_short));
                    else if (isTooLong(maxLen))
                        et.setError(res.getString(R.string.error_too_long));
                    else et.setError(null);
                }
            }
        };
        // Only a maximum is enforced, so an empty short description is valid.
        userShortDescriptionValidator = new TextValidator(userShortDescriptionEditText){
            @Override
            public void onValidate(EditText et) {
                Resources res = getResources();
                int maxLen = res.getInteger(R.integer.max_user_short_description_length);
                if (isTooLong(maxLen))
                    et.setError(res.getString(R.string.error_too_long));
                else et.setError(null);
            }
        };
        // As with the short description, only an upper length bound is checked here.
        userDescriptionValidator = new TextValidator(userDescriptionEditText){
            @Override
            public void onValidate(EditText et){
                Resources res = getResources();
                int maxLen = res.getInteger(R.integer.max_user_description_length);
                if (isTooLong(maxLen))
                    et.setError(res.getString(R.string.error_too_long));
                else et.setError(null);
            }
        };
    }

    private void initValues() {
        // This requires a signed-in user, because the result is used without a null check.
        AVUser currentUser = AVUser.getCurrentUser();
        lastNameEditText.setText(currentUser.getString("lastName"));
        firstNameEditText.setText(currentUser.getString("firstName"));
        int gender = currentUser.getInt("gender");
        // If the stored gender matches neither value, no button is checked, and saving then asks
        // the user to pick one.
        if (gender == AiUser.Gender.MALE.getValue())
            genderRadioGroup.check(R.id.editUserRadioMale);
        else if (gender == AiUser.Gender.FEMALE.getValue())
            genderRadioGroup.check(R.id.editUserRadioFemale);
        userShortDescriptionEditText.setText(currentUser.getString("shortDescription"));
        // The long description lives in a separate details object that is refreshed in the
        // background. If the refresh fails, the field keeps its current text, and that text is
        // what saveUser sends.
        final AVObject detailsObj = currentUser.getAVObject("details");
        if (detailsObj != null)
            detailsObj.refreshInBackground(new RefreshCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    if (e == null) {
                        userDescriptionEditText.setText(detailsObj.getString("summary"));
                    }
                }
            });
        // The default avatar is set before any URL, so a user without a picture, or a failed
        // download, shows the default image.
        profilePicImageView.setDefaultImageResId(R.mipmap.default_avatar);
        profilePicImageView.setErrorImageResId(R.mipmap.default_avatar);
        final AVFile file = currentUser.getAVFile("profilePic");
        // The network load is attempted only when both the file and its URL exist.
        if (file != null && file.getUrl() != null)
            profilePicImageView.setImageUrl(file.getUrl(), AiApp.getVolley().getImageLoader());
    }

    /**
     * The title also serves as the switch key. Only dialog_title_choose_avatar attaches the list
     * of picture sources; any other title shows a dialog without items.
     */
    private void pickProfilePic(int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        switch (title){
            case R.string.dialog_title_choose_avatar:
                AiLog.i(this, "Active route is taken.");
                builder.setAdapter(new SimpleDialogAdapter(this, R.array.dialog_choose_avatar_src_active),
                        pickProfilePicDialogListener);
            break;
        }
        builder.show();
    }

    private final DialogInterface.OnClickListener
            pickProfilePicDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row in dialog_choose_avatar_src_active, so row 0 opens the
            // gallery and row 1 the camera. Any other row does nothing.
            switch (which) {
                case ACTION_PICK_EXISTING: imagePickHelper.openGallery(); dialog.dismiss(); break;
                case ACTION_TAKE_NEW: imagePickHelper.takePicture(); dialog.dismiss(); break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_complete) {
            trySaveUser();
            result = true;
        } else result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation, even when nothing was edited.
        alertUser();
    }

    /**
     * Let user know that the system is going to discard everything about adding user
     * if back button is pressed.
     */
    private void alertUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_alert_unsaved);
        builder.setMessage(R.string.dialog_msg_abort_edit_user);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming finishes with RESULT_CANCELED. The negative button has no listener
                // and only closes the dialog.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so an earlier pick stays in the preview and in
        // profilePicData.
        if (resultCode == RESULT_OK) {

            // The helper handles all three request codes. When it returns null, neither the
            // preview nor the stored bytes change.
            Bitmap bmp = imagePickHelper.processOnActivityResult(requestCode, data);
            if (bmp != null){
                profilePicImageView.setLocalImageBitmap(bmp);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is re-encoded as JPEG at quality 30 of 100. The bytes replace any
                // earlier pick and are uploaded only when the user saves.
                bmp.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                AiLog.i(this, "Crop success!");
                profilePicData = baos.toByteArray();
            }
        }
    }

    /**
     * Check all fields are valid.
     * @return validation result
     */
    private boolean checkValid(){
        // Each validator runs into its own variable before the results are combined, so all four
        // fields are checked even when an earlier one fails. A direct && chain would stop at the
        // first failure.
        boolean lastNameValid = lastNameValidator.isValid();
        boolean firstNameValid = firstNameValidator.isValid();
        boolean shortDescriptionValid = userShortDescriptionValidator.isValid();
        boolean descriptionValid = userDescriptionValidator.isValid();
        return lastNameValid && firstNameValid && shortDescriptionValid && descriptionValid;
    }

    /**
     * Validate all the information that the user has entered.
     */
    private void trySaveUser(){
        AiLog.i(this, "Attempting to save user...");
        // Checks run in order: connection, then field validators, then the gender inside saveUser.
        // Invalid fields stop the save without a dialog.
        if (AiApp.hasConnection()){
            if (checkValid()) {
                AiLog.i(this, "Information are valid.");
                saveUser();
            }
        }
        else AiApp.alertNoInternet(this);
    }

    private void saveUser() {
        String firstName = firstNameEditText.getText().toString();
        String lastName = lastNameEditText.getText().toString();
        String userShortDescription = userShortDescriptionEditText.getText().toString();
        String userDescription = userDescriptionEditText.getText().toString();

        // The checked radio button id is mapped to the stored gender value.
        int rbtn = genderRadioGroup.getCheckedRadioButtonId();
        int gender;
        switch (rbtn) {
            case R.id.editUserRadioMale: gender = AiUser.Gender.MALE.getValue(); break;
            case R.id.editUserRadioFemale: gender = AiUser.Gender.FEMALE.getValue(); break;
            // getCheckedRadioButtonId gives -1 when no button is checked, which lands here: the
            // user is asked to pick one, and nothing is saved.
            default: showSaveFailureDialog(com.selsadex.aihu.R.string.error_choose_gender); return;
        }

        // The progress dialog stays up until onComplete dismisses it.
        progressCtrl.show(R.string.process_saving, R.string.inst_please_wait);
        // The arguments go last name first. This activity is the listener, so the result arrives
        // in onComplete.
        CloudServices.get().USER.saveCurrentUser(lastName, firstName, gender,
                userShortDescription, userDescription, profilePicData, EditUserActivity.this);
    }

    @Override
    public void onComplete(CloudSignals signals){
        progressCtrl.dismiss();
        // OK shows a toast, sets RESULT_OK and finishes. FAILURE shows a dialog. Any other signal
        // only dismisses the progress dialog and leaves the user on the screen.
        switch (signals){
            case OK: showSaveSuccessToast(); break;
            case FAILURE: showSaveFailureDialog(R.string.conn_failure); break;
        }
    }

    private void showSaveSuccessToast() {
        Toast.makeText(EditUserActivity.this,
                R.string.toast_msg_save_success, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The button only closes the dialog, so the user stays here with the entered data and can save
     * again.
     */
    private void showSaveFailureDialog(int msg) {
        showSimpleDialog(R.string.dialog_title_save_failure, msg,
                R.string.dialog_pos_save_failure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AiLog.d(this, "Back to start page.");
                    }
                });
    }

    /**
     * The dialog is not cancelable, so it closes only through its positive button.
     */
    private void showSimpleDialog(int title, int msg, int positive, DialogInterface.OnClickListener lis) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, lis);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
