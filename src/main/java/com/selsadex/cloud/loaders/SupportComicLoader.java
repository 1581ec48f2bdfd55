/*
 * Support-library counterpart of ComicLoader; the constructor is protected, so ComicLoaderWrapper
 * creates it from createSupportLoader within this package.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableComic;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class SupportComicLoader extends AVLoaderV4Base<List<ParcelableComic>, AVObject, ComicLoader,
        SupportComicLoader, ComicLoaderWrapper>
{
    protected SupportComicLoader(Context context, ComicLoaderWrapper wrapper)
    {
        super(context, wrapper);
    }
}
