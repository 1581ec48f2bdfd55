/*
 * Base for loader listeners over result type D. It holds the application context and the
 * RetrieveParam of the latest request, and offers bundle builders that write the paging keys plus
 * one mode-specific key for the wrappers to read. Every builder goes through buildArgs, which also
 * stores the param, so getRetrieveParam reflects the last bundle built. Subclasses supply the
 * framework and support-library callbacks; reset handling does nothing in either.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class TypedBaseLoaderListener<D> {
	/**
	 * Replaced by every buildArgs call, including with null.
	 */
	private RetrieveParam _param;
	protected final Context CONTEXT;

	protected TypedBaseLoaderListener(Context appContext) {
		CONTEXT = appContext;
	}

	public void setRetrieveParam(RetrieveParam param) {
		_param = param;
	}

	protected RetrieveParam getRetrieveParam() {
		return _param;
	}

	/**
	 * A null args gets a fresh Bundle; otherwise keys are added to the caller's bundle. skip is 0
	 * for a null param, and limit is pageSize as given.
	 */
	public Bundle buildArgs(Bundle args, RetrieveParam param, int pageSize) {
		if (args == null) {
			args = new Bundle();
		}

		setRetrieveParam(param);
		args.putInt("skip", (param == null) ? 0 : param.getSkip());
		args.putInt("limit", pageSize);

		return args;
	}

	public Bundle buildArgsSearch(Bundle args, RetrieveParam param, int pageSize, String keywordRegex) {
		Bundle bundle = buildArgs(args, param, pageSize);
		bundle.putString("keywords", keywordRegex);
		return bundle;
	}

	public Bundle buildArgsLoadAnswers(Bundle args, RetrieveParam param, int pageSize, String qid) {
		Bundle bundle = buildArgs(args, param, pageSize);
		bundle.putString("qid", qid);
		return bundle;
	}

	/**
	 * The question id goes under "id", the key UserLoaderWrapper reads for its relation and
	 * invitation queries.
	 */
	public Bundle buildArgsExistingInvites(Bundle args, RetrieveParam param, int pageSize, String qid) {
		Bundle bundle = buildArgs(args, param, pageSize);
		bundle.putString("id", qid);
		return bundle;
	}

	public Bundle buildArgsAccurateTopic(Bundle args, RetrieveParam param, int pageSize, String tid) {
		Bundle bundle = buildArgs(args, param, pageSize);
		bundle.putString("tid", tid);
		return bundle;
	}

	/**
	 * Titles are quoted, anchored and joined into a regex alternation, e.g. ["A","B"] ->
	 * "^\QA\E$|^\QB\E$", and matched against whole
	 * topic titles. The list must be non-empty, or deleteCharAt(-1) throws. The null param clears
	 * the stored RetrieveParam and makes skip 0.
	 */
	public Bundle buildArgsFromTopicTitles(Bundle args, int pageSize, ArrayList<String> titles) {
		Bundle bundle = buildArgs(args, null, pageSize);
		final StringBuilder builder = new StringBuilder(100);

		for (final String t : titles) {
			builder.append('^').append(Pattern.quote(t)).append("$|");
		}
		// Drops the trailing '|' left after the last title.
		builder.deleteCharAt(builder.length() - 1);
		bundle.putString("titles", builder.toString());

		return bundle;
	}

	public Bundle buildArgsAccurateTopicByTitle(Bundle args, RetrieveParam param, int pageSize, String topicTitle) {
		Bundle bundle = buildArgs(args, param, pageSize);
		bundle.putString("title", topicTitle);
		return bundle;
	}

	/**
	 * Reset is a no-op, so subclasses only need to handle finished loads.
	 */
	public abstract class TypedCallbacks implements android.app.LoaderManager.LoaderCallbacks<D> {
		public void onLoaderReset(android.content.Loader<D> loader) {
		}
	}

	public abstract class TypedSupportCallbacks implements LoaderManager.LoaderCallbacks<D> {
		public void onLoaderReset(Loader<D> loader) {
		}
	}

	public abstract TypedCallbacks createCallbacks();

	public abstract TypedSupportCallbacks createSupportCallbacks();
}
