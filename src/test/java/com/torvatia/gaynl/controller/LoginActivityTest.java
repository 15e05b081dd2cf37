/*
 * Drives LoginActivity through its launch, login and auto-login paths, using the seeded API state.
 * Tests either type into the fields or seed the preferences with a stored secret, then build the
 * activity. They poll with waitFor until an activity start, a toast, a dialog or visible fields
 * show the result. Afterwards they check what the app kept: the username and secret in the default
 * preferences, the logged-in and gold flags, and the push id the server recorded. memberOf maps a
 * stored secret back to its member on the server.
 */
package com.torvatia.gaynl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.State;

public class LoginActivityTest extends AppTest {

	@Test
	public void launcherOpensTheLoginFields() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getApplication().getPackageName());
		// Resolving the launcher intent through the package manager checks the manifest entry, not
		// just the class.
		ResolveInfo launcher = getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

		// Built with the launcher intent, as a start from the home screen would deliver it.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, main).setup().get();

		for (int id : new int[] { R.id.ETUsername, R.id.ETPassword, R.id.BLogin, R.id.BRegister }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void loggingInStoresTheSecretAndOpensTheMainDrawer() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		logIn(activity, "Daan", "daan2014");
		// peek leaves the intent in place, so the assertion below can still take it with
		// getNextStartedActivity.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		assertEquals(MainDrawerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = app().getPrefs();
		assertEquals("Daan", prefs.getString("username", ""));
		// The stored secret must map back to the same member on the server; any other non-empty
		// string would not do.
		assertEquals("Daan", memberOf(prefs.getString("secret", "")));
		assertTrue(app().isLoggedIn());
		// gold comes only from a purchase
		assertFalse(app().isGoldmember());
		// the push registration follows the login
		waitFor(() -> pushIdOf("Daan") != null);
	}

	@Test
	public void failedLoginsShowWhyAndEmptyFieldsSendNothing() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		// An empty password is rejected locally, so no progress dialog opens and nothing reaches
		// the server.
		logIn(activity, "Sem", "");
		assertEquals(activity.getString(R.string.textLoginFieldsEmpty), ShadowToast.getTextOfLatestToast());
		// Robolectric records every dialog shown; none at all means no request was started.
		assertNull("no login request", ShadowDialog.getLatestDialog());

		logIn(activity, "Sem", "wrong");
		waitFor(() -> activity.getString(R.string.textLoginError).equals(ShadowToast.getTextOfLatestToast()));

		logIn(activity, "Spammer", "spam1234");
		// ProgressDialog is itself an AlertDialog, so the wait lasts until a different dialog
		// becomes the latest one.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.textAccountUnauthorized), shadowOf(blocked).getMessage().toString());

		// After all three failed attempts nothing was stored and no screen was opened.
		assertEquals("", app().getPrefs().getString("secret", ""));
		assertFalse(app().isLoggedIn());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aStoredSecretLogsInByItself() {
		String secret;
		synchronized (API.state()) {
			// The secret is taken straight from the server state, so the stored login is valid.
			secret = API.state().login(API.state().member("Sem"));
		}
		storeLogin("Sem", secret);

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No field is touched; the activity logs in from the preferences alone.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		assertEquals(MainDrawerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Sem", app().getPrefs().getString("username", ""));
		assertEquals("Sem", memberOf(app().getPrefs().getString("secret", "")));
		assertTrue(app().isLoggedIn());
		assertFalse(app().isGoldmember());
	}

	@Test
	public void aSecretTheServerForgotShowsTheLoginFields() {
		// The server has issued no such secret, so the auto-login is rejected.
		storeLogin("Sem", "0123456789abcdef");

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The fields become visible only after the rejected auto-login, which also clears the
		// stored secret.
		waitFor(() -> activity.findViewById(R.id.ETUsername).getVisibility() == View.VISIBLE);

		assertEquals(activity.getString(R.string.textLoginError), ShadowToast.getTextOfLatestToast());
		assertEquals("", app().getPrefs().getString("secret", ""));
		assertFalse(app().isLoggedIn());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static GayNLApplication app() {
		return (GayNLApplication) getApplication();
	}

	/** Types the name and password into the login screen and presses log-in. */
	private static void logIn(LoginActivity activity, String username, String password) {
		((EditText) activity.findViewById(R.id.ETUsername)).setText(username);
		((EditText) activity.findViewById(R.id.ETPassword)).setText(password);
		activity.findViewById(R.id.BLogin).performClick();
	}

	private static String memberOf(String secret) {
		synchronized (API.state()) {
			State.Member m = API.state().bySecret(secret);
			// Null when the server knows no member with that secret.
			return m == null ? null : m.username;
		}
	}

	private static String pushIdOf(String name) {
		synchronized (API.state()) {
			// Stays null until the app's push registration reaches the server.
			return API.state().member(name).pushId;
		}
	}
}
