/*
 * Robolectric tests drive the profile screen through its intent, its buttons and its dialogs, then
 * check both the widgets and the member records held by API.state(). The helpers open a profile,
 * read a label, tap a button and wait for the toast that answers it, or press a dialog button and
 * run the main looper so the click's handler has acted before any assertion. Each test logs a
 * member in first, because whose profile is open decides whether the action buttons show at all.
 * Whether gold(...) ran decides whether block and erase-visit reach the server or only offer an
 * SMS. Changes the screen makes are read back from the same State.Member objects the test holds.
 */
package com.torvatia.gaynl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.State;

import java.util.List;

public class UserProfileActivityTest extends AppTest {

	/** Opens a profile as the lists do and waits until it is shown. */
	static UserProfileActivity open(String name) {
		// The profile name in the extra is the only input the screen gets; it selects which member
		// is loaded.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
				.putExtra(UserProfileActivity.KEY_PROFILENAME, name);
		// setup() takes the activity through create, start and resume. The info view is then
		// polled for, because a later test shows it stays absent when the load answer brings no
		// profile.
		UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
		waitFor(() -> a.findViewById(R.id.TVProfileInfo) != null);
		return a;
	}

	static TextView text(UserProfileActivity a, int id) {
		return (TextView) a.findViewById(id);
	}

	static String label(UserProfileActivity a, int id) {
		return text(a, id).getText().toString();
	}

	/** Taps a button and waits for the toast that answers it. */
	static void tap(UserProfileActivity a, int id, int toast) {
		// Cleared first so that a toast left by an earlier tap with the same text cannot satisfy
		// the wait before this click is answered.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		String expected = a.getString(toast);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The dialog hands a button's click on through the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The button's click reaches its listener through a message on the main looper. Idling
		// runs it, so callers can assert on its effects straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileShowsPictureInfoTextAndCounts() {
		loginAs("Daan");
		UserProfileActivity a = open("Sem");
		TextView profileText = text(a, R.id.TVProfileText);
		ImageView picture = (ImageView) a.findViewById(R.id.IVProfilePic);
		// Both the text and a 120-pixel-wide bitmap are waited for, so the assertions below do not
		// race the picture load. The width check makes sure the loaded image is present, not just
		// any BitmapDrawable.
		waitFor(() -> profileText.getText().length() > 0 && picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 120);

		assertEquals("Man, 24 jaar, Amsterdam", label(a, R.id.TVProfileInfo));
		// the stand-in paints an image in a colour from its name
		assertEquals(0xff000000 | "Sem.png".hashCode(), ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(5, 5));
		Spanned html = (Spanned) profileText.getText();
		assertTrue(html.toString().startsWith("Student in Amsterdam."));
		// The HTML profile text carries exactly one inline image, and it must have been resolved
		// to a bitmap rather than left empty.
		ImageSpan[] images = html.getSpans(0, html.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertTrue(images[0].getDrawable() instanceof BitmapDrawable);
		// The stats, photos and friends counts are shown as plain numeric labels.
		assertEquals("2", label(a, R.id.TVStats));
		assertEquals("1", label(a, R.id.TVPhotos));
		assertEquals("2", label(a, R.id.TVFriends));
		assertEquals(View.VISIBLE, a.findViewById(R.id.LLProfileButtons).getVisibility());

		// On the logged-in member's own profile the counts differ and the action buttons are
		// hidden entirely.
		UserProfileActivity own = open("Daan");
		assertEquals("4", label(own, R.id.TVStats));
		assertEquals(View.GONE, own.findViewById(R.id.LLProfileButtons).getVisibility());
	}

	@Test
	public void actionsFollowTheAnswers() {
		// The member is given gold before logging in, so the actions below go to the server
		// instead of the SMS offer tested next.
		gold("Daan");
		loginAs("Daan");
		// References are kept to the live member records, so each server-side change made by the
		// screen's requests shows up in them directly.
		State.Member daan = API.state().member("Daan"), joris = API.state().member("Joris");
		UserProfileActivity a = open("Joris");
		a.findViewById(R.id.TVAddFriend).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView options = dialog.getListView();
		// A gold member gets two friend-request options; the test below shows that a member
		// without gold gets only one.
		assertEquals(2, options.getCount());
		assertEquals("Ik ken Joris in het echt", options.getItemAtPosition(0).toString());
		// Selecting an item only marks the choice; the request is sent when the positive button is
		// pressed.
		options.performItemClick(null, 0, 0);
		// Reset between selecting and confirming, so only the toast from the friend request's
		// answer can end the wait.
		ShadowToast.reset();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> a.getString(R.string.text_addfriend_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(daan.friends.contains("Joris"));
		// After success the same button turns into the remove-friend action, and a second tap
		// removes the friendship again.
		assertEquals(a.getString(R.string.button_removefriend), label(a, R.id.TVAddFriend));
		tap(a, R.id.TVAddFriend, R.string.text_removefriend_success);
		assertFalse(daan.friends.contains("Joris"));
		assertEquals(a.getString(R.string.button_addfriend), label(a, R.id.TVAddFriend));

		// The favourite button's background turns this colour once the member is a favourite.
		int orange = a.getResources().getColor(R.color.transparent_orange);
		tap(a, R.id.TVFavorite, R.string.text_favorite_success);
		assertTrue(daan.favorites.contains("Joris"));
		assertEquals(orange, ((ColorDrawable) a.findViewById(R.id.TVFavorite).getBackground()).getColor());
		tap(a, R.id.TVFavorite, R.string.text_unfavorite_succes);
		assertFalse(daan.favorites.contains("Joris"));

		tap(a, R.id.TVBlock, R.string.text_block_success);
		assertTrue(daan.ignored.contains("Joris"));
		assertEquals(a.getString(R.string.button_unblock), label(a, R.id.TVBlock));
		tap(a, R.id.TVBlock, R.string.text_unblock_succes);
		assertFalse(daan.ignored.contains("Joris"));
		assertEquals(a.getString(R.string.button_block), label(a, R.id.TVBlock));

		// Opening the profile already recorded a visit on the viewed member, which erase-visit
		// then removes.
		assertTrue(joris.visitors.contains("Daan"));
		tap(a, R.id.TVEraseVisit, R.string.text_erasevisit_success);
		assertFalse(joris.visitors.contains("Daan"));
	}

	@Test
	public void memberWithoutGoldIsOfferedGoldBySms() {
		loginAs("Sem");
		UserProfileActivity a = open("Joris");

		// Without gold, block and erase-visit both answer with the same SMS dialog instead of a
		// request.
		for (int id : new int[] { R.id.TVBlock, R.id.TVEraseVisit }) {
			a.findViewById(id).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.textGoldmemberFunctionSMS), shadowOf(dialog).getMessage().toString());
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			// getNextStartedActivity consumes the intent, so each loop pass checks only the SMS
			// its own dialog started.
			Intent sms = shadowOf(a).getNextStartedActivity();
			assertEquals("sms:3434", sms.getDataString());
			assertEquals("gold Sem aan", sms.getStringExtra("sms_body"));
			// After the dialog is answered the button is enabled, so it can be tapped again.
			assertTrue(a.findViewById(id).isEnabled());
		}
		// No request was sent: nothing is ignored, and the visit recorded on opening is still
		// there.
		assertTrue(API.state().member("Sem").ignored.isEmpty());
		assertTrue(API.state().member("Joris").visitors.contains("Sem"));

		// the friend request offers only the first option, and cancelling re-enables the button
		a.findViewById(R.id.TVAddFriend).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, dialog.getListView().getCount());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.findViewById(R.id.TVAddFriend).isEnabled());
	}

	@Test
	public void answersThatChangeNothingShowTheError() {
		gold("Daan");
		loginAs("Daan");
		UserProfileActivity a = open("Sem");
		// meanwhile, from another device: Sem is blocked and no longer a friend
		State.Member daan = API.state().member("Daan");
		// The records are changed behind the open screen, so its requests reach a server state
		// that no longer matches its buttons.
		daan.ignored.add("Sem");
		daan.friends.remove("Sem");

		// Blocking a member who is already blocked changes nothing, so the error toast shows and
		// the label stays on block rather than flipping to unblock.
		tap(a, R.id.TVBlock, R.string.text_block_error);
		assertEquals(a.getString(R.string.button_block), label(a, R.id.TVBlock));
		// The friend button likewise answers with its error text, and its label is then checked to
		// be the remove action.
		tap(a, R.id.TVAddFriend, R.string.text_addfriend_error);
		assertEquals(a.getString(R.string.button_removefriend), label(a, R.id.TVAddFriend));
	}

	/** The profile screen started, not waiting for its answer. */
	static ActivityController<UserProfileActivity> build(String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
				.putExtra(UserProfileActivity.KEY_PROFILENAME, name);
		// Unlike open, nothing is waited for, so a caller that holds requests can decide when the
		// load is answered.
		return Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
	}

	@Test
	public void answersForAMemberWhoIsGoneOrAProfileTheUserLeftOpenNothing() {
		loginAs("Daan");
		synchronized (API.state()) {
			// A blocked member is set up while holding the state object's lock.
			API.state().member("Sem").blocked = true;
		}
		// Requests from here on are kept in this list until answer(requests) is called, so each
		// test step fixes when a reply arrives.
		List<Runnable> requests = holdRequests();
		UserProfileActivity a = build("Sem").get();
		answer(requests);
		// The load for a blocked member is answered, yet the profile layout never appears.
		assertNull(a.findViewById(R.id.TVProfileInfo));

		ActivityController<UserProfileActivity> c = build("Lucas");
		c.get().onBackPressed();
		// The user leaves and the activity is destroyed before its load is answered. The late
		// answer must then add no fragment.
		c.pause().stop().destroy();
		answer(requests);
		assertTrue(c.get().getSupportFragmentManager().getFragments() == null || c.get().getSupportFragmentManager().getFragments().isEmpty());

		// Lucas's removal from the favourites, answered after the user left, is still told
		c = build("Lucas");
		// The first answer loads the profile so the favourite button exists; the second, after
		// destruction, answers the favourite removal.
		answer(requests);
		c.get().findViewById(R.id.TVFavorite).performClick();
		c.get().onBackPressed();
		c.pause().stop().destroy();
		answer(requests);
		assertEquals(c.get().getString(R.string.text_unfavorite_succes), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statsPhotosAndFriendsOpenOnTopOfTheProfile() {
		loginAs("Daan");
		UserProfileActivity a = open("Daan");

		a.findViewById(R.id.TVStats).performClick();
		// The stats fragment is added on the back stack, so back pops it and leaves the profile
		// open instead of finishing the activity.
		waitFor(() -> a.findViewById(R.id.LVStats) != null);
		ListView stats = (ListView) a.findViewById(R.id.LVStats);
		assertEquals(4, stats.getCount());
		View row = stats.getAdapter().getView(0, null, stats);
		assertEquals("Lengte", ((TextView) row.findViewById(R.id.TVStatsItemTitle)).getText().toString());
		assertEquals("182 cm", ((TextView) row.findViewById(R.id.TVStatsContent)).getText().toString());
		assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
		a.onBackPressed();
		waitFor(() -> a.findViewById(R.id.LVStats) == null);

		a.findViewById(R.id.TVPhotos).performClick();
		waitFor(() -> a.findViewById(R.id.VPPhotos) != null);
		ViewPager pager = (ViewPager) a.findViewById(R.id.VPPhotos);
		// The pager holds one page per photo of the open profile: three here.
		assertEquals(3, pager.getAdapter().getCount());
		// opaque, as the stats and friends screens are, so the profile does not show through
		assertEquals(a.getResources().getColor(R.color.background_gaynlholo), ((ColorDrawable) ((View) pager.getParent()).getBackground()).getColor());
		assertEquals("Op het strand", label(a, R.id.TVPhotoTitle));
		// Moving the pager updates the shared title label to the current photo's title.
		pager.setCurrentItem(1);
		// the page shows its photo (320 px at the stand-in), not the placeholder
		waitFor(() -> ((ImageView) pager.getChildAt(1).findViewById(R.id.IVUserPhoto)).getDrawable().getIntrinsicWidth() == 320);
		assertEquals("In de bergen", label(a, R.id.TVPhotoTitle));
		a.onBackPressed();
		waitFor(() -> a.findViewById(R.id.VPPhotos) == null);

		a.findViewById(R.id.TVFriends).performClick();
		// The friend list fills only after its own load, so the wait also requires all eight rows.
		waitFor(() -> a.findViewById(R.id.LVContacts) != null
				&& ((ListView) a.findViewById(R.id.LVContacts)).getAdapter().getCount() == 8);
		ListView friends = (ListView) a.findViewById(R.id.LVContacts);
		// A friend row click opens another profile screen, named after the friend in that row.
		friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Bram", next.getStringExtra(UserProfileActivity.KEY_PROFILENAME));
	}
}
