/*
 * Robolectric tests walk the registration flow from the login screen's register button through its
 * steps. The steps are name and email, the conditions dialog, birthdate, hometown with country and
 * region, and picture. Each step is a fragment found by its tag, and Next on the first and last
 * steps waits for a server answer shown as a dialog after a progress dialog. The helpers open the
 * flow, fill the first step, wait for that answering dialog, press dialog buttons with the main
 * looper run, and deliver a gallery pick as an activity result. A finished registration stores the
 * member in API.state(), keeps the secret and username in the app's prefs, and returns to the
 * login screen.
 */
package com.torvatia.gaynl.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.controller.LoginActivity;
import com.torvatia.gaynl.controller.MainDrawerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

import apistub.State.Member;

public class RegisterActivityTest extends AppTest {

	/**
	 * Set by openRegister, which every test calls first. The login controller is kept so the
	 * intent that returns from registration can be delivered to it.
	 */
	private ActivityController<LoginActivity> login;
	private ActivityController<RegisterActivity> registration;
	private RegisterActivity reg;

	/** Opens registration from the login screen's register button. */
	private void openRegister() {
		login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.BRegister).performClick();
		// The started intent is reused to build the registration, so whatever the login screen put
		// in it reaches the activity.
		Intent intent = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		registration = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
		reg = registration.get();
	}

	/** Fills the first step and presses Next; returns the dialog it answers with. */
	private AlertDialog nameStep(String name, String email) {
		// Cleared so answer() cannot return a dialog from an earlier step, as after the recreate
		// below.
		ShadowAlertDialog.reset();
		((EditText) reg.findViewById(R.id.ETUsername)).setText(name);
		((EditText) reg.findViewById(R.id.ETEmail)).setText(email);
		reg.findViewById(R.id.BNext).performClick();
		return answer();
	}

	/** Waits for the dialog that follows the progress dialog. */
	private AlertDialog answer() {
		// ProgressDialog is itself an AlertDialog, so the latest dialog can be the progress one;
		// the wait skips it until the real answer shows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the picture step a picture picked from the gallery as its activity result. */
	private void pickPicture() throws IOException {
		reg.findViewById(R.id.BGallery).performClick();
		Intent gallery = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The member image's bytes are written to a temp file, whose file URI then serves as the
		// picked gallery content.
		File picked = File.createTempFile("picked", ".png");
		Files.write(picked.toPath(), API.state().images.get("Sem_l.png"));
		// The result is handed back against the gallery intent just started, so the activity's
		// result handler sees it as the reply to its own request.
		shadowOf(reg).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	private GayNLApplication app() {
		return (GayNLApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void newMemberIsStoredLoggedInAndWelcomed() throws IOException {
		openRegister();
		// The straight option is stored on the member as the orientation checked below.
		reg.findViewById(R.id.RBStraight).performClick();
		AlertDialog conditions = nameStep("Kees", "kees@example.net");
		assertEquals(reg.getString(R.string.titleConditions), shadowOf(conditions).getTitle().toString());
		assertTrue(shadowOf(conditions).getMessage().toString().startsWith("Algemene voorwaarden\n"));
		press(conditions, DialogInterface.BUTTON_POSITIVE);

		((DatePicker) reg.findViewById(R.id.DPBirthdate)).updateDate(1990, 2, 5);
		reg.findViewById(R.id.BNext).performClick();
		// Idling runs the fragment transaction to the next step before its views are looked up.
		shadowOf(Looper.getMainLooper()).idle();

		((EditText) reg.findViewById(R.id.ETHometown)).setText(" Gent ");
		reg.findViewById(R.id.RBE).performClick();
		((Spinner) reg.findViewById(R.id.SRegion)).setSelection(7);
		reg.findViewById(R.id.BNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		pickPicture();
		reg.findViewById(R.id.BRegister).performClick();
		// Registration finishes its activity once the server has stored the member.
		waitFor(() -> reg.isFinishing());

		synchronized (API.state()) {
			Member kees = API.state().member("Kees");
			assertNotNull(kees);
			assertEquals("kees@example.net", kees.email);
			assertEquals("hetero", kees.orientation);
			assertEquals("BE", kees.country);
			assertEquals("BE-VOV", kees.region);
			assertEquals("Gent", kees.city);
			assertNotNull(API.state().images.get(kees.image));
			// The secret saved in prefs must map back to the very member just created.
			assertEquals(kees, API.state().bySecret(app().getPrefs().getString(GayNLApplication.PREF_SECRET, "")));
		}
		assertEquals("Kees", app().getPrefs().getString(GayNLApplication.PREF_USERNAME, ""));
		assertTrue(app().isLoggedIn());

		// Back on the login screen with NEW_USER, which opens the main drawer with the welcome.
		Intent back = shadowOf(reg).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// Delivering the intent to the existing login activity lets it start the main drawer,
		// which shows the welcome.
		login.newIntent(back);
		Intent main = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(MainDrawerActivity.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainDrawerActivity.class, main).setup();
		String welcome = reg.getString(R.string.textWelcomeNewUser);
		// All shown dialogs are searched, because the welcome need not be the latest one.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
				&& welcome.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
	}

	@Test
	public void takenNameShowsTheReasonAndStays() {
		openRegister();
		// A name that differs from an existing member's only in case is still refused, with the
		// server's reason as the message.
		AlertDialog refusal = nameStep("daan", "nieuw@example.net");
		assertEquals("Deze gebruikersnaam is al bezet.", shadowOf(refusal).getMessage().toString());
		// Dismissing the refusal leaves the first step in place with Next enabled again, and no
		// later step is added.
		press(refusal, DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(reg.getSupportFragmentManager().findFragmentByTag(RegisterActivity.TAG_REGISTER));
		assertNull(reg.getSupportFragmentManager().findFragmentByTag(RegisterActivity.TAG_BIRTHDATE));
		assertTrue(reg.findViewById(R.id.BNext).isEnabled());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void aRecreatedRegistrationGoesOnFromTheFirstStep() {
		openRegister();
		press(nameStep("Kees", "kees@example.net"), DialogInterface.BUTTON_POSITIVE);
		assertNotNull(reg.getSupportFragmentManager().findFragmentByTag(RegisterActivity.TAG_BIRTHDATE));
		// Recreating drops the later step, so the flow resumes from the first step and the
		// conditions dialog shows again.
		reg = registration.recreate().get();
		assertNull(reg.getSupportFragmentManager().findFragmentByTag(RegisterActivity.TAG_BIRTHDATE));
		AlertDialog conditions = nameStep("Kees", "kees@example.net");
		assertEquals(reg.getString(R.string.titleConditions), shadowOf(conditions).getTitle().toString());
	}

	@Test
	public void tooYoungReturnsToLogin() {
		openRegister();
		press(nameStep("Kees", "kees@example.net"), DialogInterface.BUTTON_POSITIVE);
		Calendar now = Calendar.getInstance();
		((DatePicker) reg.findViewById(R.id.DPBirthdate)).updateDate(now.get(Calendar.YEAR) - 15, 0, 1);
		reg.findViewById(R.id.BNext).performClick();

		AlertDialog tooYoung = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reg.getString(R.string.textTooYoung), shadowOf(tooYoung).getMessage().toString());
		// The neutral button sends the user to login and finishes registration before the region
		// step is ever added.
		press(tooYoung, DialogInterface.BUTTON_NEUTRAL);
		Intent intent = shadowOf(reg).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(reg.isFinishing());
		assertNull(reg.getSupportFragmentManager().findFragmentByTag(RegisterActivity.TAG_REGION));
	}

	@Test
	public void pictureStepNeedsAPictureAndShowsARefusal() throws IOException {
		openRegister();
		press(nameStep("Kees", "kees@example.net"), DialogInterface.BUTTON_POSITIVE);
		// The default birthdate is accepted as it is.
		reg.findViewById(R.id.BNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) reg.findViewById(R.id.ETHometown)).setText("Utrecht");
		reg.findViewById(R.id.BNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Without a picture nothing is sent.
		reg.findViewById(R.id.BRegister).performClick();
		assertEquals(reg.getString(R.string.textPictureMissing), ShadowToast.getTextOfLatestToast());

		// Someone took the name meanwhile: the stand-in's reason, still on this step, not logged in.
		synchronized (API.state()) {
			Member other = new Member();
			other.username = "Kees";
			other.email = "ander@example.net";
			other.city = "Utrecht";
			API.state().members.add(other);
		}
		pickPicture();
		// Reset so answer() waits for this refusal and not an older dialog.
		ShadowAlertDialog.reset();
		reg.findViewById(R.id.BRegister).performClick();
		assertEquals("Deze gebruikersnaam is al bezet.", shadowOf(answer()).getMessage().toString());
		assertTrue(reg.findViewById(R.id.BRegister).isEnabled());
		assertFalse(reg.isFinishing());
		assertFalse(app().isLoggedIn());
	}
}
