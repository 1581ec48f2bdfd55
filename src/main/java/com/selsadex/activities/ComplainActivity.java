/*
 * Android screen for reporting a question, answer, user or comment, or for sending general
 * feedback. onCreate reads the complaint type, target id, quoted content and reportee from the
 * launching Intent. It then fills the spinner with that type's option list and attaches a length
 * validator to the text box. Submitting from the action bar checks the connection and the
 * validator, shows a progress dialog, then calls the cloud complain service; for feedback it first
 * saves debug info and passes the saved object along. The result shows a confirmation that
 * finishes with RESULT_OK or the no-internet alert, and Back asks before finishing with
 * RESULT_CANCELED.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.R;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ProgressControl;
import com.selsadex.validation.LimitedTextValidator;
import com.avos.avoscloud.AVObject;

public class ComplainActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Intent extra keys read in onCreate; CONTENT and REPORTEE are not shown on screen but are
     * forwarded as they are to the complain call.
     */
    public static final String CONTENT = "com.aihu.activities.ComplainActivity.CONTENT";
    public static final String REPORTEE = "com.aihu.activities.ComplainActivity.REPORTEE";
    public static final String OBJECT_ID = "com.aihu.activities.ComplainActivity.OBJECT_ID";
    public static final String COMPLAINT_TYPE = "com.aihu.activities.ComplainActivity.COMPLAINT_TYPE";
    public static final String DEFAULT_SELECTED_ITEM = "com.aihu.activities.ComplainActivity.DEFAULT_SELECTED_ITEM";

    /**
     * These codes also index the complain_titles string array in onCreate, so that array's order
     * must follow the values 0 to 4.
     */
    public static final int TYPE_REPORT_QUESTION = 0;
    public static final int TYPE_REPORT_ANSWER = 1;
    public static final int TYPE_REPORT_USER = 2;
    public static final int TYPE_REPORT_COMMENT = 3;
    public static final int TYPE_USER_FEEDBACK = 4;

    /**
     * Created in onCreate and destroyed in onDestroy; shown in onSubmit and dismissed by whichever
     * cloud callback ends the request.
     */
    private ProgressControl _progressControl;

    private EditText _edit_content;
    private TextView _text_maxLength;
    private Spinner _spinner;

    private LimitedTextValidator _contentValidator;
    /**
     * Character limit read from resources and handed to the validator.
     */
    private int _maxLength;

    /**
     * Chooses the spinner options, the title, whether debug info is saved first, and which success
     * message is shown.
     */
    private int _type;
    private String _targetId;
    private String _content;
    private String _reportee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);

        // config action bar
        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
        }

        _edit_content = (EditText) findViewById(R.id.content);
        _text_maxLength = (TextView) findViewById(R.id.max_length);
        _maxLength = getResources().getInteger(
                R.integer.max_complaint_length);
        _spinner = (Spinner) findViewById(R.id.reportSummarySpinner);

        _progressControl = new ProgressControl(this);

        Intent intent = getIntent();
        // Without the extra, the screen behaves as a question report.
        _type = intent.getIntExtra(COMPLAINT_TYPE, TYPE_REPORT_QUESTION);

        // config spinner based on different report type
        int optionId = 0;
        switch (_type) {
        case TYPE_REPORT_QUESTION:
            optionId = R.array.report_question_options;
            break;
        case TYPE_REPORT_ANSWER:
            optionId = R.array.report_answer_options;
            break;
        case TYPE_REPORT_COMMENT:
            optionId = R.array.report_comment_options;
            break;
        case TYPE_REPORT_USER:
            optionId = R.array.report_user_options;
            break;
        case TYPE_USER_FEEDBACK:
            optionId = R.array.user_feedback_options;
        }

        ArrayAdapter<CharSequence> sortOptionAdapter = ArrayAdapter
                .createFromResource(this, optionId,
                        android.R.layout.simple_spinner_item);
        sortOptionAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        _spinner.setAdapter(sortOptionAdapter);
        _spinner.setOnItemSelectedListener(this);

        // if default item is specified, select it
        if (intent.hasExtra(DEFAULT_SELECTED_ITEM)) {
            // The extra is a position in the option array chosen above, so 2 selects its third
            // entry.
            _spinner.setSelection(intent.getIntExtra(DEFAULT_SELECTED_ITEM, 0));
        }

        // set action bar title
        String title = getResources().getStringArray(R.array.complain_titles)[_type];
        // The title comes from complain_titles at index _type, e.g. TYPE_REPORT_USER (2) uses the
        // third entry.
        setTitle(title);

        // retrieve argument
        _targetId = intent.getStringExtra(OBJECT_ID);
        // A missing id is only logged; the screen still opens, and the null id is later passed to
        // complain.
        if (_targetId == null) {
            AiLog.wtf(this, "Whoever initiating a complaint forgot to provide "
                    + "the target ID.");
        }
        // Both values may be null when the caller omits them, and are sent as given.
        _content = intent.getStringExtra(CONTENT);
        _reportee = intent.getStringExtra(REPORTEE);

        // config content validation
        configValidation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // kill the progress control
        _progressControl.destroy();
    }

    /*** Event Listeners ***********************************************************/

    /*** Action Bar *********************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_submit item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_complain, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_submit) {
            onSubmit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*** Select ********************************************/

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
    }

    /**
     * Both selection callbacks do nothing; the current choice is read from the spinner only when
     * the complaint is sent.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /*** IOMETHODS *****************************************************************/

    private void configValidation() {
        // The anonymous subclass runs the base validation, then clears the field's error marker.
        _contentValidator = new LimitedTextValidator(_edit_content,
                _text_maxLength, _maxLength) {

            @Override
            public void onValidate(EditText et) {
                super.onValidate(et);
                et.setError(null);
            }
        };

        _contentValidator.setSuffix(getResources()
                .getString(R.string.word));

        // The suffix is set before init so it is already in place when the validator starts.
        _contentValidator.init();
    }

    /**
     * If the validator reports invalid text, nothing is sent and no progress dialog appears.
     */
    private void onSubmit() {
        if (AiApp.hasConnection()) {
            if (_contentValidator.isValid()) {
                _progressControl.show(R.string.dialog_title_sending,
                        R.string.inst_please_wait);

                // if the case is "user feedback", collect debug info
                if (_type == TYPE_USER_FEEDBACK) {
                    // On failure the progress dialog is closed here, because saveComplaint, which
                    // normally closes it, is never reached.
                    CloudServices.get().MISC.saveDebugInfo(this,
                            new CloudEventListeners.OnObjectSavedListener() {

                        @Override
                        public void onSaved(CloudSignals signal,
                                AVObject obj) {
                            if (signal == CloudSignals.FAILURE) {
                                _progressControl.dismiss();
                                onComplaintFailed();
                            } else {
                                // proceed to next step
                                saveComplaint(obj);
                            }
                        }});
                } else {
                    // Other types send no debug info.
                    saveComplaint(null);
                }
            }
        } else {
            AiApp.alertNoInternet(this);
        }
    }

    /**
     * Sends, in order, the type, target id, selected spinner text, typed text, quoted content,
     * reportee and the optional debug-info object.
     */
    private void saveComplaint(AVObject debugInfo) {
        // make complaint
        CloudServices.get().USER.complain(
                _type,
                _targetId,
                (String) _spinner.getSelectedItem(),
                _edit_content.getText().toString(),
                _content,
                _reportee,
                debugInfo,
                new CloudEventListeners.OnActionCompleteListener() {

                    @Override
                    public void onComplete(CloudSignals signal) {
                        // Dismissed before either outcome so the following dialog is not covered
                        // by the progress indicator.
                        _progressControl.dismiss();

                        if (signal == CloudSignals.OK) {
                            onComplaintReceived();
                        } else {
                            onComplaintFailed();
                        }
                    }
                });
    }

    /**
     * The message differs for feedback; tapping back sets RESULT_OK and closes the screen, so the
     * caller can tell a sent complaint from an abandoned one.
     */
    private void onComplaintReceived() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_title_complaint_received);
        if (_type == TYPE_USER_FEEDBACK) {
            builder.setMessage(R.string.dialog_msg_user_feedback_received);
        } else {
            builder.setMessage(R.string.dialog_msg_complaint_received);
        }
        builder.setPositiveButton(R.string.back,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        setResult(Activity.RESULT_OK);

                        ComplainActivity.this.finish();
                    }
                });

        builder.show();
    }

    /**
     * Any failure, from either cloud step, is shown as the no-internet alert.
     */
    private void onComplaintFailed() {
        AiApp.alertNoInternet(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never leaves directly: only confirming finishes with
        // RESULT_CANCELED, and dismissing the dialog keeps the user on this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_abort_complaint);
        builder.setMessage(R.string.dialog_msg_abort_complaint);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        setResult(Activity.RESULT_CANCELED);

                        ComplainActivity.this.finish();
                    }
                });

        builder.show();
    }

}
