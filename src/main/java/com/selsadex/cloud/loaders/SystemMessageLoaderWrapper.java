/*
 * Builds and runs the query behind the system message loaders and maps each result row to a
 * ParcelableSystemMessage. createLoader or createSupportLoader first passes the Bundle to
 * processArgument. That method stores the mode in _mode and adds paging, filters, ordering and
 * includes to the query from getQuery(). When loadInBackground runs, it reads _mode:
 * MY_SYSTEM_MESSAGES goes through the getSystemMessages cloud function, whose map results are
 * rebuilt into AVObjects, and every other mode runs the query directly. The outcome is reported
 * through setSignal next to the returned list.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.cloud.objects.Question;
import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.parcelable.ParcelableSystemMessage.SystemMessageType;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SystemMessageLoaderWrapper extends AVLoaderWrapperBase<List<ParcelableSystemMessage>,AVObject, SystemMessageLoader, SupportSystemMessageLoader> {
  public SystemMessageLoaderWrapper(Context appContext) {
    super(appContext, "SystemMessage");
  }

  @Override
  public SystemMessageLoader createLoader(Bundle args) {
    // processArgument has to run before the loader is built, because loadInBackground relies on
    // the _mode and query constraints it sets up from args.
    processArgument(args);
    return new SystemMessageLoader(getContext(), this);
  }

  @Override
  public SupportSystemMessageLoader createSupportLoader(Bundle args) {
    // Same argument handling as createLoader, so both loader kinds work from the same mode and
    // query state.
    processArgument(args);
    return new SupportSystemMessageLoader(getContext(), this);
  }

  @Override
  List<ParcelableSystemMessage> loadInBackground() {
    AiLog.d(this, "Loading system messages...");

    try {
      AVQuery<AVObject> query = getQuery();
      // A null query means there is nothing to fetch. The result is an empty list with signal OK,
      // not a failure.
      if (query == null) {
        setSignal(CloudSignals.OK);
        return new ArrayList<ParcelableSystemMessage>(0);
      } else {
        List<AVObject> objects = null;
        // This mode skips query.find() and reuses only the query's skip and limit for the cloud
        // call. Each returned element is a map, rebuilt into an AVObject so the mapping loop below
        // treats both paths alike.
        if (_mode == Mode.MY_SYSTEM_MESSAGES) {
          List<Object> cloudFunctionRetObj = (List<Object>)AVCloud.callFunction("getSystemMessages", createGetSystemMessagesParams(query.getSkip(), query.getLimit()));
          objects = new ArrayList<AVObject>();
          for (Object retObj : cloudFunctionRetObj) {
            objects.add(createAVObjectFromMap(retObj));
          }
        } else {
          // All other modes run the query as processArgument left it. This includes a missing
          // mode, since Bundle.getInt then yields 0.
          objects = query.find();
        }

        ArrayList<ParcelableSystemMessage> results = new ArrayList<ParcelableSystemMessage>(objects.size());
        for (AVObject obj : objects) {
          // Each of the six user pointers (user, user1 to user5) is optional, and when one is
          // absent its id and name stay null. The name is lastName followed directly by firstName
          // with no separator, so "Smith" and "Ann" give "SmithAnn".
          AVUser user = obj.getAVUser("user");
          String userId = null;
          String userFullName = null;
          if (user != null) {
            userId = user.getObjectId();
            userFullName = user.getString("lastName") + user.getString("firstName");
          }

          AVUser user1 = obj.getAVUser("user1");
          String user1Id = null;
          String user1FullName = null;
          if (user1 != null) {
            user1Id = user1.getObjectId();
            user1FullName = user1.getString("lastName") + user1.getString("firstName");
          }

          AVUser user2 = obj.getAVUser("user2");
          String user2Id = null;
          String user2FullName = null;
          if (user2 != null) {
            user2Id = user2.getObjectId();
            user2FullName = user2.getString("lastName") + user2.getString("firstName");
          }

          AVUser user3 = obj.getAVUser("user3");
          String user3Id = null;
          String user3FullName = null;
          if (user3 != null) {
            user3Id = user3.getObjectId();
            user3FullName = user3.getString("lastName") + user3.getString("firstName");
          }

          AVUser user4 = obj.getAVUser("user4");
          String user4Id = null;
          String user4FullName = null;
          if (user4 != null) {
            user4Id = user4.getObjectId();
            user4FullName = user4.getString("lastName") + user4.getString("firstName");
          }

          AVUser user5 = obj.getAVUser("user5");
          String user5Id = null;
          String user5FullName = null;
          if (user5 != null) {
            user5Id = user5.getObjectId();
            user5FullName = user5.getString("lastName") + user5.getString("firstName");
          }

          // Any of these may be null. They can be read as full objects because include() requested
          // them, or because createAVObjectFromMap rebuilt them.
          AVObject question = obj.getAVObject("question");
          AVObject answer = obj.getAVObject("answer");
          AVObject answer2 = obj.getAVObject("answer2");
          AVObject answer3 = obj.getAVObject("answer3");
          AVObject comment = obj.getAVObject("comment");

          // These defaults (null, 0, false) are what the message carries when the row has no
          // question. The answer and comment blocks below follow the same rule.
          String questionId = null;
          String questionText = null;
          int questionReward = 0;
          boolean questionRewardClaimed = false;
          int questionFollowCount = 0;
          int answerCount = 0;
          if (question != null) {
            questionId = question.getObjectId();
            questionText = question.getString("text");
            questionReward = question.getInt("reward");
            questionRewardClaimed = question.getBoolean("claimed");
            questionFollowCount = question.getInt("followCount");
            answerCount = question.getInt("answerCount");
          }

          String answerId = null;
          String answerContent = null;
          int answerScore = 0;
          if (answer != null) {
            answerId = answer.getObjectId();
            answerContent = answer.getString("content");
            answerScore = answer.getInt("score");
          }

          String answer2Id = null;
          String answer2Content = null;
          int answer2Score = 0;
          if (answer2 != null) {
            answer2Id = answer2.getObjectId();
            answer2Content = answer2.getString("content");
            answer2Score = answer2.getInt("score");
          }

          String answer3Id = null;
          String answer3Content = null;
          int answer3Score = 0;
          if (answer3 != null) {
            answer3Id = answer3.getObjectId();
            answer3Content = answer3.getString("content");
            answer3Score = answer3.getInt("score");
          }

          String commentId = null;
          String commentContent = null;
          int commentType = 0;
          String commentTargetId = null;
          if (comment != null) {
            commentId = comment.getObjectId();
            commentContent = comment.getString("content");
            commentType = comment.getInt("type");
            // The target id comes from the pointer that matches the comment type: question, answer
            // or user. If the type matches none of these, or the matching pointer is missing,
            // commentTargetId stays null.
            if (commentType == Comment.CommentType.QUESTION_COMMENT.getValue()
              && comment.getAVObject("question") != null) {
              commentTargetId = comment.getAVObject("question").getObjectId();
            } else if (commentType == Comment.CommentType.ANSWER_COMMENT.getValue()
              && comment.getAVObject("answer") != null) {
              commentTargetId = comment.getAVObject("answer").getObjectId();
            } else if (commentType == Comment.CommentType.USER_COMMENT.getValue()
              && comment.getAVObject("user") != null) {
              commentTargetId = comment.getAVObject("user").getObjectId();
            }
          }

          // The arguments must follow the ParcelableSystemMessage constructor order exactly. The
          // timestamp passed is updatedAt, and the anonymity flags, reward, topics and detail come
          // straight from the message row.
          ParcelableSystemMessage parcelableSystemMessage = new ParcelableSystemMessage(obj.getObjectId()
            , obj.getUpdatedAt()
            , obj.getInt("type")
            , userId
            , userFullName
            , user1Id
            , user1FullName
            , obj.getBoolean("user1Anonymous")
            , user2Id
            , user2FullName
            , obj.getBoolean("user2Anonymous")
            , user3Id
            , user3FullName
            , obj.getBoolean("user3Anonymous")
            , user4Id
            , user4FullName
            , obj.getBoolean("user4Anonymous")
            , user5Id
            , user5FullName
            , obj.getBoolean("user5Anonymous")
            , questionId
            , questionText
            , questionReward
            , questionRewardClaimed
            , answerId
            , answerContent
            , answerScore
            , answer2Id
            , answer2Content
            , answer2Score
            , answer3Id
            , answer3Content
            , answer3Score
            , commentId
            , commentContent
            , commentType, commentTargetId
            , obj.getInt("reward")
            , getTopics(obj)
            , obj.getString("detail")
            , questionFollowCount
            , answerCount);
          results.add(parcelableSystemMessage);
        }

        setSignal(CloudSignals.OK);
        AiLog.d(this, "System message count: " + results.size());
        return results;
      }
    } catch (AVException e) {
      // An AVException from either the query or the cloud call is logged with the current paging
      // and reported as FAILURE. The method then returns null rather than an empty list.
      printErrorMessage(e, "loading system message, skipping " + getQuery().getSkip() + ", limiting" + getQuery().getLimit());
      setSignal(CloudSignals.FAILURE);
    }

    return null;
  }

  /**
   * Reads the "mode" int and the paging from args, then adds filters for that mode to the query.
   * MY_SYSTEM_MESSAGES and unknown values have no case here, so they keep only the paging. That
   * paging is all the cloud call in loadInBackground needs.
   */
  private void processArgument(Bundle args) {
    AVQuery<AVObject> query = getQuery();

    _mode = args.getInt("mode");
    AiLog.d(this, "processArgument() - mode: " + _mode);

    // Paging is applied before the switch, so it holds for every mode, including those the switch
    // does not handle.
    applyLimitSkip(args);

    switch (_mode) {
      // Matches messages where the given user is user1, limited to five activity types. Messages
      // where user1 acted anonymously are left out, and the newest created come first. The AVUser
      // here carries only an object id, which is enough to act as a pointer in the filter.
      case Mode.USER_NEWSFEED: {
        String user1Id = args.getString("user1Id");
        AVUser user1 = new AVUser();
        user1.setObjectId(user1Id);
        query.whereEqualTo("user1", user1);
        ArrayList<Integer> userNewsfeedSystemMessageTypes = new ArrayList<>();
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_FOLLOW_QUESTION);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_LIKE_ANSWER);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_ANSWER);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_QUESTION);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_RECEIVE_REWARD);
        query.whereContainedIn("type", userNewsfeedSystemMessageTypes);
        query.whereEqualTo("user1Anonymous", false);
        query.orderByDescending("createdAt");
        include(query);
        break;
      }
      // Same filters as USER_NEWSFEED, except user1 may be any followee. Each id in "followees"
      // becomes an AVUser pointer that carries only the id.
      case Mode.FOLLOWED_USER: {
        ArrayList<String> followees = args.getStringArrayList("followees");
        ArrayList<AVUser> user1List = new ArrayList<>();
        for (String followee : followees) {
          AVUser user1 = new AVUser();
          user1.setObjectId(followee);
          user1List.add(user1);
        }
        query.whereContainedIn("user1", user1List);
        ArrayList<Integer> userNewsfeedSystemMessageTypes = new ArrayList<>();
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_FOLLOW_QUESTION);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_LIKE_ANSWER);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_ANSWER);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_QUESTION);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_RECEIVE_REWARD);
        query.whereContainedIn("type", userNewsfeedSystemMessageTypes);
        query.whereEqualTo("user1Anonymous", false);
        query.orderByDescending("createdAt");
        include(query);
        break;
      }
      // Matches messages pointing at any of the followed questions, limited to two types: reward
      // added and consolidated new Q&A. Results are ordered by updatedAt, unlike the two user
      // modes. Each question is a pointer that carries only its id.
      case Mode.FOLLOWED_QUESTIONS: {
        ArrayList<String> followedQuestions = args.getStringArrayList("followedQuestions");
        ArrayList<AVObject> questionList = new ArrayList<>();
        for (String questionId : followedQuestions) {
          Question question = new Question();
          question.setObjectId(questionId);
          questionList.add(question);
        }
        query.whereContainedIn("question", questionList);
        ArrayList<Integer> userNewsfeedSystemMessageTypes = new ArrayList<>();
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_REWARD_ADDED);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_NEW_QA);
        query.whereContainedIn("type", userNewsfeedSystemMessageTypes);
        query.orderByDescending("updatedAt");
        include(query);
        break;
      }
      // The followed topic strings are used as they are against the topics field, with no
      // anonymity filter. The types and the updatedAt ordering are the same as in
      // FOLLOWED_QUESTIONS.
      case Mode.FOLLOWED_TOPICS: {
        ArrayList<String> followedTopics = args.getStringArrayList("followedTopics");
        query.whereContainedIn("topics", followedTopics);
        ArrayList<Integer> userNewsfeedSystemMessageTypes = new ArrayList<>();
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_NEW_QA);
        userNewsfeedSystemMessageTypes.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_REWARD_ADDED);
        query.whereContainedIn("type", userNewsfeedSystemMessageTypes);
        query.orderByDescending("updatedAt");
        include(query);
        break;
      }
    }
  }

  /**
   * Asks the server to return the pointed-to users, the question with its tags, the answers and
   * the comment as full objects. Without this they come back as bare pointers, and reads such as
   * getString("text") on the question find no data. The field set matches the fields read in
   * loadInBackground.
   */
  private void include(AVQuery<AVObject> query) {
    query.include("user");
    query.include("user1");
    query.include("user2");
    query.include("user3");
    query.include("user4");
    query.include("user5");
    query.include("question");
    query.include("question.tags");
    query.include("answer");
    query.include("answer2");
    query.include("answer3");
    query.include("comment");
  }

  /**
   * Turns the topics JSON array into strings. A missing array gives an empty list and null entries
   * are skipped. The first entry that fails to read or cast to String is logged and ends the scan,
   * keeping what was collected before it: ["a", null, 5, "b"] gives ["a"].
   */
  private ArrayList<String> getTopics(AVObject obj) {
    ArrayList<String> tags;
    JSONArray jTags  = obj.getJSONArray("topics");
    if (jTags != null) {
      int c = jTags.length();
      tags = new ArrayList<String>(c);
      for (int i = 0; i < c; ++i) {
        try {
          if (!jTags.isNull(i)) {
            tags.add((String) jTags.get(i));
          }
        } catch (JSONException ex) {
          AiLog.e(this, "Error: " + ex.getLocalizedMessage());
          break;
        } catch (Exception ex) {
          AiLog.e(this, "Error: " + ex.getLocalizedMessage());
          break;
        }
      }
    } else {
      tags = new ArrayList<String>(0);
    }

    return tags;
  }

  /**
   * Values for the "mode" argument. processArgument handles the first four, and loadInBackground
   * treats only MY_SYSTEM_MESSAGES specially.
   */
  public static class Mode {
    public static final int USER_NEWSFEED = 501;
    public static final int FOLLOWED_USER = 502;
    public static final int FOLLOWED_QUESTIONS = 503;
    public static final int FOLLOWED_TOPICS = 504;
    public static final int MY_SYSTEM_MESSAGES = 505;
  }

  /**
   * Builds the parameters for the getSystemMessages cloud function: the query's skip and limit
   * plus a fixed list of eight message types.
   */
  private HashMap<String, Object> createGetSystemMessagesParams(int skip, int limit) {
    HashMap<String, Object> cloudFunctionParams = new HashMap<>();
    cloudFunctionParams.put("skip", skip);
    cloudFunctionParams.put("limit", limit);
    ArrayList<Integer> types = new ArrayList<>();
    types.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_COMMENT_QUESTION);
    types.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_ANSWER_INVITATION);
    types.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_NEW_ANSWER);
    types.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_LIKE_ANSWER);
    types.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_COMMENT_ANSWER);
    types.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_REPLY_COMMENT);
    types.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_CONSOLIDATED_FOLLOW_USER);
    types.add(SystemMessageType.SYSTEM_MESSAGE_TYPE_REPORT);
    cloudFunctionParams.put("types", types);
    return cloudFunctionParams;
  }

  /**
   * The cloud function returns plain maps, and nested pointer fields arrive as maps too. Each
   * listed pointer field that is present is replaced by a typed AVUser or AVObject filled from its
   * map. That lets getAVUser and getAVObject in loadInBackground read it as they would a query
   * result. Other fields keep their raw values.
   */
  @SuppressWarnings("unchecked")
  private AVObject createAVObjectFromMap(Object map) {
    AVObject avObj = new AVObject("SystemMessage");
    AVUtils.copyPropertiesFromMapToAVObject( (Map<String, Object>)map, avObj);
    if (avObj.get("user") != null) {
      AVUser userObj = new AVUser();
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("user"), userObj);
      avObj.put("user", userObj);
    }
    if (avObj.get("user1") != null) {
      AVUser userObj = new AVUser();
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("user1"), userObj);
      avObj.put("user1", userObj);
    }
    if (avObj.get("user2") != null) {
      AVUser userObj = new AVUser();
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("user2"), userObj);
      avObj.put("user2", userObj);
    }
    if (avObj.get("user3") != null) {
      AVUser userObj = new AVUser();
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("user3"), userObj);
      avObj.put("user3", userObj);
    }
    if (avObj.get("user4") != null) {
      AVUser userObj = new AVUser();
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("user4"), userObj);
      avObj.put("user4", userObj);
    }
    if (avObj.get("user5") != null) {
      AVUser userObj = new AVUser();
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("user5"), userObj);
      avObj.put("user5", userObj);
    }
    if (avObj.get("question") != null) {
      AVObject questionObj = new AVObject("Question");
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("question"), questionObj);
      avObj.put("question", questionObj);
    }
    if (avObj.get("answer") != null) {
      AVObject answerObj = new AVObject("Answer");
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("answer"), answerObj);
      avObj.put("answer", answerObj);
    }
    if (avObj.get("answer2") != null) {
      AVObject answerObj = new AVObject("Answer");
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("answer2"), answerObj);
      avObj.put("answer2", answerObj);
    }
    if (avObj.get("answer3") != null) {
      AVObject answerObj = new AVObject("Answer");
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("answer3"), answerObj);
      avObj.put("answer3", answerObj);
    }
    if (avObj.get("comment") != null) {
      AVObject commentObj = new AVObject("Comment");
      AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>)avObj.get("comment"), commentObj);
      avObj.put("comment", commentObj);
    }
    return avObj;
  }

  /**
   * processArgument sets this each time a loader is created, and loadInBackground reads it. Both
   * loader kinds share this wrapper, so the value set by the most recent processArgument call is
   * the one in effect.
   */
  private int _mode;
}
