/*
 * Wraps a stored answer: its content, score, counters, winner and anonymous flags, and pointers to
 * its question and author. toParcelable flattens the answer and its author's name, description and
 * picture into a ParcelableAnswer, using empty strings when the user, description or picture is
 * missing, while toParcelableLite keeps only id, content and score. Setters and the increment
 * methods only change the local object, and the counters change by relative increments rather than
 * by writing a computed total.
 */
package com.selsadex.cloud.objects;

import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableAnswerLite;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import java.util.Date;

@AVClassName("Answer")
public final class Answer extends AVObject {
    public Answer() {

    }

    /**
     * Creates a reference by id only; the other fields stay unset until the answer is fetched.
     */
    public Answer(String aid) {
        this();
        setObjectId(aid);
    }

    public ParcelableAnswer toParcelable() {
        String uid = "", uName = "", uDesc = "", uThumb = "";
        AVUser user = getUser();
        if (user != null) {
            uid = getUser().getObjectId();
            uName = user.getString("fullName");
            if (user.getString("shortDescription") != null) {
                uDesc = user.getString("shortDescription");
            }
            if (user.getAVFile("profilePic") != null) {
                uThumb = user.getAVFile("profilePic").getUrl();
            }
        }
        // Unlike the author fields, the question id stays null rather than empty when no question
        // is linked.
        String qid = null;
        if (getQuestion() != null) {
            qid = getQuestion().getObjectId();
        }
        return new ParcelableAnswer(uid, getObjectId(), qid, getContent(),
                getScore(), getViewCount(), getCommentCount(), isWinner(),
                getCreatedAt(), getContentUpdatedAt(), isAnonymous(),
                uName, uDesc, uThumb);
    }

    public ParcelableAnswerLite toParcelableLite() {
        return new ParcelableAnswerLite(getObjectId(), getContent(), getScore());
    }

    /**
     * Turns a missing content field into the empty string, so callers never get null.
     */
    public String getContent() {
        String ret = getString("content");
        if (ret == null) ret = "";
        return ret;
    }

    /**
     * Any failure converting the pointer is logged and yields null.
     */
    public Question getQuestion() {
        Question question = null;
        try {
            question = getAVObject("question", Question.class);
        } catch (Exception e) {
            AiLog.e(this, e.getLocalizedMessage());
        }
        return question;
    }

    public void setQuestion(Question question) {
        put("question", question);
    }

    /**
     * Builds a bare Question holding only the id, which is enough to store the pointer without
     * fetching the question.
     */
    public void setQuestion(String qid) {
        Question q = new Question();
        q.setObjectId(qid);
        setQuestion(q);
    }

    public void setContent(String content) {
        put("content", content);
    }

    public AVUser getUser() {
        return getAVUser("user");
    }

    public void incrementScore() {
        increment("score");
    }

    /**
     * Adds -1 to the score, the mirror of incrementScore, which adds 1.
     */
    public void decrementScore() {
        increment("score", -1);
    }

    public int getScore() {
        return getInt("score");
    }

    public void setScore(int score) {
        put("score", score);
    }

    public void incrementCommentCount() {
        increment("commentCount");
    }

    public int getCommentCount() {
        return getInt("commentCount");
    }

    public int getViewCount() {
        return getInt("viewCount");
    }

    public boolean isWinner() {
        return getBoolean("isWinner");
    }

    public void setUser(AVUser user) {
        put("user", user);
    }

    public boolean isAnonymous() {
        return getBoolean("anonymous");
    }

    public void setAnonymous(boolean isAnonymous) {
        put("anonymous", isAnonymous);
    }

    public void setContentUpdatedAt(Date date) {
        put("contentUpdatedAt", date);
    }

    public Date getContentUpdatedAt() {
        return getDate("contentUpdatedAt");
    }
}
