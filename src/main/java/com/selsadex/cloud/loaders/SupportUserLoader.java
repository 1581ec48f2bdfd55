/*
 * Support-library loader for lists of ParcelableUser; it only hands the context and
 * UserLoaderWrapper to AVLoaderV4Base and adds nothing else.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableUser;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class SupportUserLoader extends AVLoaderV4Base<List<ParcelableUser>, AVObject, UserLoader, SupportUserLoader, UserLoaderWrapper> {
  protected SupportUserLoader(Context context, UserLoaderWrapper wrapper) {
    super(context, wrapper);
  }
}
