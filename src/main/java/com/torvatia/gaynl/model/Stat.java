/*
 * Key and value pair for a profile stat, passed as a parcelable list in UserStatsFragment's
 * arguments. Serialization writes the key and then the value, and the private constructor reads
 * them back in that order. A null field survives the round trip, because writeString and
 * readString both carry null.
 */
package com.torvatia.gaynl.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable profile stat, a key and its value. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
public class Stat implements Parcelable {

	private String mKey;
	private String mValue;

	public Stat() {
	}

	/**
	 * Order is key, value.
	 */
	private Stat(Parcel in) {
		mKey = in.readString();
		mValue = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mKey);
		dest.writeString(mValue);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * getParcelableArrayList uses this to rebuild each element of the stats list.
	 */
	public static final Parcelable.Creator<Stat> CREATOR = new Parcelable.Creator<Stat>() {
		public Stat createFromParcel(Parcel source) {
			return new Stat(source);
		}

		public Stat[] newArray(int size) {
			return new Stat[size];
		}
	};

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

}
