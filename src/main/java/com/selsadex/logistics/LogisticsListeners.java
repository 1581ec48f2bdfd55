package com.selsadex.logistics;

import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableComic;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.parcelable.ParcelableUser;

/**
 * Holder for the callback interfaces passed between list fragments and the managers. It has no
 * members of its own.
 */
public final class LogisticsListeners {

    /**
     * Manager Interfaces
     */
    public interface OnQuestionUpdatedListener extends OnItemUpdatedListener {
        /**
         * This will be called when the manager receives a ParcelableQuestion
         * back from the activity it launched. This is the callback
         * that's registered with the manager to receive the data.
         *
         * @param data The returned Question data.
         * @param deleted Indicates whether this Question is being deleted.
         */
        void onUpdated(boolean deleted, ParcelableQuestion data);
    }

    /**
     * Implemented by managers that launch an activity for a selected Question.
     */
    public interface OnQuestionSelectedListener {

        /**
         * Notifies the manager that the ParcelableQuestion object passed in was
         * selected, along with the callback to be notified of the result.
         * <p/>
         * The <b>callback</b> parameter is optional. A <em>null</em> could be
         * passed, indicating that no data is expected back.
         *
         * @param question The selected Question.
         * @param callback The callback handler, may be null.
         */
        void onSelected(ParcelableQuestion question, OnQuestionUpdatedListener callback);
    }

    /**
     * This interface must be implemented by fragment that wants to receive the
     * returned Topic from the Topic activity.
     */
    public interface OnTopicUpdatedListener extends OnItemUpdatedListener {

        /**
         * TopicManager always passes deleted as false. It does not compare origins before
         * delivering.
         */
        void onUpdated(boolean deleted, ParcelableTopic data);
    }

    /**
     * Implemented by managers that handle selection of a Topic.
     */
    public interface OnTopicSelectedListener {
        /**
         * This is a notification to the Caller that its item is short clicked.
         *
         * @param topic The Topic data from the caller.
         * @param updatedCallback The callback to receive the returned data, may be null.
         */
        void onSelected(ParcelableTopic topic, OnTopicUpdatedListener updatedCallback);

        /**
         * This is a notification to the Caller that its item is long clicked.
         *
         * @param topic The Topic data from the caller.
         * @param updatedCallback The callback to receive the returned data, may be null.
         */
        void onLongPressed(ParcelableTopic topic, OnTopicUpdatedListener updatedCallback);
    }

    /**
     * The callback type does not extend OnItemUpdatedListener, so it carries no origin for
     * matching results.
     */
    public interface OnComicSelectedListener {
        /**
         * Pass the selected Comic data along with the callback listener.
         *
         * @param parcelableComic the selected Comic
         * @param callback        can be null
         */
        void onComicSelected(ParcelableComic parcelableComic, OnComicUpdatedListener callback);
    }

    /**
     * Receives only the comic, without a deleted flag.
     */
    public interface OnComicUpdatedListener {
        /**
         * @param parcelableComic is ParcelableComic of the Comic that was updated.
         */
        void onComicUpdated(ParcelableComic parcelableComic);
    }

    /**
     * AnswerManager calls this at most once per registered callback. It does so only when
     * getOrigin() equals the returned origin and the result is not RESULT_CANCELED.
     */
    public interface OnAnswerUpdatedListener extends OnItemUpdatedListener {
        /**
         * This will be called when the manager receives a ParcelableAnswer
         * back from the activity it launched. This is the callback
         * that's registered with the manager to receive the data.
         *
         * @param data The returned Answer data.
         * @param deleted Indicates whether this Answer is being deleted.
         */
        void onUpdated(boolean deleted, ParcelableAnswer data);
    }

    /**
     * callback may be null. The answer is then launched with ORIGIN_ROOT and no result is
     * reported.
     */
    public interface OnAnswerSelectedListener {

        /**
         * Notifies the manager that the ParcelableAnswer object passed in was
         * selected.
         *
         * @param ans The ParcelableAnswer data from the caller.
         * @param callback The callback registered to receive Answer data back.
         */
        void onSelected(ParcelableAnswer ans, OnAnswerUpdatedListener callback);
    }

    /**
     * Implemented by managers that handle selection of a User.
     */
    public interface OnUserSelectedListener {
        /**
         * callback may be null. In that case the launch uses ORIGIN_ROOT and no result is
         * reported.
         */
        void onSelected(ParcelableUser user, OnUserUpdatedListener callback);
    }

    /**
     * UserManager calls this at most once per registered callback, and not for RESULT_CANCELED.
     */
    public interface OnUserUpdatedListener extends OnItemUpdatedListener {
        /**
         * @param deleted Indicates whether the returned result marks this user as deleted.
         * @param data This is the user data that was returned.
         */
        void onUpdated(boolean deleted, ParcelableUser data);
    }

    /**
     * This is a general listener interface that can be implemented by fragments
     * that use a manager, to distinguish responses from the respective activity.
     */
    public interface OnItemUpdatedListener {

        /**
         * @return A request code that should uniquely identify the source,
         * such as one of the ORIGIN_* constants in LogisticsManager.
         */
        int getOrigin();
    }
}
