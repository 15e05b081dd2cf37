/*
 * Base class for the app's Robolectric tests. One API server per JVM is started, and its root is
 * published as a system property before any application is created. Before each test the server
 * state is reset, AsyncTasks are sent to a one-thread executor and a device id is set. After each
 * test the class waits for pending work, detaches the application's preferences listener and drops
 * the cache singleton. Helpers let subclasses poll the main looper, hold and release requests,
 * make members gold and log in without the UI.
 */
package com.torvatia.gaynl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import apistub.State;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.util.CacheStore;

/**
 * Shared set-up of the app's tests: one API stand-in for the test JVM's sandbox, the app pointed
 * at it, and a way to let the app's background requests finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Static, so one server serves every test in this JVM. Tests read or change its state only
	 * inside synchronized blocks on API.state().
	 */
	protected static final ApiServer API = ApiServer.start(0);

	/** Runs the app's AsyncTasks one after another, as AsyncTask's own serial executor does. */
	private ThreadPoolExecutor requests;

	/** Runs before the sandbox's first application is created, so the app's GayNL reads this root. */
	@BeforeClass
	public static void pointTheAppAtTheApi() {
		System.setProperty("gaynl.api.root", API.root());
	}

	/** Back to the seed state; and a device has an ANDROID_ID (the push registration's device id), Robolectric's has none. */
	@Before
	public void resetApiAndDevice() {
		API.reset();
		// One thread and an unbounded queue run tasks in the order they were submitted. A new
		// executor is made for each test because endProcess shuts the previous one down.
		requests = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Sends paused AsyncTasks to that executor; holdRequests can later swap it for a list
		// within a test.
		ShadowPausedAsyncTask.overrideExecutor(requests);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	/**
	 * The process ends with the test: its requests answer within it, its application no longer
	 * hears the preferences, which Robolectric keeps for the next test's application, and its image
	 * cache goes (the next test has a new storage directory).
	 */
	@After
	public void endProcess() {
		// Checks the worker, its queue and the main looper together, since finishing work in one
		// place can add work in another.
		waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
		requests.shutdown();
		GayNLApplication app = (GayNLApplication) RuntimeEnvironment.getApplication();
		app.getPrefs().unregisterOnSharedPreferenceChangeListener(app);
		// Set by reflection so the next Cache call builds a new store in the next test's
		// directory.
		ReflectionHelpers.setStaticField(CacheStore.class, "INSTANCE", null);
	}

	/**
	 * Runs the main looper, its clock going on with real time, until the condition holds, while
	 * the app's requests run in the background.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		// Ten-second limit in wall-clock time; the assertion fails the test once it is passed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Advances the looper's clock by 20 ms and runs what is due, then sleeps 20 ms of real
			// time so the background thread can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs anything still posted when the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds the app's requests back, as a slow network does, until answer() runs them. */
	protected static List<Runnable> holdRequests() {
		List<Runnable> held = new ArrayList<>();
		// Tasks are only added to the list, not run, so every request made after this stays
		// pending until answer().
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held requests and hands their answers to the app. */
	protected static void answer(List<Runnable> held) {
		// The list is copied and cleared first, so tasks that start new requests while running can
		// add them to the list without disturbing this loop.
		List<Runnable> now = new ArrayList<>(held);
		held.clear();
		now.forEach(Runnable::run);
		// The tasks ran on this thread; the idle then delivers the results they posted to the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes seed members gold on the stand-in, as a paid membership does; the seed has none. */
	protected static void gold(String... usernames) {
		synchronized (API.state()) {
			for (String username : usernames) API.state().member(username).gold = true;
		}
	}

	/** Stores a logged-in member's name and secret, as a successful login does. */
	protected static void storeLogin(String username, String secret) {
		// The literal keys match the ones the login tests read back. commit writes at once, so the
		// values are present before an activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", username).putString("secret", secret).commit();
	}

	/**
	 * Logs a seed member in without the login screen, leaving the app as a successful login does:
	 * a fresh secret from the stand-in and the name stored, logged in, gold as the member is.
	 */
	protected static String loginAs(String username) {
		State.Member member;
		String secret;
		synchronized (API.state()) {
			member = API.state().member(username);
			// The secret is issued by the server state itself, so the stored login is one the
			// server knows.
			secret = API.state().login(member);
		}
		storeLogin(username, secret);
		GayNLApplication app = (GayNLApplication) RuntimeEnvironment.getApplication();
		// Sets the flags directly, without the push registration that a UI login starts.
		app.setLoggedIn(true);
		app.setGoldmember(member.gold);
		return secret;
	}
}
