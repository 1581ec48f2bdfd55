/*
 * Non-support counterpart of SupportTopicLoader; it has no behavior of its own and only hands the
 * context and TopicLoaderWrapper to AVLoaderStdBase.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableTopic;
import com.avos.avoscloud.AVObject;

import java.util.List;

// Retrieves a list of topics.
public final class TopicLoader extends AVLoaderStdBase<List<ParcelableTopic>, AVObject, TopicLoader, SupportTopicLoader, TopicLoaderWrapper> {
  protected TopicLoader(Context context, TopicLoaderWrapper wrapper) {
    super(context, wrapper);
  }
}
