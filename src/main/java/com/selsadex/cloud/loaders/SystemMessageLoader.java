/*
 * Framework loader for system message lists; it only hands the context and the
 * SystemMessageLoaderWrapper, which builds and runs the query, to AVLoaderStdBase.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableSystemMessage;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class SystemMessageLoader extends AVLoaderStdBase<List<ParcelableSystemMessage>, AVObject, SystemMessageLoader, SupportSystemMessageLoader, SystemMessageLoaderWrapper> {
  protected SystemMessageLoader(Context context, SystemMessageLoaderWrapper wrapper) {
    super(context, wrapper);
  }
}
