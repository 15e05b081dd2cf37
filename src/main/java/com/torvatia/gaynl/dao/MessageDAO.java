/*
 * Holds the messages parsed from one JSON array and answers list and date queries over them.
 * parseJsonArray replaces the whole list. It marks each parsed message as outgoing when its sender
 * matches the stored username, then notifies the listener. getCount, getMessage, getDates and
 * getMessagesOnDates read only that list, so they return data only after a parse. A listener must
 * be registered before parseJsonArray runs to hear about that parse.
 */
package com.torvatia.gaynl.dao;

import com.torvatia.gaynl.model.Message;
import com.torvatia.gaynl.util.MessageParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDAO {

	/**
	 * Starts empty and is swapped for a fresh list on every parse, so a second call drops all
	 * messages from the first.
	 */
	private ArrayList<Message> mMessageList = new ArrayList<Message>();
	/**
	 * Compared case-insensitively with each sender, so a username "Alex" marks a message from
	 * "alex" as outgoing.
	 */
	private String mUsername;
	private MessageListener mListener;

	/**
	 * Called once at the end of every parseJsonArray call, even when every element failed to
	 * parse.
	 */
	public interface MessageListener {
		public void notifyDataSetChanged();
	}

	public void setMessageListener(MessageListener listener) {
		mListener = listener;
	}

	public MessageDAO(String _username) {
		super();
		mUsername = _username;
	}

	/**
	 * parseJSON JSON Array to add Messages
	 * 
	 * @param messageArray
	 */
	public void parseJsonArray(JSONArray messageArray) {
		// A new list rather than clear(), so no message from an earlier parse survives.
		mMessageList = new ArrayList<Message>();

		for (int i = 0; i < messageArray.length(); i++) {
			JSONObject messageObject;
			try {
				messageObject = messageArray.getJSONObject(i);
				Message newMessage = MessageParser.parseJson(messageObject);
				newMessage.setOutgoing(mUsername.equalsIgnoreCase(newMessage
						.getSender()));
				mMessageList.add(newMessage);
			} catch (JSONException e) {
				// Invalid messages are skipped, the valid ones are kept.
			}

		}

		if (mListener != null)
			mListener.notifyDataSetChanged();

	}

	public int getCount() {
		// Reports 0 rather than throwing when the list is null.
		return mMessageList != null ? mMessageList.size() : 0;
	}

	public Message getMessage(int position) {
		if (position > getCount()) {
			throw new ArrayIndexOutOfBoundsException("Position (" + position
					+ ") > size (" + getCount() + ")");
		}
		return mMessageList.get(position);
	}

	/**
	 * 
	 * @return list of dates of which there are messages
	 */
	public ArrayList<String> getDates() {
		// Returns null, not an empty list, when there are no messages, so callers must check for
		// null. Dates keep first-seen order; duplicates and the literal text "null" are dropped.
		ArrayList<String> result = null;
		if ((mMessageList != null) && (mMessageList.size() != 0)) {
			result = new ArrayList<String>();
			for (Message message : mMessageList) {
				String currentDate = message.getDate();
				if (!result.contains(currentDate) && !"null".equals(currentDate))
					result.add(currentDate);
			}
		}
		return result;
	}

	/**
	 * 
	 * @param _date
	 *            the date on which the messages have to be retrieved
	 * @return list of messages in the specified date
	 */

	public ArrayList<Message> getMessagesOnDates(String _date) {
		// Also null when no messages are held. The match is exact against getDate's output, which
		// is the raw timestamp when it could not be parsed.
		ArrayList<Message> result = null;
		if ((mMessageList != null) && (mMessageList.size() != 0)) {
			result = new ArrayList<>();
			for (Message message : mMessageList) {
				String currentDate = message.getDate();
				if (currentDate.equals(_date)) {
					result.add(message);
				}
			}
		}
		return result;
	}

}
