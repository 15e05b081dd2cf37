/*
 * Robolectric tests that open UserTabWidget for one member's profile and drive its tabs, options
 * menu, photo switcher and messenger as a user would. The static helpers at the top start the
 * activity with a "profile" extra, read labels, rebuild the options menu through
 * ActionBarSherlock's panel callbacks, dispatch swipe gestures and fetch the last message stored
 * in API.state(). Each test logs in through AppTest first and waits for the asynchronous loads
 * with waitFor. It then checks both the screen and the state that the requests left behind.
 */
package com.torvatia.gaynl.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import apistub.State;

public class UserTabWidgetTest extends AppTest {

	/**
	 * setup() takes the activity through create, start and resume, so the returned activity has
	 * its layout and has begun loading the profile.
	 */
	static UserTabWidget open(String profile) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserTabWidget.class).putExtra("profile", profile);
		return Robolectric.buildActivity(UserTabWidget.class, i).setup().get();
	}

	/**
	 * Returns "" for a view that is not inflated yet, so waitFor conditions can poll a tab's
	 * labels before that tab exists instead of throwing.
	 */
	public static String text(Activity a, int id) {
		View v = a.findViewById(id);
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	/** True once the image view shows a downloaded 120 px member picture. */
	public static boolean loaded(Activity a, int id) {
		// A placeholder drawable of any other class, or a bitmap of another width, counts as not
		// loaded.
		ImageView v = (ImageView) a.findViewById(id);
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 120;
	}

	/** The options menu as ActionBarSherlock's native wrapper builds and prepares it. */
	static Menu menu(SherlockFragmentActivity a) {
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		// A new menu is built and prepared on every call, so item visibility reflects the
		// activity's current state; the waits on the favorite and buddy items rely on that.
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	public static void press(SherlockFragmentActivity a, int id) {
		// The item comes from a freshly prepared menu and goes to the activity's own selection
		// handler, so its real item handling runs.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(id));
	}

	static View showcase(Activity a) {
		ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
		// Only the top child of the decor view is checked, so a showcase covered by a later view
		// reads as absent, the same as when none is showing.
		View last = decor.getChildAt(decor.getChildCount() - 1);
		return last instanceof ShowcaseView ? last : null;
	}

	static String swipe(Activity a, float fromX, float toX) {
		View v = a.findViewById(R.id.ISPhoto);
		// Down at fromX, a move to the midpoint and up at toX, all at y 100 and 50 ms apart:
		// swipe(a, 300, 50) drags 250 px to the left, and swipe(a, 0, 0) does not move and only
		// reads the labels.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0));
		// Counter and title joined by a space, for example "(2/3) In de bergen".
		return text(a, R.id.TVPhotoCounter) + " " + text(a, R.id.TVPhotoTitle);
	}

	static State.Message sent() {
		synchronized (API.state()) {
			// Read under the state's monitor, like every read of its collections in these tests;
			// throws IndexOutOfBoundsException when nothing was sent yet, so callers wait for the
			// send to finish first.
			return API.state().messages.get(API.state().messages.size() - 1);
		}
	}

	static void send(UserTabWidget a, String text) {
		((TextView) a.findViewById(R.id.ETMessage)).setText(text);
		// Only clicks and does not wait; callers then wait for ETMessage to clear, which happens
		// after a successful send.
		a.findViewById(R.id.BSend).performClick();
	}

	static String row(ListView list, int i, int id) {
		// Inflates a new row with no convertView, independent of what the list laid out; a
		// non-TextView gives its visibility as a number, e.g. "0" for View.VISIBLE, which tests
		// compare with "" + View.VISIBLE.
		View v = list.getAdapter().getView(i, null, list).findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "" + v.getVisibility();
	}

	@Test
	public void profileStatsPhotosMenuAndShowcases() throws Exception {
		// Tim has gold, so erasing his visit later succeeds and ends in a toast, instead of
		// offering gold by SMS as it does for Sem in the third test.
		gold("Tim");
		loginAs("Tim");
		UserTabWidget a = open("Daan");
		// The header fills in only after the profile loads, so the test waits for the age before
		// the exact comparison.
		waitFor(() -> text(a, R.id.TVProfileTextHeader).contains("31"));
		assertEquals("Leeftijd: 31 jaar\nGeslacht en geaardheid: Man, homo\nWoonplaats: Utrecht", text(a, R.id.TVProfileTextHeader));
		assertTrue(a.findViewById(R.id.RLProfileInfo).isShown() && a.findViewById(R.id.TVStatus).isShown());
		waitFor(() -> loaded(a, R.id.IVProfileImage));
		// The three showcases appear one after another in this order, and each click dismisses the
		// current one; the next one comes later, hence a wait per title.
		for (String title : new String[] { "Bezoek wissen", "Tabbladen", "Status" }) {
			waitFor(() -> showcase(a) != null);
			assertTrue(shadowOf(showcase(a)).innerText().startsWith(title));
			showcase(a).performClick();
		}
		waitFor(() -> showcase(a) == null);

		a.getSupportActionBar().setSelectedNavigationItem(1);
		// Stats tab: four rows, the fourth (index 3) holding the eye colour.
		waitFor(() -> text(a, R.id.TVStats).startsWith("Hoi! Ik ben Daan uit Utrecht."));
		ListView stats = (ListView) a.findViewById(R.id.content);
		assertEquals(4, stats.getCount());
		assertEquals("Ogen: Blauw", row(stats, 3, R.id.TVStatsItemTitle) + ": " + row(stats, 3, R.id.TVStatsContent));

		a.getSupportActionBar().setSelectedNavigationItem(2);
		// Photos tab: wait until the full image of the third photo, shown after the swipes below,
		// is in the cache.
		String image = a.getPhotos().getJSONObject(2).getString("image");
		waitFor(() -> Cache.getCacheFile(image) != null);
		// Thumbnails are cached only under "t" plus their URL; the same URL without the prefix
		// must have no entry.
		for (int i = 0; i < 3; i++) {
			String thumb = a.getPhotos().getJSONObject(i).getString("thumb");
			assertTrue(Cache.getCacheFile("t" + thumb) != null && Cache.getCacheFile(thumb) == null);
		}
		assertEquals("(1/3) Op het strand", swipe(a, 0, 0));
		assertEquals("(2/3) In de bergen", swipe(a, 300, 50));
		// Two rightward swipes from (2/3) must end on (3/3), so stepping back past the first photo
		// wraps to the last.
		swipe(a, 50, 300);
		assertEquals("(3/3) Met vrienden", swipe(a, 50, 300));
		ImageView shown = (ImageView) ((ImageSwitcher) a.findViewById(R.id.ISPhoto)).getCurrentView();
		// The switcher's current image must equal the bitmap cached for the third photo's full
		// image.
		assertEquals(Cache.getCacheFile(image), ((BitmapDrawable) shown.getDrawable()).getBitmap());

		press(a, R.id.itemAddFavorite);
		// Adding and removing a favorite each swap which of the two items the menu shows once the
		// asynchronous update lands.
		waitFor(() -> menu(a).findItem(R.id.itemRemoveFavorite).isVisible());
		press(a, R.id.itemRemoveFavorite);
		waitFor(() -> menu(a).findItem(R.id.itemAddFavorite).isVisible());
		press(a, R.id.itemBuddyRequest);
		// The buddy request dialog lists reasons; the first is picked and confirmed, after which
		// the menu hides the buddy item.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ik ken Daan in het echt", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog.getListView()).performItemClick(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !menu(a).findItem(R.id.itemBuddyRequest).isVisible());
		press(a, R.id.itemEraseVisit);
		waitFor(() -> "Je bezoek is gewist".equals(ShadowToast.getTextOfLatestToast()));
		State.Member daan = API.state().member("Daan");
		// Server-side outcome: Daan lists Tim as a friend, no longer as a visitor, and Tim's
		// favorites are empty again after the add and remove.
		synchronized (API.state()) {
			assertTrue(daan.friends.contains("Tim") && !daan.visitors.contains("Tim") && API.state().member("Tim").favorites.isEmpty());
		}

		// A second profile for the same user shows no showcase, so the three dismissed above do
		// not come back.
		UserTabWidget again = open("Sem");
		waitFor(() -> text(again, R.id.TVProfileTextHeader).contains("24"));
		assertNull(showcase(again));
	}

	@Test
	public void messengerSendsTextPictureAndReceivedAttachment() throws Exception {
		loginAs("Daan");
		UserTabWidget a = open("Lucas");
		// Tab 3 is the messenger; TVMessage gets text once the first row is shown.
		a.getSupportActionBar().setSelectedNavigationItem(3);
		waitFor(() -> text(a, R.id.TVMessage).length() > 0);
		ListView list = (ListView) a.findViewById(R.id.LVMessages);
		// Three stored messages with Lucas; the third carries a picture, so its thumbnail is
		// visible.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Kijk, van het strand. " + View.VISIBLE, row(list, 2, R.id.TVMessage) + " " + row(list, 2, R.id.IVAttachmentThumb));

		send(a, "Hallo Lucas");
		waitFor(() -> text(a, R.id.ETMessage).isEmpty());
		assertEquals("Lucas: Hallo Lucas", sent().to + ": " + sent().text);

		press(a, R.id.itemAttachment);
		// The attachment item starts a chooser for a result, and the test answers that request
		// itself with a file Uri, as a picker app would.
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		File picked = File.createTempFile("picked", ".png");
		// The picked file holds the PNG bytes of Sem_l.png from the state's images.
		Files.write(picked.toPath(), API.state().images.get("Sem_l.png"));
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// A preview appears once an attachment is chosen, and it hides again after the send.
		assertTrue(a.findViewById(R.id.IVAttachment).isShown());
		send(a, "Foto van het café");
		waitFor(() -> text(a, R.id.ETMessage).isEmpty());
		assertFalse(a.findViewById(R.id.IVAttachment).isShown());
		synchronized (API.state()) {
			byte[] jpeg = API.state().images.get(API.state().files.get(sent().file));
			// The uploaded file must be a JPEG even though a PNG was picked: bytes 0xFF and 0xD8
			// give (0xFF << 8) | 0xD8 = 65496, which is 0xFFD8 as concatenated into the expected
			// string.
			assertEquals("Foto van het café " + 0xFFD8, sent().text + " " + ((jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF));
		}

		// The chooser's first extra intent opens AttachmentActivity, which is built here straight
		// from that intent and lists two attachments.
		Intent pick = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		AttachmentActivity att = Robolectric.buildActivity(AttachmentActivity.class, pick).setup().get();
		GridView grid = (GridView) att.findViewById(R.id.GVAttachments);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		// Picking an item hides the grid and enables Select; the activity's result is then passed
		// back to the messenger as the answer to the chooser request.
		shadowOf(grid).performItemClick(0);
		assertTrue(!grid.isShown() && att.findViewById(R.id.BSelect).isEnabled());
		att.findViewById(R.id.BSelect).performClick();
		shadowOf(a).receiveResult(chooser, shadowOf(att).getResultCode(), shadowOf(att).getResultIntent());
		send(a, "Die van Niels");
		waitFor(() -> text(a, R.id.ETMessage).isEmpty());
		assertEquals("Lucas 2", sent().to + " " + sent().file);

		// 3.5 s after a send the conversation reloads, pictures and all
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		// The three loaded messages plus the three sent make six, and the last, at index 5,
		// carries its picture.
		waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("Die van Niels " + View.VISIBLE, row(list, 5, R.id.TVMessage) + " " + row(list, 5, R.id.IVAttachmentThumb));
	}

	@Test
	public void withoutGoldEraseVisitOffersGoldAndFriendsCannotBeHidden() {
		loginAs("Sem");
		UserTabWidget a = open("Lucas");
		// Lucas's age marks the profile as loaded.
		waitFor(() -> text(a, R.id.TVProfileTextHeader).contains("28"));
		press(a, R.id.itemEraseVisit);
		// Sem lacks gold, so accepting the erase-visit dialog starts an SMS intent instead of
		// erasing the visit.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("sms:3434 gold Sem aan", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
		// The visit stays recorded.
		assertTrue(API.state().member("Lucas").visitors.contains("Sem"));
		press(a, R.id.itemBuddyRequest);
		// For Sem the buddy request dialog lists a single item.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	@Test
	public void messengerKeepsAnEmptyOrRefusedMessage() {
		loginAs("Daan");
		// Daan opens his own profile, so his messages go to himself.
		UserTabWidget a = open("Daan");
		a.getSupportActionBar().setSelectedNavigationItem(3);
		// Waits until the list exists and the loading indicator beside it is hidden, so the sends
		// below meet a loaded messenger.
		waitFor(() -> a.findViewById(R.id.LVMessages) != null && !((View) a.findViewById(R.id.LVMessages).getParent()).findViewById(R.id.PBLoading).isShown());
		send(a, "");
		// An empty text is refused at once with a toast, without any wait.
		assertEquals("Schrijf eerst een bericht.", ShadowToast.getTextOfLatestToast());
		send(a, "Aan mezelf");
		waitFor(() -> "Het bericht kon niet worden verstuurd.".equals(ShadowToast.getTextOfLatestToast()));
		// A refused message stays in the field for another try.
		assertEquals("Aan mezelf", text(a, R.id.ETMessage));
	}

	@Test
	public void messengerAsksThePushServiceOnceThoughOtherMessagesStayUnread() {
		loginAs("Daan");
		UserTabWidget a = open("Lucas");
		a.getSupportActionBar().setSelectedNavigationItem(3);
		waitFor(() -> text(a, R.id.TVMessage).length() > 0);
		// Opening the messenger starts the push service with poke_from_messenger set.
		Intent poke = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(poke.getBooleanExtra("poke_from_messenger", false));
		// the service finds Stijn's, Sem's and Niels's messages unread and tells the open messenger
		List<Runnable> requests = holdRequests();
		// The service runs by hand on the test thread while requests are held.
		Robolectric.buildIntentService(GcmIntentService.class, poke).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(requests.isEmpty());
		answer(requests);
		// Answering the held requests starts no second service: the messenger asks once even
		// though messages stay unread.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void answersArrivingAfterTheMessengerWasLeftShowAndStartNothing() {
		loginAs("Daan");
		// Requests are held from before the activity exists, so none is answered while it lives.
		List<Runnable> requests = holdRequests();
		ActivityController<UserTabWidget> c = Robolectric.buildActivity(UserTabWidget.class,
				new Intent(RuntimeEnvironment.getApplication(), UserTabWidget.class).putExtra("profile", "Daan")).setup();
		c.get().getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		// the list, and the refusal of a message to himself
		send(c.get(), "Aan mezelf");
		// The activity is torn down with the answers still pending.
		c.pause().stop().destroy();
		answer(requests);
		// Late answers must neither start the push service nor fail against the destroyed
		// activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
