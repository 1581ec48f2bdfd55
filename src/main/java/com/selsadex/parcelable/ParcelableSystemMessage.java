/*
 * Carries one system notification between Android components as a Parcelable. It is a flat record
 * of an object id, update time, integer type code, an acting user plus five numbered user slots, a
 * question, three answer slots, a comment, a reward amount, topic names and a few counts. Values
 * enter through the all-fields constructor or through the Parcel constructor, which CREATOR calls,
 * and leave through writeToParcel and the getters. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so the two must change together. updateQuestion is the only
 * method that changes a field after construction, and equality and hashing use objectId alone.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.selsadex.tools.AiLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fields are plain values with no validation: both constructors accept null strings and any int
 * without checks.
 */
public class ParcelableSystemMessage implements Parcelable {
    /**
     * Sole key for equals and hashCode, so it must be non-null for either of them to work.
     */
    private String objectId;
    /**
     * Crosses a Parcel as epoch milliseconds taken from getTime(), so writeToParcel needs it set.
     */
    private Date updatedAt;
    /**
     * Integer message code; the SystemMessageType constants name its values, but neither
     * constructor checks it against them.
     */
    private int type;

    private String userId;
    private String userFullName;

    /**
     * Numbered user slots 1 to 5 each carry an id, a display name and an anonymous flag, and each
     * flag travels as a single byte.
     */
    private String user1Id;
    private String user1FullName;
    private boolean user1Anonymous;

    private String user2Id;
    private String user2FullName;
    private boolean user2Anonymous;

    private String user3Id;
    private String user3FullName;
    private boolean user3Anonymous;

    private String user4Id;
    private String user4FullName;
    private boolean user4Anonymous;

    private String user5Id;
    private String user5FullName;
    private boolean user5Anonymous;

    /**
     * Question snapshot; updateQuestion may later refresh the text, reward and claimed flag, but
     * never questionId.
     */
    private String questionId;
    private String questionText;
    private int questionReward;
    private boolean questionRewardClaimed;

    /**
     * Answer slots 1 to 3 share one shape (id, content, int score), parcelled as string, string,
     * int in that order.
     */
    private String answerId;
    private String answerContent;
    private int answerScore;

    private String answer2Id;
    private String answer2Content;
    private int answer2Score;

    private String answer3Id;
    private String answer3Content;
    private int answer3Score;

    /**
     * commentType is a plain int; no constants for its values are defined in this class.
     */
    private String commentId;
    private String commentContent;
    private int commentType;
    private String commentTargetId;

    private int reward;

    /**
     * Kept as the same list object the all-fields constructor received, and exposed only through
     * the read-only view from getTopics.
     */
    private ArrayList<String> topics;
    private String detail;
    private int questionFollowCount;
    private int answerCount;

    /**
     * Refreshes the cached question text, reward and claimed flag from a newer ParcelableQuestion,
     * but only when its id equals questionId.
     */
    public void updateQuestion(ParcelableQuestion pq) {
        // pq.getId() is the receiver of equals, so pq and its id must be non-null, while a null
        // questionId simply fails the match and goes to the log branch.
        if (pq.getId().equals(this.questionId)) {
            this.questionText = pq.getText();
            this.questionReward = pq.getRewardAmount();
            this.questionRewardClaimed = pq.isClaimed();
        } else {
            // On a mismatch no field changes and the error is only logged, so the caller gets no
            // return value or exception to detect it.
            AiLog.e(this, "Question ID mismatch!");
        }
    }

    /**
     * Stores every argument as given, with no copying, defaults or validation; the argument order
     * follows the field order, which is also the parcel order.
     */
    public ParcelableSystemMessage(String objectId,
                                   Date updatedAt,
                                   int type,
                                   String userId,
                                   String userFullName,
                                   String user1Id,
                                   String user1FullName,
                                   boolean user1Anonymous,
                                   String user2Id,
                                   String user2FullName,
                                   boolean user2Anonymous,
                                   String user3Id,
                                   String user3FullName,
                                   boolean user3Anonymous,
                                   String user4Id,
                                   String user4FullName,
                                   boolean user4Anonymous,
                                   String user5Id,
                                   String user5FullName,
                                   boolean user5Anonymous,
                                   String questionId,
                                   String questionText,
                                   int questionReward,
                                   boolean questionRewardClaimed,
                                   String answerId,
                                   String answerContent,
                                   int answerScore,
                                   String answer2Id,
                                   String answer2Content,
                                   int answer2Score,
                                   String answer3Id,
                                   String answer3Content,
                                   int answer3Score,
                                   String commentId,
                                   String commentContent,
                                   int commentType,
                                   String commentTargetId,
                                   int reward,
                                   ArrayList<String> topics,
                                   String detail,
                                   int questionFollowCount,
                                   int answerCount) {
        this.objectId = objectId;
        this.updatedAt = updatedAt;
        this.type = type;
        this.userId = userId;
        this.userFullName = userFullName;
        this.user1Id = user1Id;
        this.user1FullName = user1FullName;
        this.user1Anonymous = user1Anonymous;
        this.user2Id = user2Id;
        this.user2FullName = user2FullName;
        this.user2Anonymous = user2Anonymous;
        this.user3Id = user3Id;
        this.user3FullName = user3FullName;
        this.user3Anonymous = user3Anonymous;
        this.user4Id = user4Id;
        this.user4FullName = user4FullName;
        this.user4Anonymous = user4Anonymous;
        this.user5Id = user5Id;
        this.user5FullName = user5FullName;
        this.user5Anonymous = user5Anonymous;
        this.questionId = questionId;
        this.questionText = questionText;
        this.questionReward = questionReward;
        this.questionRewardClaimed = questionRewardClaimed;
        this.answerId = answerId;
        this.answerContent = answerContent;
        this.answerScore = answerScore;
        this.answer2Id = answer2Id;
        this.answer2Content = answer2Content;
        this.answer2Score = answer2Score;
        this.answer3Id = answer3Id;
        this.answer3Content = answer3Content;
        this.answer3Score = answer3Score;
        this.commentId = commentId;
        this.commentContent = commentContent;
        this.commentType = commentType;
        this.commentTargetId = commentTargetId;
        this.reward = reward;
        this.topics = topics;
        this.detail = detail;
        this.questionFollowCount = questionFollowCount;
        this.answerCount = answerCount;
    }

    /**
     * Named int codes for the type field. The numbering has gaps (nothing between 14 and 19, nor
     * between 19 and 101), so treat them as individual values, not a contiguous range.
     */
    public static class SystemMessageType {
        public static final int SYSTEM_MESSAGE_TYPE_GENERAL = 0;

        public static final int SYSTEM_MESSAGE_TYPE_NEW_QUESTION = 1;
        public static final int SYSTEM_MESSAGE_TYPE_FOLLOW_QUESTION = 2;
        public static final int SYSTEM_MESSAGE_TYPE_COMMENT_QUESTION = 3;
        public static final int SYSTEM_MESSAGE_TYPE_ANSWER_INVITATION = 4;
        public static final int SYSTEM_MESSAGE_TYPE_REWARD_ADDED = 5;
        public static final int SYSTEM_MESSAGE_TYPE_NEW_ANSWER = 6;

        public static final int SYSTEM_MESSAGE_TYPE_LIKE_ANSWER = 7;
        public static final int SYSTEM_MESSAGE_TYPE_COMMENT_ANSWER = 8;
        public static final int SYSTEM_MESSAGE_TYPE_RECEIVE_REWARD = 9;

        public static final int SYSTEM_MESSAGE_TYPE_GIVE_REWARD = 10;
        public static final int SYSTEM_MESSAGE_TYPE_REPLY_COMMENT = 11;

        public static final int SYSTEM_MESSAGE_TYPE_LIKE_COMMENT = 12;
        public static final int SYSTEM_MESSAGE_TYPE_FOLLOW_USER = 13;
        public static final int SYSTEM_MESSAGE_TYPE_COMMENT_USER = 14;

        public static final int SYSTEM_MESSAGE_TYPE_REPORT = 19;

        /**
         * Codes 101 to 106 each pair by name with a single-event code above; for example, 102
         * pairs with LIKE_ANSWER at 7 and 105 with FOLLOW_USER at 13. 107 has no such partner.
         */
        public static final int SYSTEM_MESSAGE_TYPE_CONSOLIDATED_COMMENT_QUESTION = 101;
        public static final int SYSTEM_MESSAGE_TYPE_CONSOLIDATED_LIKE_ANSWER = 102;
        public static final int SYSTEM_MESSAGE_TYPE_CONSOLIDATED_COMMENT_ANSWER = 103;
        public static final int SYSTEM_MESSAGE_TYPE_CONSOLIDATED_LIKE_COMMENT = 104;
        public static final int SYSTEM_MESSAGE_TYPE_CONSOLIDATED_FOLLOW_USER = 105;
        public static final int SYSTEM_MESSAGE_TYPE_CONSOLIDATED_COMMENT_USER = 106;
        public static final int SYSTEM_MESSAGE_TYPE_CONSOLIDATED_NEW_QA = 107;
    }

    /**
     * Rebuilds a message by reading fields in exactly the order writeToParcel wrote them; Parcel
     * values carry no names, so a read out of order or a missing read shifts every later field
     * onto the wrong data.
     */
    public ParcelableSystemMessage(Parcel parcel) {
        objectId = parcel.readString();
        // The long written from updatedAt.getTime() becomes a new Date, so the receiver holds an
        // equal Date rather than the sender's instance; for example, 1000 becomes one second after
        // the epoch.
        updatedAt = new Date(parcel.readLong());
        type = parcel.readInt();
        userId = parcel.readString();
        userFullName = parcel.readString();
        user1Id = parcel.readString();
        user1FullName = parcel.readString();
        // Booleans come back from a byte, and only the value 1 gives true, matching the 1 or 0
        // that writeToParcel writes.
        user1Anonymous = parcel.readByte() == 1;
        user2Id = parcel.readString();
        user2FullName = parcel.readString();
        user2Anonymous = parcel.readByte() == 1;
        user3Id = parcel.readString();
        user3FullName = parcel.readString();
        user3Anonymous = parcel.readByte() == 1;
        user4Id = parcel.readString();
        user4FullName = parcel.readString();
        user4Anonymous = parcel.readByte() == 1;
        user5Id = parcel.readString();
        user5FullName = parcel.readString();
        user5Anonymous = parcel.readByte() == 1;
        questionId = parcel.readString();
        questionText = parcel.readString();
        questionReward = parcel.readInt();
        questionRewardClaimed = parcel.readByte() == 1;
        answerId = parcel.readString();
        answerContent = parcel.readString();
        answerScore = parcel.readInt();
        answer2Id = parcel.readString();
        answer2Content = parcel.readString();
        answer2Score = parcel.readInt();
        answer3Id = parcel.readString();
        answer3Content = parcel.readString();
        answer3Score = parcel.readInt();
        commentId = parcel.readString();
        commentContent = parcel.readString();
        commentType = parcel.readInt();
        commentTargetId = parcel.readString();
        reward = parcel.readInt();
        // readStringList fills an existing list instead of returning one, so a fresh ArrayList is
        // created first; topics is therefore never null after this constructor.
        topics = new ArrayList<>();
        parcel.readStringList(topics);
        detail = parcel.readString();
        questionFollowCount = parcel.readInt();
        answerCount = parcel.readInt();
    }

    /**
     * Two messages are equal when their objectIds are equal, whatever their other fields hold, so
     * an updated copy of a message equals the stale one.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ParcelableSystemMessage && ((ParcelableSystemMessage) o).getObjectId().equals(getObjectId()));

    }

    /**
     * Hashes objectId only, which keeps it consistent with equals; a null objectId throws here as
     * it does in equals.
     */
    @Override
    public int hashCode() {
        return getObjectId().hashCode();
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so a new field must be added
     * at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        // Goes through getUpdatedAt().getTime(), so updatedAt must be non-null before the message
        // is parcelled.
        dest.writeLong(getUpdatedAt().getTime());
        dest.writeInt(type);
        dest.writeString(userId);
        dest.writeString(userFullName);
        dest.writeString(user1Id);
        dest.writeString(user1FullName);
        // Each boolean goes out as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (user1Anonymous ? 1 : 0));
        dest.writeString(user2Id);
        dest.writeString(user2FullName);
        dest.writeByte((byte) (user2Anonymous ? 1 : 0));
        dest.writeString(user3Id);
        dest.writeString(user3FullName);
        dest.writeByte((byte) (user3Anonymous ? 1 : 0));
        dest.writeString(user4Id);
        dest.writeString(user4FullName);
        dest.writeByte((byte) (user4Anonymous ? 1 : 0));
        dest.writeString(user5Id);
        dest.writeString(user5FullName);
        dest.writeByte((byte) (user5Anonymous ? 1 : 0));
        dest.writeString(questionId);
        dest.writeString(questionText);
        dest.writeInt(questionReward);
        dest.writeByte((byte) (questionRewardClaimed ? 1 : 0));
        dest.writeString(answerId);
        dest.writeString(answerContent);
        dest.writeInt(answerScore);
        dest.writeString(answer2Id);
        dest.writeString(answer2Content);
        dest.writeInt(answer2Score);
        dest.writeString(answer3Id);
        dest.writeString(answer3Content);
        dest.writeInt(answer3Score);
        dest.writeString(commentId);
        dest.writeString(commentContent);
        dest.writeInt(commentType);
        dest.writeString(commentTargetId);
        dest.writeInt(reward);
        // Topics are written as a string list and read back on the other side into a new
        // ArrayList.
        dest.writeStringList(topics);
        dest.writeString(detail);
        dest.writeInt(questionFollowCount);
        dest.writeInt(answerCount);
    }

    /**
     * The Parcelable contract looks up this static CREATOR to rebuild instances; createFromParcel
     * delegates to the Parcel constructor, and newArray only allocates an array.
     */
    public static final Creator<ParcelableSystemMessage> CREATOR = new Creator<ParcelableSystemMessage>() {
        public ParcelableSystemMessage createFromParcel(Parcel in) {
            return new ParcelableSystemMessage(in);
        }

        public ParcelableSystemMessage[] newArray(int size) {
            return new ParcelableSystemMessage[size];
        }
    };

    public String getObjectId() {
        return objectId;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it changes this message's
     * timestamp.
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getUser1Id() {
        return user1Id;
    }

    public String getUser1FullName() {
        return user1FullName;
    }

    public boolean isUser1Anonymous() {
        return user1Anonymous;
    }

    public String getUser2Id() {
        return user2Id;
    }

    public String getUser2FullName() {
        return user2FullName;
    }

    public boolean isUser2Anonymous() {
        return user2Anonymous;
    }

    public String getUser3Id() {
        return user3Id;
    }

    public String getUser3FullName() {
        return user3FullName;
    }

    public boolean isUser3Anonymous() {
        return user3Anonymous;
    }

    public String getUser4Id() {
        return user4Id;
    }

    public String getUser4FullName() {
        return user4FullName;
    }

    public boolean isUser4Anonymous() {
        return user4Anonymous;
    }

    public String getUser5Id() {
        return user5Id;
    }

    public String getUser5FullName() {
        return user5FullName;
    }

    public boolean isUser5Anonymous() {
        return user5Anonymous;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public int getQuestionReward() {
        return questionReward;
    }

    public boolean isQuestionRewardClaimed() {
        return questionRewardClaimed;
    }

    public String getAnswerId() {
        return answerId;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public int getAnswerScore() {
        return answerScore;
    }

    public String getAnswer2Id() {
        return answer2Id;
    }

    public String getAnswer2Content() {
        return answer2Content;
    }

    public int getAnswer2Score() {
        return answer2Score;
    }

    public String getAnswer3Id() {
        return answer3Id;
    }

    public String getAnswer3Content() {
        return answer3Content;
    }

    public int getAnswer3Score() {
        return answer3Score;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public int getCommentType() {
        return commentType;
    }

    public String getCommentTargetId() {
        return commentTargetId;
    }

    public int getReward() {
        return reward;
    }

    @NonNull
    public List<String> getTopics() {
        // Wraps topics in a read-only view on each call; the view reflects later changes to the
        // underlying list but rejects writes made through it.
        return Collections.unmodifiableList(topics);
    }

    public String getDetail() {
        return detail;
    }

    public int getQuestionFollowCount() {
        return questionFollowCount;
    }

    public int getAnswerCount() {
        return answerCount;
    }

}
