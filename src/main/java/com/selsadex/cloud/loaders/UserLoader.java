/*
 * Framework-loader type for user lists; it adds nothing to AVLoaderStdBase and only passes the
 * context and UserLoaderWrapper through.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableUser;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class UserLoader
		extends AVLoaderStdBase<List<ParcelableUser>, AVObject, UserLoader, SupportUserLoader, UserLoaderWrapper> {
	protected UserLoader(Context context, UserLoaderWrapper wrapper) {
		super(context, wrapper);
	}
}
