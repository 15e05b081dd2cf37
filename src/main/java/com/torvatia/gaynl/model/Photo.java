/*
 * Carries a profile photo's title and two image URLs across Intents and Bundles. writeToParcel and
 * the private Parcel constructor mirror each other, and CREATOR is the entry the platform uses to
 * rebuild instances from a Parcel. UserPhotosAdapter loads the image source of each photo into a
 * page.
 */
package com.torvatia.gaynl.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable profile photo. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
public class Photo implements Parcelable {

	private String mTitle;
	private String mImageSource;
	private String mThumbSource;

	/**
	 * Used to build photos by hand; the Parcel constructor is private and only reached through
	 * CREATOR.
	 */
	public Photo() {
	}

	/**
	 * Order is title, image, thumb.
	 */
	private Photo(Parcel in) {
		mTitle = in.readString();
		mImageSource = in.readString();
		mThumbSource = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeString(mImageSource);
		dest.writeString(mThumbSource);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The platform looks this field up by the exact name CREATOR, so it must stay public, static
	 * and keep that name.
	 */
	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		public Photo createFromParcel(Parcel source) {
			return new Photo(source);
		}

		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getImageSource() {
		return mImageSource;
	}

	public void setImageSource(String imageSource) {
		mImageSource = imageSource;
	}

	public void setThumbSource(String thumbSource) {
		mThumbSource = thumbSource;
	}

}
