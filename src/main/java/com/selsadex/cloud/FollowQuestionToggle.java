/*
 * Follow button for a question. check asks the QA cloud service whether the question is followed
 * and confirms "checked" only on YES. The follow and unfollow actions both send their result to
 * one shared callback, which passes it to toggle(CloudSignals). The anonymous flag is passed only
 * to followQ.
 */
package com.selsadex.cloud;

import android.content.Context;
import android.util.AttributeSet;

import com.selsadex.tools.AiLog;

public class FollowQuestionToggle extends CloudToggleButton {

    /**
     * Has to be set before the user follows, because unfollowQ does not take it.
     */
    private boolean anonymous = false;

    public FollowQuestionToggle(Context context) {
        super(context);
    }
    public FollowQuestionToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FollowQuestionToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAnonymous(boolean c) {
        anonymous = c;
    }

    @Override
    protected void check() {
        AiLog.d(this, "check()");
        CloudServices.get().QA.checkFollowedQ(getObjectId(), new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                // Any signal other than YES, failures included, confirms the button as unchecked.
                confirm(signal == CloudSignals.YES);
            }
        });
    }

    @Override
    protected void onCheckedAction() {
        AiLog.d(this, "onCheckedAction()");
        CloudServices.get().QA.followQ(getObjectId(), anonymous, CLOUD_CALLBACK);
    }

    @Override
    protected void onUncheckedAction() {
        AiLog.d(this, "onUncheckedAction()");
        CloudServices.get().QA.unfollowQ(getObjectId(), CLOUD_CALLBACK);
    }

    /**
     * Shared by both actions; it only forwards the signal so the base class re-enables the button
     * and flips the state on OK.
     */
    private final CloudEventListeners.OnActionCompleteListener CLOUD_CALLBACK =
        new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                toggle(signal);
            }
       };
}
