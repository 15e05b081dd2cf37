/*
 * Robolectric tests of push handling: GCM registration tied to login and logout, receipt of a push
 * broadcast through GcmIntentService, the resulting new-messages broadcast and notification,
 * request timeouts while offline, and the hourly contacts alarm. push imitates a GCM broadcast and
 * idles the main looper so the receiver runs. It then runs the started service directly on the
 * test thread, so every assertion after push sees finished handling. Logout is done by removing
 * "secret" from the app prefs.
 */
package com.torvatia.gaynl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.controller.MainDrawerActivity;
import com.torvatia.gaynl.controller.PreferenceActivityTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTest {

	private static GayNLApplication app() {
		// The application must be GayNLApplication; its prefs, messenger flag and API client are
		// used below.
		return (GayNLApplication) RuntimeEnvironment.getApplication();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Sends a push broadcast of that type and runs the service the receiver starts. */
	private static void push(String type) {
		// Action and category match a GCM receiver for this package; message_type chooses between
		// a normal push and a deleted-messages notice.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.torvatia.gaynl")
				.putExtra("message_type", type).putExtra("from", "gaynl"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		// Fails unless the receiver started GcmIntentService.
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent runs synchronously here, so its broadcast and notification exist when
		// push returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	private static int lastBroadcastCount() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// Gives -1 when the last broadcast has no count extra, which fails the count assertions.
		return sent.get(sent.size() - 1).getIntExtra("NEW_MESSAGES_EXTRA_COUNT", -1);
	}

	@Test
	public void loginRegistersForPushAndLogoutUnregisters() {
		SharedPreferences gcm = app().getSharedPreferences("GcmRegistrar", 0);
		PreferenceActivityTest.login("Daan", "daan2014");
		waitFor(() -> API.state().member("Daan").pushId != null);
		String id = API.state().member("Daan").pushId;
		// The new id is stored in the GcmRegistrar prefs as well as on the member.
		assertEquals(id, gcm.getString("registration_id", ""));

		app().getPrefs().edit().remove("secret").commit();
		// Checked without waiting: dropping the secret clears the stored id at once.
		assertFalse(gcm.contains("registration_id"));

		PreferenceActivityTest.login("Daan", "daan2014");
		// Logging in again registers a new id, not the old one.
		waitFor(() -> !id.equals(API.state().member("Daan").pushId));
		assertEquals(API.state().member("Daan").pushId, gcm.getString("registration_id", ""));
	}

	@Test
	public void pushWithNewMessagesNotifiesAndTheTapOpensVrienden() throws Exception {
		loginAs("Daan");
		push("gcm");

		// Four unread messages for Daan, and notification id 1 says so.
		assertEquals(4, lastBroadcastCount());
		Notification n = notifications().getNotification(1);
		assertEquals("Je hebt 4 nieuwe berichten", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		// The tap's PendingIntent arrives as a started activity, which is then built by hand.
		MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		assertEquals("Vrienden", main.getSupportActionBar().getTitle());

		// the open Vrienden screen reloads on the next push
		waitFor(() -> API.asked().contains("contacts"));
		// Cleared so that the next contains proves a reload caused by the second push.
		API.asked().clear();
		push("gcm");
		waitFor(() -> API.asked().contains("contacts"));
	}

	@Test
	public void pushPostsNoNotificationWhenOffOrInTheMessengerAndClearsThemWhenAllIsRead() {
		loginAs("Daan");
		push(GoogleCloudMessaging.MESSAGE_TYPE_DELETED);
		// A deleted-messages push makes no messages request.
		assertFalse(API.asked().contains("messages"));

		app().setMessengerOpen(true);
		push("gcm");
		assertEquals(4, lastBroadcastCount());
		// With the messenger open the count is still broadcast, but nothing is posted.
		assertEquals(0, notifications().size());

		app().setMessengerOpen(false);
		app().getPrefs().edit().putBoolean("updaterToggle", false).commit();
		push("gcm");
		// updaterToggle false also suppresses the notification.
		assertEquals(0, notifications().size());

		app().getPrefs().edit().putBoolean("updaterToggle", true).commit();
		push("gcm");
		assertEquals(1, notifications().size());
		synchronized (API.state()) {
			// Once every message is marked read, the next push removes the notification shown
			// before.
			API.state().messages.forEach(m -> m.read = true);
		}
		push("gcm");
		assertEquals(0, notifications().size());
	}

	@Test
	public void requestsEndAsTimeoutsWhileTheNetworkIsDown() {
		loginAs("Daan");
		// The one-element array lets the anonymous listener hand its result out.
		String secret = app().getPrefs().getString("secret", ""), result[] = new String[1];
		APICallBackListener listener = new APICallBackListener() {
			public void onNetworkCallComplete(String resp) { result[0] = resp; }
			public void onNetworkCallTimeout() { result[0] = "timeout"; }
		};
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// A connectivity change with EXTRA_NO_CONNECTIVITY true marks the app offline, and the
		// next request times out without reaching the API.
		app().sendBroadcast(new Intent(change).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		app().getGayApi().loadContacts(listener, 1, secret);
		waitFor(() -> result[0] != null);
		assertEquals("timeout", result[0]);
		assertFalse(API.asked().contains("contacts"));

		// The same action without the extra marks the app online again.
		app().sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		result[0] = null;
		app().getGayApi().loadContacts(listener, 1, secret);
		waitFor(() -> result[0] != null);
		// The response, shown on failure, is a JSON array of contacts.
		assertTrue(result[0], result[0].startsWith("[{"));
	}

	@Test
	public void theHourlyAlarmReloadsTheContactsUntilLogout() {
		loginAs("Daan");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm hourly = alarms.peekNextScheduledAlarm();
		// Login schedules a repeating alarm with a one-hour interval.
		assertEquals(AlarmManager.INTERVAL_HOUR, hourly.getIntervalMs());

		alarms.fireAlarm(hourly);
		waitFor(() -> API.asked().contains("contacts"));

		app().getPrefs().edit().remove("secret").commit();
		// Logout cancels the alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		API.asked().clear();
		// Even a direct wake-up broadcast loads no contacts after logout.
		app().sendBroadcast(new Intent("com.torvatia.wakeupgaynl"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(API.asked().contains("contacts"));
	}
}
