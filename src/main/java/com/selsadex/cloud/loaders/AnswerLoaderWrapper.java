/*
 * Loads the answers of one question, best-scored first, for either loader kind. createLoader and
 * createSupportLoader first shape the shared query from the Bundle and store the mode, and
 * loadInBackground later runs it synchronously, converts each Answer to a ParcelableAnswer and
 * records the signal.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Answer;
import com.selsadex.cloud.objects.Question;
import com.selsadex.parcelable.ParcelableAnswer;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;

import java.util.ArrayList;
import java.util.List;

public class AnswerLoaderWrapper
extends AVLoaderWrapperBase<List<ParcelableAnswer>, Answer, AnswerLoader, SupportAnswerLoader>{
	public AnswerLoaderWrapper(Context context) {
        super(context, "Answer");
	}

	public static class Mode {
		/**
		 * Loader id 500 selects this mode, since the base listener stores the id under "mode".
		 */
		public static final int DEFAULT = 500;
    }

    private int _mode;
	private void processArgument(Bundle args) {
		int mode = args.getInt("mode");
		_mode = mode;
		AVQuery<Answer> query = getQuery();

		// include foreign key if any
		query.include("question");
		query.include("user");

		switch (mode) {
			case Mode.DEFAULT:
				// For example mode 500, qid "q1" and limit 10 query at most ten answers whose
				// question pointer equals q1, ordered by score descending.
				String qid = args.getString("qid");
				Question q = new Question(qid);
				applyLimitSkip(args);
				query.whereEqualTo("question", q);
				query.orderByDescending("score");
				break;
			default:
				break;
		}
	}

    @Override
    List<ParcelableAnswer> loadInBackground() {
        try {
            AVQuery<Answer> query = getQuery();
			List<ParcelableAnswer> results;

            switch (_mode) {
				case Mode.DEFAULT:
                    List<Answer> answers = query.find();
					results = new ArrayList<>(answers.size());
					for(Answer a : answers) {
						results.add(a.toParcelable());
					}
                    setSignal(CloudSignals.OK);
					break;
				default:
					// Unknown modes yield an empty list and still report OK.
					setSignal(CloudSignals.OK);
					results = new ArrayList<>(0);
					break;
            }

            return results;
        }
        catch(AVException e){
            printErrorMessage(e, "loading answers in mode "+_mode);
            setSignal(CloudSignals.FAILURE);
        }

        // Failure returns null, which the loaders treat as nothing cached.
        return null;
    }

	@Override
	public AnswerLoader createLoader(Bundle args) {
		// Must run before the loader exists, since loadInBackground reads the mode it stores.
		processArgument(args);
		return new AnswerLoader(getContext(), this);
	}

	@Override
	public SupportAnswerLoader createSupportLoader(Bundle args) {
		processArgument(args);
		return new SupportAnswerLoader(getContext(), this);
	}

}
