/*
 * Question record with tags, counters, reward state, a creation date and an array of top answers,
 * built either full or hollow with only an ID. The hollow flag from BaseParcelable decides whether
 * writeToParcel emits the remaining fields and whether the Parcel constructor reads them. update()
 * fills a question in place without changing that flag. Counters change through update, setters
 * and the increment and decrement helpers, and equality compares IDs only.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class ParcelableQuestion extends BaseParcelable {

    public static final Parcelable.Creator<ParcelableQuestion> CREATOR = new Parcelable.Creator<ParcelableQuestion>() {
        @Override
        public ParcelableQuestion createFromParcel(Parcel in) {
            return new ParcelableQuestion(in);
        }

        @Override
        public ParcelableQuestion[] newArray(int size) {
            return new ParcelableQuestion[size];
        }
    };

    private String _text = "";
    private String _detail = "";
    /**
     * Empty while hollow. It is replaced by the full constructor, the Parcel constructor or update.
     */
    private ArrayList<String> _tags = new ArrayList<>();
    private int _ansCount;
    private String _userId; // user ID of the user who posted this question
    private int _rewardAmount;
    private boolean _claimed;
    private boolean _anonymous; //whether anonymous or not
    private int _followCount;
    private int _commentCount;
    private int _allAnswerUpvote;
    /**
     * Set only by the full and Parcel constructors. It stays null on hollow questions, and
     * writeToParcel reads it only when the question is not hollow.
     */
    private Date _createdAt;
    /**
     * The full constructor sets it to -1; otherwise it is only parcelled, and it has no getter.
     */
    private int _anonymousOperation;
    /**
     * Starts empty rather than null, so writeToParcel can always read its length; the full
     * constructor swaps a null argument for an empty array.
     */
    private ParcelableAnswerLite[] _topAnswers = new ParcelableAnswerLite[0];

    @NonNull
    public Date getCreatedAt() {
        return _createdAt;
    }

    public int getAnswerCount() {
        return _ansCount;
    }

    public String getText() {
        return _text;
    }

    public String getDetail() {
        return _detail;
    }

    public String getUserId() {
        return _userId;
    }

    @NonNull
    public List<String> getTags() {
        // Hollow questions get a fresh empty list each time. Full ones get a read-only view of
        // _tags, so later changes through setTags show through that view.
        return isHollow() ? new ArrayList<String>(0): Collections.unmodifiableList(_tags);
    }

    public List<String> getMutableTags() {
        // Copies into a new ArrayList, so callers can edit the result without touching _tags.
        return isHollow() ? new ArrayList<String>(0): new ArrayList<>(getTags());
    }

    public int getRewardAmount() {
        return _rewardAmount;
    }

    public boolean isClaimed() {
        return _claimed;
    }

    public boolean isAnonymous() {
        return _anonymous;
    }

    /**
     * Returns the internal array itself, so replacing its elements affects this question.
     */
    public ParcelableAnswerLite[] getTopAnswers() {
        return _topAnswers;
    }

    public void updateAnswerCount(int newCount) {
        _ansCount = newCount;
    }

    public void setText(String text) {
        this._text = text;
    }

    public void setDetail(String detail) {
        this._detail = detail;
    }

    public void setAnonymous(boolean anonymous) {
        this._anonymous = anonymous;
    }

    public void setTags(List<ParcelableTopic> topics) {
        // Clears and refills the existing list with each topic's title in iteration order, and an
        // empty topics list leaves no tags. If _tags was handed in by a caller through the
        // constructor or update, that caller's list changes too.
        _tags.clear();
        for (final ParcelableTopic t : topics)
            _tags.add(t.getTitle());
    }

    /**
     * Overwrites text, detail, counts, tags and reward state, with netUpvoteCount going into
     * _allAnswerUpvote. The topics list is stored as it is, without a copy. The hollow flag is
     * left unchanged, so a hollow question updated here still parcels only its ID.
     */
    public void update(String text, String detail, int ansCount, ArrayList<String> topics, int rewardAmount, boolean claimed, boolean anonymous,
                       int followCount, int commentCount, int netUpvoteCount) {
        this._text = text;
        this._detail = detail;
        this._ansCount = ansCount;
        this._tags = topics;
        this._rewardAmount = rewardAmount;
        this._claimed = claimed;
        this._anonymous = anonymous;
        this._followCount = followCount;
        this._commentCount = commentCount;
        this._allAnswerUpvote = netUpvoteCount;
    }

    public int getFollowCount() {
        return _followCount;
    }

    public int getCommentCount() {
        return _commentCount;
    }

    public int getAllAnswerUpvote() {
        return _allAnswerUpvote;
    }

    public void incrementFollow() {
        _followCount++;
    }

    public void decrementFollow() {
        // Stops at zero: calling it at 0 leaves 0 instead of going to -1.
        if (_followCount > 0)
            _followCount--;
    }
    public void updateCommentCount(int commentCount) {
        _commentCount = commentCount;
    }

    public void incrementAnswerCount() {
        _ansCount++;
    }

    /**
     * Constructor for Q with full info.
     * NOTE: this constructor does not make copies of ArrayList in list.
     */
    public ParcelableQuestion(String qid, int ansCount, String text, String detail, String userId, ArrayList<String> topics,
                              int rewardAmount, boolean claimed, boolean anonymous, int followCount, int commentCount, int allAnswerUpvote,
                              Date createdAt, final ParcelableAnswerLite[] topAns) {
        // false marks the question full, so every field below is parcelled.
        super(qid, false);
        _ansCount = ansCount;
        _text = text;
        _detail = detail;
        _userId = userId;
        _tags = topics;
        _rewardAmount = rewardAmount;
        _claimed = claimed;
        _anonymous = anonymous;
        _followCount = followCount;
        _commentCount = commentCount;
        _allAnswerUpvote = allAnswerUpvote;
        _createdAt = createdAt;
        _anonymousOperation = -1;
        _topAnswers = topAns == null ? new ParcelableAnswerLite[0] : topAns;
    }

    // Constructor for lightweight question. No full information.
    public ParcelableQuestion(String qid) {
        // Hollow: tags stay empty, _createdAt stays null and the top answers stay an empty array.
        super(qid, true);
    }

    public ParcelableQuestion(Parcel in) {
        super(in);
        if (!isHollow()) {
            // A fresh list receives the tags; 5 is only an initial capacity.
            _tags = new ArrayList<>(5);
            _ansCount = in.readInt();
            _text = in.readString();
            _detail = in.readString();
            _userId = in.readString();
            in.readStringList(_tags);
            _rewardAmount = in.readInt();
            _claimed = in.readByte() == 1;
            _anonymous = in.readByte() == 1;
            _followCount = in.readInt();
            _commentCount = in.readInt();
            _allAnswerUpvote = in.readInt();
            _createdAt = new Date(in.readLong());
            _anonymousOperation = in.readInt();
            // The writer puts the array length first and writes the array only when it is
            // non-zero, so a length of 0 keeps the empty default array. A length of 2 allocates
            // two slots, which readTypedArray then fills using ParcelableAnswerLite.CREATOR.
            final int len = in.readInt();
            if (len != 0) {
                _topAnswers = new ParcelableAnswerLite[len];
                // readTypedArray fills the preallocated array, so its length must equal the length
                // written alongside writeTypedArray.
                in.readTypedArray(_topAnswers, ParcelableAnswerLite.CREATOR);
            }
        }
    }

    // Only compare ID.
    @Override
    public boolean equals(Object o) {
        // Only another ParcelableQuestion can match. For example, two questions with ID "q1" are
        // equal regardless of their text.
        return (o == this) || (o instanceof ParcelableQuestion && ((ParcelableQuestion) o).getId().equals(this.getId()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (!isHollow()) {
            dest.writeInt(_ansCount);
            dest.writeString(_text);
            dest.writeString(_detail);
            dest.writeString(_userId);
            // Tags sit after userId and before rewardAmount, and the Parcel constructor reads them
            // with readStringList at the same position.
            dest.writeStringList(_tags);
            dest.writeInt(_rewardAmount);
            dest.writeByte((byte) (_claimed ? 1 : 0));
            dest.writeByte((byte) (_anonymous ? 1 : 0));
            dest.writeInt(_followCount);
            dest.writeInt(_commentCount);
            dest.writeInt(_allAnswerUpvote);
            dest.writeLong(_createdAt.getTime());
            dest.writeInt(_anonymousOperation);
            // The length is written even when it is zero, so the reader knows whether a typed
            // array follows.
            final int len = _topAnswers.length;
            dest.writeInt(len);
            if (len != 0)
                dest.writeTypedArray(_topAnswers, flags);
        }
    }

}
