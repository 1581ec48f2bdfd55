/*
 * Wraps a stored question with its text, detail, tags, reward, counters and flags, plus pointers
 * to its author and up to three ranked top answers. toParcelable flattens it into a
 * ParcelableQuestion, with the top answers in lite form. updateParcelable refreshes an existing
 * ParcelableQuestion in place, and createUpdated goes the other way, building a Question that
 * carries only the editable fields of a ParcelableQuestion. Tags are kept as a JSON array of
 * strings, written from topics or strings and read back into a list.
 */
package com.selsadex.cloud.objects;

import com.selsadex.parcelable.ParcelableAnswerLite;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@AVClassName("Question")
public class Question extends AVObject {
    /**
     * Ranks appended to the key prefix topAnswer, so rank 1 reads the field topAnswer1.
     */
    private static final int GOLD = 1;
    private static final int SILVER = 2;
    private static final int BRONZE = 3;

    public Question() {

    }

    public Question(String qid) {
        this();
        setObjectId(qid);
    }

    public ParcelableQuestion toParcelable() {
        String uid = null;
        AVUser user = getUser();
        if (user != null) {
            uid = user.getObjectId();
        }
        // getTopAnswers returns an empty array rather than null, so the loop needs no null check.
        Answer[] allAns = getTopAnswers();
        ParcelableAnswerLite[] q_answers = new ParcelableAnswerLite[allAns.length];
        for (int i = 0; i < allAns.length; i++) {
            q_answers[i] = allAns[i].toParcelableLite();
        }
        return new ParcelableQuestion(this.getObjectId(), getAnswerCount(),
                getText(), getDetail(), uid, getTags(), getRewardAmount(),
                isClaimed(), isAnonymous(), getFollowCount(), getCommentCount(),
                getAllAnswerUpvote(), this.getCreatedAt(), q_answers);
    }

    /**
     * Copies every value toParcelable sets except the id, author, creation date and top answers.
     */
    public void updateParcelable(ParcelableQuestion pq) {
        pq.update(getText(), getDetail(), getAnswerCount(), getTags(),
                getRewardAmount(), isClaimed(), isAnonymous(), getFollowCount(),
                getCommentCount(), getAllAnswerUpvote());
    }

    /**
     * Puts only text, detail, tags and the anonymous flag on a reference with the same id;
     * counters, reward and pointers stay unset.
     */
    public static Question createUpdated(ParcelableQuestion pq) {
        Question q = new Question(pq.getId());

        q.put("text", pq.getText());
        q.put("detail", pq.getDetail());
        JSONArray ar = new JSONArray();
        for (String t : pq.getTags()) {
            ar.put(t);
        }
        q.put("tags", ar);
        q.put("anonymous", pq.isAnonymous());
        return q;
    }

    public void setText(String content) {
        put("text", content);
    }

    public String getText() {
        return getString("text");
    }

    public void setDetail(String detail) {
        put("detail", detail);
    }

    public String getDetail() {
        return getString("detail");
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

    public boolean isAnonymous() {
        return getBoolean("anonymous");
    }

    public void setAnonymous(boolean anonymous) {
        put("anonymous", anonymous);
    }

    public void setUser(AVUser user) {
        put("user", user);
    }

    public int getAnswerCount() {
        return getInt("answerCount");
    }

    public int getFollowCount() {
        return getInt("followCount");
    }

    public int getAllAnswerUpvote() {
        return getInt("allAnswerUpvote");
    }

    public int getRewardAmount() {
        return getInt("reward");
    }

    public void setRewardAmount(int count) {
        put("reward", count);
    }

    public boolean isClaimed() {
        return getBoolean("claimed");
    }

    /**
     * A conversion failure is printed and treated as no answer at that rank.
     */
    private Answer getTopAnswer(int rank) {
        Answer answer = null;
        try {
            answer = getAVObject
                    ("topAnswer" + rank, Answer.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public Answer[] getTopAnswers() {
        Answer a1 = getTopAnswer(GOLD), a2 = getTopAnswer(SILVER), a3 = getTopAnswer(BRONZE);
        // Stops at the first missing rank: if gold and bronze are present but silver is missing,
        // only gold is returned.
        return a1 == null ? new Answer[0] :
                (a2 == null ? new Answer[]{a1} :
                        (a3 == null ? new Answer[]{a1, a2} :
                                new Answer[]{a1, a2, a3}));
    }

    public int getCommentCount() {
        return getInt("commentCount");
    }

    /**
     * Stores only each topic's title; the topic ids and counts are dropped.
     */
    public void setTags(List<ParcelableTopic> tags) {
        JSONArray jtags = new JSONArray();
        for (ParcelableTopic t : tags) {
            jtags.put(t.getTitle());
        }
        put("tags", jtags);
    }

    /**
     * Returns an empty list, never null, when no tags are stored.
     */
    public ArrayList<String> getTags() {
        ArrayList<String> sTags = null;
        JSONArray jTags = getJSONArray("tags");
        if (jTags != null) {
            int c = jTags.length();
            sTags = new ArrayList<String>(c);

            for (int i = 0; i < c; i++)
                try {
                    sTags.add((String) jTags.get(i));
                } catch (JSONException ex) {
                    AiLog.e(this, "Error: " + ex.getLocalizedMessage());
                    // The loop stops at the first unreadable element, so the list keeps only the
                    // tags read before it.
                    break;
                }
        } else {
            sTags = new ArrayList<String>(0);
        }
        return sTags;
    }
}
