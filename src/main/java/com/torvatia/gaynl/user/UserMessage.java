/*
 * Constructing one deletes the "messenger.db" database of the given context and keeps no state.
 */
package com.torvatia.gaynl.user;

import android.content.Context;

public class UserMessage {

	private static final String TAG = "Message";
	static final String DB_NAME = "messenger.db";
	
	public UserMessage(Context context) {
		context.deleteDatabase(DB_NAME);
	}
}
