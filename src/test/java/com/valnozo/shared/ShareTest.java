/*
 * Tests for sharing a trip, mailing its invoice, editing and reading the memo, contact us, about,
 * feedback and the example page. Each test signs in a seeded member, drives the app with step
 * strings passed to act, and checks dialog texts, list contents and the stub server's shares,
 * mails, feedback and trip memo. page reads the HTML last loaded into a WebView through its
 * Robolectric shadow. One test replaces phone with a Phone that prints to a buffer, so the
 * external intents it reports can be matched as text.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.shared2.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubdevice.Phone;

/** Share a trip, e-mail the invoice, the memo, contact us, about, feedback and the example page. */
public class ShareTest extends AppTest {

	/**
	 * Returns the data of the last loadDataWithBaseURL call on that WebView.
	 */
	private String page(String webViewId) {
		return shadowOf((WebView) phone.view(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	private JSONObject trip(long id) throws Exception {
		return server.trip(id);
	}

	@Test
	public void sharedTripShowsOnTheOtherMembersSharedTab() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// Typing "sam" filters the contacts, and picking row 0 fills in the name that is checked
		// next.
		act("tap button0", "tap tab1", "row tripList 0", "tap Share", "permission grant", "type emailField sam", "row contactsList 0");
		assertEquals("Sam Sharer", text("nameField"));
		act("tap shareButton");
		assertEquals("\"Rome weekend\" is now shared with Sam Sharer.", dialogText());
		act("dialog OK");
		assertTrue(items("currentList").contains("sam@example.com"));
		// Four backs return to the sign-in form, so Sam can sign in and find the trip on his tab2.
		act("back", "back", "back", "back", "type email_address_field sam@example.com", "type password_field Share1234", "tap signin_button", "tap button0", "tap tab2");
		assertTrue(items("tripList").contains("Rome weekend"));
	}

	@Test
	public void unshareRemovesTheShare() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// With contacts permission denied the contacts list stays empty, and the long press on
		// share row 0 chooses Unshare.
		act("tap button0", "row tripList 0", "dialog OK", "tap Share", "permission deny", "longpress currentList 0 Unshare");
		assertEquals("sam@example.com no longer shares \"London & Paris\".", dialogText());
		act("dialog OK");
		assertEquals(0, trip(101).getJSONArray("shares").length());
		assertTrue(items("currentList").contains("Not shared with anyone"));
		assertTrue(items("contactsList").contains("No contacts"));
	}

	@Test
	public void reusedShareRowShowsItsHeaderAgain() throws Exception {
		// A second share gives currentList two rows, so a row view can be reused for another
		// position.
		trip(101).getJSONArray("shares").put(new JSONObject("{id: 2, firstName: Chris, lastName: Green, email: 'chris@example.com'}"));
		signIn("traveller@example.com", "Travel123");
		act("tap button0", "row tripList 0", "dialog OK", "tap Share", "permission deny");
		ListView list = (ListView) phone.view("currentList");
		// Asks for row 0 while passing row 1's view as convertView, so the adapter must make the
		// header visible again on a reused view.
		View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.sectionHeader).getVisibility());
	}

	@Test
	public void addressBookListsAContactWithTwoAddressesOnce() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// The permission is granted directly, and 3 is the expected count when the contact with
		// two addresses is listed once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		assertNull(Utils.loadContacts(phone.top()));
		assertEquals(3, AppController.sharedInstance().getContactsJSON().getJSONArray("contacts").length());
	}

	@Test
	public void shareAndInvoiceFormsCheckTheirFields() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// An empty form, an email without a name, and then an address without a dot in its domain
		// are each rejected.
		act("tap button0", "row tripList 0", "dialog OK", "tap Share", "permission grant", "tap shareButton");
		assertEquals("Please enter a name and an email address.", dialogText());
		act("dialog OK", "type emailField bob@example.com", "tap shareButton");
		assertEquals("Please enter a name and an email address.", dialogText());
		act("dialog OK", "type nameField Bob", "type emailField bob@example", "tap shareButton");
		assertEquals("The email address is not valid.", dialogText());
		act("dialog OK", "back", "tap Invoice", "tap copyButton", "type emailField bob@", "tap shareButton");
		assertEquals("The email address is not valid.", dialogText());
		// None of the rejected forms may add a share (the count stays at 1) or send any mail.
		assertEquals(1, trip(101).getJSONArray("shares").length());
		assertEquals(0, server.mails.size());
	}

	@Test
	public void invoiceIsMailedToAContactAndToMe() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0", "row tripList 0", "dialog OK", "tap Invoice");
		assertTrue(page("webView").contains("CR-1001"));
		// Picking Chris and confirming returns to the invoice form, where the subject is typed
		// before sending.
		act("tap copyButton", "permission grant", "type emailField chris", "row contactsList 0", "tap shareButton", "dialog OK", "type subjectField Our trip", "tap sendButton");
		assertEquals("The invoice has been shared with Chris Green.", dialogText());
		act("dialog OK", "tap withMeButton");
		assertEquals("The invoice has been sent to you.", dialogText());
		assertEquals(2, server.mails.size());
		JSONObject toChris = server.mails.get(0);
		assertEquals("chris@example.com", toChris.getString("to"));
		assertEquals("Our trip", toChris.getString("subject"));
		assertEquals("inv-101-7f3a", toChris.getJSONArray("itineraryEmailLinks").getString(0));
		// The withMe mail comes second and goes to the signed-in member's own address.
		assertEquals("traveller@example.com", server.mails.get(1).getString("to"));
	}

	@Test
	public void bookerEditsAndDeletesTheMemo() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0", "tap tab3", "row tripList 0", "tap ●", "tap Edit memo");
		assertEquals("Your driver will meet you at arrivals.", text("memoDetailsField"));
		act("type memoDetailsField Driver waits at gate B.", "tap memoSendButton");
		assertEquals("The memo has been saved.", dialogText());
		JSONObject memo = trip(104).getJSONObject("memo");
		assertEquals("Driver waits at gate B.", memo.getString("content"));
		// Saving keeps the old text in "previous" while "content" holds the new memo.
		assertTrue(memo.getString("previous").contains("Your driver will meet you at arrivals."));
		act("dialog OK", "tap memoDeleteButton");
		assertEquals("The memo has been deleted.", dialogText());
		// Deleting removes the memo key from the trip entirely.
		assertFalse(trip(104).has("memo"));
	}

	@Test
	public void travellerReadsTheMemoWhichIsNewUntilRead() throws Exception {
		signIn("sam@example.com", "Share1234");
		// Before it is read, the memo is offered as "New memo" next to the London entry.
		act("tap button0", "row tripList 1", "tap ●");
		assertTrue(phone.find("New memo") != null && phone.find("London") != null);
		act("tap New memo");
		assertEquals(ActivityHTML.class, phone.top().getClass());
		assertTrue(page("webView").contains("Tess Traveller") && page("webView").contains("Your driver will meet you at arrivals."));
		act("back", "back", "row tripList 1", "tap ●");
		assertNull(phone.find("New memo"));
		// After one read, the entry is labelled plain "Memo".
		assertTrue(phone.find("Memo") != null && phone.find("London") != null);
	}

	@Test
	public void contactUsRowsStartTheirIntents() throws Exception {
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		// The stream autoflushes, so external intents logged by the phone can be read from the
		// buffer right away.
		phone = new Phone(new PrintStream(screen, true));
		signIn("traveller@example.com", "Travel123");
		act("tap button3");
		assertEquals(ActivityContactUs.class, phone.top().getClass());
		// Opened from home, the list has no row for a particular trip.
		assertFalse(items("contactsListView").contains("About your trip"));
		// Rows 0 to 2 are expected to dial, send an SMS and open a chooser, each logged as an
		// external intent.
		act("row contactsListView 0", "row contactsListView 1", "row contactsListView 2");
		assertTrue(screen.toString().contains("external intent: tel:+442079460000#Intent;action=android.intent.action.DIAL;end"));
		assertTrue(screen.toString().contains("external intent: sms:+447700900999#Intent;action=android.intent.action.SENDTO;"));
		assertTrue(screen.toString().contains("action=android.intent.action.CHOOSER"));
		act("row contactsListView 3");
		assertEquals(ActivityURL.class, phone.top().getClass());
		act("back", "back", "tap button0", "row tripList 0", "dialog OK", "tap ●", "tap Contact us");
		assertEquals(ActivityContactUs.class, phone.top().getClass());
		// Opened from a trip, an extra row names that trip.
		assertTrue(items("contactsListView").contains("About your trip \"London & Paris\""));
	}

	@Test
	public void aboutShowsVersionAndPageAndLeadsToContactUs() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("menu Menu", "dialog About");
		assertTrue(text("versionLabel").startsWith("Version "));
		assertTrue(page("webView").contains("About this app"));
		act("tap contactUsButton");
		assertEquals(ActivityContactUs.class, phone.top().getClass());
	}

	@Test
	public void feedbackIsStoredAndAnsweredWithItsId() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("menu Menu", "dialog Feedback", "type detailsField Great app", "tap sendButton");
		JSONObject fb = server.feedback.get(0);
		// The reference shown is "FB" followed by the id the server gave the stored feedback.
		assertEquals("Thank you. Your feedback was received (reference FB" + fb.getLong("id") + ").", dialogText());
		assertEquals("Tess Traveller", fb.getString("name"));
		assertEquals("traveller@example.com", fb.getString("email"));
		assertEquals("Great app", fb.getString("details"));
	}

	@Test
	public void feedbackMarksTheFirstEmptyFieldRed() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// Typing with no text leaves the email field empty.
		act("menu Menu", "dialog Feedback", "type emailField", "tap sendButton");
		assertEquals("Please complete all fields.", dialogText());
		// Only the first empty field turns red; the details label keeps its colour until the email
		// is filled in.
		assertEquals(Color.RED, ((TextView) phone.view("emailLabel")).getCurrentTextColor());
		assertTrue(((TextView) phone.view("detailsLabel")).getCurrentTextColor() != Color.RED);
		act("dialog OK", "type emailField me@example.com", "tap sendButton");
		assertEquals(Color.RED, ((TextView) phone.view("detailsLabel")).getCurrentTextColor());
		assertTrue(server.feedback.isEmpty());
	}

	@Test
	public void examplePageFromAHomeButtonShowsTodayAndItsMenu() throws Exception {
		// Turns the second home tile into the EXAMPLE action, which button1 then opens.
		server.data.getJSONArray("quadrats").getJSONObject(1).put("title", "Example").put("action", "EXAMPLE");
		signIn("traveller@example.com", "Travel123");
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("EEEE MMMM dd yyyy");
		// The date is taken before and after the tap, so a run that crosses midnight still passes.
		String before = day.format(new java.util.Date());
		act("tap button1");
		assertEquals(ActivityExample.class, phone.top().getClass());
		assertTrue(text("helloTextView").equals(before) || text("helloTextView").equals(day.format(new java.util.Date())));
		act("menu action_refresh");
		assertEquals("You chose refresh", dialogText());
	}
}
