/*
 * Shows one question and its answers in an endless-scrolling list that starts with four fixed
 * header rows (topics, question body, question actions, answer actions), followed by one row per
 * answer. The question lives in a QuestionManager and every part reads it through getDetail(). A
 * question that arrives hollow is first fetched from the cloud; fetchImages then resolves image
 * ids in its detail text into imageUrlMap and triggers a reload. retrieveList starts an answer
 * loader whose results return through onAnswersRetrieved into notifyListChanged, and the adapter's
 * onListSizeChanged keeps the answer count and title in step. Child screens (answer editor,
 * question editor, comments, topic editor) report through onActivityResult, which updates the
 * shared question, the currentUserAnonymous flag and the adapter's cached header views.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.selsadex.AiAPIKeys;
import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.CloudToggleButton;
import com.selsadex.cloud.FollowQuestionToggle;
import com.selsadex.cloud.loaders.AnswerLoaderListener;
import com.selsadex.cloud.loaders.AnswerLoaderWrapper;
import com.selsadex.cloud.loaders.UserLoaderWrapper;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.cloud.objects.Question;
import com.selsadex.logistics.AnswerManager;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.logistics.UserManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.CustomImageSpan;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.ProgressControl;
import com.selsadex.tools.RoundedImageView;
import com.selsadex.tools.StringUtil;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListActivity;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.selsadex.tools.endlessscrollingadapter.RetrieveType;
import com.avos.avoscloud.AVUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Besides listing answers, the activity receives loaded answer pages from the answer loader,
 * answer changes pushed by AnswerManager, and user changes from UserManager, which it ignores.
 */
public class QuestionDetailActivity extends EndlessScrollListActivity<ParcelableAnswer> implements AdapterView.OnItemClickListener, AnswerLoaderListener.OnAnswersRetrievedListener, LogisticsListeners.OnAnswerUpdatedListener, LogisticsListeners.OnUserUpdatedListener {

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, and any other
     * code is handed to the answer manager's process().
     */
    public static final int REQUEST_NEW_ANSWER = 1;
    public static final int REQUEST_EDIT_ANSWER = 2;
    public static final int REQUEST_EDIT_QUESTION = 3;
    public static final int REQUEST_COMMENT = 4;
    /**
     * Used only by startEditTopics within this activity, unlike the public codes above.
     */
    private static final int REQUEST_EDIT_TOPICS = 5;

    /**
     * Holds the question shown here, built from the launching intent and replaced through setData
     * after a cloud fetch or an edit; getDetail reads it on every call.
     */
    private QuestionManager _qm;
    private AnswerManager _am;
    private UserManager _um;
    private AnswerLoaderListener _callbacks;
    /**
     * Blocking progress dialog shown while deleting the question, changing anonymity or preparing
     * a share page; each cloud callback dismisses it first.
     */
    private ProgressControl _progressControl;
    /**
     * Whether the current user acts anonymously on this question; false until checkAnonymous or an
     * editor result sets it, and only changed through setAnonymous.
     */
    private boolean currentUserAnonymous;
    /**
     * Set in onCreateOptionsMenu; updateAnonymousMenuItem dereferences it, so it must not run
     * before the menu exists.
     */
    private Menu questionDetailMenu;

    /**
     * Image id to URL map for the question detail text, filled by fetchImages and replaced
     * wholesale after the question is edited; it feeds the rendered detail and the question
     * editor.
     */
    private HashMap<String, String> imageUrlMap;

    /**
     * For a non-deleted answer, the matching list item is replaced and the list redrawn; a
     * deletion report is only logged and the list is left as it was.
     */
    @Override
    public void onUpdated(boolean deleted, ParcelableAnswer parcel) {
        if (deleted) {
            AiLog.wtf(this, "WADDAFAQ?!");
        } else {
            AiLog.d(this, "Answer updated.");
            EndlessScrollAdapter<ParcelableAnswer> adapter = getAdapter();
            adapter.updateItem(parcel);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * User updates have no effect on this screen; the body is empty.
     */
    @Override
    public void onUpdated(boolean deleted, ParcelableUser parcel) {

    }

    /**
     * Layout and managers are set up before the super call, because the title has to be set from
     * the question's answer count first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_question_detail);

        // Must come before updateTitle and the adapter, since both read the question through
        // getDetail().
        _qm = new QuestionManager(this, getIntent());
        _am = new AnswerManager(this);
        _um = new UserManager(this);
        imageUrlMap = new HashMap<>();

        //Before onCreate(), need to updateTitle() first
        updateTitle(getDetail().getAnswerCount());
        super.onCreate(savedInstanceState);

        //Remove back button
        ActionBar actionBar = getActionBar();
        // getActionBar() returns null when the window has no action bar, so the three flags are
        // set only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // The loader listener reports back to this activity's onAnswersRetrieved and holds the
        // application context rather than the activity.
        _callbacks = new AnswerLoaderListener(getApplicationContext(), this);
        _progressControl = new ProgressControl(this);
        // The adapter reads getDetail() in its constructor to look up a saved draft, so _qm must
        // already hold the question.
        setAdapter(new QuestionDetailAdapter(this, (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)));
        getListView().setOnItemClickListener(this);

        // A hollow question carries only its id. The full record is fetched first, and images are
        // resolved only after setData has installed it.
        if (_qm.getData().isHollow()) {
            AiLog.d(this, "Trying to load question " + _qm.getData().getId());
            CloudServices
                    .get()
                    .QA
                    .getQuestion(_qm.getData().getId(), new CloudEventListeners.OnDetailRetrievedListener<ParcelableQuestion>() {
                        @Override
                        public void onRetrieved(CloudSignals signal, ParcelableQuestion object) {
                            AiLog.d(QuestionDetailActivity.this, "Cloud signal: " + signal);
                            // Signals other than these two are ignored, which leaves the hollow
                            // question on screen.
                            switch (signal) {
                                case NO_SUCH_OBJECT:
                                    alertQuestionDeleted();
                                    break;
                                case OK:
                                    _qm.setData(object);
                                    // true forces a reload even when the fetched detail has no
                                    // images, so the rows are rebound with the fetched question
                                    // instead of the hollow one.
                                    fetchImages(true);
                                    break;
                            }
                        }
                    });
        } else {
            // The question is already complete here, so the list is reloaded only if image URLs
            // have to be fetched.
            fetchImages(false);
        }
    }

    /**
     * Scans the question detail for image ids, asks the image service for their URLs, stores them
     * and reloads the list so the detail row renders with images. If the lookup fails or returns
     * null, nothing is reloaded and the previous map stays in place. reloadIfNoImage only matters
     * when no ids are found.
     */
    private void fetchImages(final boolean reloadIfNoImage) {
        ContentSpannableString.findAllImageIdsInContent(getDetail().getDetail(), new ContentSpannableString.ImageIdsFoundListener() {
            @Override
            public void onFound(List<String> imageIds) {
                if (imageIds == null || imageIds.isEmpty()) {
                    if (reloadIfNoImage)
                        reload();
                } else {
                    CloudServices.get().IMAGE.getUrlsByImageIds(imageIds, new CloudEventListeners.OnMapRetrievedListener<String>() {
                        @Override
                        public void onRetrieved(CloudSignals signal, Map<String, String> map) {
                            if (signal == CloudSignals.OK && map != null) {
                                // Clearing before putAll drops URLs of images no longer in the
                                // content while keeping the same map instance.
                                imageUrlMap.clear();
                                imageUrlMap.putAll(map);
                                reload();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * The topic editor's result comes back under REQUEST_EDIT_TOPICS and is applied by
     * onTopicsEdited.
     */
    private void startEditTopics() {
        EditTopicsActivity.startForResult(this, REQUEST_EDIT_TOPICS, _qm);
    }

    /**
     * The dialog cannot be cancelled, so the user must leave the screen. A screen opened from a
     * notification goes to the main page and any other goes back to the previous screen, both
     * reporting RESULT_DELETED.
     */
    private void alertQuestionDeleted() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_no_such_object)
                .setMessage(R.string.dialog_msg_no_such_q)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_pos_no_such_object, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (_qm.getOriginCode() == LogisticsManager.ORIGIN_NOTIFICATION) {
                            _qm.backToMainPage(LogisticsManager.RESULT_DELETED);
                        } else {
                            _qm.backToPrevious(LogisticsManager.RESULT_DELETED);
                        }
                    }
                }).show();
    }

// ===========================================================
// Getter and Setter
// ===========================================================

    private ParcelableQuestion getDetail() {
        // Read fresh from _qm on every call, so once setData replaces the question, every later
        // reader sees the new one; callers should not keep their own copy.
        return _qm.getData();
    }

    @Override
    public int getOrigin() {
        // Identifies this screen as the origin when other screens are opened through the managers.
        return LogisticsManager.ORIGIN_Q_DETAIL_ACTIVITY;
    }

// ===========================================================
// Class Lifecycle
// ===========================================================

    @Override
    protected void onDestroy() {
        // Releases the progress dialog and the three managers after the platform teardown.
        super.onDestroy();

        _progressControl.destroy();
        _am.destroy();
        _qm.destroy();
        _um.destroy();
    }

    @Override
    public void onBackPressed() {
        AiLog.d(this, "Origin code: " + _qm.getOriginCode());
        // Screens opened right after asking a question, or from a notification, go to the main
        // page with RESULT_UPDATED; every other origin returns to the previous screen.
        switch (_qm.getOriginCode()) {
            case LogisticsManager.ORIGIN_ASK_NEW_Q_ACTIVITY:
                returnToMainPage(LogisticsManager.RESULT_UPDATED);
                break;
            case LogisticsManager.ORIGIN_NOTIFICATION:
                returnToMainPage(LogisticsManager.RESULT_UPDATED);
                break;
            default:
                returnToPreviousActivity();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Both managers reread the new intent; the answer list is not reloaded here.
        _qm.process(intent);
        _am.process(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onCreate installs a QuestionDetailAdapter, so the cast holds for every result.
        QuestionDetailAdapter adapter = (QuestionDetailAdapter) getAdapter();

        switch (requestCode) {
            case REQUEST_NEW_ANSWER: {
                onAnswerCreatedOrEdited(resultCode, data, adapter);
                break;
            }
            case REQUEST_EDIT_ANSWER: {
                onAnswerCreatedOrEdited(resultCode, data, adapter);
                break;
            }
            case REQUEST_EDIT_QUESTION: {
                // On success the result must carry the edited question and its image map. A
                // cancelled edit changes nothing.
                if (resultCode != RESULT_CANCELED) {
                    ParcelableQuestion q = data.getParcelableExtra(QuestionManager.QUESTION);
                    // The editor's map replaces imageUrlMap by reference; the old map is not
                    // merged in.
                    HashMap<String, String> outImageUrlMap = (HashMap<String, String>) data.getSerializableExtra(EditQActivity.IMAGE_URL_MAP);
                    // Read before setData so the old and new anonymity flags can be compared
                    // afterwards.
                    boolean originalAnonymous = getDetail().isAnonymous();
                    boolean newAnonymous = q.isAnonymous();
                    _qm.setData(q);
                    imageUrlMap = outImageUrlMap;
                    adapter.update();
                    // Anonymity is propagated only when it changed and the signed-in user owns the
                    // question, since the flag describes the current user. For example, an owner
                    // who switches the question to anonymous gets the flag set, the menu title
                    // flipped and the follow button updated.
                    if (originalAnonymous != newAnonymous && getDetail().getUserId().equals(AVUser.getCurrentUser().getObjectId())) {
                        setAnonymous(newAnonymous);
                        updateAnonymousMenuItem();
                        adapter.updateCurrentUserAnonymous(currentUserAnonymous);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // The result is read without checking resultCode. The returned count, or the current
            // one if absent, is shown at once, and then a cloud recount overwrites it if that call
            // succeeds.
            case REQUEST_COMMENT: {
                getDetail().updateCommentCount(data.getIntExtra(CommentActivity.COMMENT_COUNT, getDetail().getCommentCount()));
                adapter.update();
                // This cloud count runs asynchronously, so the screen briefly shows the editor's
                // number before the server's.
                CloudServices.get().COMMENT.countCommentsQ(getDetail().getId(), new CloudEventListeners.OnCountedListener() {
                    @Override
                    public void onCounted(CloudSignals signal, int count) {
                        if (signal == CloudSignals.OK) {
                            getDetail().updateCommentCount(count);
                            adapter.update();
                        }
                    }
                });
                break;
            }
            case REQUEST_EDIT_TOPICS: {
                if (resultCode != RESULT_CANCELED) {
                    onTopicsEdited(data);
                }
                break;
            }
            default: {
                AiLog.d(this, "onActivityResult()");
                // Results for request codes this activity did not define are left to the answer
                // manager.
                _am.process(data);
                break;
            }
        }
    }

    private void onTopicsEdited(Intent data) {
        // Replaces the question with the one carrying the edited tags and redraws, which rebuilds
        // the topic row from getMutableTags().
        ParcelableQuestion pq = (ParcelableQuestion) data.getParcelableExtra(QuestionManager.QUESTION);
        _qm.setData(pq);
        getAdapter().notifyDataSetChanged();
    }


// ===========================================================
// Activity Control
// ===========================================================

    private void onAnswerCreatedOrEdited(int resultCode, Intent data, QuestionDetailAdapter adapter) {
        if (resultCode == RESULT_CANCELED) {
            // A cancelled editor may still have saved a draft; DRAFTED says so, and the draft file
            // is looked up again by question id.
            if (data.getBooleanExtra(AnswerActivity.DRAFTED, false)) {
                adapter._draft = AiApp.getDraftAnswer(getDetail().getId());
            } else {
                adapter._draft = null;
            }
            adapter.configWriteAnsButton();
        } else {
            ParcelableAnswer answer = data.getParcelableExtra(AnswerActivity.ANSWER);
            if (answer == null) {
                // Success without an answer means the editor only saved or deleted the draft.
                boolean drafted = data.getBooleanExtra(AnswerActivity.DRAFTED, false);
                if (drafted) {
                    adapter._draft = AiApp.getDraftAnswer(getDetail().getId());
                    adapter.configWriteAnsButton();
                } else {
                    AiLog.d(this, "Draft deleted.");
                    adapter._draft = null;
                    adapter.configWriteAnsButton();
                }
            } else {
                // Cached so a later edit opens with this answer instead of waiting for the cloud
                // check.
                adapter.setOldAns(answer);
                if (answer.getUserID().equals(AVUser.getCurrentUser().getObjectId())) {
                    setAnonymous(answer.isAnonymous());
                    updateAnonymousMenuItem();
                    adapter.updateCurrentUserAnonymous(currentUserAnonymous);
                }
                adapter.configWriteAnsButton();
                // onListSizeChanged later overwrites this with the reloaded list size, so the bump
                // only matters until the reload arrives.
                getDetail().incrementAnswerCount();
                adapter.update();
                // A user-triggered reload from skip 0 refetches the whole list, so the new or
                // edited answer appears in its server position.
                retrieveList(new RetrieveParam(RetrieveType.USER_TRIGGERED, 0));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The count is put in front of the localized suffix; a count of 5 gives "5" followed by the
     * count_ans text.
     */
    private void updateTitle(int ansCount) {
        setTitle(ansCount + getResources().getString(R.string.count_ans));
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam) {
        super.retrieveList(retrieveParam);
        AiLog.d("retrieveAnswers", "retrieveList skip:" + Integer.toString(retrieveParam.getSkip()) + " type:" + retrieveParam.getType().toString());
        QuestionDetailAdapter adapter = (QuestionDetailAdapter) getAdapter();
        AiLog.d("retrieveAnswers", "Question detail answer count: " + getDetail().getAnswerCount());

        RetrieveType type = retrieveParam.getType();
        // Initial and scroll loads are skipped when the question reports zero answers; a swipe
        // refresh or user-triggered reload always queries. For example, opening a question with an
        // answer count of 0 shows the empty state at once.
        if ((type == RetrieveType.INITIALIZATION || type == RetrieveType.LOAD_MORE_UPON_SCROLLING) && getDetail().getAnswerCount() == 0) {
            super.notifyListChanged(retrieveParam, new ArrayList<ParcelableAnswer>(0));
        } else {
            if (type == RetrieveType.SWIPE_REFRESH) {
                AiLog.d(this, "SWIPE_REFRESH");
                // When offline, the question refresh is skipped and an alert is shown, but the
                // answer loader below is still started.
                if (AiApp.hasConnection()) {
                    updateQuestionDetail();
                    adapter.configWriteAnsButton();
                } else {
                    AiApp.alertNoInternet(this);
                }
            }
            AiLog.d(this, "Retrieve answers, skipping first " + retrieveParam.getSkip() + " results.");
            // The loader arguments carry the page's skip, the page size and the question id; no
            // user id is given.
            Bundle args = _callbacks.buildArgsLoadAnswers(null, retrieveParam, getPageSize(), getDetail().getId());
            // restartLoader with the same id replaces any load in progress, so only the latest
            // request delivers results.
            getLoaderManager().restartLoader(AnswerLoaderWrapper.Mode.DEFAULT, args, _callbacks.createCallbacks());
        }
    }

    @Override
    public void onAnswersRetrieved(RetrieveParam retrieveParam, CloudSignals signal, List<ParcelableAnswer> objects) {
        // Results with any signal other than OK are dropped, leaving the list as it was.
        if (signal == CloudSignals.OK) super.notifyListChanged(retrieveParam, objects);
    }

    /**
     * Sends the current question to the service under its id, and on OK redraws the title and
     * header rows by reading getDetail() again.
     */
    private void updateQuestionDetail() {
        final QuestionDetailAdapter qdAdapter = (QuestionDetailAdapter) getAdapter();
        CloudServices.get().QA.updateQ(getDetail().getId(), getDetail(), new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                if (signal == CloudSignals.OK) {
                    updateTitle(getDetail().getAnswerCount());
                    qdAdapter.update();
                }
            }
        });
    }

    /**
     * Asks for confirmation, then deletes with a progress dialog. OK shows the deleted dialog,
     * QUESTION_ALREADY_ANSWERED shows the failure dialog, and any other signal is shown as a
     * connection problem.
     */
    private void tryDeleteQuestion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_delete_q);
        builder.setMessage(R.string.dialog_msg_delete_q);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                _progressControl.show(R.string.dialog_title_deleting_q, R.string.inst_please_wait);
                CloudServices.get().QA.deleteQ(getDetail().getId(), new CloudEventListeners.OnActionCompleteListener() {
                    @Override
                    public void onComplete(CloudSignals signal) {
                        _progressControl.dismiss();
                        switch (signal) {
                            case OK:
                                onQuestionDeleted();
                                break;
                            case QUESTION_ALREADY_ANSWERED:
                                onQuestionDeleteFailed();
                                break;
                            default:
                                AiApp.alertNoInternet(QuestionDetailActivity.this);
                                break;
                        }
                    }
                });
            }
        });
        // A null listener means the cancel button only closes the dialog.
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /**
     * Deletion is refused once answers exist, so the negative button opens a report for this
     * question with the default option preselected.
     */
    private void onQuestionDeleteFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_cannot_delete_q);
        builder.setMessage(R.string.dialog_msg_cannot_delete_q);
        builder.setPositiveButton(R.string.dialog_pos_cannot_delete_q, null);
        builder.setNegativeButton(R.string.dialog_neg_cannot_delete_q, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startComplaintActivity(true);
            }
        });
        builder.show();
    }

    /**
     * Dismissing the confirmation leaves for the main page with RESULT_DELETED, since the question
     * no longer exists.
     */
    private void onQuestionDeleted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_q_deleted);
        builder.setMessage(R.string.dialog_msg_q_deleted);
        builder.setPositiveButton(R.string.dialog_pos_q_deleted, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                returnToMainPage(LogisticsManager.RESULT_DELETED);
            }
        });
        builder.show();
    }

    protected void returnToMainPage(int resultCode) {
        _qm.backToMainPage(resultCode);
    }

    protected void returnToPreviousActivity() {
        _qm.backToPrevious(LogisticsManager.RESULT_UPDATED);
    }

    /**
     * Builds a question report carrying the question id, text and author id. With
     * setDefaultOption, the index of the default option string among the report options is also
     * passed.
     */
    protected void startComplaintActivity(boolean setDefaultOption) {
        Intent intent = new Intent(this, ComplainActivity.class);
        intent.putExtra(ComplainActivity.COMPLAINT_TYPE, ComplainActivity.TYPE_REPORT_QUESTION);
        intent.putExtra(ComplainActivity.OBJECT_ID, getDetail().getId());
        intent.putExtra(ComplainActivity.CONTENT, getDetail().getText());
        intent.putExtra(ComplainActivity.REPORTEE, getDetail().getUserId());

        if (setDefaultOption) {
            int index = 0;
            String[] options = getResources().getStringArray(R.array.report_question_options);
            String defaultString = getString(R.string.default_selected_question_option);
            // The last matching entry wins and 0 is used if none matches; with options A, B, C and
            // a default of B, index 1 is sent.
            for (int i = 0; i < options.length; ++i) {
                if (options[i].equals(defaultString)) index = i;
            }
            intent.putExtra(ComplainActivity.DEFAULT_SELECTED_ITEM, index);
        }
        startActivity(intent);
    }

    protected void startEditQuestion() {
        // The editor gets the current anonymity flag and image map and returns the edited
        // question, along with a new map, under REQUEST_EDIT_QUESTION.
        EditQActivity.startEditQuestion(this, REQUEST_EDIT_QUESTION, getDetail(), currentUserAnonymous, imageUrlMap);
    }

    protected void goToAnswerDetail(ParcelableAnswer item) {
        // The answer manager must have the stealth flag and the question set before onSelected
        // opens the answer.
        _am.setStealthMode(true, currentUserAnonymous);
        _am.setQuestion(_qm.getData());
        _am.onSelected(item, this);
    }

    private void startComment() {
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra(CommentActivity.COMMENT_TYPE, Comment.CommentType.QUESTION_COMMENT.getValue());
        intent.putExtra(CommentActivity.QUESTION_ID, getDetail().getId());
        intent.putExtra(CommentActivity.QUESTION_WRITER_USER_ID, getDetail().getUserId());
        // The current count is sent out, and REQUEST_COMMENT reads it back as the fallback when
        // none is returned.
        intent.putExtra(CommentActivity.COMMENT_COUNT, getDetail().getCommentCount());
        intent.putExtra(CommentActivity.CURRENT_USER_ANONYMOUS, currentUserAnonymous);
        startActivityForResult(intent, REQUEST_COMMENT);
    }

// ===========================================================
// Menu
// ===========================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_question_detail, menu);
        questionDetailMenu = menu;
        questionDetailMenu.findItem(R.id.action_anonymous).setVisible(false);
        CloudServices.get().QA.checkAnonymous(getDetail().getId(), new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                QuestionDetailAdapter qda = (QuestionDetailAdapter)getAdapter();
                // Signals other than YES and NO keep the current flag, but the item is still
                // revealed and the follow button updated.
                if (signal == CloudSignals.YES) {
                    setAnonymous(true);
                } else if (signal == CloudSignals.NO) {
                    setAnonymous(false);
                }
                updateAnonymousMenuItem();
                qda.updateCurrentUserAnonymous(currentUserAnonymous);
            }
        });
        MenuItem edit = questionDetailMenu.findItem(R.id.action_edit_question);
        AVUser user = AVUser.getCurrentUser();
        // Needs a signed-in user, since getCurrentUser() is dereferenced directly.
        edit.setVisible(user.getObjectId().equals(getDetail().getUserId()));
        return true;
    }

    /**
     * Keeps the flag and the answer manager's stealth mode in step. Callers refresh the menu item
     * and the adapter themselves.
     */
    protected void setAnonymous(boolean anonymous) {
        currentUserAnonymous = anonymous;
        _am.setStealthMode(true, anonymous);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit action returns true directly; the others start their work and then still
        // defer to the superclass for the return value.
        boolean consumed;

        int id = item.getItemId();

        if (id == R.id.action_edit_question) {
            startEditQuestion();
            consumed = true;
        } else if (id == R.id.action_anonymous) {
            // Only the id is needed to update the anonymity setting.
            Question q = new Question(getDetail().getId());
            _progressControl.show(R.string.dialog_title_updating_anonymous, R.string.inst_please_wait);
            // Requests the inverse of the current flag. The local flag flips only after the server
            // replies OK, so a failed call leaves the screen unchanged.
            CloudServices.get().QA.updateAnonymous(!currentUserAnonymous, q, new CloudEventListeners.OnActionCompleteListener() {
                @Override
                public void onComplete(CloudSignals signal) {
                    _progressControl.dismiss();
                    if (signal == CloudSignals.OK) {
                        // Toggles the flag, so the toast below reports the new state: turning
                        // anonymity on shows the turn-on message.
                        setAnonymous(!currentUserAnonymous);
                        if (currentUserAnonymous) {
                            Toast.makeText(QuestionDetailActivity.this, R.string.toast_msg_turn_on_anonymous_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(QuestionDetailActivity.this, R.string.toast_msg_turn_off_anonymous_success, Toast.LENGTH_SHORT).show();
                        }
                        updateAnonymousMenuItem();
                        QuestionDetailAdapter qda = (QuestionDetailAdapter) getAdapter();
                        qda.updateCurrentUserAnonymous(currentUserAnonymous);
                        qda.notifyDataSetChanged();
                    } else {
                        alertUpdateAnonymousError();
                    }
                }
            });
            consumed = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_report_question) {
            startComplaintActivity(false);
            consumed = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_share_question) {
            // A hollow question has no text to share yet, so the share action does nothing until
            // it is loaded.
            if (!_qm.getData().isHollow()) {
                showShare();
            }
            consumed = super.onOptionsItemSelected(item);
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Requires the menu from onCreateOptionsMenu. It reveals the item and titles it with the
     * action that reverses the current state: an anonymous user sees "turn off".
     */
    private void updateAnonymousMenuItem() {
        MenuItem m = questionDetailMenu.findItem(R.id.action_anonymous);
        m.setVisible(true);
        if (currentUserAnonymous) {
            m.setTitle(R.string.btn_turn_off_anonymous);
        } else {
            m.setTitle(R.string.btn_turn_on_anonymous);
        }
    }

    private void alertUpdateAnonymousError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_update_anonymous_failure);
        builder.setMessage(R.string.dialog_msg_update_anonymous_failure);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

// ===========================================================
// Event Handlers
// ===========================================================
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the four header rows. Null items and the DUMMY placeholder answer are
        // ignored, so only real answers open the detail screen.
        Object obj = getAdapter().getItem(position);
        if (obj != null && obj != ParcelableAnswer.DUMMY) {
            ParcelableAnswer item = (ParcelableAnswer)obj;
            goToAnswerDetail(item);
        }
    }

    /**
     * Asks the server for a shareable page for this question. On OK it builds the URL from the
     * base constant plus the page id and opens the share sheet, with the question text as title
     * and body; any other signal shows a toast.
     */
    private void showShare() {
        _progressControl.show(R.string.dialog_title_preparing, R.string.inst_please_wait);
        CloudServices.get().QA.createQuestionPage(getDetail().getId(), new CloudEventListeners.OnPageCreatedListener() {
            @Override
            public void onCreated(CloudSignals signal, String pageId) {
                _progressControl.dismiss();
                if (signal != CloudSignals.OK) {
                    Toast.makeText(QuestionDetailActivity.this, R.string.toast_internal_server_error, Toast.LENGTH_SHORT).show();
                } else {
                    String url = AiAPIKeys.AIHU_PAGE_BASE_URL + pageId;
                    // The share library is initialized immediately before each use, here inside
                    // the callback.
                    ShareSDK.initSDK(QuestionDetailActivity.this);
                    OnekeyShare oks = new OnekeyShare();
                    oks.disableSSOWhenAuthorize();
                    oks.setTitle(_qm.getData().getText());
                    oks.setTitleUrl(url);
                    oks.setText(_qm.getData().getText() + " " + url);
                    oks.setUrl(url);
                    oks.setSite(getString(R.string.app_name));
                    oks.setSiteUrl(url);
                    oks.show(QuestionDetailActivity.this);
                }
            }
        });
    }

// ===========================================================
// QuestionDetailAdapter
// ===========================================================
    private class QuestionDetailAdapter extends EndlessScrollAdapter<ParcelableAnswer> {

        /**
         * The header rows come before any answer, and the constants below are their positions; any
         * position at or past this count is an answer row. The count is also given to the base
         * adapter.
         */
        private static final int FIXED_ROW_COUNT = 4;
        private static final int TOPIC_LIST_POSITION = 0;
        private static final int QUESTION_POSITION = 1;
        private static final int QUESTION_ACTION_POSITION = 2;
        private static final int ANSWER_ACTION_POSITION = 3;

        /**
         * Kept so updateCurrentUserAnonymous can reach it; null until the question action row is
         * bound.
         */
        FollowQuestionToggle followQuestionButton;
        private ProgressBar followQuestionButtonProgress;
        private final LayoutInflater _inflater;

        /**
         * Views cached when the header rows are bound. update() writes to them, so it must not run
         * before those rows have been drawn.
         */
        private TextView _qText;
        private TextView _qDetail;
        private TextView _qReward;
        private Button _btn_followCount;
        private Button _btn_commentCount;

        /**
         * Bound in writeAnswerActionView; configWriteAnsButton dereferences it, so the answer
         * action row must have been drawn first.
         */
        private Button _writeAnsBtn;
        /**
         * The saved draft file for this question, or null when there is none; it decides between
         * write, continue and edit-with-draft.
         */
        private File _draft;
        /**
         * The user's existing answer, from the cloud check or the last editor result; the edit
         * modes send it to the editor.
         */
        private ParcelableAnswer _oldAns;

        public QuestionDetailAdapter(Context context, LayoutInflater inflater) {
            super(context, false, FIXED_ROW_COUNT);
            _inflater = inflater;

            // The draft is looked up by question id when the adapter is built and again whenever
            // the answer editor returns.
            _draft = AiApp.getDraftAnswer(getDetail().getId());

            // The body text starts with the not-followed variant; configFollowButton swaps it once
            // the follow state is known.
            setNoResultsMessage(R.string.no_ans_yet, R.string.no_ans_yet_not_followed);
        }

        /**
         * Keeps the question's answer count and the title equal to the loaded list size. A list
         * holding only the DUMMY placeholder means there are no answers, so the count becomes 0.
         * For example, three loaded answers set the count to 3 and the title to "3" plus the
         * suffix.
         */
        @Override
        protected void onListSizeChanged(int size) {
            super.onListSizeChanged(size);

            if (size == 1) {
                ParcelableAnswer ans = LIST.get(0);
                if (ans == ParcelableAnswer.DUMMY) {
                    AiLog.d(this, "Initializing list with dummy answer.");
                    getDetail().updateAnswerCount(0);
                    updateTitle(0);
                    return;
                }
            }

            AiLog.d(this, "List size changed: " + size);
            getDetail().updateAnswerCount(size);
            updateTitle(size);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When the base adapter returns a view for this position, it is used as is.
            View view = super.getView(position, convertView, parent);
            if (view != null) return view;

            // A new view is inflated only when none is recycled; position 4 and beyond use the
            // answer row layout.
            if (convertView == null) {
                if (position >= FIXED_ROW_COUNT) {
                    convertView = _inflater.inflate(R.layout.row_answer, parent, false);
                } else {
                    switch (position) {
                        case TOPIC_LIST_POSITION:
                            convertView = _inflater.inflate(R.layout.row_topic_list, parent, false);
                            break;
                        case QUESTION_POSITION:
                            convertView = _inflater.inflate(R.layout.row_question, parent, false);
                            break;
                        case QUESTION_ACTION_POSITION:
                            convertView = _inflater.inflate(R.layout.row_question_action, parent, false);
                            break;
                        case ANSWER_ACTION_POSITION:
                            convertView = _inflater.inflate(R.layout.row_answer_action, parent, false);
                            break;
                    }
                }
            }

            // Binding runs on every call, so recycled rows are refilled with data for their
            // current position.
            if (position >= FIXED_ROW_COUNT) {
                writeAnswerView(position, convertView);
            } else {
                switch (position) {
                    case TOPIC_LIST_POSITION:
                        writeTopicView(convertView);
                        break;
                    case QUESTION_POSITION:
                        writeQuestionView(convertView);
                        break;
                    case QUESTION_ACTION_POSITION:
                        writeQuestionActionView(convertView);
                        break;
                    case ANSWER_ACTION_POSITION:
                        writeAnswerActionView(convertView);
                        break;
                }
            }

            return convertView;
        }

        /**
         * Wires the invite button and binds the write-answer button. Inviting is refused, with a
         * toast, when the user is anonymous here or the answer manager has no stealth set.
         */
        private void writeAnswerActionView(View convertView) {
            convertView.findViewById(R.id.inviteAnswerButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentUserAnonymous || !_am.hasStealth()) {
                        Toast.makeText(QuestionDetailActivity.this, R.string.toast_cannot_invite_anonymously, Toast.LENGTH_SHORT).show();
                    } else {
                        String qid = getDetail().getId();
                        InvitedUserListActivity.start(QuestionDetailActivity.this, UserLoaderWrapper.Mode.EXISTING_INVITATIONS, qid);
                    }
                }
            });

            _writeAnsBtn = (Button) convertView.findViewById(R.id.writeAnswerButton);
            configWriteAnsButton();
        }

        /**
         * Disables the button and asks the cloud whether the user has already answered. YES makes
         * it an edit button, NO a write or continue-draft button, and NO_SUCH_OBJECT shows the
         * missing-question alert. For a hollow question no check runs and the button stays
         * disabled.
         */
        public void configWriteAnsButton() {
            _writeAnsBtn.setEnabled(false);
            AiLog.d(this, "Disabled button and waiting for cloud response...");

            if (!getDetail().isHollow()) {
                CloudServices.get().QA.checkAlreadyAnswered(getDetail().getId(), new CloudEventListeners.OnDetailRetrievedListener<ParcelableAnswer>() {
                    @Override
                    public void onRetrieved(CloudSignals signal, ParcelableAnswer object) {
                        // Replaced by whatever the check returns, which can be null when the user
                        // has not answered.
                        _oldAns = object;
                        AiLog.d(QuestionDetailActivity.this, "Check already answered signal: " + signal);
                        switch (signal) {
                            case YES:
                                _writeAnsBtn.setEnabled(true);
                                _writeAnsBtn.setText(R.string.btn_edit_answer);
                                _writeAnsBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // An edit with a saved draft uses mode 3 so the editor
                                        // gets both the draft and the old answer.
                                        if (_draft == null) {
                                            startAnswer(AnswerActivity.FROM_CLOUD);
                                        } else {
                                            startAnswer(3);
                                        }
                                    }
                                });
                                break;
                            case NO:
                                _writeAnsBtn.setEnabled(true);
                                // Without a draft, a plain new answer is started; with one,
                                // writing resumes from it.
                                if (_draft == null) {
                                    AiLog.d(QuestionDetailActivity.this, "Draft does not exist.");
                                    _writeAnsBtn.setText(R.string.btn_write_answer);
                                    _writeAnsBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startAnswer(AnswerActivity.BRAND_NEW);
                                        }
                                    });
                                } else {
                                    AiLog.d(QuestionDetailActivity.this, "Draft exists.");
                                    _writeAnsBtn.setText(R.string.btn_continue_answer);
                                    _writeAnsBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startAnswer(AnswerActivity.FROM_DRAFT);
                                        }
                                    });
                                }
                                break;
                            case NO_SUCH_OBJECT:
                                alertNoSuchQuestion();
                                break;
                        }
                    }
                });
            }
        }

        /**
         * Modes: 0 new answer, 1 edit answer, 2 continue draft, 3 edit answer with draft.
         */
        private void startAnswer(int mode) {
            Intent intent = new Intent(QuestionDetailActivity.this, AnswerActivity.class);

            int requestCode;

            switch (mode) {
                case AnswerActivity.BRAND_NEW:
                    requestCode = REQUEST_NEW_ANSWER;
                    break;
                case AnswerActivity.FROM_CLOUD:
                    requestCode = REQUEST_EDIT_ANSWER;
                    intent.putExtra(AnswerActivity.OLD_ANSWER, _oldAns);
                    break;
                case AnswerActivity.FROM_DRAFT:
                    requestCode = REQUEST_NEW_ANSWER;
                    // Continuing a draft is still a new answer, so its result comes back as
                    // REQUEST_NEW_ANSWER.
                    intent.putExtra(AnswerActivity.DRAFT, getDraftContent());
                    File draftImageUrlMapFile = AiApp.getDraftAnswerImageUrlMap(getDetail().getId());
                    if (draftImageUrlMapFile != null) {
                        HashMap<String, String> draftImageUrlMap = getDraftImageUrlMap(draftImageUrlMapFile);
                        if (draftImageUrlMap != null) {
                            intent.putExtra(AnswerActivity.DRAFT_IMAGE_URL_MAP, draftImageUrlMap);
                        }
                    }
                    break;
                case 3:
                    requestCode = REQUEST_EDIT_ANSWER;
                    intent.putExtra(AnswerActivity.DRAFT, getDraftContent());
                    intent.putExtra(AnswerActivity.OLD_ANSWER, _oldAns);
                    File editDraftImageUrlMapFile = AiApp.getDraftAnswerImageUrlMap(getDetail().getId());
                    if (editDraftImageUrlMapFile != null) {
                        HashMap<String, String> draftImageUrlMap = getDraftImageUrlMap(editDraftImageUrlMapFile);
                        if (draftImageUrlMap != null) {
                            intent.putExtra(AnswerActivity.DRAFT_IMAGE_URL_MAP, draftImageUrlMap);
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid mode!");
            }

            intent.putExtra(QuestionManager.QUESTION, getDetail());
            intent.putExtra(AnswerActivity.MODE, mode);
            intent.putExtra(AnswerActivity.CURRENT_USER_ANONYMOUS, currentUserAnonymous);
            startActivityForResult(intent, requestCode);
        }

        /**
         * Reads the draft line by line and appends a newline after each line, so "a\nb" is
         * returned as "a\nb\n". Any failure, including a null _draft, is caught and an empty
         * string is returned.
         */
        private String getDraftContent() {
            try (BufferedReader reader = new BufferedReader(new FileReader(_draft))) {
                StringBuilder answer = new StringBuilder(2048);
                String line;
                while ((line = reader.readLine()) != null) {
                    answer.append(line).append('\n');
                }
                return answer.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @SuppressWarnings("unchecked")
        private HashMap<String, String> getDraftImageUrlMap(File file) {
            FileInputStream fileInputStream;
            ObjectInputStream objectInputStream;
            HashMap<String, String> myNewlyReadInMap = null;
            try {
                fileInputStream = new FileInputStream(file);
                objectInputStream = new ObjectInputStream(fileInputStream);
                myNewlyReadInMap = (HashMap<String,String>)objectInputStream.readObject();
                objectInputStream.close();
            } catch (FileNotFoundException e) {
                AiLog.e(this, "Failed to read draft image URL map file: " + e.getLocalizedMessage());
            } catch (StreamCorruptedException e) {
                AiLog.e(this, "Failed to read draft image URL map file: " + e.getLocalizedMessage());
            } catch (OptionalDataException e) {
                AiLog.e(this, "Failed to read draft image URL map file: " + e.getLocalizedMessage());
            } catch (ClassNotFoundException e) {
                AiLog.e(this, "Failed to read draft image URL map file: " + e.getLocalizedMessage());
            } catch (IOException e) {
                AiLog.e(this, "Failed to read draft image URL map file: " + e.getLocalizedMessage());
            }
            return myNewlyReadInMap;
        }

        /**
         * Unlike alertQuestionDeleted, this dialog always goes to the main page, whatever screen
         * opened this one.
         */
        private void alertNoSuchQuestion() {
            new AlertDialog.Builder(QuestionDetailActivity.this)
                    .setTitle(R.string.dialog_title_no_such_object)
                    .setCancelable(false)
                    .setMessage(R.string.dialog_msg_no_such_q)
                    .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            _qm.backToMainPage(LogisticsManager.RESULT_DELETED);
                        }
                    }).show();
        }

        /**
         * Binds the follow toggle, the follower and comment counts, and the delete button. The
         * progress bar is looked up first because configFollowButton attaches it to the toggle.
         */
        private void writeQuestionActionView(View convertView) {
            followQuestionButtonProgress = (ProgressBar) convertView.findViewById(R.id.followQuestionButtonProgress);
            followQuestionButton = (FollowQuestionToggle) convertView.findViewById(R.id.followQuestionButton);
            configFollowButton(followQuestionButton);

            _btn_followCount = (Button) convertView.findViewById(R.id.questionFollowCountButton);
            _btn_followCount.setText(NumberAbbreviator.format(getDetail().getFollowCount()));
            _btn_followCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(QuestionDetailActivity.this, UserListActivity.class);
                    // The follower list title is the exact count plus a suffix, while the button
                    // itself shows the abbreviated form.
                    intent.putExtra(UserListActivity.KEY_TITLE, Integer.toString(getDetail().getFollowCount()) + getResources().getString(R.string.count_follow));
                    intent.putExtra(UserListActivity.KEY_MODE, UserLoaderWrapper.Mode.QUESTION_FOLLOWER);
                    intent.putExtra(UserListActivity.KEY_ID, getDetail().getId());
                    startActivity(intent);
                }
            });

            _btn_commentCount = (Button) convertView.findViewById(R.id.questionCommentCountButton);
            _btn_commentCount.setText(NumberAbbreviator.format(getDetail().getCommentCount()));
            _btn_commentCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startComment();
                }
            });

            View btnDelete = convertView.findViewById(R.id.deleteQuestionButton);
            // For a hollow question the delete button keeps its layout visibility and gets no
            // listener. Otherwise it is shown only to the owner and hidden with INVISIBLE, which
            // keeps its space.
            if (!getDetail().isHollow()) {
                boolean visible = getDetail().getUserId().equals(AVUser.getCurrentUser().getObjectId());
                btnDelete.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tryDeleteQuestion();
                    }
                });
            }
        }

        /**
         * The progress bar and init listener are attached before initialize is called, so they are
         * in place when initialization reports. A successful toggle adjusts the local follow count
         * and the empty-list text; a failure only shows a toast.
         */
        private void configFollowButton(CloudToggleButton btn) {
            btn.setProgressBar(followQuestionButtonProgress);
            btn.setOnInitializedListener(new CloudToggleButton.OnInitializedListener() {
                @Override
                public void onInit(boolean followed) {
                    // The empty-list body depends on whether the user follows the question.
                    setNoResultsBody(followed ? R.string.no_ans_yet_followed : R.string.no_ans_yet_not_followed);
                }
            });
            btn.initialize(getDetail().getId());

            btn.setOnToggledListener(new CloudToggleButton.OnToggledListener() {
                @Override
                public void onSuccess(CloudToggleButton button) {
                    if (button.isChecked()) {
                        getDetail().incrementFollow();
                        Toast.makeText(QuestionDetailActivity.this, R.string.toast_msg_followed_question, Toast.LENGTH_LONG).show();
                        setNoResultsBody(R.string.no_ans_yet_followed);
                    } else {
                        getDetail().decrementFollow();
                        Toast.makeText(QuestionDetailActivity.this, R.string.toast_msg_unfollowed_question, Toast.LENGTH_SHORT).show();
                        setNoResultsBody(R.string.no_ans_yet_not_followed);
                    }
                    // The follow count button is updated directly as well, so the number changes
                    // without waiting for a rebind.
                    notifyDataSetChanged();
                    _btn_followCount.setText(NumberAbbreviator.format(getDetail().getFollowCount()));
                }

                @Override
                public void onFailure(CloudToggleButton button) {
                    Toast.makeText(QuestionDetailActivity.this, R.string.conn_failure, Toast.LENGTH_LONG).show();
                }

                // Repeated toggle actions need no handling here.
                @Override
                public void onDoubleAction() {
                }
            });
        }

        /**
         * Fills an answer row. The user's own answers follow the screen's anonymity flag, and
         * anonymous answers hide the name and avatar and ignore avatar taps. The preview text has
         * image tags removed and its newlines replaced.
         */
        private void writeAnswerView(int position, View convertView) {
            TextView tvUser = (TextView) convertView.findViewById(R.id.answerRowUserNameTextView);
            RoundedImageView imgUser = (RoundedImageView) convertView.findViewById(R.id.answerRowProfilePicImageView);
            TextView tvScore = (TextView) convertView.findViewById(R.id.answerRowNetUpvoteTextView);
            TextView tvWinner = (TextView) convertView.findViewById(R.id.answerRowRewardTextView);
            TextView tvContent = (TextView) convertView.findViewById(R.id.answerRowAnswerContentTextView);

            final ParcelableAnswer item = (ParcelableAnswer) getItem(position);
            imgUser.setDefaultImageResId(R.mipmap.default_avatar);
            imgUser.setErrorImageResId(R.mipmap.default_avatar);
            // The item itself is changed, so later rows and clicks see the updated flag. For
            // example, after turning anonymity on, the user's own answer marked non-anonymous is
            // set to anonymous and shown under the anonymous name.
            if (item.getUserID().equals(AVUser.getCurrentUser().getObjectId()) && currentUserAnonymous != item.isAnonymous()) {
                item.setAnonymous(currentUserAnonymous);
            }
            if (item.isAnonymous()) {
                tvUser.setText(getString(R.string.anonymous_user));
                // A null URL leaves the avatar on its default image.
                imgUser.setImageUrl(null, AiApp.getVolley().getImageLoader());
            } else {
                tvUser.setText(item.getUserFullName());
                imgUser.setImageUrl(item.getUserThumbnailUrl(), AiApp.getVolley().getImageLoader());
            }
            imgUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isAnonymous()) _um.onSelected(new ParcelableUser(item.getUserID()), QuestionDetailActivity.this);
                }
            });
            tvContent.setText(StringUtil.replaceNewline(ContentSpannableString.removeAllImgTags(item.getContent())));
            tvScore.setText(NumberAbbreviator.format(item.getScore()));
            tvWinner.setVisibility(item.isWinner() ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Binds the title, detail and reward views of the question row and caches them for
         * update().
         */
        private void writeQuestionView(View convertView) {
            _qText = (TextView) convertView.findViewById(R.id.rowQuestionQuestionTitleTextView);
            _qText.setText(getDetail().getText());

            _qDetail = (TextView) convertView.findViewById(R.id.questionDescriptionTextView);
            updateQuestionDetailTextView();

            _qReward = (TextView) convertView.findViewById(R.id.rowQuestionRewardTextView);
            Resources res = getResources();
            _qReward.setText(res.getString(R.string.reward) + getDetail().getRewardAmount());
        }

        private void writeTopicView(View convertView) {
            FlowLayout fl = (FlowLayout) convertView.findViewById(R.id.topicFlowLayout);
            List<String> values = getDetail().getMutableTags();
            // A recycled row still holds the previous tags, so they are removed before each tag is
            // inflated again.
            fl.removeAllViews();
            for (String value : values) {
                View inflatedView = _inflater.inflate(R.layout.topic_text, fl, false);
                TextView textView = (TextView) inflatedView;
                textView.setText(value);
                fl.addView(textView);
            }
            fl.setClickable(true);
            // A tap anywhere on the topic area opens the topic editor.
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditTopics();
                }
            });
        }

        /**
         * Rewrites the cached header views from the current question after it changes; it needs
         * the question and question action rows to have been bound already.
         */
        public void update() {
            ParcelableQuestion pq = getDetail();
            _btn_followCount.setText(NumberAbbreviator.format(pq.getFollowCount()));
            _btn_commentCount.setText(NumberAbbreviator.format(pq.getCommentCount()));
            _qText.setText(pq.getText());
            updateQuestionDetailTextView();
            _qReward.setText(getResources().getString(R.string.reward) + "(" + pq.getRewardAmount() + ")");
        }

        private void updateQuestionDetailTextView() {
            // LinkMovementMethod is what lets the ClickableSpans added below receive taps.
            _qDetail.setMovementMethod(LinkMovementMethod.getInstance());
            // Images are sized to the width of the list, which the question row fills; the row
            // itself has no width yet when it is first bound.
            ContentSpannableString.createContentSpannableString(getDetail().getDetail(), imageUrlMap, getListView().getWidth(), getApplicationContext().getResources(), getContentResolver(), new ContentSpannableString.ContentSpannableStringCreatedListener() {
                @Override
                public void onCreated(ContentSpannableString contentSpannableString, HashMap<String, String> imageUrlMap) {
                    SpannableString spannableString = contentSpannableString.getSpannableString();
                    // A ClickableSpan covering the same range is laid over each image span, so
                    // tapping an image opens it full screen in the preview screen.
                    CustomImageSpan[] imageSpans = spannableString.getSpans(0, spannableString.length(), CustomImageSpan.class);
                    if (imageSpans != null) {
                        for (CustomImageSpan imageSpan: imageSpans) {
                            final String imageUrl = imageSpan.getImageUrl();
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    AiLog.i(QuestionDetailActivity.this, "tap to enlarge image " + imageUrl);
                                    Intent intent = new Intent(QuestionDetailActivity.this, ImagePreviewActivity.class);
                                    intent.putExtra(ImagePreviewActivity.KEY_IMAGE_URL, imageUrl);
                                    intent.putExtra(ImagePreviewActivity.KEY_DEFAULT_IMAGE_RES_ID, R.mipmap.gray);
                                    intent.putExtra(ImagePreviewActivity.KEY_ERROR_IMAGE_RES_ID, R.mipmap.gray);
                                    intent.putExtra(ImagePreviewActivity.KEY_TITLE, "");
                                    startActivity(intent);
                                }
                            };
                            spannableString.setSpan(clickableSpan, imageSpan.getStart(), imageSpan.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    _qDetail.setText(spannableString);
                }
            });
        }

        /**
         * Set after an answer is created or edited, so the next edit starts from it.
         */
        public void setOldAns(ParcelableAnswer oldAns) {
            _oldAns = oldAns;

        }

        /**
         * Has no effect until the question action row has bound the follow button.
         */
        public void updateCurrentUserAnonymous(boolean anonymous) {
            if (followQuestionButton != null) followQuestionButton.setAnonymous(anonymous);
        }
    }

}
