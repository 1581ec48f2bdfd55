/*
 * Framework-loader variant of the question-and-answer loader; AVLoaderStdBase does the work with a
 * QALoaderWrapper.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableQA;
import com.avos.avoscloud.AVObject;

import java.util.List;

public class QALoader extends AVLoaderStdBase<List<ParcelableQA>, AVObject, QALoader, SupportQALoader, QALoaderWrapper>
{
    public QALoader(Context context, QALoaderWrapper wrapper)
    { super(context, wrapper); }
}
