/*
 * Support-library counterpart of QuestionLoader, created by
 * QuestionLoaderWrapper.createSupportLoader; QuestionLoaderListener casts to it to read the
 * signal.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableQuestion;
import com.avos.avoscloud.AVObject;

import java.util.List;

public final class SupportQuestionLoader extends  AVLoaderV4Base<List<ParcelableQuestion>, AVObject,
        QuestionLoader, SupportQuestionLoader, QuestionLoaderWrapper>
{
    public SupportQuestionLoader(Context context, QuestionLoaderWrapper wrapper)
    { super(context, wrapper); }
}
