/*
 * A Parcelable bundle of a User with lists of stats and photos, a friend count and profile text.
 * writeToParcel and the private constructor handle the fields in one fixed order: int, string,
 * user, stats, photos. The two lists are created once. Their setters copy elements into them, so a
 * list obtained from a getter stays current after a later set.
 */
package com.torvatia.gaynl.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Profile implements Parcelable {

	private User mUser;
	/**
	 * Created up front because readTypedList and the setters fill this existing list instead of
	 * replacing it.
	 */
	private ArrayList<Stat> mStats = new ArrayList<> ();
	private ArrayList<Photo> mPhotos = new ArrayList<> ();

	private int mFriendCount;
	private String mProfileText;

	public Profile () {};

	/**
	 * Reads must mirror writeToParcel's order exactly; changing one order without the other
	 * misreads every later field.
	 */
	private Profile (Parcel in) {
		mFriendCount = in.readInt ();
		mProfileText = in.readString ();
		// User's class loader lets the parcel locate User.CREATOR.
		mUser = in.readParcelable (User.class.getClassLoader ());
		in.readTypedList (mStats, Stat.CREATOR);
		in.readTypedList (mPhotos, Photo.CREATOR);
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		dest.writeInt (mFriendCount);
		dest.writeString (mProfileText);
		dest.writeParcelable (mUser, flags);
		dest.writeTypedList (mStats);
		dest.writeTypedList (mPhotos);
	}

	@Override
	public int describeContents () {
		// 0 means no file descriptors are carried.
		return 0;
	}

	public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile> () {
		public Profile createFromParcel (Parcel source) {
			return new Profile (source);
		}

		public Profile[] newArray (int size) {
			return new Profile[size];
		}
	};

	public int getFriendCount () {
		return mFriendCount;
	}

	public void setFriendCount (int friendCount) {
		this.mFriendCount = friendCount;
	}

	public String getProfileText () {
		return mProfileText;
	}

	public void setProfileText (String mProfileText) {
		this.mProfileText = mProfileText;
	}

	public User getUser () {
		return mUser;
	}

	public void setUser (User mUser) {
		this.mUser = mUser;
	}

	public ArrayList<Stat> getStats () {
		return mStats;
	}

	public int getStatsCount () {
		return mStats != null ? mStats.size () : 0;
	}

	/**
	 * Copies the elements into the held list. A null argument makes addAll throw after the list
	 * has already been cleared.
	 */
	public void setStats (ArrayList<Stat> stats) {
		mStats.clear ();
		mStats.addAll (stats);
	}

	public ArrayList<Photo> getPhotos () {
		return mPhotos;
	}

	public int getPhotoCount () {
		return mPhotos != null ? mPhotos.size () : 0;
	}

	public void setPhotos (ArrayList<Photo> photos) {
		mPhotos.clear ();
		mPhotos.addAll (photos);
	}

}
