/*
 * Robolectric tests cover MessengerActivity, reaching it the way the app does: openChatWithSem
 * opens a profile through UserProfileActivityTest.open, taps "send message" and builds the
 * messenger from the intent that tap started. rows turns the adapter into strings by row type, so
 * one list comparison checks day headers, messages and read marks together. The tests change and
 * read messages directly in API.state(), then check that sending appends to the conversation and
 * that a refused send turns the button back on.
 */
package com.torvatia.gaynl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MessengerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import apistub.State;

public class MessengerActivityTest extends AppTest {

	/** Daan opens Sem's profile and taps "send message", as the app starts the messenger. */
	static ActivityController<MessengerActivity> openChatWithSem() {
		loginAs("Daan");
		// UserProfileActivityTest.open is reached through package access from the same package.
		UserProfileActivity profile = UserProfileActivityTest.open("Sem");
		profile.findViewById(R.id.TVSendMessage).performClick();
		Intent intent = shadowOf(profile).getNextStartedActivity();
		ActivityController<MessengerActivity> c = Robolectric.buildActivity(MessengerActivity.class, intent).setup();
		// The messages load after setup, so this waits until at least one row is present.
		waitFor(() -> ((ListView) c.get().findViewById(R.id.LVMessages)).getCount() > 0);
		return c;
	}

	/** What the list shows: "# date" for a day's header, else the message with "(read)" for a read mark. */
	static List<String> rows(MessengerActivity a) {
		ListView list = (ListView) a.findViewById(R.id.LVMessages);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			int type = adapter.getItemViewType(i);
			View row = adapter.getView(i, null, list);
			// The row type is compared with RowType's ordinal; rows of any other type are skipped.
			if (type == MessengerAdapter.RowType.DATE.ordinal()) {
				rows.add("# " + ((TextView) row.findViewById(R.id.TVMessengerTimestamp)).getText());
			} else if (type == MessengerAdapter.RowType.MESSAGE.ordinal()) {
				boolean read = row.findViewById(R.id.IVMessageRead).getVisibility() == View.VISIBLE;
				rows.add(((TextView) row.findViewById(R.id.TVMessageContent)).getText() + (read ? " (read)" : ""));
			}
		}
		return rows;
	}

	@Test
	public void conversationByDaySendAndLeave() {
		ActivityController<MessengerActivity> c = openChatWithSem();
		MessengerActivity a = c.get();
		assertEquals(List.of("# 1 Mar 2025", "Hoi Sem, zin in koffie morgen? (read)", "Goed idee! Om tien uur?",
				"Prima, tot dan.", "# 2 Mar 2025", "Ik neem een vriend mee, goed?"), rows(a));

		// Sem reads the conversation on his phone
		State s = API.state();
		// Marks every message sent to Sem as read; the |= leaves messages that were already read
		// as read.
		for (State.Message m : s.conversation(s.member("Daan"), s.member("Sem"))) m.read |= m.to.equals("Sem");
		EditText field = (EditText) a.findViewById(R.id.ETSend);
		field.setText("Tot morgen!");
		ListAdapter adapter = ((ListView) a.findViewById(R.id.LVMessages)).getAdapter();
		// The count before sending, so the wait ends once the sent message appears.
		int before = adapter.getCount();
		a.findViewById(R.id.IVSend).performClick();
		waitFor(() -> adapter.getCount() > before);

		List<String> rows = rows(a);
		// Index 3 is "Prima, tot dan."; the reload after sending also picks up its new read mark.
		assertEquals("Prima, tot dan. (read)", rows.get(3));
		assertEquals("Tot morgen!", rows.get(rows.size() - 1));
		// After a successful send the field is emptied and the button is on again.
		assertEquals("", field.getText().toString());
		assertTrue(a.findViewById(R.id.IVSend).isEnabled());
		State.Message last = s.messages.get(s.messages.size() - 1);
		assertEquals("Daan Sem Tot morgen!", last.from + " " + last.to + " " + last.text);

		// leaving lets notifications of new messages show again
		GayNLApplication app = (GayNLApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.isMessengerOpen());
		c.pause();
		assertFalse(app.isMessengerOpen());
	}

	@Test
	public void refusedMessageLetsTheUserTryAgain() {
		MessengerActivity a = openChatWithSem().get();
		int stored = API.state().messages.size();
		// Sending with the field empty is refused: the button stays off until the failure toast,
		// and the number of stored messages does not change.
		a.findViewById(R.id.IVSend).performClick();
		assertFalse(a.findViewById(R.id.IVSend).isEnabled());
		waitFor(() -> a.getString(R.string.textMessageSendUnsuccesful).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.findViewById(R.id.IVSend).isEnabled());
		assertEquals(stored, API.state().messages.size());
	}
}
