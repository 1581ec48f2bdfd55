/*
 * Support-library counterpart of QALoader, built by QALoaderWrapper.createSupportLoader and cast
 * by QALoaderListener to read the load signal.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableQA;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class SupportQALoader extends AVLoaderV4Base<List<ParcelableQA>, AVObject, QALoader,
        SupportQALoader, QALoaderWrapper>
{
    public SupportQALoader(Context context, QALoaderWrapper wrapper)
    { super(context, wrapper); }
}
