/*
 * Follow button for a topic, backed by the TOPIC cloud service. check confirms "checked" only when
 * the service answers YES; any other signal, FAILURE included, leaves it unchecked. Follow and
 * unfollow results go through CALLBACK to toggle(CloudSignals).
 */
package com.selsadex.cloud;

import android.content.Context;
import android.util.AttributeSet;

import com.selsadex.tools.AiLog;

public class FollowTopicToggle extends CloudToggleButton {

    public FollowTopicToggle(Context context) {
        super(context);
    }
    public FollowTopicToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FollowTopicToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void check() {
        AiLog.d(this, "check()");
        CloudServices.get().TOPIC.checkFollowedTopic(getObjectId(), new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                // Only YES counts as followed; a failed check therefore shows the button
                // unchecked.
                confirm(signal == CloudSignals.YES);
            }
        });
    }

    @Override
    protected void onCheckedAction() {
        AiLog.d(this, "onCheckedAction()");
        CloudServices.get().TOPIC.followTopic(getObjectId(), CALLBACK);
    }

    @Override
    protected void onUncheckedAction() {
        AiLog.d(this, "onUncheckedAction()");
        CloudServices.get().TOPIC.unfollowTopic(getObjectId(), CALLBACK);
    }


    private final CloudEventListeners.OnActionCompleteListener CALLBACK =
        new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                // Logs the raw signal before the base class decides whether the state flips and
                // which listener method runs.
                AiLog.d(FollowTopicToggle.this, "Signal: " + signal);
                toggle(signal);
            }
        };
}
