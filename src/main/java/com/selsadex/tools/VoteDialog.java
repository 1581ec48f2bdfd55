/*
 * Dialog with up and down toggles that lets a user vote on an object and mirrors the result into a
 * Votable's score. It starts from a known vote state or, for CHECK_VOTED, first asks the server
 * through a VoteTask. GroupedToggleManager's selected, replaced and canceled callbacks send UP,
 * DOWN or CANCEL tasks. While a task runs, the toggles are disabled and the progress bar shows. A
 * FAILURE reply resends the same request until the retry limit, then a toast appears and the
 * dialog closes. On dismiss, the listener receives the final vote state.
 */
package com.selsadex.tools;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.tasks.VoteTask;

public class VoteDialog extends Dialog implements GroupedToggleManager.OnInteractedListener
{
    /**
     * Vote states. Only the constructor takes CHECK_VOTED, which means the state must first be
     * fetched from the server.
     */
    public static final int VOTED_UP = 0;
    public static final int VOTED_DOWN = 1;
    public static final int NOT_VOTED = 2;
    public static final int CHECK_VOTED = 3;

    /**
     * Index of the up button in the toggle group, matching btn_up's position in the array handed
     * to GroupedToggleManager.
     */
    public static final int UP = 0;
    private OnDialogDismissedListener _lis;

    /**
     * _retryCount counts the requests since the last completed one. _state starts as NOT_VOTED and
     * is the value the dismiss listener receives.
     */
    private int _retryCount = 0, _state = NOT_VOTED, _maxRetries = 5;

    private final GroupedToggleManager MANAGER;
    private final Votable VOTABLE;
    private final String questionId;
    private final boolean anonymous;
    private final String LIKER;
    private final String LIKED;
    private final String OBJECT;
    private final VoteTask.Target TARGET;
    private final ProgressBar PROGRESS;

    public VoteDialog(@NonNull Context context, @NonNull String liker, @NonNull String liked, @NonNull String oid,
                      int state, @NonNull Votable v, String questionId, boolean isAnonymous)
    {
        super(context);
        setContentView(R.layout.dialog_vote);
        LIKER = liker;
        LIKED = liked;
        OBJECT = oid;
        TARGET = v.getTarget();
        VOTABLE = v;
        PROGRESS = (ProgressBar) findViewById(R.id.progress);
        PROGRESS.setVisibility(View.INVISIBLE);
        this.questionId = questionId;
        this.anonymous = isAnonymous;

        setTitle(R.string.dialog_title_score);
        ToggleButton[] btns = {(ToggleButton) findViewById(R.id.btn_up), (ToggleButton) findViewById(R.id.btn_down)};
        MANAGER = new GroupedToggleManager(btns);
        MANAGER.setOnInteractedListener(this);

        init(state);
    }

    public void setRetryMaximum(int n)
    {
        _maxRetries = n;
    }

    public void setOnDialogDismissedListener(@Nullable OnDialogDismissedListener lis)
    {
        _lis = lis;
    }

    /**
     * Records the new state and, when setScore is true, moves the score by the vote difference.
     * Down to up adds 2 (undoing -1 and adding +1), not voted to up adds 1, and up to not voted
     * subtracts 1. False is passed when the state comes from the caller or the server rather than
     * a new vote.
     */
    private void setState(int state, boolean setScore)
    {
        final int PREV = _state;
        _state = state;

        AiLog.d(this, "New state: " + state);

        if (!setScore)
            return;

        switch (state) {
            case VOTED_UP:
                switch (PREV) {
                    case VOTED_DOWN:
                        VOTABLE.setScore(VOTABLE.getScore() + 2);
                        break;
                    case NOT_VOTED:
                        VOTABLE.setScore(VOTABLE.getScore() + 1);
                        break;
                    default: break;
                }
                break;
            case VOTED_DOWN:
                switch (PREV) {
                    case VOTED_UP:
                        VOTABLE.setScore(VOTABLE.getScore() - 2);
                        break;
                    case NOT_VOTED:
                        VOTABLE.setScore(VOTABLE.getScore() - 1);
                        break;
                    default: break;
                }
                break;
            case NOT_VOTED:
                switch (PREV) {
                    case VOTED_UP:
                        VOTABLE.setScore(VOTABLE.getScore() - 1);
                        break;
                    case VOTED_DOWN:
                        VOTABLE.setScore(VOTABLE.getScore() + 1);
                        break;
                    default: break;
                }
            default: break;
        }
    }

    /**
     * Sets the toggles to match the given state. For CHECK_VOTED the toggles start cleared, and
     * _state stays NOT_VOTED until the server's reply updates both.
     */
    private void init(int state)
    {
        boolean[] my = new boolean[] {false, false};
        switch (state) {
            case VOTED_UP:
                my[0] = true;
                setState(state, false);
                AiLog.d(this, "VOTED_UP");
                break;
            case VOTED_DOWN:
                my[1] = true;
                setState(state, false);
                AiLog.d(this, "VOTED_DOWN");
                break;
            case NOT_VOTED:
                AiLog.d(this, "NOT_VOTED");
                break;
            case CHECK_VOTED:
                AiLog.d(this, "CHECK_VOTED (intermediate)");
                checkVoted();
            default: break;
        }
        MANAGER.setStates(my, false);
    }

    @Override
    public void dismiss()
    {
        // Reports the state at close time. After a successful vote the listener gets the new
        // state; after a failure or a block it gets the state from before the request.
        if (_lis != null)
            _lis.onDismissed(_state);
        super.dismiss();
    }

    /**
     * Asks the server for the current vote. An UP or DOWN reply selects the matching toggle, and
     * any other non-failure reply counts as not voted. None of these change the score.
     */
    private void checkVoted()
    {
        final VoteTask TASK = new VoteTask();
        final VoteTask.Param PARAM = TASK.new Param(LIKER, LIKED, OBJECT, TARGET, VoteTask.Action.CHECK, questionId, anonymous,
            new CloudEventListeners.OnActionCompleteListener() {
                @Override
                public void onComplete(CloudSignals signal)
                {
                    if (signal == CloudSignals.FAILURE) {
                        if (exceededRetry()) {
                            toast();
                            dismiss();
                            return;
                        }
                        // Retry until maximum is reached.
                        checkVoted();
                        return;
                    }
                    setRefreshing(false);
                    boolean[] my = new boolean[] {false, false};
                    switch (signal) {
                        case UP:
                            my[0] = true;
                            setState(VOTED_UP, false);
                            break;
                        case DOWN:
                            my[1] = true;
                            setState(VOTED_DOWN, false);
                            break;
                        default:
                            setState(NOT_VOTED, false);
                            break;
                    }
                    MANAGER.setStates(my, false);
                }
            });
        setRefreshing(true);
        TASK.execute(PARAM);
    }

    /**
     * With the default maximum of 5, failed attempts 1 to 4 are resent and the fifth failure ends
     * the dialog, because setRefreshing(true) counts each attempt before it runs.
     */
    private boolean exceededRetry()
    {
        return _retryCount >= _maxRetries;
    }

    /**
     * Each start counts one attempt, and finishing resets the count, so the limit applies to one
     * unbroken run of failures.
     */
    private void setRefreshing(boolean refreshing)
    {
        MANAGER.setEnabled(!refreshing);
        if (refreshing) {
            ++_retryCount;
            PROGRESS.setVisibility(View.VISIBLE);
        }
        else {
            _retryCount = 0;
            PROGRESS.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moving the choice from one button to the other is sent as a plain vote for the new button;
     * setState then works out the score change from the previous state.
     */
    @Override
    public void onReplaced(int previous, int current)
    {
        onSelected(current);
    }

    /**
     * btn is the toggle index: UP sends an up vote, and any other index sends a down vote.
     */
    @Override
    public void onSelected(final int btn)
    {
        setRefreshing(true);
        final VoteTask.Action action = (btn == UP) ? VoteTask.Action.UP : VoteTask.Action.DOWN;
        final VoteTask TASK = new VoteTask();
        VoteTask.Param param = TASK.new Param(LIKER, LIKED, OBJECT, TARGET, action, questionId, anonymous,
            new CloudEventListeners.OnActionCompleteListener() {
                @Override
                public void onComplete(CloudSignals signal)
                {
                    switch (signal) {
                        case OK:
                            setRefreshing(false);
                            if (action == VoteTask.Action.UP)
                                setState(VOTED_UP, true);
                            else
                                setState(VOTED_DOWN, true);
                            dismiss();
                            break;
                        // DOUBLE_ACTION ends the wait but keeps the dialog open and the state
                        // unchanged.
                        case DOUBLE_ACTION:
                            setRefreshing(false);
                            break;
                        case FAILURE:
                            if (exceededRetry()) {
                                toast();
                                dismiss();
                                return;
                            }

                            // Resends the same vote; the new call counts the attempt again through
                            // setRefreshing.
                            onSelected(btn);
                            break;
                        // A blocked user sees a message, and the dialog closes without a state
                        // change.
                        case BLOCKED_USER:
                            toastBlockedUser();
                            dismiss();
                            break;
                        default: break;
                    }
                }
            });
        TASK.execute(param);
    }

    /**
     * Withdraws the current vote. On OK the score moves one step back toward not voted and the
     * dialog closes.
     */
    @Override
    public void onCanceled(final int btn)
    {
        setRefreshing(true);
        final VoteTask TASK = new VoteTask();
        VoteTask.Param param = TASK.new Param(LIKER, LIKED, OBJECT, TARGET, VoteTask.Action.CANCEL, questionId, anonymous,
            new CloudEventListeners.OnActionCompleteListener() {
                @Override
                public void onComplete(CloudSignals signal)
                {
                    switch (signal) {
                        case OK:
                            setRefreshing(false);
                            setState(NOT_VOTED, true);
                            dismiss();
                            break;
                        case FAILURE:
                            if (exceededRetry()) {
                                toast();
                                dismiss();
                                return;
                            }

                            onCanceled(btn);
                            break;
                        case BLOCKED_USER:
                            toastBlockedUser();
                            dismiss();
                            break;
                        // When the server has no such vote, the dialog treats it as not voted and
                        // adjusts the score from the previous state, but stays open.
                        case NO_SUCH_OBJECT:
                            setRefreshing(false);
                            setState(NOT_VOTED, true);
                            break;
                        default: break;
                    }
                }
            });
        TASK.execute(param);
    }

    private void toast()
    {
        Toast.makeText(getContext(), R.string.conn_failure, Toast.LENGTH_LONG).show();
    }

    private void toastBlockedUser()
    {
        Toast.makeText(getContext(), R.string.dialog_msg_blocked_user, Toast.LENGTH_LONG).show();
    }

    /**
     * The object being voted on: setState reads and writes its score, and its target goes into
     * every VoteTask.
     */
    public interface Votable
    {
        VoteTask.Target getTarget();
        int getScore();
        void setScore(int score);
    }

    public interface OnDialogDismissedListener
    {
        /**
         * @param state Current vote state.
         */
        public void onDismissed(int state);
    }
}
