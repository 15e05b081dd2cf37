/*
 * A Parcelable record of one user: username, location, two image strings, a status, message count,
 * distance, id, four boolean flags, orientation, gender and age. writeToParcel and the private
 * constructor move the fields in one fixed order that differs from the declaration order. Both
 * methods must change together. The CREATOR rebuilds instances through the private constructor.
 * The rest of the class is getters and setters with no checks.
 */
package com.torvatia.gaynl.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

	/**
	 * Sent through the parcel with writeSerializable rather than as an ordinal or name.
	 */
	public enum Status {
		ONLINE, OFFLINE, AWAY, SESSION
	}

	private String mUsername;
	private String mLocation;

	private String mImageLocation;
	private String mImageLarge;

	private Status mStatus;

	private int mMessages;
	private double mDistance;
	private boolean mMutual;
	private boolean mBuddy;
	private boolean mBlocked;
	private boolean mFavorite;

	private int mId;

	private String mOrientation;
	private String mGender;
	private int mAge;

	public User() {
	}

	/**
	 * Read order matches writeToParcel field for field. Swapping two same-typed reads such as
	 * mOrientation and mGender would still succeed but exchange their values silently.
	 */
	private User(Parcel in) {
		mUsername = in.readString();
		mLocation = in.readString();
		mImageLocation = in.readString();
		mOrientation = in.readString();
		mGender = in.readString();
		mImageLarge = in.readString();
		mAge = in.readInt();
		// The cast relies on writeToParcel having written a Status at this exact position.
		mStatus = (Status) in.readSerializable();
		mMessages = in.readInt();
		mDistance = in.readDouble();
		mId = in.readInt();
		// Booleans travel as bytes; any nonzero byte reads as true, and writeToParcel only ever
		// writes 1 or 0.
		mMutual = in.readByte() != 0;
		mBuddy = in.readByte() != 0;
		mBlocked = in.readByte() != 0;
		mFavorite = in.readByte() != 0;
	}

	/**
	 * All six strings go first, including mImageLarge despite being declared earlier than
	 * mOrientation. Then come the age, status, count, distance and id, with the four flags last.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUsername);
		dest.writeString(mLocation);
		dest.writeString(mImageLocation);
		dest.writeString(mOrientation);
		dest.writeString(mGender);
		dest.writeString(mImageLarge);
		dest.writeInt(mAge);
		// Uses Java serialization for the enum, which costs more than the int or string writes
		// around it.
		dest.writeSerializable(mStatus);
		dest.writeInt(mMessages);
		dest.writeDouble(mDistance);
		dest.writeInt(mId);
		// Parcel has no boolean write here, so each flag becomes one byte.
		dest.writeByte((byte) (mMutual ? 1 : 0));
		dest.writeByte((byte) (mBuddy ? 1 : 0));
		dest.writeByte((byte) (mBlocked ? 1 : 0));
		dest.writeByte((byte) (mFavorite ? 1 : 0));
	}

	/**
	 * 0 means no file descriptors are carried.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Required by Parcelable. Unparcelling looks up this static field to rebuild instances.
	 */
	public static final Creator<User> CREATOR = new Creator<User>() {
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		// Only allocates the array; its slots stay null.
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public int getAge() {
		return mAge;
	}

	public void setAge(int age) {
		mAge = age;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String mUsername) {
		this.mUsername = mUsername;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String mLocation) {
		this.mLocation = mLocation;
	}

	public String getImageLocation() {
		return mImageLocation;
	}

	public void setImageLocation(String mImageLocation) {
		this.mImageLocation = mImageLocation;
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status mStatus) {
		this.mStatus = mStatus;
	}

	public int getMessages() {
		return mMessages;
	}

	public void setMessages(int mMessages) {
		this.mMessages = mMessages;
	}

	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double mDistance) {
		this.mDistance = mDistance;
	}

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public boolean isMutual() {
		return mMutual;
	}

	public void setMutual(boolean mMutual) {
		this.mMutual = mMutual;
	}

	public boolean isBuddy() {
		return mBuddy;
	}

	public void setBuddy(boolean mBuddy) {
		this.mBuddy = mBuddy;
	}

	public String getOrientation() {
		return mOrientation;
	}

	public void setOrientation(String mOrientation) {
		this.mOrientation = mOrientation;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String mGender) {
		this.mGender = mGender;
	}

	public boolean isBlocked() {
		return mBlocked;
	}

	public void setBlocked(boolean mBlocked) {
		this.mBlocked = mBlocked;
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	public void setFavorite(boolean mFavorite) {
		this.mFavorite = mFavorite;
	}

	public void setImageLarge(String imageLarge) {
		this.mImageLarge = imageLarge;
	}

	public String getImageLarge() {
		return mImageLarge;
	}

	@Override
	public String toString() {
		// Lists every field that is parcelled, in the order the Parcel methods use except for
		// mImageLarge, which comes last here.
		return "User [mUsername=" + mUsername + ", mLocation=" + mLocation
				+ ", mImageLocation=" + mImageLocation + ", mOrientation="
				+ mOrientation + ", mGender=" + mGender + ", mAge=" + mAge
				+ ", mStatus=" + mStatus + ", mMessages=" + mMessages
				+ ", mDistance=" + mDistance + ", mId=" + mId + ", mMutual="
				+ mMutual + ", mBuddy=" + mBuddy + ", mBlocked=" + mBlocked
				+ ", mFavorite=" + mFavorite + ", mImageLarge=" + mImageLarge
				+ "]";
	}

}
