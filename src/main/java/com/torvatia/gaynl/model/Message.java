/*
 * A plain holder for one chat message: sender, content, image source, ids, read and outgoing
 * flags, an attachment and a timestamp kept as text. getTime and getDate parse that text as
 * "yyyy-MM-dd HH:mm:ss" on every call and reformat it. If parsing fails, they return the text
 * unchanged. toString reports the formatted time, not the raw timestamp.
 */
package com.torvatia.gaynl.model;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Message {

	private String mSender;
	private String mContent;
	private String mImageSource;
	/**
	 * Stored exactly as given. No getter returns it directly except as the fallback of getTime and
	 * getDate.
	 */
	private String mTimestamp;
	private int mMessageId;
	private int mUserId;
	private boolean mRead;
	private Object mAttachment;
	private boolean mOutgoing;
	
	public String getSender() {
		return mSender;
	}
	public void setSender(String sender) {
		mSender = sender;
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String content) {
		mContent = content;
	}
	public String getImageSource() {
		return mImageSource;
	}
	public void setImageSource(String imageSource) {
		mImageSource = imageSource;
	}

	public String getTime() {
		// A new formatter is built per call. For a timestamp ending in "09:05:00" the pattern
		// "k:mm" gives "9:05", with the hour not padded.
		SimpleDateFormat previousFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String result;
		try {
			result = android.text.format.DateFormat.format("k:mm", previousFormat.parse(mTimestamp)).toString();
		} catch (ParseException e) {
			// Text that does not fit the expected pattern, such as a time alone, is passed through
			// as it is.
			result = mTimestamp;
		}
		return result;
	}
	
	public String getDate() {
		SimpleDateFormat previousFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String result;
		try {
			// Keeps only the year-month-day part, so every message of one day yields the same
			// string. MessageDAO groups messages by this string.
			result = android.text.format.DateFormat.format("yyyy-MM-dd", previousFormat.parse(mTimestamp)).toString();
		} catch (ParseException e) {
			result = mTimestamp;
		}
		return result;
	}
	
	public void setTimestamp(String timestamp) {
		mTimestamp = timestamp;
	}
	public int getMessageId() {
		return mMessageId;
	}
	public void setMessageId(int messageId) {
		mMessageId = messageId;
	}
	public int getUserId() {
		return mUserId;
	}
	public void setUserId(int userId) {
		mUserId = userId;
	}
	public boolean isRead() {
		return mRead;
	}
	public void setRead(boolean read) {
		mRead = read;
	}
	public Object getAttachment() {
		return mAttachment;
	}
	public void setAttachment(Object attachment) {
		mAttachment = attachment;
	}
	public boolean isOutgoing() {
		return mOutgoing;
	}
	public void setOutgoing(boolean outgoing) {
		mOutgoing = outgoing;
	}
	
	
	@Override
	public String toString() {
		// The time part comes from getTime, so an unparseable timestamp appears raw here.
		return "Message [getSender()=" + getSender() + ", getContent()="
				+ getContent() + ", getImageSource()=" + getImageSource()
				+ ", getTimestamp()=" + getTime() + ", getMessageId()="
				+ getMessageId() + ", getUserId()=" + getUserId()
				+ ", isRead()=" + isRead() + ", getAttachment()="
				+ getAttachment() + ", isOutgoing()=" + isOutgoing()+ "]";
	}
	
	
	
}
