/*
 * Framework-loader variant for question lists; AVLoaderStdBase does the work with a
 * QuestionLoaderWrapper, and QuestionLoaderListener reads its signal after a load.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.parcelable.ParcelableQuestion;
import com.avos.avoscloud.AVObject;

import java.util.List;

public final class QuestionLoader extends AVLoaderStdBase<List<ParcelableQuestion>, AVObject, QuestionLoader,
        SupportQuestionLoader, QuestionLoaderWrapper>
{
    public QuestionLoader(Context context, QuestionLoaderWrapper wrapper)
    { super(context, wrapper); }
}
