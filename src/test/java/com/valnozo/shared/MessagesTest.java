/*
 * Tests for push messages, parking reminders and location reporting, each signing in a seeded
 * member and then driving the app with step strings such as "tap", "type", "dialog" and
 * "permission" passed to act. Results are checked on the phone (notifications, top activity,
 * dialog text) and in the stub server's recorded state: pushTokens, the reminders array of trip
 * 101, and locations. Data edited on the server partway through a test, such as a member uuid or a
 * trip ownerId, makes later requests fail on purpose so that the error dialogs can be checked.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.valnozo.shared2.AppController;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Push messages, parking reminders and reporting my location. */
public class MessagesTest extends AppTest {

	/**
	 * Returns the newest notification the phone holds; on an empty list the get call throws, so
	 * call it only after a push was expected to show.
	 */
	private Notification latest() {
		List<Notification> shown = phone.notifications();
		return shown.get(shown.size() - 1);
	}

	@Test
	public void pushWithTheAppInFrontOpensTheMessage() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// The push step carries its fields as key=value pairs, and channelId picks the
		// notification channel checked next.
		act("push body=Your gate is now B7 title=Gate change channelId=channel1");
		assertEquals("channel1", latest().getChannelId());
		assertEquals("Gate change", latest().extras.getString(Notification.EXTRA_TITLE));
		// With the app in front, tapping the notification opens ActivityNotification with the push
		// body as its message.
		act("notification");
		assertEquals(ActivityNotification.class, phone.top().getClass());
		assertEquals("Your gate is now B7", text("messageView"));
	}

	@Test
	public void pushWithTheAppAwayOpensTheAppAndUnknownChannelsShowNothing() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// One push names a channel that does not exist and the other has no body; the next
		// assertion expects neither to show.
		act("push body=Lost title=Lost channelId=nosuchchannel", "push title=No body");
		assertTrue(phone.notifications().isEmpty());
		// "home" sends the app to the background first, and a push without channelId lands on the
		// "default" channel.
		act("home", "push body=Your flight is delayed");
		assertEquals("default", latest().getChannelId());
		act("notification");
		// With the app away, the tap opens MainActivity, which shows the body in a dialog; its OK
		// leads on to the home screen.
		assertEquals(MainActivity.class, phone.top().getClass());
		assertEquals("Your flight is delayed", dialogText());
		assertEquals(ActivityFourSquaresWithIcons.class, act("dialog OK").getClass());
	}

	@Test
	public void pushTokenReachesTheServerWithTheTripAndFromSettings() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// The token the app holds is the one expected on the server, which keys pushTokens by 1L.
		String token = AppController.sharedInstance().getMC2dmKey();
		// Opening the first trip and confirming its dialog is what sends the token here.
		act("tap button0", "row tripList 0", "dialog OK");
		assertEquals(token, server.pushTokens.get(1L));
		// Switching push off in Settings removes the server entry, and switching it on again
		// restores the same token.
		act("back", "back", "menu Menu", "dialog Settings", "tap settings_pushSwitch");
		assertFalse(server.pushTokens.containsKey(1L));
		act("tap settings_pushSwitch");
		assertEquals(token, server.pushTokens.get(1L));
	}

	@Test
	public void parkingReminderIsOnTheTripAndItsMapShowsIt() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// After a location fix is fed in, turning on locationSwitch attaches that position to the
		// reminder.
		act("tap button0", "row tripList 0", "dialog OK", "tap ●", "tap Parking", "permission grant", "location 51.5101 -0.1205",
				"type nameField Q-Park Strand", "type bayField B12", "tap locationSwitch", "tap submitButton");
		assertEquals("Parking reminder saved: Q-Park Strand, B12", dialogText());
		JSONObject saved = server.trip(101).getJSONArray("reminders").getJSONObject(0);
		assertEquals(51.5101, saved.getDouble("latitude"), 1e-9);
		// Refreshing reloads the trip, so the reminder shown next comes back from the server
		// rather than from the form.
		act("dialog OK", "back", "menu action_refresh", "tap ●", "tap Parking");
		assertEquals("Q-Park Strand\nB12", dialogText());
		act("dialog Map");
		assertEquals(ActivityMap.class, phone.top().getClass());
		assertEquals(-0.1205, phone.top().getIntent().getDoubleExtra("longitude", 0), 1e-9);
		// The marker title joins name and bay with a space, while the dialog joins them with a
		// newline.
		assertEquals("Q-Park Strand B12", phone.top().getIntent().getStringExtra("markerTitle"));
	}

	@Test
	public void parkingReminderWithoutPositionHasNoMapAndFailuresAreShown() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// Permission is denied and only a name is typed, so the saved message carries no bay part.
		act("tap button0", "row tripList 0", "dialog OK", "tap ●", "tap Parking", "permission deny", "type nameField Level 3", "tap submitButton");
		assertEquals("Parking reminder saved: Level 3", dialogText());
		// Without a position the latitude key is absent altogether, not stored as zero.
		assertFalse(server.trip(101).getJSONArray("reminders").getJSONObject(0).has("latitude"));
		act("dialog OK", "back", "menu action_refresh", "tap ●", "tap Parking");
		// The positive button is the Map button, and it must not be shown when the reminder has no
		// position.
		android.widget.Button map = ((android.app.AlertDialog) phone.dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		assertFalse(map.isShown());
		act("dialog New reminder");
		// Giving the trip another ownerId makes the server refuse the save, which should show the
		// generic failure text.
		server.trip(101).put("ownerId", 3);
		act("tap submitButton");
		assertEquals("The parking reminder could not be saved.", dialogText());
		// With the server stopped, the same submit should show the connection message instead.
		server.stop();
		act("dialog OK", "tap submitButton");
		assertEquals("Cannot connect to the server. Please try again later.", dialogText());
	}

	@Test
	public void reportedLocationIsRecordedByTheServer() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0", "row tripList 0", "dialog OK", "tap ●", "tap Report location", "permission grant", "location 51.5101 -0.1205",
				"type reportLocation_addressField 372 Strand, London", "tap reportLocation_sendButton");
		assertEquals("Your location has been sent.", dialogText());
		JSONObject report = server.locations.get(0);
		assertEquals(1, report.getLong("memberId"));
		assertEquals(51.5101, report.getDouble("latitude"), 1e-9);
		assertEquals("372 Strand, London", report.getString("address"));
		// After the report, the currency JSON held by AppController must be either absent or free
		// of a "status" key.
		JSONObject currency = AppController.sharedInstance().currencyJSON(false);
		assertTrue(currency == null || !currency.has("status"));
	}

	@Test
	public void reportLocationNeedsAPositionAndShowsServerErrors() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0", "row tripList 0", "dialog OK", "tap ●", "tap Report location", "permission deny", "tap reportLocation_sendButton");
		assertEquals("Your position is not known yet. Please try again in a moment.", dialogText());
		// Replacing the member's uuid on the server makes the next report be refused with a
		// sign-in request.
		server.member("traveller@example.com").put("uuid", "replaced");
		act("dialog OK", "back", "tap Report location", "permission grant", "location 51.5 -0.12", "tap reportLocation_sendButton");
		assertEquals("Please sign in again.", dialogText());
		// Neither the positionless attempt nor the refused one may leave a location on the server.
		assertTrue(server.locations.isEmpty());
	}
}
