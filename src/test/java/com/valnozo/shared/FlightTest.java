/*
 * Opens a flight item from the first trip and checks its status screen, the alternative-flights
 * and check-in pages, and the messages the alternatives request gives for missing data or no
 * connection. Tests cut the server's data between steps, so each later request sees less.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FlightTest extends AppTest {
	/**
	 * Signs in, opens the first trip, dismisses its opening dialog and taps the item labelled with
	 * the service number, returning the activity then on top.
	 */
	private Activity openFlight(String serviceNo) throws Exception {
		signIn("traveller@example.com", "Travel123");
		return act("tap button0", "row tripList 0", "dialog OK", "tap " + serviceNo);
	}

	@Test
	public void delayedFlightListsAlternativesAndOpensCheckIn() throws Exception {
		assertEquals(ActivityFlight.class, openFlight("AF1680").getClass());
		assertEquals("Delayed", text("statusLabel"));
		assertEquals("Delayed by 45 minutes", text("extendedStatusLabel"));
		assertEquals(ActivityAlternativeFlights.class, act("menu Alternative flights").getClass());
		// The server's request log must hold the query parameters sent for this flight's
		// alternatives.
		assertTrue(server.requests.toString().contains("a=26&tfid=1017"));
		assertEquals(1, ((ListView) phone.view("listView")).getAdapter().getCount());
		assertEquals("EZY4012 easyJet", text("serviceNoLabel"));
		assertEquals("20:15", text("timeLabel"));
		assertEquals(ActivityURL.class, act("back", "menu Check in").getClass());
		assertEquals("Online check-in closes 1 hour before departure", text("infoView"));
		assertTrue(shadowOf((WebView) phone.view("webView")).getLastLoadedUrl().endsWith("/resources/shared/Info.html"));
	}

	@Test
	public void alternativesAnswersWithoutFlights() throws Exception {
		openFlight("AF1680");
		// Deleting this service leaves no alternatives, and the app says so in a dialog while
		// staying on the flight screen.
		server.data.getJSONArray("services").remove(3);
		act("menu Alternative flights");
		assertEquals("No places found.", dialogText());
		assertEquals(ActivityFlight.class, act("dialog OK").getClass());
		// Once the item is deleted from trip 101 the answer turns into the flight-not-found
		// message.
		server.trip(101).getJSONArray("items").remove(6);
		act("menu Alternative flights");
		assertEquals("We could not find this flight.", dialogText());
		server.stop();
		act("dialog OK", "menu Alternative flights");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_Cant_connect), dialogText());
	}

	@Test
	public void landedFlightOffersNoAlternatives() throws Exception {
		org.json.JSONObject flight = server.trip(101).getJSONArray("items").getJSONObject(0);
		// Moves the first item's start to 00:15 local time on the same day. The screen then shows
		// "12:15 AM" and Landed, and the missing menu entry makes phone.run fail, which act turns
		// into IllegalArgumentException.
		flight.put("start", java.time.Instant.ofEpochMilli(flight.getLong("start")).atZone(java.time.ZoneId.systemDefault()).withHour(0).withMinute(15).toInstant().toEpochMilli());
		openFlight("BA1433");
		assertEquals("12:15 AM", text("depTimeLabel"));
		assertEquals("Landed", text("statusLabel"));
		assertThrows(IllegalArgumentException.class, () -> act("menu Alternative flights"));
	}
}
