/*
 * Follow button for a user, backed by the USER cloud service. check confirms "checked" only on
 * YES, and the follow and unfollow actions both hand their signal to CALLBACK, which passes it to
 * toggle(CloudSignals).
 */
package com.selsadex.cloud;

import android.content.Context;
import android.util.AttributeSet;

public class FollowUserToggle extends CloudToggleButton {

    public FollowUserToggle(Context context) {
        super(context);
    }
    public FollowUserToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FollowUserToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void check() {
        CloudServices.get().USER.checkFollowedUser(getObjectId(), new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                // Any signal other than YES, failures included, confirms the button as unchecked.
                confirm(signal == CloudSignals.YES);
            }
        });
    }

    @Override
    protected void onCheckedAction() {
        CloudServices.get().USER.followUser(getObjectId(), CALLBACK);
    }

    @Override
    protected void onUncheckedAction() {
        CloudServices.get().USER.unfollowUser(getObjectId(), CALLBACK);
    }

    /**
     * Shared by both actions; the base class re-enables the button and flips it only when the
     * signal is OK.
     */
    private final CloudEventListeners.OnActionCompleteListener CALLBACK =
        new CloudEventListeners.OnActionCompleteListener() {
            @Override
            public void onComplete(CloudSignals signal) {
                toggle(signal);
            }
        };

}
