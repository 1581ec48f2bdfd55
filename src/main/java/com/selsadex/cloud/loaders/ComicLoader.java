/*
 * Framework loader for lists of ParcelableComic over plain AVObject rows; its protected
 * constructor limits creation to this package and subclasses.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableComic;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class ComicLoader extends AVLoaderStdBase<List<ParcelableComic>, AVObject, ComicLoader, SupportComicLoader, ComicLoaderWrapper> {

	protected ComicLoader(Context context, ComicLoaderWrapper wrapper) {
        super(context, wrapper);
	}
}
