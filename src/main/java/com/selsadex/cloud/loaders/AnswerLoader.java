/*
 * Framework loader for lists of ParcelableAnswer, with all loading, caching and signal handling
 * done by AnswerLoaderWrapper through AVLoaderStdBase.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.cloud.objects.Answer;
import com.selsadex.parcelable.ParcelableAnswer;

import java.util.List;

public class AnswerLoader extends AVLoaderStdBase<List<ParcelableAnswer>, Answer, AnswerLoader, SupportAnswerLoader, AnswerLoaderWrapper> {

	public AnswerLoader(Context context, AnswerLoaderWrapper wrapper) {
        super(context, wrapper);
	}
}
