package com.torvatia.gaynl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Shared set-up of the app's tests: one API stand-in for the test JVM's sandbox, the app pointed
 * at it, and a way to let the app's background requests finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final ApiServer API = ApiServer.start(0);

	/** Runs before the sandbox's first application is created, so the app's GayNL reads this root. */
	@BeforeClass
	public static void pointTheAppAtTheApi() {
		System.setProperty("gaynl.api.root", API.root());
	}

	/** Back to the seed state; and a device has an ANDROID_ID (the push registration's device id), Robolectric's has none. */
	@Before
	public void resetApiAndDevice() {
		API.reset();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	/**
	 * Runs the main looper, its clock going on with real time, until the condition holds, while
	 * the app's requests run in the background.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a logged-in member's name and secret, as a successful login does. */
	protected static void storeLogin(String username, String secret) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", username).putString("secret", secret).commit();
	}
}
