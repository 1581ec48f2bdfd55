/*
 * Wraps a comment on a question, an answer or a user, with its kind stored as an integer that
 * CommentType maps to and from. Each pointer getter (writer, question, answer, user, mention)
 * catches read failures, logs them and returns null. toParcelable combines the comment with the
 * names and picture of its writer and the optional mentioned user into a ParcelableComment.
 */
package com.selsadex.cloud.objects;

import com.selsadex.parcelable.ParcelableComment;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

@AVClassName("Comment")
public class Comment extends AVObject {
    /**
     * Returns null when the stored integer matches no CommentType constant.
     */
    public CommentType getCommentType() {
        return CommentType.fromInt(getInt("type"));
    }

    public AVUser getWriter() {
        AVUser writer = null;
        try {
            writer = getAVUser("writer");
        } catch (Exception ex) {
            AiLog.wtf(this, "Unable to get writer! " + ex.getLocalizedMessage());
        }
        return writer;
    }

    public String getContent() {
        return getString("content");
    }

    public Question getQuestion() {
        Question question = null;
        try {
            question = getAVObject("question", Question.class);
        } catch (Exception e) {
            AiLog.e(this, e.getLocalizedMessage());
        }
        return question;
    }

    public Answer getAnswer() {
        Answer answer = null;
        try {
            answer = getAVObject("answer", Answer.class);
        } catch (Exception e) {
            AiLog.e(this, e.getLocalizedMessage());
        }
        return answer;
    }

    public AVUser getUser() {
        AVUser user = null;
        try {
            user = getAVUser("user");
        } catch (Exception ex) {
            AiLog.wtf(this, "Unable to get user! " + ex.getLocalizedMessage());
        }
        return user;
    }

    public AVUser getMention() {
        AVUser mention = null;
        try {
            mention = getAVUser("mention");
        } catch (Exception ex) {
            AiLog.wtf(this, "Unable to get mention! " + ex.getLocalizedMessage());
        }
        return mention;
    }

    public boolean isAnonymous() {
        return getBoolean("anonymous");
    }

    public int getLikeCount() {
        return getInt("likeCount");
    }

    /**
     * Stores the integer code rather than the enum name, so getCommentType can map it back through
     * fromInt; passing a null type throws here.
     */
    public void setCommentType(CommentType commentType) {
        put("type", commentType.getValue());
    }

    public void setWriter(AVUser writer) {
        put("writer", writer);
    }

    public void setContent(String content) {
        put("content", content);
    }

    public void setQuestion(Question q) {
        put("question", q);
    }

    public void setAnswer(Answer ans) {
        put("answer", ans);
    }

    public void setUser(AVUser user) {
        put("user", user);
    }

    public void setMention(AVUser mention) {
        put("mention", mention);
    }

    public void setAnonymous(boolean anonymous) {
        put("anonymous", anonymous);
    }

    public ParcelableComment toParcelable() {
        // The writer must be present, because its fields are read below without a null check.
        AVUser cUser = getWriter();
        // Builds the writer's full name as last name then first name with no separator, the same
        // order as AiUser.getFullName.
        String cUser_fullName = cUser.getString("lastName") + cUser.getString("firstName");
        String uid = cUser.getObjectId();
        String profile_pic_url = "";
        if (cUser.getAVFile("profilePic") != null) {
            profile_pic_url = cUser.getAVFile("profilePic").getUrl();
        }
        AVUser mentionUser = getMention();
        // Stays null when nobody is mentioned, whereas a missing writer picture gives an empty URL
        // instead.
        String mention_fullname = null;
        if (mentionUser != null) {
            mention_fullname = mentionUser.getString("lastName") + mentionUser.getString("firstName");
        }

        return new ParcelableComment(getObjectId(), getContent(), getCreatedAt(), uid,
                cUser_fullName, profile_pic_url, mention_fullname, isAnonymous());
    }

    public enum CommentType {
        QUESTION_COMMENT(0),
        ANSWER_COMMENT(1),
        USER_COMMENT(2);

        private final int value;

        CommentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CommentType fromInt(int value) {
            for (CommentType ct : CommentType.values()) {
                if (ct.getValue() == value) return ct;
            }
            return null;
        }
    }
}
