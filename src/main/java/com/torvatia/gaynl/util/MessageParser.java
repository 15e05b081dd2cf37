/*
 * Builds a Message from one JSON object. Sender and message text are required, and getString
 * throws JSONException if either is missing. Image, timestamp, ID and user ID use opt defaults:
 * empty string or 0.
 */
package com.torvatia.gaynl.util;

import com.torvatia.gaynl.model.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {

	private static final String KEY_SENDER = "username";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_MSGID = "msgid";
	private static final String KEY_ATTACHMENT = "attachment";
	private static final String KEY_READ = "read";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_USERID = "userid";
			
	public static Message parseJson(JSONObject messageData) throws JSONException {
		Message result = new Message();
		result.setSender(messageData.getString(KEY_SENDER));
		result.setContent(messageData.getString(KEY_MESSAGE));
		result.setImageSource(messageData.optString(KEY_IMAGE));
		result.setMessageId(messageData.optInt(KEY_MSGID));
		// Read is true only for "y" in either case; a missing key gives "" and so false.
		result.setRead("y".equalsIgnoreCase(messageData.optString(KEY_READ)));
		result.setTimestamp(messageData.optString(KEY_TIMESTAMP));
		result.setUserId(messageData.optInt(KEY_USERID));
		return result;
	}
}
