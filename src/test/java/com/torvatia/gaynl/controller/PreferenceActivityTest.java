/*
 * Robolectric tests cover PreferenceActivity: logging out, the age filter, clearing the image
 * cache, the help and legal pages, and the gold-only options for ads and incognito. login goes
 * through the real login screen and returns the main-screen intent it starts, while loginAs and
 * storeLogin set a session directly. click finds a preference's row by comparing identity with
 * findPreference, and pick picks a value from a ListPreference dialog and runs the main looper so
 * the change takes effect. barColor reads the action bar's background by reflection, and
 * freshCache drops the CacheStore singleton so the next Cache call starts as a new process would.
 */
package com.torvatia.gaynl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.CacheStore;

import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PreferenceActivityTest extends AppTest {

	/**
	 * The action bar's colours: ORANGE normally and GREY while incognito is on.
	 */
	private static final int ORANGE = 0xFFFF9600, GREY = 0xFF555555;

	/** Logs in on the login screen; answers the intent of the main screen it starts. */
	public static Intent login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ETUsername)).setText(user);
		((EditText) login.findViewById(R.id.ETPassword)).setText(password);
		login.findViewById(R.id.BLogin).performClick();
		Intent[] main = new Intent[1];
		// A lambda cannot assign a local variable, so the one-element array holds the intent once
		// it is non-null.
		waitFor(() -> (main[0] = shadowOf(login).getNextStartedActivity()) != null);
		return main[0];
	}

	static GayNLApplication app() {
		return (GayNLApplication) RuntimeEnvironment.getApplication();
	}

	/** Taps the preference's row in the settings list. */
	private static void click(PreferenceActivity a, String key) {
		ListView list = a.getListView();
		int i = 0;
		while (list.getItemAtPosition(i) != a.findPreference(key)) i++;
		shadowOf(list).performItemClick(i);
	}

	/** Picks a value in a ListPreference's dialog. */
	private static void pick(PreferenceActivity a, String key, String value) {
		click(a, key);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// findIndexOfValue turns the stored value, such as "40", into the index of its entry in
		// the dialog.
		shadowOf(list).clickOnItem(((ListPreference) a.findPreference(key)).findIndexOfValue(value));
		// the list's own dismiss waits on its window's view, which Robolectric doesn't attach
		list.dismiss();
		// Runs the main looper so the stored value and the summary are updated before the caller
		// checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String summary(PreferenceActivity a, String key) {
		return a.findPreference(key).getSummary().toString();
	}

	private static boolean checked(PreferenceActivity a) {
		return ((CheckBoxPreference) a.findPreference("incognito")).isChecked();
	}

	/** The colour the action bar is drawn in. */
	private static int barColor(Activity a) {
		// mContainerView and mBackground are private fields of the action bar, so they are read by
		// reflection.
		Object container = ReflectionHelpers.getField(a.getActionBar(), "mContainerView");
		return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
	}

	/** Drops the image cache object, as a new process would start without it. */
	private static void freshCache() {
		ReflectionHelpers.setStaticField(CacheStore.class, "INSTANCE", null);
	}

	private static String text(int id) {
		return app().getString(id);
	}

	private static String adsTitle(PreferenceActivity a) {
		return a.findPreference("disableAds").getTitle().toString();
	}

	@Test
	public void logOutEndsTheSessionAndReturnsToLogin() {
		Intent main = login("Daan", "daan2014");
		// The session lives in the app's preferences and the registration id lives in
		// "GcmRegistrar"; logging out must clear both.
		SharedPreferences prefs = app().getPrefs(), gcm = app().getSharedPreferences("GcmRegistrar", 0);
		String secret = prefs.getString("secret", "");
		// Waits until the registration id is stored, so its removal later actually shows
		// something.
		waitFor(() -> gcm.contains("registration_id"));
		freshCache();
		// A cached image that logging out must delete.
		Cache.saveCacheFile("cached", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		ActivityController<MainDrawerActivity> drawer = Robolectric.buildActivity(MainDrawerActivity.class, main).setup();
		ListView entries = (ListView) drawer.get().findViewById(R.id.left_drawer);
		int i = 0;
		while (entries.getItemAtPosition(i) != MainDrawerActivity.MainFragments.PREFS) i++;
		shadowOf(entries).performItemClick(i);
		PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, shadowOf(drawer.get()).getNextStartedActivity()).setup().get();
		// The drawer stays paused while settings are open; resuming it at the end shows how it
		// reacts to the ended session.
		drawer.pause();

		// Tapping the "secret" row logs out.
		click(settings, "secret");

		assertTrue(settings.isFinishing());
		assertEquals(text(R.string.textLoggedOut), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("secret") || prefs.contains("username") || gcm.contains("registration_id"));
		assertNull(Cache.getCacheFile("cached"));
		// The session is also ended on the server: the secret disappears from API.state().secrets,
		// which is read under its lock.
		waitFor(() -> {
			synchronized (API.state()) {
				return !API.state().secrets.containsKey(secret);
			}
		});
		drawer.resume();
		// With the session gone, the resumed drawer sends the user to the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(drawer.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutAfterTheProcessRestartedEndsTheStoredSession() {
		// the login was stored by an earlier process, whose application heard it
		app().getPrefs().unregisterOnSharedPreferenceChangeListener(app());
		// loginAs returns the session secret that the final wait looks for on the server.
		String secret = loginAs("Daan");
		// Running onCreate again sets the application up as a restarted process would, from the
		// stored login.
		app().onCreate();
		PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		click(settings, "secret");
		waitFor(() -> {
			synchronized (API.state()) {
				return !API.state().secrets.containsKey(secret);
			}
		});
	}

	@Test
	public void ageFilterShowsItsValuesAndRefusesALowerBoundAboveTheUpper() {
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		// Without stored values the bounds show their defaults of 16 and 99.
		assertEquals("16 jaar", summary(a, "ageFrom"));
		assertEquals("99 jaar", summary(a, "ageTo"));

		pick(a, "ageTo", "40");
		assertEquals("40 jaar", summary(a, "ageTo"));
		assertEquals("40", app().getPrefs().getString("ageTo", ""));

		pick(a, "ageFrom", "50");
		assertEquals(text(R.string.textInvalidAge), ShadowToast.getTextOfLatestToast());
		// A lower bound of 50 above the upper bound of 40 is refused with a toast and set to one
		// below the upper bound: 40 − 1 = 39.
		assertEquals("39", app().getPrefs().getString("ageFrom", ""));
		assertEquals("39 jaar", summary(a, "ageFrom"));
	}

	@Test
	public void clearCacheEmptiesTheImageCache() {
		// Seeded random pixels give the same image on every run, and an image full of noise does
		// not compress into a tiny file.
		int[] noise = new Random(1).ints(300 * 300).toArray();
		freshCache();
		Cache.saveCacheFile("cached", Bitmap.createBitmap(noise, 300, 300, Bitmap.Config.RGB_565));
		// the next run of the app finds the image on disk
		freshCache();
		// The cache size is computed in the background, so this waits until it is above zero.
		waitFor(() -> Cache.getCacheSize() > 0);
		ActivityController<PreferenceActivity> c = Robolectric.buildActivity(PreferenceActivity.class).setup();
		assertNotEquals("De cache gebruikt 0.00 MB", summary(c.get(), "clearCache"));

		click(c.get(), "clearCache");

		assertEquals(text(R.string.textEmptyingCache), ShadowToast.getTextOfLatestToast());
		// The summary drops to 0.00 MB right after the click, while the files are still being
		// removed.
		assertEquals("De cache gebruikt 0.00 MB", summary(c.get(), "clearCache"));
		assertNull(Cache.getCacheFile("cached"));
		waitFor(() -> Cache.getCacheSize() == 0);
		c.pause().resume();
		// After a pause and resume the size is read again, and the summary still shows 0.00 MB.
		assertEquals("De cache gebruikt 0.00 MB", summary(c.get(), "clearCache"));
	}

	@Test
	public void helpAndLegalOpenTheirTexts() {
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		for (String key : new String[] { "helpPreference", "legalPreference" }) {
			click(a, key);
			WebpageActivity page = Robolectric.buildActivity(WebpageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
			String text = ((TextView) page.findViewById(R.id.TVText)).getText().toString();
			if (key.equals("helpPreference")) {
				assertEquals("Help", page.getSupportActionBar().getTitle());
				// Checks a passage from each page's text; the text itself is the failure message.
				assertTrue(text, text.contains("met de menu knop") && text.contains("een ringtone kan instellen"));
			} else {
				assertEquals("Legal", page.getSupportActionBar().getTitle());
				assertTrue(text, text.contains("Over het gebruik van deze app"));
			}
		}
	}

	@Test
	public void goldMemberTurnsAdsAndIncognitoOffAndOn() {
		// The member is made gold before the login, so the login records gold membership.
		gold("Daan");
		login("Daan", "daan2014");
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		assertEquals(text(R.string.titleAdsEnabledPreference), adsTitle(a));

		click(a, "disableAds");
		assertTrue(app().isAdsDisabled());
		assertEquals(text(R.string.titleAdsDisabledPreference), adsTitle(a));
		click(a, "disableAds");
		assertFalse(app().isAdsDisabled());
		assertEquals(text(R.string.titleAdsEnabledPreference), adsTitle(a));

		assertEquals(ORANGE, barColor(a));
		click(a, "incognito");
		assertTrue(checked(a));
		// The bar turns grey as soon as the box is ticked, before the server has answered.
		assertEquals(GREY, barColor(a));
		// The server-side flag follows once the request has been answered.
		waitFor(() -> API.state().member("Daan").incognito);
		click(a, "incognito");
		assertEquals(ORANGE, barColor(a));
		waitFor(() -> !API.state().member("Daan").incognito);
		assertFalse(checked(a));
	}

	@Test
	public void memberWhoIsNotGoldIsOfferedGoldBySmsAndNothingChanges() {
		storeLogin("Sem", "s");
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		for (String key : new String[] { "disableAds", "incognito" }) {
			click(a, key);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(text(R.string.textGoldmemberFunctionSMS), shadowOf(offer).getMessage().toString());
			// The dialog's positive button starts the SMS intent, which is read on the next line.
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent sms = shadowOf(a).getNextStartedActivity();
			assertEquals("sms:3434", sms.getDataString());
			assertEquals("gold Sem aan", sms.getStringExtra("sms_body"));
		}
		assertFalse(app().isAdsDisabled());
		assertEquals(text(R.string.titleAdsEnabledPreference), adsTitle(a));
		assertFalse(checked(a));
		assertEquals(ORANGE, barColor(a));
		// API.asked() has no "incognito" entry, so the option was never sent.
		assertFalse(API.asked().contains("incognito"));
	}

	@Test
	public void incognitoGoesBackOnAnErrorAnswerOrATimeout() {
		// no session cookie in this run: the stand-in answers an error
		storeLogin("Daan", "s");
		// Gold membership is set here, so the click sends the request instead of showing the SMS
		// offer.
		app().setGoldmember(true);
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		click(a, "incognito");
		// Grey at once, then back to unticked and orange when the error answer comes.
		assertEquals(GREY, barColor(a));
		waitFor(() -> !checked(a));
		assertEquals(text(R.string.textServerOverload), ShadowToast.getTextOfLatestToast());
		assertEquals(ORANGE, barColor(a));

		// With the network off, the second attempt fails with the timeout toast and is rolled back
		// the same way.
		app().setNetworkState(false);
		click(a, "incognito");
		waitFor(() -> !checked(a));
		assertEquals(text(R.string.textConnectionTimeout), ShadowToast.getTextOfLatestToast());
		assertEquals(ORANGE, barColor(a));
	}
}
