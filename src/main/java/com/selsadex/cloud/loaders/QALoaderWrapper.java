/*
 * Loads answers together with their questions and pairs them as ParcelableQA. processArguments
 * runs from createLoader or createSupportLoader, records the mode and sets up the query.
 * loadInBackground later reads that mode to choose between listing one user's answers and fetching
 * a single answer by id. The mode and answer id stay in fields between the two calls, so a loader
 * must be created before it loads.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Answer;
import com.selsadex.cloud.objects.Question;
import com.selsadex.parcelable.ParcelableQA;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class QALoaderWrapper extends AVLoaderWrapperBase<List<ParcelableQA>, AVObject, QALoader, SupportQALoader>
{
    /**
     * Values passed under the "mode" key; a missing key means USER.
     */
    public static class Mode
    {
        public static final int ACCURATE = 601;
        public static final int USER = 600;
    }

    public QALoaderWrapper(Context context)
    {
        // No query is given here; processArguments installs one for each loader.
        super(context, null);
    }

    private int _mode;
    /**
     * Object id of the answer to fetch in ACCURATE mode, taken from the "aid" argument.
     */
    private String _aid;

    private void processArguments(Bundle args)
    {
        int mode = args.getInt("mode", Mode.USER);
        _mode = mode;
        AiLog.d(this, "Mode: " + mode);

        switch(mode)
        {
            case Mode.ACCURATE:
                // Both known modes start from a new Answer query, so the constraints below go onto
                // a new query object.
                setQuery(AVQuery.getQuery("Answer"));
                break;

            case Mode.USER:
                setQuery(AVQuery.getQuery("Answer"));
                break;

            default:
                break;
        }

        AVQuery<AVObject> query = getQuery();

        switch(mode)
        {
            case Mode.ACCURATE:
                _aid = args.getString("aid");
                query.include("user");
                query.include("question");
                break;

            case Mode.USER:
                applyLimitSkip(args);

                boolean skipAnonymous = args.getBoolean("skipAnonymous", false);
                // skipAnonymous defaults to false here, so anonymous answers are listed unless the
                // caller opts out.
                if(skipAnonymous)   query.whereNotEqualTo("anonymous", true);

                // A user holding only the uid serves as the pointer value for matching answers by
                // their author.
                AVUser user = new AVUser();
                user.setObjectId(args.getString("uid"));
                query.whereEqualTo("user", user);
                query.include("user");
                query.include("question");
                query.orderByDescending("createdAt");
                break;
        }
    }

    @Override
    List<ParcelableQA> loadInBackground()
    {
        AVQuery<AVObject> query = getQuery();

        try
        {
            switch(_mode)
            {
                case Mode.USER:
                {
                    List<AVObject> results = query.find();
                    ArrayList<ParcelableQA> pairs = new ArrayList<>(results.size());

                    for(AVObject avObject : results)
                    {
                        Answer a = (Answer)avObject;
                        Question q = a.getQuestion();

                        // Answers whose question is null are dropped, so the list can be shorter
                        // than the limit; for example, 10 answers with 2 missing questions give 8
                        // pairs with signal OK.
                        if(q == null)   continue;
                        else
                        {
                            pairs.add(new ParcelableQA(q.toParcelable(), a.toParcelable()));
                        }
                    }

                    AiLog.d(this, "Result count: " + pairs.size());
                    setSignal(CloudSignals.OK);
                    return pairs;
                }

                case Mode.ACCURATE:
                {
                    // A missing id comes back as an AVException with code OBJECT_NOT_FOUND, which
                    // the catch below reports as NO_SUCH_OBJECT.
                    AVObject avObject = query.get(_aid);
                    ArrayList<ParcelableQA> pairs = new ArrayList<>(1);

                    Answer a = (Answer)avObject;
                    Question q = a.getQuestion();

                    // Unlike USER mode, a missing question makes the single-answer fetch fail.
                    if(q == null)
                    {
                        setSignal(CloudSignals.FAILURE);
                        return null;
                    }

                    pairs.add(new ParcelableQA(q.toParcelable(), a.toParcelable()));

                    setSignal(CloudSignals.OK);
                    AiLog.d(this, "Result count: " + pairs.size());
                    return pairs;
                }
            }
        }
        catch (AVException ave)
        {
            if(ave.getCode() == AVException.OBJECT_NOT_FOUND)
            {
                setSignal(CloudSignals.NO_SUCH_OBJECT);
                return null;
            }

            printErrorMessage(ave, "loading question answer pairs.");
            setSignal(CloudSignals.FAILURE);
            return null;
        }

        // Reached only when _mode matches neither known mode.
        setSignal(CloudSignals.FAILURE);
        return null;
    }

    @Override
    public QALoader createLoader(Bundle args)
    {
        processArguments(args);
        return new QALoader(getContext(), this);
    }

    @Override
    public SupportQALoader createSupportLoader(Bundle args)
    {
        processArguments(args);
        return new SupportQALoader(getContext(), this);
    }
}
