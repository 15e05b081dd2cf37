// Stand-in for Google Cloud Messaging's client. Registration hands out a random id that stays the
// same until unregister; there is no push server, so messages only arrive as intents a test (or the
// app) sends itself.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Registration with the push service and the type of a received push intent.
 */
public class GoogleCloudMessaging {

	/** Message type of a message that could not be sent upstream. */
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	/** Message type telling that messages were deleted on the server. */
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	/** Message type of a regular push message. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	/** Intent extra holding the message type; without it the intent is a regular message. */
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging sInstance;

	/** The registration id of this app, or null while unregistered. */
	private String mRegistrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	/**
	 * Registers the app and returns its registration id: a new random hex id on the first call,
	 * then the same id until {@link #unregister()}.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (mRegistrationId == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder id = new StringBuilder();
			for (byte b : bytes)
				id.append(String.format("%02x", b));
			mRegistrationId = id.toString();
		}
		return mRegistrationId;
	}

	/** Drops the registration id; the next register hands out a new one. */
	public synchronized void unregister() throws IOException {
		mRegistrationId = null;
	}

	/**
	 * @return the intent's "message_type" extra, or {@link #MESSAGE_TYPE_MESSAGE} when it has none
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
