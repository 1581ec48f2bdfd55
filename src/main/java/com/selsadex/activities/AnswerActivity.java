/*
 * Lets the user write or edit an answer to a question that mixes text with picked images, then
 * hands the upload to PostAnswerIntentService or EditAnswerIntentService and waits for their local
 * broadcasts. onCreate reads the mode, question, old answer and draft from the launching intent.
 * After the first layout pass, initEditText fills the editor and fetches image URLs so image tags
 * render as spans sized to the editor width. imageUrlMap ties it together: inserts add to it, span
 * removals and service replies change it, and it goes with every post, edit and saved draft.
 * Leaving returns a result carrying either the answer or a DRAFTED flag.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.selsadex.AiAPIKeys;
import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.intentservice.EditAnswerIntentService;
import com.selsadex.cloud.intentservice.PostAnswerIntentService;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ClipboardIntercepter;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.CustomImageSpan;
import com.selsadex.tools.CustomImageSpanWatcher;
import com.selsadex.tools.ProgressControl;
import com.selsadex.tools.StringUtil;
import com.selsadex.validation.LimitedTextValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AnswerActivity extends Activity implements CustomImageSpanWatcher.CustomImageSpanWatcherListener {
    /**
     * Intent extra keys. OLD_ANSWER, DRAFT, MODE, CURRENT_USER_ANONYMOUS and DRAFT_IMAGE_URL_MAP
     * are read in onCreate, while DRAFTED and ANSWER are written into the result this activity
     * returns.
     */
    public static final String OLD_ANSWER = "com.aihu.activities.AnswerActivity.OLD_ANSWER";
    public static final String DRAFT = "com.aihu.activities.AnswerActivity.DRAFT";
    public static final String MODE = "com.aihu.activities.AnswerActivity.MODE";
    public static final String CURRENT_USER_ANONYMOUS = "com.aihu.activities.AnswerActivity.CURRENT_USER_ANONYMOUS";
    public static final String DRAFTED = "com.aihu.activities.AnswerActivity.DRAFTED";
    public static final String DRAFT_IMAGE_URL_MAP = "com.aihu.activities.AnswerActivity.DRAFT_IMAGE_URL_MAP";
    public static final String ANSWER = "com.aihu.activities.AnswerActivity.ANSWER";

    /**
     * Values for the MODE extra. The code also treats a literal 3 as a further mode, which takes
     * the edit title, loads the draft text and map, and submits through the edit service the way
     * FROM_CLOUD does.
     */
    public static final int BRAND_NEW = 0;
    public static final int FROM_CLOUD = 1;
    public static final int FROM_DRAFT = 2;

    /**
     * Request code matched in onActivityResult to recognise the image picker's reply.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 1000;

    private LimitedTextValidator _validator;
    private EditText _edit_ans;
    private CheckBox _tog_anonymous;
    private ProgressControl _progressCtrl;
    /**
     * Read from the MODE extra, with -1 when the extra is missing; it drives the title, the
     * initial text, the submit path, the change check and the draft saving.
     */
    private int _mode;
    private ParcelableQuestion _questionDetail;
    /**
     * Answer being edited, set only from the OLD_ANSWER extra. FROM_CLOUD reads its content at
     * startup, and it is updated in place after a successful edit so the returned answer carries
     * the new text.
     */
    private ParcelableAnswer _oldAns;
    /**
     * Draft text from the DRAFT extra; the draft modes load it into the editor and saveDraft
     * compares against it.
     */
    private String _draftContent;
    private ImageButton btnPickImage;
    /**
     * Maps generated image ids to the URL string of each image: the picker's URI for images added
     * here, or a URL fetched from the cloud for existing ones. It is sent to the post and edit
     * services and saved with drafts, so it has to follow the images actually present in the text.
     */
    private HashMap<String, String> imageUrlMap;
    /**
     * Image map of a saved draft, set only when the DRAFT_IMAGE_URL_MAP extra is present; it is
     * merged beneath cloud results when the draft is loaded.
     */
    private HashMap<String, String> draftImageUrlMap;
    private LocalBroadcastReceiver localBroadcastReceiver;

    private ClipboardIntercepter clipboardIntercepter;
    private CustomImageSpanWatcher imageSpanWatcher;
    /**
     * Last spannable put into the editor after images were rendered. addAnswer counts its image
     * spans, and it stays null until some content with images has been built.
     */
    private SpannableString currentContent;

    /**
     * Receives completion broadcasts from the two upload services. Each reply carries the image
     * map the service ended with, and that map replaces imageUrlMap before the result is handled.
     */
    class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PostAnswerIntentService.POST_ANSWER_COMPLETED_EVENT)) {
                CloudSignals signal = (CloudSignals) intent.getSerializableExtra(PostAnswerIntentService.CLOUD_SIGNAL);
                ParcelableAnswer parcelableAnswer = (ParcelableAnswer) intent.getParcelableExtra(PostAnswerIntentService.ANSWER);
                HashMap<String, String> outImageUrlMap = (HashMap<String, String>) intent.getSerializableExtra(PostAnswerIntentService.IMAGE_URL_MAP);
                imageUrlMap = outImageUrlMap;
                postNewAnswerCompleted(signal, parcelableAnswer);
            }
            else if (intent.getAction().equals(EditAnswerIntentService.EDIT_ANSWER_COMPLETED_EVENT)) {
                CloudSignals signal = (CloudSignals) intent.getSerializableExtra(EditAnswerIntentService.CLOUD_SIGNAL);
                String text = intent.getStringExtra(EditAnswerIntentService.ANSWER_CONTENT);
                HashMap<String, String> outImageUrlMap = (HashMap<String, String>) intent.getSerializableExtra(EditAnswerIntentService.IMAGE_URL_MAP);
                imageUrlMap = outImageUrlMap;
                editExistingAnswerCompleted(signal, text);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        // The action bar shows only the title; the home, up and logo elements are all turned off.
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
        }
        _progressCtrl = new ProgressControl(this);
        Intent intent = getIntent();
        Resources res = getResources();
        _questionDetail = intent.getParcelableExtra(QuestionManager.QUESTION);
        // The anonymity checkbox starts from the caller's CURRENT_USER_ANONYMOUS value, which is
        // false when the extra is missing.
        boolean currentUserAnonymous = intent.getBooleanExtra(CURRENT_USER_ANONYMOUS, false);
        _edit_ans = (EditText) findViewById(R.id.content);
        _tog_anonymous = (CheckBox) findViewById(R.id.tog_anonymous);
        // The length limit comes from the max_ans_length resource. The override keeps the base
        // counter update and adds an inline error whenever the text is empty or only whitespace.
        _validator = new LimitedTextValidator(_edit_ans, (TextView) findViewById(R.id.limit),
                res.getInteger(R.integer.max_ans_length), true) {
            @Override
            public void onValidate(EditText et) {
                super.onValidate(et); // Update the limiter text
                if (isWhitespacesOnly() || isEmpty()) {
                    et.setError(getResources().getString(R.string.error_cannot_be_empty));
                }
                else {
                    et.setError(null); // dismiss any error messages
                }
            }
        };
        _validator.setSuffix(res.getString(R.string.word));
        _validator.init();
        // Reports spans deleted from the editor back to this activity through imageSpansRemoved.
        imageSpanWatcher = new CustomImageSpanWatcher(_edit_ans, this);
        _tog_anonymous.setChecked(currentUserAnonymous);

        // Starts empty; it is filled later by the post-layout fetch or by picked images.
        imageUrlMap = new HashMap<>();

        btnPickImage = (ImageButton) findViewById(R.id.btn_pick_image);
        btnPickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickImage();
            }
        });

        // Registered here and unregistered only in onDestroy, so a service reply that arrives
        // while the activity is paused is still handled.
        registerLocalBroadcastManager();

        clipboardIntercepter = new ClipboardIntercepter(this);

        // The default of -1 sends a missing MODE extra to the default branch, which logs the
        // problem and keeps the layout's title.
        _mode = intent.getIntExtra(MODE, -1);
        switch (_mode) {
            case BRAND_NEW:
                setTitle(R.string.title_activity_answer);
                break;
            case FROM_CLOUD:
                setTitle(R.string.title_activity_answer_edit);
                break;
            case FROM_DRAFT:
                setTitle(R.string.title_activity_answer);
                break;
            case 3:
                setTitle(R.string.title_activity_answer_edit);
                break;
            default:
                AiLog.e(this, "Mode tag is likely missing when starting this activity.");
                break;
        }
        _oldAns = intent.getParcelableExtra(OLD_ANSWER);
        _draftContent = intent.getStringExtra(DRAFT);

        // Without the extra, draftImageUrlMap stays null, and the fetch step then relies on the
        // cloud lookup alone.
        if (intent.hasExtra(DRAFT_IMAGE_URL_MAP)) {
            draftImageUrlMap = (HashMap<String, String>) intent.getSerializableExtra(DRAFT_IMAGE_URL_MAP);
        }

        // The editor width is 0 until layout, and image spans are scaled to that width, so loading
        // the content waits for the first layout pass. The listener removes itself so the text is
        // set only once. Platforms before Jelly Bean only offer the older removal method.
        _edit_ans.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    _edit_ans.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    _edit_ans.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                initEditText();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Interception is active only while the activity is in the foreground: it is registered in
        // onResume and released here.
        clipboardIntercepter.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();

        clipboardIntercepter.register();
    }

    /**
     * Runs once, after the first layout. BRAND_NEW leaves the editor empty; an unknown mode is
     * logged and also leaves it empty.
     */
    private void initEditText() {
        switch (_mode) {
            case BRAND_NEW:
                // do nothing.
                break;
            case FROM_CLOUD:
                initFromCloud();
                break;
            case FROM_DRAFT:
                initFromDraft();
                break;
            case 3:
                initFromDraftCloud();
                break;
            default:
                AiLog.e(this, "Mode tag is likely missing when starting this activity.");
                break;
        }
    }

    private void registerLocalBroadcastManager() {
        localBroadcastReceiver = new LocalBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PostAnswerIntentService.POST_ANSWER_COMPLETED_EVENT);
        intentFilter.addAction(EditAnswerIntentService.EDIT_ANSWER_COMPLETED_EVENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerLocalBroadcastManager, so no completion broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);

        _progressCtrl.destroy();
    }

    /**
     * Both draft paths load the same saved text and image map; they differ only in how submission
     * and the change check treat them later.
     */
    private void initFromDraftCloud() {
        fetchImagesAndInitAnswerText(_draftContent, draftImageUrlMap);
    }

    private void initFromDraft() {
        fetchImagesAndInitAnswerText(_draftContent, draftImageUrlMap);
    }

    /**
     * Cloud answers pass no extra map, so image URLs come only from the cloud lookup.
     */
    private void initFromCloud() {
        fetchImagesAndInitAnswerText(_oldAns.getContent(), null);
    }

    /**
     * Renders stored content into the editor. Image ids are found in the text first; if there are
     * none, the plain text is set directly. Otherwise their URLs are fetched, merged into
     * imageUrlMap, and the content is rebuilt as a spannable. Null or empty content leaves the
     * editor untouched.
     */
    private void fetchImagesAndInitAnswerText(final String content, final Map<String, String> draftImageUrlMap) {
        if (!StringUtil.isNullOrEmpty(content)) {
            ContentSpannableString.findAllImageIdsInContent(content, new ContentSpannableString.ImageIdsFoundListener() {
                @Override
                public void onFound(List<String> imageIds) {
                    if (imageIds == null || imageIds.isEmpty()) {
                        _edit_ans.setText(content);
                    }
                    else {
                        CloudServices.get().IMAGE.getUrlsByImageIds(imageIds, new CloudEventListeners.OnMapRetrievedListener<String>() {
                            @Override
                            public void onRetrieved(CloudSignals signal, Map<String, String> map) {
                                // Starts from a cleared map, adds the draft's entries, then the
                                // cloud's. putAll overwrites, so an id present in both ends up
                                // with the cloud URL. If the lookup fails, only the draft entries
                                // remain.
                                imageUrlMap.clear();
                                if (draftImageUrlMap != null) {
                                    imageUrlMap.putAll(draftImageUrlMap);
                                }

                                if (signal == CloudSignals.OK && map != null) {
                                    imageUrlMap.putAll(map);
                                }

                                // Usable width is the editor width minus the padding on both
                                // sides; for example, a 1080 px editor with 24 px padding gives
                                // 1080 - 48 = 1032 px for image spans.
                                ContentSpannableString.createContentSpannableString(content, imageUrlMap,
                                        _edit_ans.getWidth() - (int) getResources().getDimension(R.dimen.edit_text_default_padding) * 2,
                                        getApplicationContext().getResources(), getContentResolver(),
                                        new ContentSpannableString.ContentSpannableStringCreatedListener() {
                                            @Override
                                            public void onCreated(ContentSpannableString contentSpannableString,
                                                                  HashMap<String, String> imageUrlMap) {
                                                currentContent = contentSpannableString.getSpannableString();
                                                _edit_ans.setText(currentContent);
                                            }
                                        });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Checks run in order: connection first, then the validator, then the image count, and only
     * then the mode-specific submit.
     */
    private void addAnswer() {
        if (AiApp.hasConnection()) {
            if (_validator.isValid()) {
                if (currentContent != null) {
                    CustomImageSpan[] imageSpans = currentContent.getSpans(0, currentContent.length(), CustomImageSpan.class);
                    // At most five images are allowed: with six spans the toast shows and nothing
                    // is sent. When currentContent is null, no image content has been built, so
                    // the check is skipped.
                    if (imageSpans != null && imageSpans.length > 5) {
                        Toast.makeText(this, R.string.toast_image_count_exceed_limit, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                addAnswer(_mode);
            }
        } else {
            AiApp.alertNoInternet(this);
        }
    }

    /**
     * Picks the submit path from the mode. BRAND_NEW and FROM_DRAFT post a new answer. FROM_CLOUD
     * and 3 send an edit only if hasChanged finds a difference; otherwise they finish without
     * uploading.
     */
    private void addAnswer(int mode) {
        String qid = _questionDetail.getId();
        String text = _edit_ans.getText().toString();
        switch (mode) {
            case BRAND_NEW:
                postNewAnswer(qid, text);
                break;
            case FROM_CLOUD:
                if (hasChanged()) {
                    editExistingAnswer(text);
                } else {
                    showNotEditedDialog();
                }
                break;
            case FROM_DRAFT:
                postNewAnswer(qid, text);
                break;
            case 3:
                if (hasChanged()) {
                    editExistingAnswer(text);
                } else {
                    showNotEditedDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A change means the text differs from the old answer's content, or the anonymity box differs
     * from its old setting; toggling only the checkbox counts. BRAND_NEW always counts as changed,
     * and an unknown mode never does.
     */
    private boolean hasChanged() {
        String text = _edit_ans.getText().toString();
        boolean changed;
        switch (_mode) {
            case BRAND_NEW:
                changed = true;
                break;
            case FROM_CLOUD:
                changed = !text.equals(_oldAns.getContent()) || _oldAns.isAnonymous() != _tog_anonymous.isChecked();
                break;
            case FROM_DRAFT:
                changed = !text.equals(_oldAns.getContent()) || _oldAns.isAnonymous() != _tog_anonymous.isChecked();
                break;
            case 3:
                changed = !text.equals(_oldAns.getContent()) || _oldAns.isAnonymous() != _tog_anonymous.isChecked();
                break;
            default:
                changed = false;
                break;
        }
        return changed;
    }

    /**
     * Shows a toast, then ends the screen with RESULT_CANCELED and DRAFTED false, so the caller
     * treats it as closed without a draft.
     */
    private void showNotEditedDialog() {
        Toast.makeText(this, com.selsadex.aihu.R.string.toast_not_edited, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra(DRAFTED, false);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * The upload runs in EditAnswerIntentService; the progress dialog stays up until the
     * EDIT_ANSWER_COMPLETED_EVENT broadcast reaches editExistingAnswerCompleted.
     */
    private void editExistingAnswer(String text) {
        _progressCtrl.show(R.string.process_answering, R.string.inst_please_wait);
        Intent intent = new Intent(this, EditAnswerIntentService.class);
        intent.putExtra(EditAnswerIntentService.ANSWER, _oldAns);
        intent.putExtra(EditAnswerIntentService.ANSWER_CONTENT, text);
        intent.putExtra(EditAnswerIntentService.ANONYMOUS, _tog_anonymous.isChecked());
        intent.putExtra(EditAnswerIntentService.IMAGE_URL_MAP, imageUrlMap);
        startService(intent);
    }

    /**
     * On success, the local answer copy is brought up to date and the question's draft is removed
     * before the success dialog. Any other signal is reported as a connection problem.
     */
    private void editExistingAnswerCompleted(CloudSignals signal, String text) {
        _progressCtrl.dismiss();
        if (signal == CloudSignals.OK) {
            _oldAns.setAnonymous(_tog_anonymous.isChecked());
            _oldAns.setContent(text);
            AiApp.deleteDraftAnswer(_questionDetail.getId());
            showSuccessEditDialog(_oldAns);
        } else {
            AiApp.alertNoInternet(this);
        }
    }

    /**
     * The upload runs in PostAnswerIntentService with the current image map; the progress dialog
     * stays up until POST_ANSWER_COMPLETED_EVENT reaches postNewAnswerCompleted.
     */
    private void postNewAnswer(String qid, String text) {
        _progressCtrl.show(R.string.process_answering, R.string.inst_please_wait);

        Intent intent = new Intent(this, PostAnswerIntentService.class);
        intent.putExtra(PostAnswerIntentService.QUESTION_ID, qid);
        intent.putExtra(PostAnswerIntentService.ANSWER_CONTENT, text);
        intent.putExtra(PostAnswerIntentService.ANONYMOUS, _tog_anonymous.isChecked());
        intent.putExtra(PostAnswerIntentService.IMAGE_URL_MAP, imageUrlMap);
        startService(intent);
    }

    /**
     * Maps the service's signal to a reaction. OK deletes the draft and offers sharing,
     * NO_SUCH_OBJECT means the question is gone, BLOCKED_USER gets its own dialog, and every other
     * signal falls back to the no-internet alert.
     */
    private void postNewAnswerCompleted(CloudSignals signal, ParcelableAnswer parcelable) {
        _progressCtrl.dismiss();
        switch (signal) {
            case OK:
                AiApp.deleteDraftAnswer(_questionDetail.getId());
                showSuccessDialog(parcelable);
                break;
            case NO_SUCH_OBJECT:
                showNSQDialog();
                break;
            case BLOCKED_USER:
                showBlockedUserDialog();
                break;
            default:
                AiApp.alertNoInternet(this);
                break;
        }
    }

    /**
     * Edits reuse the post success dialog, so sharing and exit work the same way for both.
     */
    private void showSuccessEditDialog(ParcelableAnswer pa) {
        showSuccessDialog(pa);
    }

    /**
     * Appends one of ten emoji code points, chosen at random, to the message. The dialog can't be
     * cancelled, so the user must choose share or exit, and both end by finishing with the answer.
     */
    private void showSuccessDialog(final ParcelableAnswer pa) {

        ArrayList<Integer> emojiArray = new ArrayList<Integer>();
        emojiArray.add(0x1f600);
        emojiArray.add(0x1f601);
        emojiArray.add(0x1f602);
        emojiArray.add(0x1f603);
        emojiArray.add(0x1f604);
        emojiArray.add(0x1f606);
        emojiArray.add(0x1f60a);
        emojiArray.add(0x1f619);
        emojiArray.add(0x1f61a);
        emojiArray.add(0x1f61d);
        Random random = new Random();

        // nextInt(size) returns 0 to 9 here, always a valid index into the list.
        int randomNumber = random.nextInt(emojiArray.size());

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_ans_posted)
                .setMessage(getString(R.string.dialog_msg_ans_posted) + getEmojiByUnicode(emojiArray.get(randomNumber)))
                .setPositiveButton(R.string.dialog_pos_ans_posted, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showShare(pa);
                    }
                })
                .setNegativeButton(R.string.dialog_neg_ans_posted, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitWithAnswer(pa);
                    }
                })
                .show();
    }

    /**
     * Not cancellable. Its only button starts MainPageActivity with CLEAR_TOP, which removes the
     * activities above an existing instance in the task.
     */
    private void showNSQDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_no_such_object)
                .setMessage(R.string.dialog_msg_no_such_q)
                .setPositiveButton(R.string.dialog_pos_no_such_object, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AnswerActivity.this, MainPageActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Dismissing keeps the activity open with the text intact, so the answer is not lost.
     */
    private void showBlockedUserDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_post_failure)
                .setMessage(R.string.dialog_msg_blocked_user)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Back never exits directly; it always asks whether to keep a draft.
     */
    @Override
    public void onBackPressed() {
        alertAbort();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with this request code inserts an image; the picked item's URI
        // string becomes the URL stored for the new image id.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE_REQUEST_CODE) {
            insertImageSpanIntoEditText(data.getData().toString());
        }
    }

    /**
     * numDays fills both placeholders in the message. Keeping saves a draft and returns RESULT_OK
     * with DRAFTED true. Discarding deletes both draft files for the question and returns
     * RESULT_CANCELED with DRAFTED false.
     */
    private void alertAbort() {
        Resources res = getResources();
        String numDays = Integer.toString(res.getInteger(R.integer.max_store_draft_days));
        String msg = res.getString(R.string.dialog_msg_abort_answer, numDays, numDays);
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_abort_answer)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_pos_abort_answer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveDraft(_questionDetail.getId(), _edit_ans.getText().toString());
                        Intent intent = new Intent();
                        intent.putExtra(DRAFTED, true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_neg_abort_answer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra(DRAFTED, false);

                        File draft = AiApp.getDraftAnswer(_questionDetail.getId());
                        // A failed delete is only logged; the activity still finishes.
                        if (draft != null && draft.exists() && !draft.delete()) {
                            AiLog.e(AnswerActivity.this, "Unable to delete draft: " + draft.getAbsolutePath());
                        }

                        File draftImageUrlMap = AiApp.getDraftAnswerImageUrlMap(_questionDetail.getId());
                        if (draftImageUrlMap != null && draftImageUrlMap.exists() && !draftImageUrlMap.delete()) {
                            AiLog.e(AnswerActivity.this, "Unable to delete draft image URL map: " + draftImageUrlMap.getAbsolutePath());
                        }

                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Writes the draft with imageUrlMap only when the text differs from what the screen started
     * with: the old answer for FROM_CLOUD, or the loaded draft for FROM_DRAFT and 3. BRAND_NEW
     * always saves, and an unknown mode saves nothing. The caller reports DRAFTED true in every
     * case.
     */
    private void saveDraft(String qid, String newContent) {
        switch (_mode) {
            case BRAND_NEW:
                AiApp.saveDraftAnswer(qid, newContent, imageUrlMap);
                break;
            case FROM_CLOUD:
                if (!newContent.equals(_oldAns.getContent())) {
                    AiApp.saveDraftAnswer(qid, newContent, imageUrlMap);
                }
                break;
            case FROM_DRAFT:
                if (!newContent.equals(_draftContent)) {
                    AiApp.saveDraftAnswer(qid, newContent, imageUrlMap);
                }
                break;
            case 3:
                if (!newContent.equals(_draftContent)) {
                    AiApp.saveDraftAnswer(qid, newContent, imageUrlMap);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_answer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the answer action is handled here; other items go to the default handling.
        if (item.getItemId() == R.id.action_answer) {
            addAnswer();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Creates a shareable page for the answer first. If that fails, a toast shows and the activity
     * exits with the answer anyway.
     */
    private void showShare(final ParcelableAnswer pa) {

        _progressCtrl.show(R.string.dialog_title_preparing, R.string.inst_please_wait);

        CloudServices.get().QA.createAnswerPage(pa.getId(), new CloudEventListeners.OnPageCreatedListener() {
            @Override
            public void onCreated(CloudSignals signal, String pageId) {
                _progressCtrl.dismiss();
                if(signal!=CloudSignals.OK){

                    Toast.makeText(AnswerActivity.this, R.string.toast_internal_server_error, Toast.LENGTH_SHORT).show();

                    exitWithAnswer(pa);
                }else{
                    // The page link is the base URL followed by the returned page id.
                    String url = AiAPIKeys.AIHU_PAGE_BASE_URL + pageId ;
                    ShareSDK.initSDK(AnswerActivity.this);
                    OnekeyShare oks = new OnekeyShare();
                    oks.disableSSOWhenAuthorize();
                    oks.setTitle(_questionDetail.getText());
                    oks.setTitleUrl(url);

                    // The share text joins the question and the answer, with image tags stripped,
                    // each passed through ellipsizeString with 30, then the link, all separated by
                    // spaces.
                    String text = StringUtil.ellipsizeString(_questionDetail.getText(), 30) + " "
                            + StringUtil.ellipsizeString(ContentSpannableString.removeAllImgTags(pa.getContent()), 30)
                            + " " + url;
                    oks.setText(text);

                    oks.setUrl(url);
                    oks.setSite(getString(R.string.app_name));
                    oks.setSiteUrl(url);
                    oks.show(AnswerActivity.this);

                    // The activity finishes right after opening the share panel and returns the
                    // answer.
                    exitWithAnswer(pa);

                }
            }
        });

    }

    /**
     * Character.toChars turns code points above 0xFFFF into a surrogate pair, so the result can be
     * two chars long.
     */
    public String getEmojiByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }

    /**
     * Normal success exit: the answer goes back in the ANSWER extra with RESULT_OK.
     */
    private void exitWithAnswer(ParcelableAnswer pa) {
        Intent intent = new Intent();
        intent.putExtra(ANSWER, pa);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Any image type may be chosen; the reply arrives in onActivityResult.
     */
    private void startPickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
    }

    private void insertImageSpanIntoEditText(String url) {
        // The size is read from the provider's OpenableColumns.SIZE column. When the query returns
        // null, the URI path is treated as a local file and its length is used instead.
        Cursor cursor = getContentResolver().query(Uri.parse(url), null, null, null, null);
        long size;
        if (cursor == null) { // a file Uri has no provider to ask
            size = new File(Uri.parse(url).getPath()).length();
        } else {
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();
            size = cursor.getLong(sizeIndex);
            cursor.close();
        }
        // The limit is 1024 * 1024 * 5 = 5,242,880 bytes; a larger file is rejected with a toast
        // and nothing changes.
        if (size > 1024 * 1024 * 5) {  // 5 mega bytes as the max allowed image file size
            Toast.makeText(AnswerActivity.this, R.string.toast_image_file_size_exceed_limit, Toast.LENGTH_SHORT).show();
        }
        else {
            String originalText = _edit_ans.getText().toString();
            StringBuilder sb = new StringBuilder(originalText);
            // The random 11-character id is the key for the picked URI in imageUrlMap. Its tag is
            // inserted as plain text at the selection start, and the whole string is rendered
            // again so every image, old and new, becomes a span.
            String imageId = StringUtil.generateRandomString(11);
            final String imgTag = ContentSpannableString.generateImgTag(imageId);
            imageUrlMap.put(imageId, url);
            sb.insert(_edit_ans.getSelectionStart(), imgTag);

            ContentSpannableString.createContentSpannableString(sb.toString(), imageUrlMap,
                    _edit_ans.getWidth() - (int) getResources().getDimension(R.dimen.edit_text_default_padding) * 2,
                    getApplicationContext().getResources(), getContentResolver(),
                    new ContentSpannableString.ContentSpannableStringCreatedListener() {
                        @Override
                        public void onCreated(ContentSpannableString contentSpannableString,
                                              HashMap<String, String> imageUrlMap) {
                            // Takes the map handed back by the builder in place of the activity's
                            // own.
                            AnswerActivity.this.imageUrlMap = imageUrlMap;
                            currentContent = contentSpannableString.getSpannableString();
                            _edit_ans.setText(currentContent);
                        }
                    });
        }
    }

    /**
     * Called by the span watcher when image spans leave the editor. Dropping their ids keeps
     * removed images out of uploads and drafts, and removing the spans from currentContent keeps
     * the five-image check accurate.
     */
    @Override
    public void imageSpansRemoved(List<CustomImageSpan> removedList) {
        for (CustomImageSpan imageSpan : removedList) {
            imageUrlMap.remove(imageSpan.getImageId());
            currentContent.removeSpan(imageSpan);
        }
    }
}
