/*
 * Robolectric tests cover the drawer's Nieuws, Vrienden and Favorieten screens against the member
 * data in API.state(). open logs a member in, builds MainDrawerActivity, clicks a drawer position
 * and runs the main looper, so the chosen fragment is showing when it returns. Every list ends in
 * a load-more footer, so rows and counts leave out the last position, and tapFooter loads one more
 * page and then waits for the footer to reappear. Some tests change API.state() while holding its
 * lock, then send a broadcast or call pause and resume to make the screen load again. shareIntent
 * reads by reflection the intent that the news article offers for sharing.
 */
package com.torvatia.gaynl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.util.APICallBackListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import apistub.State;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main drawer's Vrienden, Favorieten and Nieuws screens against the API stand-in.
 */
public class MainListsTest extends AppTest {

	/** Drawer positions, in the order MainDrawerActivity lists them. */
	private static final int NEWS = 3, CONTACTS = 5, FAVORITES = 6;

	/** Logs the member in as a successful login does and opens the drawer entry. */
	private static ActivityController<MainDrawerActivity> open(String user, int entry) {
		loginAs(user);
		ActivityController<MainDrawerActivity> c = Robolectric.buildActivity(MainDrawerActivity.class).setup();
		// Clicks by position, so the constants above must follow the drawer's order.
		shadowOf((ListView) c.get().findViewById(R.id.left_drawer)).performItemClick(entry);
		// Running the main looper's pending tasks lets the fragment change from the click take
		// effect before the caller reads any views.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static GayNLApplication app() {
		return (GayNLApplication) RuntimeEnvironment.getApplication();
	}

	/** The text of view id in each row as the list draws it ("" where hidden), footer left out. */
	private static List<String> rows(ListView list, int id) {
		List<String> t = new ArrayList<String>();
		// The last position is the footer, so the loop stops one short of getCount(); each row is
		// built fresh with no view to reuse.
		for (int i = 0; i < list.getCount() - 1; i++) {
			TextView v = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			// A row whose container is hidden counts as "" even if its text view has text; the
			// third news row is one of these.
			t.add(((View) v.getParent()).getVisibility() == View.VISIBLE ? v.getText().toString() : "");
		}
		return t;
	}

	private static void tap(ListView list, int position) {
		// The position is passed as the row id as well, so a listener that reads the id gets the
		// same number.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps "load more" and waits until it shows again with that many rows above it. */
	private static void tapFooter(ListView list, int rowsAfter) {
		// The footer view is taken before the tap, and the wait below checks this same view's
		// TVLoadMore.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		tap(list, list.getCount() - 1);
		// Both conditions together mean the page has arrived and the footer offers load more
		// again; the row count alone could be reached while the request is still finishing.
		waitFor(() -> list.getCount() - 1 == rowsAfter && footer.findViewById(R.id.TVLoadMore).getVisibility() == View.VISIBLE);
	}

	/** The intent the share action offers: ABS keeps it in the share history's model. */
	private static Intent shareIntent(Context context) {
		try {
			// ActivityChooserModel is looked up by name and its methods are reached by reflection,
			// because it is not public.
			Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
			Method get = model.getMethod("get", Context.class, String.class), intent = model.getMethod("getIntent");
			get.setAccessible(true);
			intent.setAccessible(true);
			// get is a static method, so it is invoked with a null target; it returns the model
			// for the default share history file, and getIntent returns the intent the share
			// action set on it.
			return (Intent) intent.invoke(get.invoke(null, context, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void contactsPageByPageSortedAndOpenAProfile() {
		ActivityController<MainDrawerActivity> c = open("Daan", CONTACTS);
		MainDrawerActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.LVContacts);
		waitFor(() -> list.getCount() - 1 == 10);
		// "(n)" after a name is the number of unread messages; the three contacts that have unread
		// messages come first on the first page.
		assertEquals(Arrays.asList("Stijn (2)", "Sem (1)", "Niels (1)", "Lucas", "Jeroen", "Koen", "Bram", "Jesse", "Luuk", "Milan"), rows(list, R.id.TVContactName));
		// The second page adds two contacts, Ruben and Thijs, for twelve rows in all.
		tapFooter(list, 12);
		assertEquals(Arrays.asList("Ruben", "Thijs"), rows(list, R.id.TVContactName).subList(10, 12));

		list.setSelection(0);
		// The list is scrolled back to the top and laid out again, because the checks that follow
		// read the child views that are actually drawn.
		waitFor(() -> list.getChildCount() > 2);
		shadowOf(a).clickMenuItem(R.id.itemSortAlphabetical);
		// Sorting is applied once the first drawn row shows Bram, the first name in alphabetical
		// order.
		waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.TVContactName)).getText().toString().equals("Bram"));
		assertEquals(Arrays.asList("Bram", "Jeroen", "Jesse", "Koen", "Lucas", "Luuk", "Milan", "Niels (1)", "Ruben", "Sem (1)", "Stijn (2)", "Thijs"), rows(list, R.id.TVContactName));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.TVContactName);
			// A name is bold exactly when it carries an unread count; the name itself is the
			// failure message.
			if (name != null) assertEquals(name.getText().toString(), name.getText().toString().contains("("), name.getTypeface() != null && name.getTypeface().isBold());
		}
		shadowOf(a).clickMenuItem(R.id.itemSortOnline);
		// The new order is two alphabetical runs: one ending at Stijn (2), then Jeroen to Thijs.
		assertEquals(Arrays.asList("Bram", "Koen", "Lucas", "Ruben", "Stijn (2)", "Jeroen", "Jesse", "Luuk", "Milan", "Niels (1)", "Sem (1)", "Thijs"), rows(list, R.id.TVContactName));

		// Position 4 is Stijn (2) in this order.
		tap(list, 4);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("Stijn", profile.getStringExtra("profile_name"));
		// The profile intent carries the contact's unread count, here 2.
		assertEquals(2, profile.getIntExtra("newMessages", 0));

		// back from the profile: the list starts again from the first page
		c.pause().resume();
		waitFor(() -> list.getCount() - 1 == 10);
		tapFooter(list, 12);
		List<String> all = rows(list, R.id.TVContactName);
		// The reloaded list need not come back in the earlier order, so both pages are sorted
		// before the twelve names are compared.
		all.sort(null);
		assertEquals(Arrays.asList("Bram", "Jeroen", "Jesse", "Koen", "Lucas", "Luuk", "Milan", "Niels (1)", "Ruben", "Sem (1)", "Stijn (2)", "Thijs"), all);
	}

	@Test
	public void favoritesOfAGoldMemberPageByPageWithMutualMarker() {
		gold("Daan");
		MainDrawerActivity a = open("Daan", FAVORITES).get();
		ListView list = (ListView) a.findViewById(R.id.LVFavorites);
		waitFor(() -> list.getCount() - 1 == 10);
		// A gold member's favorites come ten to a page.
		assertEquals(Arrays.asList("Sem (1)", "Lucas", "Milan", "Bram", "Stijn (2)", "Niels (1)", "Jeroen", "Koen", "Tim", "Rick"), rows(list, R.id.TVContactName));
		List<Boolean> mutual = new ArrayList<Boolean>();
		for (int i = 0; i < 10; i++) mutual.add(list.getAdapter().getView(i, null, list).findViewById(R.id.IVMutual).getVisibility() == View.VISIBLE);
		// Only the second and third favorites, Lucas and Milan, show the mutual marker.
		assertEquals(Arrays.asList(false, true, true, false, false, false, false, false, false, false), mutual);
		tapFooter(list, 11);
		assertEquals("Wouter", rows(list, R.id.TVContactName).get(10));
	}

	@Test
	public void favoritesOfOthersOfferGoldBySmsAndRequestNothing() {
		synchronized (API.state()) {
			// Sem is given a favorite, so an answered request would fill the list with one row and
			// the final count would show it.
			API.state().member("Sem").favorites.add("Daan");
		}
		MainDrawerActivity a = open("Sem", FAVORITES).get();
		ListView list = (ListView) a.findViewById(R.id.LVFavorites);
		assertTrue(a.findViewById(R.id.TVGoldmember).isShown());
		assertEquals(View.INVISIBLE, list.getVisibility());

		// GET requests run one after another, so once this one is answered an earlier one would be too
		final boolean[] done = new boolean[1];
		// Page 1 of the news with an empty second argument; the callback sets done on an answer
		// and on a timeout alike, so the wait ends in either case.
		app().getGayApi().loadNews(new APICallBackListener() {
			public void onNetworkCallComplete(String resp) {
				done[0] = true;
			}

			public void onNetworkCallTimeout() {
				done[0] = true;
			}
		}, 1, "");
		waitFor(() -> done[0]);
		// The list still holds only its footer, so no favorites were loaded for the member who is
		// not gold.
		assertEquals(1, list.getCount());

		a.findViewById(R.id.BSMS).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse("sms:3434"), sms.getData());
		// The SMS offer fills in its body with the member's own name.
		assertEquals("gold Sem aan", sms.getStringExtra("sms_body"));
	}

	@Test
	public void newsPageByPageAndAnArticleToShare() {
		MainDrawerActivity a = open("Daan", NEWS).get();
		ListView list = (ListView) a.findViewById(R.id.LVNews);
		waitFor(() -> list.getCount() - 1 == 6);
		// The third news row is hidden, so it reads as "".
		assertEquals(Arrays.asList("Roze zaterdag dit jaar in Zwolle", "Theatervoorstelling over coming-out", "", "Onderzoek naar acceptatie op het werk", "Botenparade in de grachten", "Sportclub zoekt nieuwe leden"), rows(list, R.id.TVNewsTitle));
		tapFooter(list, 8);
		assertEquals(Arrays.asList("Filmfestival maakt programma bekend", "Nieuwe regenboogzebrapaden in Utrecht"), rows(list, R.id.TVNewsTitle).subList(6, 8));

		// Position 3 is the fourth row, "Onderzoek naar acceptatie op het werk".
		tap(list, 3);
		Intent article = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsItemActivity.class.getName(), article.getComponent().getClassName());
		// The article activity is built from the intent the list started, with the same extras.
		NewsItemActivity n = Robolectric.buildActivity(NewsItemActivity.class, article).setup().get();
		waitFor(() -> !n.findViewById(R.id.PBNewsLoading).isShown());
		String html = shadowOf((WebView) n.findViewById(R.id.WVText)).getLastLoadDataWithBaseURL().data;
		// Image paths in the article HTML are resolved against API.root().
		assertTrue(html, html.contains("src=\"" + API.root() + "img/news5.png\""));
		assertTrue(html, html.contains("<h1>Onderzoek naar acceptatie op het werk</h1><p>"));

		// The share intent is set only once the article has loaded, so this waits until the model
		// holds an intent that carries a subject.
		waitFor(() -> shareIntent(n) != null && shareIntent(n).hasExtra(Intent.EXTRA_SUBJECT));
		Intent share = shareIntent(n);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Onderzoek naar acceptatie op het werk", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Onderzoek naar acceptatie op het werk - "));
	}

	@Test
	public void newMessagesReloadTheContactsWithTheirUnreadCount() {
		MainDrawerActivity a = open("Daan", CONTACTS).get();
		ListView list = (ListView) a.findViewById(R.id.LVContacts);
		waitFor(() -> list.getCount() - 1 == 10);
		synchronized (API.state()) {
			State.Message m = new State.Message();
			m.from = "Jesse";
			m.to = "Daan";
			m.text = "Hoi";
			// Date format "yyyy-MM-dd HH:mm:ss".
			m.time = "2025-03-04 12:00:00";
			API.state().messages.add(m);
		}
		// This broadcast makes the contacts list load again, and Jesse then moves to the top with
		// his one unread message.
		a.sendBroadcast(new Intent("com.torvatia.gaynl.NEW_MESSAGES"));
		waitFor(() -> rows(list, R.id.TVContactName).get(0).equals("Jesse (1)"));
	}

	@Test
	public void anEmptyPageStepsBackSoAResumeLoadsTheLastPageAgain() {
		gold("Daan");
		ActivityController<MainDrawerActivity> c = open("Daan", FAVORITES);
		ListView list = (ListView) c.get().findViewById(R.id.LVFavorites);
		waitFor(() -> list.getCount() - 1 == 10);
		// The second page holds one favorite, so there are eleven rows.
		tapFooter(list, 11);
		// This third page is empty: the count stays at eleven and the screen goes back to the last
		// page that held rows.
		tapFooter(list, 11);
		synchronized (API.state()) {
			API.state().member("Daan").favorites.add("Joris");
		}
		// After the resume the page is loaded again, so the favorite added in the meantime shows
		// up as the twelfth row.
		c.pause().resume();
		waitFor(() -> list.getCount() - 1 == 12);
		assertEquals("Joris", rows(list, R.id.TVContactName).get(11));
	}

	@Test
	public void anArticleWithoutConnectionClosesWithTheTimeoutToast() {
		app().setLoggedIn(true);
		app().setNetworkState(false);
		// The article is opened by id with the network state off; the activity closes with the
		// timeout toast instead of showing anything.
		NewsItemActivity n = Robolectric.buildActivity(NewsItemActivity.class, new Intent().putExtra("id", "5")).setup().get();
		waitFor(() -> n.isFinishing());
		assertEquals(n.getString(R.string.textConnectionTimeout), ShadowToast.getTextOfLatestToast());
	}
}
