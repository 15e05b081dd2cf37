/*
 * Robolectric tests drive MainDrawerActivity through its drawer list and check the Profielen, In
 * de buurt and Zoeken screens against the members held in API.state(). Each test first sets what
 * the screens will read when they load: the age range in the default shared preferences, the
 * device's last known location on the shadow LocationManager, and a session through loginAs. Only
 * then does it build the activity. pick taps a drawer row by its text. names, text, find and
 * startedProfile read the results back from list items, row views, the view tree and the next
 * started intent. Tests that change a member in API.state() do it while holding the lock on that
 * state object.
 */
package com.torvatia.gaynl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;


/** The drawer of MainDrawerActivity and its screens Profielen, In de buurt and Zoeken. */
public class MainDrawerActivityTest extends AppTest {

	/** Daan logged in, as after his login. */
	private static MainDrawerActivity start() {
		// The session must exist before the activity is built; without it the drawer opens the
		// login screen and finishes, as drawerWithoutLoginGoesToTheLoginScreen shows.
		loginAs("Daan");
		return Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
	}

	/** The device's last known fix of the provider. */
	private static void fix(String provider, double lat, double lng) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The location is set on the shadow of the application's own LocationManager, so the app's
		// getLastKnownLocation call for this provider returns it; a second call for the same
		// provider replaces the earlier location.
		shadowOf((LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, fix);
	}

	private static MainDrawerActivity startInUtrecht() {
		// Only the network provider gets a location here, so a test that also wants a GPS location
		// must set it before calling this.
		fix(LocationManager.NETWORK_PROVIDER, 52.0907, 5.1214);
		return start();
	}

	private static void setAges(String from, String to) {
		// commit() writes synchronously, so both bounds are stored before the activity built next
		// reads them; they are stored as strings, in the same form the settings screen's age lists
		// use.
		PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putString("ageFrom", from).putString("ageTo", to).commit();
	}

	private static void pick(MainDrawerActivity a, String entry) {
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getCount(); i++) {
			// Matches on each item's toString, which for the drawer is the shown label, and clicks
			// the first row that matches.
			if (entry.equals(drawer.getItemAtPosition(i).toString())) {
				shadowOf(drawer).performItemClick(i);
				waitFor(() -> true);
				return;
			}
		}
		// No row carried that label, so the test fails with the missing label as its message.
		throw new AssertionError(entry);
	}

	private static String names(ListView list, int count) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Every item up to count must be a User; on In de buurt the load-more footer follows
			// the ten members, which is why callers stop at 10 and never include that position.
			names.add(((User) list.getItemAtPosition(i)).getUsername());
		}
		return String.join(",", names);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String startedProfile(MainDrawerActivity a) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next start
		// in order; if nothing was started it returns null and the next line throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("profile_name");
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first: v itself is returned if it matches, otherwise the first match among its
		// children in child order, and null when there is none.
		if (type.isInstance(v)) return type.cast(v);
		// The instanceof check sits in the loop condition, so a leaf view ends the loop at once
		// without being cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void drawerListsTheScreensAndOpensThem() {
		MainDrawerActivity a = startInUtrecht();
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < drawer.getCount(); i++) entries.add(drawer.getItemAtPosition(i).toString());
		// The first entry is the logged-in member's name; MainListsTest relies on this order for
		// its positions (Nieuws 3, Vrienden 5, Favorieten 6).
		assertEquals("[Daan, Profielen, In de buurt, Nieuws, Zoeken, Vrienden, Favorieten, Instellingen]", entries.toString());
		assertEquals("Profielen", a.getSupportActionBar().getTitle());

		pick(a, "In de buurt");
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainLocationFragment);
		assertEquals("In de buurt", a.getSupportActionBar().getTitle());

		pick(a, "Instellingen");
		// Instellingen starts a separate activity instead of replacing the content fragment.
		assertEquals(PreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		pick(a, "Daan");
		// Tapping the member's own name opens that member's profile.
		assertEquals("Daan", startedProfile(a));
		// the activities leave the screen and its title as they were
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainLocationFragment);
		assertEquals("In de buurt", a.getSupportActionBar().getTitle());
	}

	@Test
	public void drawerWithoutLoginGoesToTheLoginScreen() {
		MainDrawerActivity a = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void profielenFillsSpotlightAndGridsAndOpensTappedMembers() {
		MainDrawerActivity a = startInUtrecht();
		ViewPager pager = (ViewPager) a.findViewById(R.id.VPSpotlight);
		// The test reads both the spotlight pager and the GB4 grid, so it waits until each of them
		// has content.
		waitFor(() -> pager.getAdapter().getCount() > 0 && text(a.findViewById(R.id.GB4), R.id.TVGrid1).length() > 0);

		// nobody is gold, so the spotlight holds everyone else, each page with its large image
		assertEquals(25, pager.getAdapter().getCount());
		assertEquals("Sem", text(pager, R.id.TVSpot));
		ImageView spot = (ImageView) pager.findViewById(R.id.IVSpot);
		// A width of 320 shows that the large picture has been decoded into the view, not some
		// earlier drawable.
		waitFor(() -> spot.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) spot.getDrawable()).getBitmap().getWidth() == 320);

		assertEquals("Arne", text(a.findViewById(R.id.GB1), R.id.TVGrid1));
		assertEquals("Lucas", text(a.findViewById(R.id.GB2), R.id.TVGrid1));
		View visitors = a.findViewById(R.id.GB3), nearby = a.findViewById(R.id.GB4);
		// GB3 holds the visitors; its first three name slots are read in order and joined with
		// spaces.
		assertEquals("Lucas Tim Bram", text(visitors, R.id.TVGrid1) + " " + text(visitors, R.id.TVGrid2) + " " + text(visitors, R.id.TVGrid3));
		assertEquals("Bram Tim Jasper", text(nearby, R.id.TVGrid1) + " " + text(nearby, R.id.TVGrid2) + " " + text(nearby, R.id.TVGrid3));

		spot.performClick();
		assertEquals("Sem", startedProfile(a));
		nearby.findViewById(R.id.IVGrid2).performClick();
		assertEquals("Tim", startedProfile(a));
		// a slot past the three visitors holds nobody
		visitors.findViewById(R.id.IVGrid4).performClick();
		// null means the tap on the empty fourth slot started no activity at all.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void profielenWithoutFixAsksForLocationAndRequestsNothing() {
		getApplication();
		// tasks is the list that holdRequests returns; the later check that it prints as [] shows
		// it holds no entries.
		List<Runnable> tasks = holdRequests();
		MainDrawerActivity a = start();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.textNoLocationSourceEnabled), shadowOf(dialog).getMessage().toString());
		// With no known location the screen shows the dialog and issues no request.
		assertEquals("[]", tasks.toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// The dialog's positive button opens the system's location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws: a file decodes through its descriptor
	public void inDeBuurtListsByDistanceWithinAgesAndPages() {
		setAges("20", "30");
		MainDrawerActivity a = startInUtrecht();
		pick(a, "In de buurt");
		ListView list = (ListView) a.findViewById(R.id.LVNearby);
		// The count includes the load-more footer, so a count of one means no members yet; the
		// inDeBuurtWithNobodyInTheAgesShowsNoResults test shows an empty list with exactly that
		// count.
		waitFor(() -> list.getCount() > 1);

		// The first page holds ten members between 20 and 30, ordered by distance from the set
		// location.
		assertEquals("Bram,Tim,Sem,Stijn,Bas,Lucas,Joris,Ruben,Koen,Tom", names(list, 10));
		View row = list.getAdapter().getView(0, null, list);
		// The row shows its name, age and distance in separate views, here "Bram", "22 jr." and
		// "7.6 km".
		assertEquals("Bram 22 jr. 7.6 km", text(row, R.id.TVNearbyName) + " " + text(row, R.id.TVNearbyAge) + " " + text(row, R.id.TVDistance));
		assertEquals(a.getResources().getColor(R.color.online_gaynlholo), ((ColorDrawable) row.findViewById(R.id.VStatus).getBackground()).getColor());

		// Position 10 is the footer that comes after the ten members; clicking it asks for the
		// next page.
		View footer = list.getAdapter().getView(10, null, list);
		list.performItemClick(footer, 10, 0);
		// Twelve rows means eleven members plus the footer: the second page added one member.
		waitFor(() -> list.getCount() == 12);
		assertEquals("Bram,Tim,Sem,Stijn,Bas,Lucas,Joris,Ruben,Koen,Tom,Jens", names(list, 11));
		assertEquals(View.GONE, a.findViewById(R.id.TVNoLocationResults).getVisibility());
		// eleven pictures empty the cache's memory, so the first page's come back from disk
		waitFor(() -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.IVNearbyPhoto)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void inDeBuurtWithNobodyInTheAgesShowsNoResults() {
		setAges("90", "99");
		MainDrawerActivity a = startInUtrecht();
		pick(a, "In de buurt");
		waitFor(() -> a.findViewById(R.id.TVNoLocationResults).getVisibility() == View.VISIBLE);
		// Only the footer row is left, while the no-results text is visible.
		assertEquals(1, ((ListView) a.findViewById(R.id.LVNearby)).getCount());
	}

	@Test
	public void inDeBuurtTakesTheGpsFixBeforeTheNetworkFix() {
		// A GPS location far from the network one is set first; the nearest member then becomes
		// Sem instead of Bram, which shows the GPS location is used.
		fix(LocationManager.GPS_PROVIDER, 52.3702, 4.8952);
		MainDrawerActivity a = startInUtrecht();
		pick(a, "In de buurt");
		ListView list = (ListView) a.findViewById(R.id.LVNearby);
		waitFor(() -> list.getCount() > 1);
		assertEquals("Sem", names(list, 1));
	}

	@Test
	public void zoekenListsMatchesWithinTheAges() {
		setAges("20", "30");
		MainDrawerActivity a = startInUtrecht();
		pick(a, "Zoeken");
		a.findViewById(R.id.IVSearchHint).performClick();
		SearchView search = find(a.getWindow().getDecorView(), SearchView.class);
		ListView list = (ListView) a.findViewById(R.id.LVSearchResults);

		// The second argument submits the query, just as pressing search does.
		search.setQuery("den", true);
		// The list has no adapter until the first search answers, so this waits for it.
		waitFor(() -> list.getAdapter() != null);
		assertEquals("Bas,Stijn", names(list, list.getCount()));

		search.setQuery("Den Bosch", true);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Bas", names(list, 1));
		// A query can match a member's location as well as a name; the row shows the location the
		// member matched on.
		assertEquals("Den Bosch", text(list.getAdapter().getView(0, null, list), R.id.TVContactLoc));

		search.setQuery("Parijs", true);
		waitFor(() -> a.findViewById(R.id.TVNoSearchResults).getVisibility() == View.VISIBLE);
		// With no matches the list is made INVISIBLE, not GONE, and the no-results text is shown.
		assertEquals(View.INVISIBLE, list.getVisibility());

		// a result without its image is left out, the others are shown
		synchronized (API.state()) {
			// Removing one member's image makes the same query return that member without a
			// picture, and only Bas is left in the list.
			API.state().member("Stijn").image = null;
		}
		search.setQuery("den", true);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("Bas", names(list, list.getCount()));
	}
}
