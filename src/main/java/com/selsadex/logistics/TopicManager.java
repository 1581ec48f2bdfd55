/*
 * Passes a selected topic to TopicActivity and hands its returned result to the single callback
 * stored by onSelected. The data travels under a literal key used by both constructors, and
 * onDestroy drops the callback along with the activity.
 */
package com.selsadex.logistics;

import android.app.Activity;
import android.content.Intent;

import com.selsadex.activities.TopicActivity;
import com.selsadex.logistics.LogisticsListeners.OnTopicSelectedListener;
import com.selsadex.logistics.LogisticsListeners.OnTopicUpdatedListener;
import com.selsadex.parcelable.ParcelableTopic;

/**
 * The TopicManager uses ParcelableTopic to pass data between TopicActivity
 * and this object.
 */
public class TopicManager extends LogisticsManager<ParcelableTopic> implements
        OnTopicSelectedListener {

    private OnTopicUpdatedListener _frag;

    public TopicManager(Activity activity, Intent launchingIntent) {
        // Must match the key in the other constructor: onSetIntent writes the data under it and
        // process reads the returned topic from it.
        super(activity, launchingIntent, "com.aihu.vst.activities.TopicActivity.TOPICS");
    }

    public TopicManager(Activity activity) {
        super(activity, "com.aihu.vst.activities.TopicActivity.TOPICS");
    }

    public int getType() {
        return TYPE_TOPIC;
    }

    protected void onResultReceived(ParcelableTopic data, int resultCode, int origin) {
        // No origin check is made, so a non-cancelled result from any origin reaches the stored
        // callback once.
        if (_frag != null) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            // Topics are always reported as not deleted.
            _frag.onUpdated(false, data);
            _frag = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _frag = null;
    }

    @Override
    public void onSelected(ParcelableTopic topic, OnTopicUpdatedListener topicUpdatedListener) {
        _frag = topicUpdatedListener;

        setData(topic);

        // A null listener launches with ORIGIN_ROOT and leaves _frag null, so the returned result
        // is dropped.
        int origin = topicUpdatedListener == null
                ? ORIGIN_ROOT
                : topicUpdatedListener.getOrigin();

        launch(origin, TopicActivity.class);
    }

    @Override
    public void onLongPressed(ParcelableTopic topic,
            OnTopicUpdatedListener topicUpdatedListener) {
        // Not Used
    }

}
