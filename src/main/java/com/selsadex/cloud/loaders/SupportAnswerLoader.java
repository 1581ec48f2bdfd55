/*
 * Support-library loader for answer lists, typed on Answer rather than AVObject; AVLoaderV4Base
 * does the loading with an AnswerLoaderWrapper.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.cloud.objects.Answer;
import com.selsadex.parcelable.ParcelableAnswer;

import java.util.List;

public class SupportAnswerLoader extends AVLoaderV4Base<List<ParcelableAnswer>, Answer, AnswerLoader,
        SupportAnswerLoader, AnswerLoaderWrapper>
{
    public SupportAnswerLoader(Context context, AnswerLoaderWrapper wrapper)
    {
        super(context, wrapper);
    }
}
