/*
 * Exercises the trip summary screen end to end: each test signs in, opens the first trip of the
 * list and drives the phone with action lines, checking titles, cards, tiles and the screens they
 * open. Fixture trips on the test server are edited in place, before or between actions, to set up
 * alerts, extra cards, renamed items and a lost connection. restartApp swaps in a phone that
 * prints into screens, which the tests search for intents that leave the app.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubdevice.Phone;

public class TripSummaryTest extends AppTest {
	/**
	 * The page that every web and promotion tile of the first trip is expected to open, checked
	 * against the url extra of ActivityURL.
	 */
	private static final String INFO = "http://localhost:8765/stream-service-member/app/resources/shared/Info.html";
	/**
	 * Collects everything the phone prints; the tests search it for lines beginning "external
	 * intent:", since intents that leave the app are printed rather than started.
	 */
	private final ByteArrayOutputStream screens = new ByteArrayOutputStream();

	/** A phone whose printed screens the tests read (external intents are only printed). */
	@Override
	protected void restartApp() throws Exception {
		super.restartApp();
		// Assigned after super.restartApp() so that this phone, printing into screens, is the one
		// the tests use.
		phone = new Phone(new PrintStream(screens, true));
	}

	private Activity openLondonAndParis() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// Taps button0 and then the first row of tripList, which the tests expect to be the London
		// & Paris summary.
		return act("tap button0", "row tripList 0");
	}

	private String extra(String name) {
		// Reads a string extra of the intent that started the activity now in front, so it must
		// follow the tap that opened that screen.
		return phone.top().getIntent().getStringExtra(name);
	}

	private String screen(String... lines) throws Exception {
		return act(lines).getClass().getSimpleName();
	}

	@Test
	public void summaryShowsACardPerSegmentTheTilesAndItsAlertOnce() throws Exception {
		assertEquals("London & Paris", openLondonAndParis().getTitle().toString());
		assertEquals("Rail strikes are planned in France this week.", dialogText());
		act("dialog OK");
		for (String card : new String[] {"BA1433", "The Strand Palace", "Are you ready?", "LNER 1S12", "P&O Ferries", "Le Petit Bistro", "AF1680"}) {
			assertNotNull(card, phone.find(card));
		}
		assertNotNull(phone.find("Lounge pass"));
		assertNotNull(phone.find("Hotel website"));
		// Travel advice is a tile of the card to the left of the one in front, so it stays hidden
		// until a swipe right.
		assertNull(phone.find("Travel advice"));
		// Reopening the same trip must not show its alert again; after that alert is copied onto
		// trip 102, opening that trip from the second tab shows it.
		act("back", "row tripList 0");
		assertNull(dialogText());
		server.trip(102).put("alert", server.trip(101).get("alert"));
		act("back", "tap tab1", "row tripList 0");
		assertEquals("Rome weekend", phone.top().getTitle().toString());
		assertEquals("Rail strikes are planned in France this week.", dialogText());
	}

	@Test
	public void closedTripGapCardsTakeTheirOwnTilesAlong() throws Exception {
		JSONArray items = server.trip(101).getJSONArray("items");
		JSONObject gap = items.getJSONObject(2), ferry = items.getJSONObject(4);
		// A copy of the gap card with id 1018, starting 600000 ms (10 minutes) and ending 1200000
		// ms (20 minutes) after the ferry ends, so it follows the ferry as a card of its own.
		JSONObject later = new JSONObject(gap.toString()).put("id", 1018).put("start", ferry.getLong("end") + 600000).put("end", ferry.getLong("end") + 1200000);
		items.put(later);
		gap.getJSONObject("seg").getJSONArray("types").getJSONObject(0).put("tiles", new JSONArray("[{action: URL, title: 'Taxi rank', url: '{base}/x'}]"));
		later.getJSONObject("seg").getJSONArray("types").getJSONObject(0).put("tiles", new JSONArray("[{action: URL, title: 'Taxi home', url: '{base}/x'}]"));
		openLondonAndParis();
		// After the alert and 1500 ms, one swipe left brings the card with the first gap's tile;
		// after that card is closed, two more swipes reach the copy's tile.
		act("dialog OK", "wait 1500", "swipe horizontalScroll left");
		assertNotNull(phone.find("Taxi rank"));
		act("tap closeButton");
		assertNull(phone.find("Taxi rank"));
		act("swipe horizontalScroll left", "swipe horizontalScroll left");
		assertNotNull(phone.find("Taxi home"));
		act("tap closeButton");
		assertNull(phone.find("Taxi home"));
	}

	@Test
	public void swipingSnapsToTheNextCardAndShowsItsTiles() throws Exception {
		Activity summary = openLondonAndParis();
		// Card width in pixels; every expected scroll offset is a whole number of cards, such as 2
		// * card for the third card.
		int card = Math.round(summary.getResources().getDimension(R.dimen.width_segment));
		View carousel = phone.view("horizontalScroll");
		act("dialog OK", "wait 1500");
		// Once the alert is closed and 1500 ms pass, the carousel rests on the card at index 2;
		// each swipe moves exactly one card, right back to card and left on to 3 * card.
		assertEquals(2 * card, carousel.getScrollX());
		act("swipe horizontalScroll right");
		assertEquals(card, carousel.getScrollX());
		assertNotNull(phone.find("Travel advice"));
		assertNull(phone.find("Hotel website"));
		act("swipe horizontalScroll left");
		assertEquals(2 * card, carousel.getScrollX());
		assertNotNull(phone.find("Hotel website"));
		act("swipe horizontalScroll left");
		assertEquals(3 * card, carousel.getScrollX());
	}

	@Test
	public void refreshRedrawsTheTripFromTheServer() throws Exception {
		openLondonAndParis();
		act("dialog OK");
		server.trip(101).put("name", "London, Paris & York");
		server.trip(101).getJSONArray("items").getJSONObject(1).put("name", "The Savoy");
		server.trip(101).getJSONArray("items").remove(5);
		assertEquals("London, Paris & York", act("menu action_refresh").getTitle().toString());
		assertNotNull(phone.find("The Savoy"));
		assertNull(phone.find("The Strand Palace"));
		// Dropping item 5 leaves seven cards, so the first child of the page indicator must hold
		// seven children after the refresh.
		assertEquals(7, ((ViewGroup) ((ViewGroup) phone.view("pageIndicator")).getChildAt(0)).getChildCount());
	}

	@Test
	public void weatherOfTheTripCitiesInTheChosenScale() throws Exception {
		openLondonAndParis();
		act("dialog OK", "swipe horizontalScroll right");
		assertEquals("ActivityHTML", screen("tap 48\u00b0F"));
		assertTrue(extra("html"), extra("html").contains("London</td><td>48\u00b0F</td><td>Light rain"));
		assertTrue(extra("html").contains("York</td><td>46\u00b0F"));
		act("back", "back", "back", "menu Menu", "dialog Settings", "tap settings_celsiusSwitch", "back", "tap button0", "row tripList 0", "swipe horizontalScroll right");
		// With the Celsius switch on, 48°F shows as 9°C: (48 − 32) × 5 / 9 ≈ 8.9, rounded to 9.
		assertNotNull(phone.find("9\u00b0C"));
	}

	@Test
	public void travelAdviceTrafficAndNoConnection() throws Exception {
		openLondonAndParis();
		act("dialog OK");
		assertEquals("ActivityTrafficList", screen("tap Traffic"));
		assertEquals("ActivityMap", screen("row listView 0"));
		assertTrue(extra("trafficDetails").contains("Broken-down bus, expect delays."));
		act("back", "back", "swipe horizontalScroll right");
		assertEquals("ActivityHTML", screen("tap Travel advice"));
		assertTrue(extra("html").contains("Strikes may disrupt transport."));
		assertFalse(extra("html").contains("</div>)"));
		// With the server stopped, a tile that fetches its page leaves the summary in front and
		// shows the can't-connect alert instead.
		server.stop();
		assertEquals("ActivityTripSummary", screen("back", "tap Travel advice"));
		assertEquals(phone.top().getString(R.string.alert_Cant_connect), dialogText());
		act("dialog OK", "tap 48\u00b0F");
		assertEquals(phone.top().getString(R.string.alert_Cant_connect), dialogText());
	}

	@Test
	public void promotionsWebPagesTicketAndExternalApp() throws Exception {
		openLondonAndParis();
		act("dialog OK");
		for (String tile : new String[] {"Lounge pass", "What's on", "Hotel website", "Book a taxi"}) {
			assertEquals(tile, "ActivityURL", screen("tap " + tile));
			assertEquals(INFO, extra("url"));
			act("back");
		}
		assertEquals("ActivityPromo", screen("tap Coffee on us"));
		// The promotion page is loaded into the WebView as data, so its content is checked in the
		// last loadDataWithBaseURL call.
		assertTrue(shadowOf((WebView) phone.view("webView")).getLastLoadDataWithBaseURL().data.contains("data=COFFEE42"));
		act("back", "tap Ticket");
		// Ticket opens no screen of the app; the phone prints it as an external intent for the
		// PDF's address.
		assertTrue(screens.toString().contains("external intent: http://localhost:8765/stream-service-member/app/resources/shared/eticket.pdf\n"));
		act("swipe horizontalScroll right", "tap Taxi app");
		assertTrue(screens.toString().contains("external intent: com.example.taxi#Intent;"));
		// With activity checking on, Robolectric throws for an intent that no activity resolves,
		// so the second tap on Taxi app expects the install prompt rather than another external
		// intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		act("tap Taxi app");
		assertEquals("Please install the taxi app to book a ride.", dialogText());
	}

	@Test
	public void cardButtonsAndTilesOfOtherJobsOpenTheirScreens() throws Exception {
		openLondonAndParis();
		act("dialog OK", "swipe horizontalScroll right");
		// Each pair is a tile or card button title and the screen it must open; going back returns
		// to the summary before the next tap.
		String[][] targets = {{"Timeline", "ActivityTimeline"}, {"Share", "ActivityShare"}, {"Edit", "ActivityAddATrip1"}, {"Invoice", "ActivityInvoice"},
				{"Details", "ActivityFlight"}, {"Map", "ActivityMap"}, {"Guide", "ActivityTravelGuideChoice2"}, {"Status", "ActivityDarwinJourney"},
				{"Check in", "ActivityURL"}, {"Your agent", "ActivityAgencyGuide1"}, {"London", "ActivityTravelGuideChoice2"}, {"Currency", "ActivityCurrency"},
				{"Contact us", "ActivityContactUs"}, {"Report location", "ActivityReportLocation"}, {"Parking", "ActivityParking"}};
		for (String[] t : targets) {
			assertEquals(t[0], t[1], screen("tap " + t[0]));
			act("back");
		}
	}
}
