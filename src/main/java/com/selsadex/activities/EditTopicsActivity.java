/*
 * Lets the user change the topic tags of an existing question and save them to the cloud.
 * startForResult puts the question manager's type, origin code and question data into an intent,
 * and onCreate rebuilds a QuestionManager from that intent. obtainTopics loads the current tags as
 * topics through a loader, and onTopicsRetrieved fills the adapter with them. While that load
 * runs, the _loading flag blocks adding topics. The complete action copies the adapter's topics
 * into the question and calls the cloud edit, whose signal picks a dialog that returns an updated
 * or canceled result.
 */
package com.selsadex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.TopicLoaderListener;
import com.selsadex.cloud.loaders.TopicLoaderWrapper;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used to edit topics of an existing question.
 */
public class EditTopicsActivity extends AddTopicActivity
        implements TopicLoaderListener.OnTopicsRetrievedListener {

    // Qmanager
    private QuestionManager _qm;

    // callback
    private TopicLoaderListener _cb;

    // loading flag
    private boolean _loading;


    /**
     * Start topic editing activity for result.
     * @param from Activity that starts
     * @param qm question manager
     */
    public static void startForResult(Activity from, int requestCode, QuestionManager qm){
        // The new activity builds its QuestionManager from this intent in onCreate, so these three
        // extras are all it knows about the question.
        Intent intent = new Intent(from, EditTopicsActivity.class);
        intent.putExtra(LogisticsManager.TYPE, qm.getType());
        intent.putExtra(LogisticsManager.ORIGIN, qm.getOriginCode());
        intent.putExtra(QuestionManager.QUESTION, qm.getData());
        from.startActivityForResult(intent, requestCode);
    }


    /**
     * Both fields are assigned before super.onCreate because obtainTopics and the loader callbacks
     * read them, and any overridden method reached during the parent's setup would otherwise see
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // initialize question manager
        _qm = new QuestionManager(this, getIntent());

        // initialize call back
        _cb = new TopicLoaderListener(getApplicationContext(), this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void obtainTopics(){
        // A question without topics has none to load: the search opens at once, as for a new one.
        if (_qm.getData().getTags().isEmpty()) { super.addTopic(); return; }
        // _loading is set here and cleared only by a successful load, so addTopic refuses new
        // topics until the adapter holds the loaded list.
        getProgressControl().show(R.string.process_loading, R.string.inst_please_wait);
        _loading = true;
        // The query is built from the question's current tag titles, with the other two arguments
        // passed as they stand.
        Bundle args = _cb.buildArgsFromTopicTitles(null, 5,
                (ArrayList) _qm.getData().getMutableTags());
        // restartLoader, unlike initLoader, discards any earlier loader with this id, so a retry
        // runs a fresh query with these arguments instead of returning old results.
        getLoaderManager().restartLoader(TopicLoaderWrapper.Mode.FROM_TITLES, args, _cb.createCallbacks());
    }

    @Override
    public void onTopicsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableTopic> topics){
        getProgressControl().dismiss();
        // On success the adapter's contents are replaced, not appended to, so a retried load never
        // duplicates topics.
        if (signal == CloudSignals.OK){
            getAdapter().clear();
            getAdapter().addAll(topics);
            getAdapter().notifyDataSetChanged();
            // This flag is cleared only on success. After a failure it stays true, so addTopic
            // keeps showing the loading toast until a retry succeeds.
            _loading = false;
        }
        else {
            // The retry button calls obtainTopics again, which shows the progress dialog and
            // restarts the loader.
            AiApp.alertRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    obtainTopics();
                }
            });
        }
        // This runs for both outcomes, so the changed flag is reset after every load attempt.
        setChanged(false);
    }


    /*
     * When new topic is added, make sure the topic list has been loaded
     * so that its topic won't be overwritten.
     */
    @Override
    protected void addTopic(){
        if (_loading)
            Toast.makeText(this, R.string.process_loading_topics, Toast.LENGTH_LONG).show();
        else super.addTopic();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The question manager is released only after the parent has finished its own teardown.
        _qm.destroy();
    }


    /*
     * Action bar item clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result;
        // The complete item saves, and every other item goes to the parent's handling.
        if (item.getItemId() == R.id.action_complete){
            save();
            result = true;
        }
        else result = super.onOptionsItemSelected(item);
        return result;
    }

    /*
     * Save topic tags.
     */
    private void save(){
        ParcelableQuestion pq = _qm.getData();
        // The question's tags are set to the adapter's current topics before the upload, so the
        // cloud edit sends the list as shown on screen.
        pq.setTags(getAdapter().getTopics());

        getProgressControl().show(R.string.process_saving, R.string.inst_please_wait);
        CloudServices.get().QA.editQ(pq, new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                getProgressControl().dismiss();
                // OK leads to the success dialog, which returns RESULT_UPDATED. ILLEGAL and
                // BLOCKED_USER show dialogs that cannot be cancelled. Any other signal shows a
                // cancelable failure dialog; closing that one with back leaves the user on this
                // screen.
                switch (signal){
                    case OK: alertSuccess(); break;
                    case ILLEGAL: alertAndBack(R.string.dialog_title_illegal, R.string.dialog_msg_illegal,
                            R.string.back, false);
                        break;
                    case BLOCKED_USER: alertAndBack(R.string.dialog_title_blocked_user,
                            R.string.dialog_msg_blocked_user, R.string.back, false);
                        break;
                    default: alertAndBack(R.string.dialog_title_edit_topic_failure,
                            R.string.dialog_msg_edit_topic_failure, R.string.dialog_pos_edit_topic_failure, true);
                }
            }
        });
    }

    /*
     * Alert saving success.
     */
    private void alertSuccess(){
        // setCancelable is not called here, so the dialog can be dismissed without the button, and
        // the activity then stays open.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_edit_topic_success)
                .setMessage(R.string.dialog_msg_edit_topic_success)
                .setPositiveButton(R.string.dialog_pos_edit_topic_success, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        _qm.backToPrevious(LogisticsManager.RESULT_UPDATED);
                    }
                })
                .show();
    }

    /**
     * The button always returns RESULT_CANCELED. When cancelable is false, the button is the only
     * way out of the dialog.
     */
    private void alertAndBack(int title, int msg, int button, boolean cancelable){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
              .setMessage(msg)
              .setCancelable(cancelable)
              .setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                _qm.backToPrevious(LogisticsManager.RESULT_CANCELED);
            }
        }).show();
    }

}
