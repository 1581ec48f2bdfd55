/*
 * Answer record passed between Android components as a Parcelable and voted on through
 * VoteDialog.Votable. A full answer carries question and user IDs, content, counts, dates and
 * author display fields. A hollow one carries only its ID, and the Parcel constructor and
 * writeToParcel both use the inherited hollow flag to skip those fields. Equality is by ID alone,
 * and it also matches a ParcelableAnswerLite with the same ID.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.selsadex.cloud.tasks.VoteTask;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.VoteDialog;

import java.util.Date;

public final class ParcelableAnswer extends BaseParcelable implements VoteDialog.Votable  {

    public static final Creator<ParcelableAnswer> CREATOR = new Creator<ParcelableAnswer>() {
        @Override
        public ParcelableAnswer createFromParcel(Parcel in) {
            return new ParcelableAnswer(in);
        }

        @Override
        public ParcelableAnswer[] newArray(int size) {
            return new ParcelableAnswer[size];
        }
    };
    /**
     * Shared hollow instance with an empty ID, built by the private constructor; every other field
     * keeps its default.
     */
    public final static ParcelableAnswer DUMMY = new ParcelableAnswer();

    private String _qid;
    private String _uid;
    private String _content = "";
    private int _score;
    private int _viewCount;
    private int _commentCount;
    private boolean _isWinner;
    /**
     * Only set for full answers, and writeToParcel reads it only when the answer is not hollow.
     */
    @NonNull private Date _createdAt;
    @NonNull private Date _lastModified;
    private boolean _anonymous;

    private String _userFullName = "";
    private String _userShortDescription = "";
    private String _userThumbnailUrl = "";

    // DUMMY contructor
    private ParcelableAnswer() {
        super("", true);
    }

    @Override
    public int getScore() {
        return _score;
    }

    @Override
    public void setScore(final int newValue) {
        _score = newValue;
        AiLog.d(this, "New score: " + newValue );
    }

    @Override
    public VoteTask.Target getTarget() {
        // Tells the vote code that this votable is an answer.
        return VoteTask.Target.ANSWER;
    }

    public int getCommentCount() {
        return _commentCount;
    }

    public boolean isWinner() {
        return _isWinner;
    }

    public String getQuestionID() {
        return _qid;
    }

    /**
     * uid is the author, aid the answer ID passed to the base, and qid the question. ufn, use and
     * uturl fill the author's full name, short description and thumbnail URL, in that order.
     * Passing false marks the answer full, so all of its fields are parcelled.
     */
    public ParcelableAnswer(String uid, String aid, String qid, String content, int score, int viewCount, int commentCount, boolean winner, Date createdAt, Date lastModified, boolean anonymous, String ufn, String use, String uturl) {
        super(aid, false);
        _qid = qid;
        _uid = uid;
        _content = content;
        _score = score;
        _viewCount = viewCount;
        _commentCount = commentCount;
        _isWinner = winner;
        _createdAt = createdAt;
        // A null lastModified falls back to createdAt, so an answer that was never edited reports
        // its creation time.
        if (lastModified != null)
            _lastModified = lastModified;
        else
            _lastModified = createdAt;
        _anonymous = anonymous;
        _userFullName = ufn;
        _userShortDescription = use;
        _userThumbnailUrl = uturl;
    }

    // Constructor for lightweight answer.
    public ParcelableAnswer(String aid) {
        // Hollow: writeToParcel emits only the ID and the hollow flag for this answer.
        super(aid, true);
    }

    public ParcelableAnswer(Parcel in) {
        super(in);
        // Reads must follow exactly the order that writeToParcel writes them. For example,
        // swapping the _viewCount and _commentCount reads here would silently swap their values.
        if (!isHollow()) {
            _qid = in.readString();
            _uid = in.readString();
            _content = in.readString();
            _score = in.readInt();
            _viewCount = in.readInt();
            _commentCount = in.readInt();
            // Booleans travel as one byte, 1 for true; any other value reads as false.
            _isWinner = (in.readByte() == 1);
            // Dates travel as epoch milliseconds and are rebuilt as new Date objects.
            _createdAt = new Date(in.readLong());
            _lastModified = new Date(in.readLong());
            _anonymous = (in.readByte() == 1);
            _userFullName = in.readString();
            _userShortDescription = in.readString();
            _userThumbnailUrl = in.readString();
        }
    }

    @NonNull
    public Date getCreatedAt() {
        return _createdAt;
    }

    @NonNull
    public Date getLastModified() {
        return _lastModified;
    }

    public String getUserID() {
        return _uid;
    }

    public void updateCommentCount(int commentCount) {
        _commentCount = commentCount;
    }

    public String getContent() {
        return _content;
    }

    public boolean isAnonymous() {
        return _anonymous;
    }

    public String getUserFullName() {
        return _userFullName;
    }

    public String getUserShortDescription() {
        return _userShortDescription;
    }

    public String getUserThumbnailUrl() {
        return _userThumbnailUrl;
    }

    public void setContent(String content) {
        this._content = content;
    }

    public void setAnonymous(boolean anonymous) {
        this._anonymous = anonymous;
    }

    // Only compare ID.
    @Override
    public boolean equals(Object o) {
        // Compares only IDs, across both answer types, so a full answer and a lite answer that
        // both have ID "a1" are equal. This answer's getId() must be non-null.
        return (o == this) ||
                (o instanceof ParcelableAnswer && ((ParcelableAnswer) o).getId().equals(this.getId())) ||
                (o instanceof ParcelableAnswerLite && ((ParcelableAnswerLite) o).getId().equals(this.getId()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (!isHollow()) {
            dest.writeString(_qid);
            dest.writeString(_uid);
            dest.writeString(_content);
            dest.writeInt(_score);
            dest.writeInt(_viewCount);
            dest.writeInt(_commentCount);
            dest.writeByte((byte) (_isWinner ? 1 : 0));
            dest.writeLong(_createdAt.getTime());
            // Falls back to createdAt when _lastModified is null, mirroring the constructor.
            dest.writeLong(_lastModified != null ? _lastModified.getTime() : _createdAt.getTime());
            dest.writeByte((byte) (_anonymous ? 1 : 0));
            dest.writeString(_userFullName);
            // Empty-string fallback for the two profile fields; _userFullName is written as it is.
            dest.writeString(_userShortDescription != null ? _userShortDescription : "");
            dest.writeString(_userThumbnailUrl != null ? _userThumbnailUrl : "");
        }
    }

}
