/*
 * Holds four counters read from a cloud AVObject: followees, questions, answers and comments. It
 * passes them between Android components through a Parcel. writeToParcel writes four ints, and the
 * Parcel constructor reads them back in the same order, so a field added to one must be added at
 * the same position in the other.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVObject;

public final class ParcelableUserStats implements Parcelable
{
		
	/**
	 * A null object gives null; otherwise each count comes from its own integer key.
	 */
	public static ParcelableUserStats fromAVObject(AVObject user)
	{
		if(user == null)
			return null;
		else
			return new ParcelableUserStats(
					user.getInt("followeeCount") ,
					user.getInt("questionCount") ,
					user.getInt("answerCount") ,
					user.getInt("commentCount")
					);
	}
	
		
	
	public ParcelableUserStats(
			int followeeCount , 
			int questionCount , 
			int answerCount , 
			int commentCount)
	{
		_followeeCount = followeeCount;
		_countQ        = questionCount;
		_countA        = answerCount;
		_countC        = commentCount;
	}
	
	

	
	public int getFolloweeCount()
	{
		return _followeeCount;
	}
	
	public int getQuestionCount()
	{
		return _countQ;
	}
	
	public int getAnswerCount()
	{
		return _countA;
	}
	
	public int getCommentCount()
	{
		return _countC;
	}
	
	private int _followeeCount;
	private int _countQ;
	private int _countA;
	private int _countC;
	
	
	/**********************************************************************
	 * CODE BELOW THIS LINE
	 * FOR IMPLEMENTING Parcelable
	 *********************************************************************/
	
	public ParcelableUserStats(Parcel in) {
		// Must read in exactly the order writeToParcel writes: followees, questions, answers,
		// comments.
		_followeeCount = in.readInt();
		_countQ        = in.readInt();
		_countA        = in.readInt();
		_countC        = in.readInt();
	}
	
	/**
	 * Android uses this public static CREATOR to rebuild instances; each call to createFromParcel
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ParcelableUserStats> CREATOR = 
			new Parcelable.Creator<ParcelableUserStats>() {
				
		        public ParcelableUserStats createFromParcel(Parcel source) {
		            return new ParcelableUserStats(source);
		        }
		 
		        public ParcelableUserStats[] newArray(int size) {
		            return new ParcelableUserStats[size];
		        }
	};

	@Override
	public int describeContents() 
	{
		// No file descriptors are written, so no content flags are set.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Keep this order in step with the Parcel constructor.
		dest.writeInt(_followeeCount);
		dest.writeInt(_countQ);
		dest.writeInt(_countA);
		dest.writeInt(_countC);
	}

}
