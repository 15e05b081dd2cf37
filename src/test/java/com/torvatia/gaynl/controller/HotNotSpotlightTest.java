/*
 * Exercises the hot-or-not voting screen and the spotlight screen inside the drawer activity,
 * using the seeded API state. Each test logs a member in and puts a fragment in the content frame.
 * It then polls the views with waitFor until the expected names and images appear. Votes are
 * checked by reading the logged-in member's vote map on the server. The spotlight tests mark
 * members gold first and move the main looper's clock by ten seconds to observe one rotation step.
 */
package com.torvatia.gaynl.controller;

import static com.torvatia.gaynl.user.UserTabWidgetTest.loaded;
import static com.torvatia.gaynl.user.UserTabWidgetTest.press;
import static com.torvatia.gaynl.user.UserTabWidgetTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.user.UserTabWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

public class HotNotSpotlightTest extends AppTest {

	/** Daan logged in, the drawer screen with the fragment in its content frame. */
	static MainDrawerActivity show(Fragment f) {
		// Login state is set before the activity is built, so its setup already sees a logged-in
		// member.
		loginAs("Daan");
		MainDrawerActivity a = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
		// commit only schedules the transaction; the tests' waitFor calls idle the looper that
		// runs it.
		a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
		return a;
	}

	/**
	 * Null when no vote on that member is recorded; otherwise true for hot and false for not.
	 */
	static Boolean vote(String on) {
		synchronized (API.state()) {
			return API.state().member("Daan").votes.get(on);
		}
	}

	/**
	 * The big spot first, then the four small ones, joined by single spaces, so one string shows
	 * the whole order.
	 */
	static String spots(MainDrawerActivity a) {
		return text(a, R.id.TVSpotBig) + " " + text(a, R.id.TVSpot1) + " " + text(a, R.id.TVSpot2) + " " + text(a, R.id.TVSpot3) + " " + text(a, R.id.TVSpot4);
	}

	static String opened(MainDrawerActivity a) {
		// Takes the started intent off the queue, so each call checks the next profile opened.
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserTabWidget.class.getName(), profile.getComponent().getClassName());
		return profile.getStringExtra(UserTabWidget.KEY_PROFILE);
	}

	@Test
	public void hotOrNotShowsAMemberTakesTheVoteAndOpensTheProfile() {
		MainDrawerActivity a = show(new HotNotFragment());
		waitFor(() -> text(a, R.id.TVName).equals("Sem, 24") && loaded(a, R.id.IVHotNot));
		a.findViewById(R.id.BHot).performClick();
		// Checked right after the click: the buttons stay disabled while the vote is in flight.
		assertFalse(a.findViewById(R.id.BNot).isEnabled());
		// the vote's answer brings the next member, ready for a vote
		waitFor(() -> text(a, R.id.TVName).equals("Lucas, 28") && a.findViewById(R.id.BHot).isEnabled() && a.findViewById(R.id.BNot).isEnabled());
		assertEquals(true, vote("Sem"));
		a.findViewById(R.id.BNot).performClick();
		waitFor(() -> text(a, R.id.TVName).equals("Milan, 35"));
		assertEquals(false, vote("Lucas"));

		// voted on elsewhere: the refresh asks again
		synchronized (API.state()) {
			// Recorded only on the server, so the screen still shows this member, and the refresh
			// must skip to the next one.
			API.state().member("Daan").votes.put("Milan", true);
		}
		press(a, R.id.itemRefresh);
		waitFor(() -> text(a, R.id.TVName).equals("Bram, 22"));
		// Tapping the photo opens the profile of the member shown at that moment.
		a.findViewById(R.id.IVHotNot).performClick();
		assertEquals("Bram", opened(a));
	}

	@Test
	public void aVoteThatTimesOutFreesTheButtonsAgain() {
		MainDrawerActivity a = show(new HotNotFragment());
		waitFor(() -> text(a, R.id.TVName).equals("Sem, 24"));
		((GayNLApplication) a.getApplication()).getGayApi().setNetworkState(false);
		a.findViewById(R.id.BNot).performClick();
		waitFor(() -> a.findViewById(R.id.BNot).isEnabled());
		assertEquals(null, vote("Sem"));
	}

	@Test
	public void spotlightShowsFiveMembersRotatingAndOpensTheTappedOne() {
		// Seven gold members: the screen leaves out the logged-in one, so six remain for five
		// spots.
		gold("Daan", "Lucas", "Milan", "Thijs", "Tim", "Jasper", "Wim");
		MainDrawerActivity a = show(new MainSpotlightFragment());
		// the gold members but Daan
		waitFor(() -> spots(a).equals("Lucas Milan Thijs Tim Jasper") && loaded(a, R.id.IVSpotBig) && loaded(a, R.id.IVSpot4));
		// Ten seconds move the spots one step: the sixth member takes the big spot, the others
		// shift along, and the last one drops off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Wim Lucas Milan Thijs Tim", spots(a));
		a.findViewById(R.id.RLSpot2).performClick();
		// RLSpot2 is third in spots() order, so it now holds the member that moved into it.
		assertEquals("Milan", opened(a));
		a.findViewById(R.id.RLSpotBig).performClick();
		assertEquals("Wim", opened(a));
	}

	@Test
	public void spotlightAnsweredWhilePausedRotatesOnlyOnceResumed() {
		gold("Daan", "Lucas", "Milan", "Thijs", "Tim", "Jasper", "Wim");
		loginAs("Daan");
		ActivityController<MainDrawerActivity> c = Robolectric.buildActivity(MainDrawerActivity.class).setup();
		MainDrawerActivity a = c.get();
		// Requests are held before the fragment is added, so its request stays pending until
		// answer(), which runs after the pause.
		List<Runnable> requests = holdRequests();
		a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MainSpotlightFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		c.pause();
		// The answer fills the spots while the activity is paused, but the rotation does not start
		// until resume.
		answer(requests);
		assertEquals("Lucas Milan Thijs Tim Jasper", spots(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Ten paused seconds change nothing.
		assertEquals("Lucas Milan Thijs Tim Jasper", spots(a));
		c.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// After resume, one ten-second step rotates the spots the same way as in the unpaused
		// test.
		assertEquals("Wim Lucas Milan Thijs Tim", spots(a));
	}
}
