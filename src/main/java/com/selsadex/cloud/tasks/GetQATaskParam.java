/*
 * Holds the settings for one GetQATask run: paging, an optional topic tag filter, whether to
 * include the question's user, the sort order, and the listener that receives the pairs.
 */
package com.selsadex.cloud.tasks;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;

@Deprecated
public class GetQATaskParam {

    /**
     * Limit comes before skip in the arguments. A null topicTitle turns off the tag filter, and a
     * null order leaves the query unsorted.
     */
    public GetQATaskParam(int limit, int skip,
                          String topicTitle,
                          boolean includeUser,
                          GetQAOrder order,
                          CloudEventListeners.OnDetailPairsRetrievedListener<ParcelableQuestion, ParcelableAnswer> listener) {
        this.limit = limit;
        this.skip = skip;
        this.topicTitle = topicTitle;
        this.includeUser = includeUser;
        this.order = order;
        this.listener = listener;
    }

    private int limit;
    private int skip;
    private String topicTitle;
    private boolean includeUser;
    private GetQAOrder order;
    private CloudEventListeners.OnDetailPairsRetrievedListener<ParcelableQuestion, ParcelableAnswer> listener;

    public int getLimit() {
        return limit;
    }

    public int getSkip() {
        return skip;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public boolean isIncludeUser() {
        return includeUser;
    }

    public GetQAOrder getOrder() {
        return order;
    }

    public CloudEventListeners.OnDetailPairsRetrievedListener<ParcelableQuestion, ParcelableAnswer> getListener() {
        return listener;
    }
}
