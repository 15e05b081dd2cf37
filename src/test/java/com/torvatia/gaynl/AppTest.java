package com.torvatia.gaynl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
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

	static {
		System.setProperty("gaynl.api.root", API.root());
	}

	@Before
	public void resetApi() {
		API.reset();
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
