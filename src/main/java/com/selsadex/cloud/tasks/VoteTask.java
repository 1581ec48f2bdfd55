package com.selsadex.cloud.tasks;

import android.os.AsyncTask;

import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Answer;
import com.selsadex.cloud.objects.Question;
import com.selsadex.tools.AiLog;

import java.util.List;

/**
 * Checks, casts or cancels a user's vote on an answer. The vote is one "Vote" row per user and
 * answer: user, answer, question, liked (the answer's author), anonymous, and value (1 up, -1
 * down, 0 cancelled). The answer's score moves by the change of value, so casting the vote that
 * stands gives DOUBLE_ACTION and counts nothing, and turning up into down moves it by 2.
 * The listener is called on the main thread with:
 * CHECK: UP, DOWN or NOT_SET; UP and DOWN: OK or DOUBLE_ACTION; CANCEL: OK, or NO_SUCH_OBJECT
 * when no vote stands; any action: BLOCKED_USER when the cloud refuses the user, else FAILURE.
 */
public final class VoteTask extends AsyncTask<VoteTask.Param, Void, CloudSignals> {

    /** What can be voted on. */
    public enum Target { ANSWER }

    public enum Action { CHECK, UP, DOWN, CANCEL }

    public final class Param {
        private final String _liker, _liked, _objectId, _questionId;
        private final Action _action;
        private final boolean _anonymous;
        private final CloudEventListeners.OnActionCompleteListener _listener;

        /**
         * @param likerUserId the voting user, who must be the current user
         * @param likedUserId the author of the answer
         * @param objectId the answer
         * @param target what objectId is; only answers can be voted on
         */
        public Param(String likerUserId, String likedUserId, String objectId, Target target, Action action,
                     String questionId, boolean anonymous, CloudEventListeners.OnActionCompleteListener listener) {
            _liker = likerUserId;
            _liked = likedUserId;
            _objectId = objectId;
            _action = action;
            _questionId = questionId;
            _anonymous = anonymous;
            _listener = listener;
        }
    }

    private Param _param;

    @Override
    protected CloudSignals doInBackground(Param... params) {
        _param = params[0];
        try {
            AVObject vote = findVote();
            int old = vote == null ? 0 : vote.getInt("value");
            switch (_param._action) {
                case CHECK:
                    return old > 0 ? CloudSignals.UP : old < 0 ? CloudSignals.DOWN : CloudSignals.NOT_SET;
                case CANCEL:
                    return old == 0 ? CloudSignals.NO_SUCH_OBJECT : change(vote, old, 0);
                default:
                    int value = _param._action == Action.UP ? 1 : -1;
                    return old == value ? CloudSignals.DOUBLE_ACTION : change(vote, old, value);
            }
        } catch (AVException e) {
            String msg = e.getMessage();
            if (e.getCode() == 142 && msg != null && msg.contains("BLOCKED_USER")) {
                return CloudSignals.BLOCKED_USER;
            }
            AiLog.e(this, "Vote " + _param._action + " failed: " + msg);
            return CloudSignals.FAILURE;
        }
    }

    @Override
    protected void onPostExecute(CloudSignals signal) {
        _param._listener.onComplete(signal);
    }

    private AVObject findVote() throws AVException {
        AVQuery<AVObject> query = AVQuery.getQuery("Vote");
        query.whereEqualTo("user", user(_param._liker));
        query.whereEqualTo("answer", new Answer(_param._objectId));
        List<AVObject> votes = query.find();
        return votes.isEmpty() ? null : votes.get(0);
    }

    /** Stores the new value, then moves the answer's score by the difference. */
    private CloudSignals change(AVObject vote, int old, int value) throws AVException {
        if (vote == null) {
            vote = new AVObject("Vote");
            vote.put("user", user(_param._liker));
            vote.put("answer", new Answer(_param._objectId));
            vote.put("question", new Question(_param._questionId));
            vote.put("liked", user(_param._liked));
            vote.put("anonymous", _param._anonymous);
            AVACL acl = new AVACL();
            acl.setPublicReadAccess(true);
            acl.setWriteAccess(AVUser.getCurrentUser(), true);
            vote.setACL(acl);
        }
        vote.put("value", value);
        vote.save();

        Answer answer = new Answer(_param._objectId);
        for (int i = old; i < value; i++) answer.incrementScore();
        for (int i = old; i > value; i--) answer.decrementScore();
        answer.save();
        return CloudSignals.OK;
    }

    private static AVObject user(String id) {
        AVObject user = new AVObject("_User");
        user.setObjectId(id);
        return user;
    }
}
