/*
 * Support-library loader for lists of system messages; AVLoaderV4Base does the loading through a
 * SystemMessageLoaderWrapper paired with SystemMessageLoader.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableSystemMessage;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class SupportSystemMessageLoader extends AVLoaderV4Base<List<ParcelableSystemMessage>, AVObject,
        SystemMessageLoader, SupportSystemMessageLoader, SystemMessageLoaderWrapper>
{
    public SupportSystemMessageLoader(Context context, SystemMessageLoaderWrapper wrapper)
    {
        super(context, wrapper);
    }
}
