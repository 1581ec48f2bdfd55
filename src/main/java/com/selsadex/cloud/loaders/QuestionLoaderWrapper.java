/*
 * Loads lists of questions from the cloud in several modes and converts them with
 * Question.toParcelable. processArgument is called from createLoader or createSupportLoader. It
 * installs a Question or QuestionFollower query, applies limit and skip, and adds filters,
 * includes and ordering that depend on the mode. loadInBackground then runs the query and reports
 * through setSignal. The mode stays in a field because followed-by-user results are follower
 * records whose question must be unwrapped.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Question;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class QuestionLoaderWrapper extends AVLoaderWrapperBase<List<ParcelableQuestion>, AVObject, QuestionLoader, SupportQuestionLoader>
{
    /**
     * Passed under "mode"; Bundle.getInt returns 0 when the key is absent, which matches none of
     * these, so a plain Question query gets only limit and skip.
     */
    public static class Mode
    {
        public static final int DEFAULT = 300;
        public static final int BY_TOPIC = 301;
        public static final int BY_USER = 302;
        public static final int SEARCH = 303;
        public static final int SEARCH_EMPTY = 304;
        public static final int FOLLOWED_BY_USER = 305;
    }

    /**
     * Passed under "order" and defaulting to NEWEST; applyOrdering ignores any other value.
     */
    public static class Order
    {
        public static final int NEWEST = 0;
        public static final int HOTTEST = 1;
        public static final int EDITORS_CHOICE = 2;
    }
    
    public QuestionLoaderWrapper(Context appContext)
    {
        // No query at construction; processArgument installs one each time a loader is created.
        super(appContext, null);
    }
    
    private int _mode;

    private void processArgument(Bundle args)
    {   	
    	/*
    	Arguments:
    	1-  Int Order
    	2-  Int Limit
    	3-  Int Mode
    	4-  String Keywords (Optional)
    	5- String Topic (Optional)
    	6- String UID (Optional)
        7- Boolean SkipAnonymous (Optional)
    	*/
        
        int mode = args.getInt("mode");
        _mode = mode;

        switch(mode)
        {
        	case Mode.FOLLOWED_BY_USER:
        		setQuery(AVQuery.getQuery("QuestionFollower"));
        		break;
        		
        	default:
        		setQuery(AVQuery.getQuery("Question"));
        		break;
        	
        }
        
        AVQuery<AVObject> query = getQuery();
        int order = args.getInt("order", Order.NEWEST);
        // Applied to whichever query was just installed, before any constraints that depend on the
        // mode.
        applyLimitSkip(args);

        switch(mode)
        {
        	case Mode.DEFAULT:
            {
                // Values: 0 - Newest; 1 - Hottest; 2 - Editors' choice
                applyOrdering(order, query);
                includeTopAnswers(query);
            }
            break;

            case Mode.BY_TOPIC:
            {
                String topic = args.getString("title");

                applyOrdering(order, query);
                includeTopAnswers(query);
                // Filters on the tags field using the value of the "title" argument, not a "topic"
                // key.
                query.whereEqualTo("tags", topic);
            }
            break;

            case Mode.BY_USER:
            {
                // get questions by user
                String uid = args.getString("uid");
                // Anonymous questions are skipped by default here, the reverse of the default in
                // QALoaderWrapper.
                boolean skipAnonymous = args.getBoolean("skipAnonymous", true);
                if(skipAnonymous) query.whereNotEqualTo("anonymous", true);

                AVUser user = new AVUser();
                user.setObjectId(uid);
                query.whereEqualTo("user", user);

                applyOrdering(order, query);
            }
            break;

            case Mode.SEARCH:
            {
                prepareSearchQuery(mode, args);
            }
            break;

            case Mode.SEARCH_EMPTY:
            {
                prepareSearchQuery(mode, args);
            }
            break;

            case Mode.FOLLOWED_BY_USER:
            {
                // Filters follower records by user and includes the question pointer, which
                // loadInBackground unwraps; no ordering is applied.
                String uid = args.getString("uid");

                AVUser user = new AVUser();
                user.setObjectId(uid);
                query.whereEqualTo("user", user);
                query.include("question");
            }
            break;
        }
    }

    /**
     * Without keywords, SEARCH falls back to all questions ordered as HOTTEST, while SEARCH_EMPTY
     * clears the query, which loadInBackground turns into an empty OK result. With keywords such
     * as "cat|dog", the text must match that regular expression without regard to case through the
     * "i" option, again ordered as HOTTEST.
     */
    private void prepareSearchQuery(int mode, Bundle args)
    {
        String keywordRegex = args.getString("keywords");

        if(keywordRegex == null || keywordRegex.isEmpty())
        {
            // Does not perform the actual searching operation because the query does not have the keywords query
            if(mode == Mode.SEARCH)    applyOrdering(Order.HOTTEST, getQuery());
            else    setQuery(null);
        }
        else
        {
            AVQuery<AVObject> query = getQuery();
            applyOrdering(Order.HOTTEST, query);
            query.whereMatches("text", keywordRegex, "i");
        }
    }

    @Override
    public QuestionLoader createLoader(Bundle args)
    {
        processArgument(args);
        return new QuestionLoader(getContext(), this);
    }

    @Override
    public SupportQuestionLoader createSupportLoader(Bundle args)
    {
        processArgument(args);
        return new SupportQuestionLoader(getContext(), this);
    }
    
    @Override
    List<ParcelableQuestion> loadInBackground()
    {
        AiLog.d(this, "Loading questions...");

        List<ParcelableQuestion> results;
        try
        {
            AVQuery<AVObject> query = getQuery();

            // A query cleared by a SEARCH_EMPTY search with no keywords lands here and gives an
            // empty list with signal OK.
            if(query == null)
            {
                results = new ArrayList<>(0);
                setSignal(CloudSignals.OK);
            }
            else
            {
                List<AVObject> questions = query.find();
                results = new ArrayList<>(questions.size());

                for(AVObject obj : questions)
                {
                    // Follower records carry the question in their "question" field; other modes
                    // return Question objects directly.
                    if(_mode == Mode.FOLLOWED_BY_USER)
                    {
                        Question q = (Question)obj.getAVObject("question");
                        results.add(q.toParcelable());
                    }
                    else
                    {
                        Question q = (Question)obj;
                        results.add(q.toParcelable());
                    }
                }

                setSignal(CloudSignals.OK);
                AiLog.d(this, "Question count: " + results.size());
            }
        }
        catch (AVException ave)
        {
            printErrorMessage(ave, "loading questions, skipping " + getQuery().getSkip() + ", limiting" + getQuery().getLimit());
            // Null on failure sets it apart from the empty list of a cleared search.
            results = null;
            setSignal(CloudSignals.FAILURE);
        }

        return results;
    }
	
    /**
     * Includes the three top-answer pointers so they arrive with each question; only DEFAULT and
     * BY_TOPIC use it.
     */
    private static void includeTopAnswers(AVQuery<AVObject> query)
    {
    	query.include("topAnswer1");
    	query.include("topAnswer2");
    	query.include("topAnswer3");
    }
    
    /**
     * HOTTEST sorts by followCount and breaks ties by newest. EDITORS_CHOICE keeps only questions
     * with an editorsChoiceScore above 0, highest first, with ties newest first; for example,
     * scores 5, 0 and 3 give the questions scored 5 then 3.
     */
    private static void applyOrdering(int order, AVQuery<AVObject> query)
    {
        switch(order)
        {
            case Order.NEWEST:
                query.orderByDescending("createdAt");
                break;
                
            case Order.HOTTEST:
                query.orderByDescending("followCount");
                query.addDescendingOrder("createdAt");
                break;

            case Order.EDITORS_CHOICE:
                query.whereExists("editorsChoiceScore");
                query.whereGreaterThan("editorsChoiceScore", 0);
                query.orderByDescending("editorsChoiceScore");
                query.addDescendingOrder("createdAt");
                break;
                
        }
    }
}
