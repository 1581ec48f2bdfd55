/*
 * Support-library counterpart of TopicLoader for topic lists; it has no behavior of its own and
 * only hands the context and TopicLoaderWrapper to AVLoaderV4Base.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableTopic;
import com.avos.avoscloud.AVObject;

import java.util.List;

public final class SupportTopicLoader extends AVLoaderV4Base<List<ParcelableTopic>, AVObject, TopicLoader, SupportTopicLoader, TopicLoaderWrapper> {
  protected SupportTopicLoader(Context context, TopicLoaderWrapper wrapper) {
    super(context, wrapper);
  }
}
