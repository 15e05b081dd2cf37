/*
 * Handles incoming cloud-messaging intents that signal new messages. A message-type intent with
 * extras, or one flagged with the poke extra, triggers a fetch of the unread count using the
 * stored secret. A positive count is broadcast to receivers holding the app permission, and may
 * post or update one notification. A count of zero or less cancels the app's notifications. Every
 * intent finishes by completing the wakeful start.
 */
package com.torvatia.gaynl.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.controller.MainDrawerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	private static final String TAG = "GcmIntentService";
	private static final String NEW_MESSAGES_EXTRA_COUNT = "NEW_MESSAGES_EXTRA_COUNT";
	private static final String NEW_MESSAGES_INTENT = "com.torvatia.gaynl.NEW_MESSAGES";
	private static final String RECEIVE_MESSENGER_NOTIFICATIONS = "com.torvatia.gaynl.RECEIVE_MESSENGER_NOTIFICATIONS";
	/**
	 * One fixed ID, so each notify replaces the previous notification instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Extra that lets another part of the app trigger a check without a cloud message.
	 */
	public static final String MESSENGER_POKE = "poke_from_messenger";

	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Send-error and deleted-message intents are ignored, as are intents without extras; the
		// rest need the message type or the poke flag.
		if (extras != null && !extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
				&& !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
				&& (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) || extras.getBoolean(MESSENGER_POKE))) {
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			GayNLApplication gaynlApp = (GayNLApplication) getApplicationContext();
			String secret = gaynlApp.getPrefs().getString("secret", "");
			
			// The response text is parsed directly on this worker thread; a null response leaves
			// the notifications unchanged.
			String jsonResponse = gaynlApp.getGayApi().getNewMessages(null, secret);
			if (jsonResponse != null) {
				try {
					JSONObject response = new JSONObject(jsonResponse);
					// A missing or non-integer "new_messages" throws JSONException, which is
					// printed and leaves the notifications as they are.
					int messages = response.getInt("new_messages");
					if (messages > 0) {
						sendNotification(messages);
					} else {						
						// Cancels all of this app's notifications, not only NOTIFICATION_ID.
						mNotificationManager.cancelAll();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on every path, including ignored intents, so the wakeful start is always
		// completed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * The broadcast goes out for any count passed in. The notification is posted only when
	 * "updaterToggle" is on (default true) and the messenger screen is not open.
	 */
	private void sendNotification(int messages) {
		Intent intent = new Intent(NEW_MESSAGES_INTENT);
		intent.putExtra(NEW_MESSAGES_EXTRA_COUNT, messages);
		sendBroadcast(intent, RECEIVE_MESSENGER_NOTIFICATIONS);
		
		GayNLApplication gaynlApp = (GayNLApplication) getApplicationContext();
		if (gaynlApp.getPrefs().getBoolean("updaterToggle", true) && !gaynlApp.isMessengerOpen()) {
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent fromNetwork = new Intent(this, MainDrawerActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			fromNetwork.putExtra("fromNotification", true);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras.
			PendingIntent mContentIntent = PendingIntent.getActivity(this, 0,
					fromNetwork, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

			mBuilder.setSmallIcon(R.drawable.ic_notification);
			mBuilder.setContentTitle(getString(R.string.titleNewMsgNotification));
			mBuilder.setAutoCancel(true);
			mBuilder.setNumber(messages);
			// Later updates to the same notification change the count without sounding or
			// vibrating again.
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setTicker(getString(R.string.flowNewMsgNotification));

			if (gaynlApp.getPrefs().getBoolean("vibrate", false)) {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			String noteText;
			// The count is formatted into the text only for more than one message.
			if (messages > 1) {
				noteText = getString(R.string.textNewMsgNotification, messages);
			} else {
				noteText = getString(R.string.textSingleNewMsgNotification);
			}

			mBuilder.setContentText(noteText);
			mBuilder.setSound(Uri.parse(gaynlApp.getPrefs().getString("ringtone","")));
			// Orange light, 1,500 ms on and 4,000 ms off.
			mBuilder.setLights(Color.parseColor("#FF9600"), 1500, 4000);
			mBuilder.setContentIntent(mContentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
}
