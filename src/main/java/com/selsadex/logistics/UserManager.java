/*
 * Passes a selected user to UserActivity and hands the returned result to the callback stored by
 * onSelected, provided the returning origin matches that callback's own. Both constructors use the
 * USER key, and onDestroy clears the callback with the activity.
 */
package com.selsadex.logistics;

import android.app.Activity;
import android.content.Intent;

import com.selsadex.activities.UserActivity;
import com.selsadex.logistics.LogisticsListeners.OnUserSelectedListener;
import com.selsadex.logistics.LogisticsListeners.OnUserUpdatedListener;
import com.selsadex.parcelable.ParcelableUser;

/**
 * The UserManager uses ParcelableUser to pass data between UserActivity
 * and this object.
 */
public class UserManager extends LogisticsManager<ParcelableUser> implements OnUserSelectedListener {

    public static final String USER = "com.aihu.UserManager.USER";
    private OnUserUpdatedListener _frag;

    public UserManager(Activity activity, Intent launchingIntent) {
        super(activity, launchingIntent, USER);
    }

    public UserManager(Activity activity) {
        super(activity, USER);
    }

    public int getType() {
        return TYPE_USER;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // process already ignores intents once destroyed; this only releases the listener
        // reference.
        _frag = null;
    }

    @Override
    protected void onResultReceived(ParcelableUser data, int resultCode, int origin) {
        // Only RESULT_DELETED marks deletion. RESULT_CANCELED leaves the callback registered;
        // every other code reaches it as an update and consumes it.
        if (_frag != null && _frag.getOrigin() == origin) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            boolean deleted = resultCode == RESULT_DELETED;
            _frag.onUpdated(deleted, data);
            _frag = null;
        }
    }

    public void onSelected(ParcelableUser user, OnUserUpdatedListener callback) {
        // Replaces any earlier callback, so only the latest selection can receive a result.
        _frag = callback;
        setData(user);

        // The callback's origin is also the request code passed to startActivityForResult.
        int origin = callback == null ? ORIGIN_ROOT : callback.getOrigin();
        launch(origin, UserActivity.class);
    }
}
