/*
 * Holds a user's profile details: a description, blood type, current city, birth city, birth
 * country and birth date. It copies them out of a cloud AVObject and carries them between Android
 * components through a Parcel. fromAVObject reads fixed keys and passes them to the main
 * constructor. writeToParcel writes five strings and then a long, and the Parcel constructor reads
 * them back in that same order, so the two must be changed together.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVObject;

import java.util.Date;

public class ParcelableUserDetail implements Parcelable
{
	
	/**
	 * A null object gives null rather than an empty detail. Note that the "summary" key fills the
	 * description field.
	 */
	public static ParcelableUserDetail fromAVObject(AVObject user)
	{
		if(user == null)
			return null;
		else
			return new ParcelableUserDetail(
					user.getString("summary") , 
					user.getString("bloodType") , 
					user.getString("currentCity") , 
					user.getString("birthCity") , 
					user.getString("birthCountry") , 
					user.getDate("birthDate")
					);
	}
	
	
	
	public ParcelableUserDetail(
			String description , 
			String bloodType , 
			String currentCity , 
			String birthCity , 
			String birthCountry , 
			Date   birthDate)
	{
		_description = description;
		_blood       = bloodType;
		_cityC       = currentCity;
		_cityB       = birthCity;
		_country     = birthCountry;
		_birth       = birthDate;
	}
	
	
	
	public String getDescription()
	{
		return _description;
	}
	
	public String getBloodType()
	{
		return _blood;
	}
	
	public String getCurrentCity()
	{
		return _cityC;
	}
	
	public String getBirthCity()
	{
		return _cityB;
	}
	
	public String getBirthCountry()
	{
		return _country;
	}
	
	public Date getBirthDate()
	{
		return _birth;
	}
	
	/**
	 * These are assigned only in the two constructors and have no setters, so an instance does not
	 * change after it is built.
	 */
	private String _description;
	private String _blood; // 血型
	private String _cityC; // 现居地
	private String _cityB; // 出生地
	private String _country; // 国籍
	private Date   _birth; // 生日
	
	
	
	/**********************************************************************
	 * CODE BELOW THIS LINE
	 * FOR IMPLEMENTING Parcelable
	 *********************************************************************/
	
	public ParcelableUserDetail(Parcel in)
	{
		_description = in.readString();
		_blood       = in.readString();
		_cityC       = in.readString();
		_cityB       = in.readString();
		_country     = in.readString();
		// A null birth date was written as 0, so 0 comes back as null.
		long birth   = in.readLong();
		_birth       = birth == 0L ? null : new Date(birth);
	}
	

	/**
	 * Android rebuilds instances through this public static CREATOR. createFromParcel hands the
	 * Parcel to the Parcel constructor, and newArray returns an array of nulls of the requested
	 * size.
	 */
	public static final Parcelable.Creator<ParcelableUserDetail> CREATOR = 
		new Parcelable.Creator<ParcelableUserDetail>() {
			
	        public ParcelableUserDetail createFromParcel(Parcel in) {
	            return new ParcelableUserDetail(in);
	        }
	 
	        public ParcelableUserDetail[] newArray(int size) {
	            return new ParcelableUserDetail[size];
	        }
	};
	
	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the read order in the Parcel constructor; otherwise fields
		// come back shifted into the wrong members.
		out.writeString(_description);
		out.writeString(_blood);
		out.writeString(_cityC);
		out.writeString(_cityB);
		out.writeString(_country);
		// The date travels as milliseconds since the epoch, with 0 standing in for a missing date.
		if(_birth == null) 
			out.writeLong(0L);
		else
			out.writeLong(_birth.getTime());
	}

}
