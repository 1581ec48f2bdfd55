/*
 * Read-only view of a topic: its title, a description stored under summary, question and follow
 * counts, picture URL and picture update date. toParcelable copies the id and these values, except
 * the picture date, into a ParcelableTopic.
 */
package com.selsadex.cloud.objects;

import com.selsadex.parcelable.ParcelableTopic;
import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.Date;

@AVClassName("Topic")
public class Topic extends AVObject {
    public Topic() {
    }

    public Topic(String id) {
        this();
        setObjectId(id);
    }

    public String getTitle() {
        return getString("title");
    }

    public String getDescription() {
        return getString("summary");
    }

    public int getQuestionCount() {
        return getInt("numQuestions");
    }

    /**
     * Returns null when no picture file is attached.
     */
    public String getThumbnailUrl() {
        AVFile thumbnail = getAVFile("pic");
        return thumbnail == null ? null : thumbnail.getUrl();
    }

    public int getFollowCount() {
        return getInt("followCount");
    }

    public Date getPicUpdatedAt() {
        return getDate("picUpdatedAt");
    }

    public ParcelableTopic toParcelable() {
        return new ParcelableTopic(getObjectId(),
                getTitle(), getThumbnailUrl(),
                getDescription(),
                getQuestionCount(),
                getFollowCount());
    }
}
