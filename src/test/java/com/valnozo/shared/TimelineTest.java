/*
 * Timeline tests for the first trip of the seeded member. timeline opens the trip and then answers
 * the calendar permission prompt with grant or deny. rows reads each adapter item's titleText, so
 * it covers rows that are not on screen. calendarTitles queries the calendar provider sorted by
 * start time, and hasItem checks trip 101 on the stub server by matching the id in its serialized
 * items. Tests also edit item times, creator or address on the server before opening, to check
 * 12-hour display, refused deletes and geocoding.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valnozo.shared2.ActivityTripSummary;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimelineTest extends AppTest {
	private Activity openTrip() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// Opening the first trip brings up a dialog that must be dismissed before its buttons can
		// be reached.
		return act("tap button0", "row tripList 0", "dialog OK");
	}

	private Activity timeline(String permission) throws Exception {
		openTrip();
		// The permission answer is given straight after opening the Timeline.
		return act("tap Timeline", "permission " + permission);
	}

	private List<String> rows() {
		ListView list = (ListView) phone.view("listView");
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are maps, and each row's title is under "titleText".
			titles.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("titleText").toString());
		}
		return titles;
	}

	private List<String> calendarTitles() {
		List<String> titles = new ArrayList<>();
		// Sorting by DTSTART puts the earliest event first.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] {CalendarContract.Events.TITLE}, null, null, CalendarContract.Events.DTSTART)) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		return titles;
	}

	private String page() {
		return shadowOf((WebView) phone.view("webView")).getLastLoadDataWithBaseURL().data;
	}

	private boolean hasItem(long itemId) throws Exception {
		return server.trip(101).getJSONArray("items").toString().contains("\"id\":" + itemId);
	}

	@Test
	public void timelineRowsOpenItemDetailsAndFlight() throws Exception {
		timeline("grant");
		assertEquals("BA1433 Edinburgh to London Heathrow", rows().get(0));
		// Row 2 is the taxi suggestion placed in the gap between items.
		assertEquals("Need a taxi to Kings Cross?", rows().get(2));
		assertEquals(ActivityHTML.class, act("row listView 1").getClass());
		assertTrue(page().contains("The Strand Palace"));
		// Row 6 is the Air France flight, which opens ActivityFlight rather than the HTML details.
		assertEquals(ActivityFlight.class, act("back", "row listView 6").getClass());
		assertEquals("Air France", text("carrierLabel"));
		assertEquals(ActivityTimeline.class, act("back").getClass());
	}

	@Test
	public void noonAndMidnightShowTheirHalfOfTheDay() throws Exception {
		JSONObject ferry = server.trip(101).getJSONArray("items").getJSONObject(4);
		JSONObject bistro = server.trip(101).getJSONArray("items").getJSONObject(5);
		// Keeps the ferry's date in the system zone and sets 00:15 and 12:30, which should read
		// "12:15 AM" and "12:30 PM".
		ZonedDateTime day = Instant.ofEpochMilli(ferry.getLong("start")).atZone(ZoneId.systemDefault());
		ferry.put("start", day.withHour(0).withMinute(15).toInstant().toEpochMilli());
		bistro.put("start", day.withHour(12).withMinute(30).toInstant().toEpochMilli());
		timeline("grant");
		String rows = items("listView");
		assertTrue(rows, rows.contains(" 12:15 AM") && rows.contains(" 12:30 PM"));
	}

	@Test
	public void weatherFromTheTimelineMenu() throws Exception {
		timeline("grant");
		assertEquals(ActivityHTML.class, act("menu Menu", "dialog Weather").getClass());
		assertTrue(phone.top().getIntent().getStringExtra("html").contains("London</td><td>48\u00b0F</td><td>Light rain"));
	}

	@Test
	public void calendarHoldsOneItemThenAllWithoutDuplicates() throws Exception {
		timeline("grant");
		// The button adds only the first item; the menu then adds all six.
		act("tap calendarButton");
		assertEquals("Added to your calendar.", dialogText());
		assertEquals(1, calendarTitles().size());
		assertTrue(calendarTitles().get(0).startsWith("BA1433 Edinburgh to London Heathrow"));
		act("dialog OK", "back", "tap Timeline", "menu action_calendar_add");
		assertEquals("6 items added to your calendar.", dialogText());
		List<String> titles = calendarTitles();
		assertEquals(6, titles.size());
		// Six events in total, with the first title ending in "updated": the event added by the
		// button is updated rather than added twice.
		assertTrue(titles.get(0).endsWith("updated"));
		assertTrue(titles.get(5).startsWith("AF1680"));
	}

	@Test
	public void deniedCalendarPermissionAddsNothing() throws Exception {
		// With permission denied, both the menu and the button must write nothing to the calendar.
		timeline("deny");
		act("menu action_calendar_add");
		assertEquals("Calendar access was denied.", dialogText());
		act("dialog OK", "tap calendarButton");
		assertEquals("Calendar access was denied.", dialogText());
		assertTrue(calendarTitles().isEmpty());
	}

	@Test
	public void deleteRemovesUserItemOnServerAndFromTimeline() throws Exception {
		timeline("grant");
		assertEquals("Le Petit Bistro", rows().get(5));
		// Deleting row 5 leaves six rows, and the item now last (row 5) takes the
		// "timeline_line_bottom" line.
		act("longpress listView 5 Delete");
		assertFalse(rows().contains("Le Petit Bistro"));
		assertEquals(6, rows().size());
		assertFalse(hasItem(1016));
		assertEquals("timeline_line_bottom", ((Map<?, ?>) ((ListView) phone.view("listView")).getAdapter().getItem(5)).get("line"));
	}

	@Test
	public void deletedTripGapStaysHidden() throws Exception {
		timeline("grant");
		// After deleting the gap row, reopening the Timeline must not bring it back.
		act("longpress listView 2 Delete", "back", "tap Timeline");
		assertFalse(rows().contains("Need a taxi to Kings Cross?"));
	}

	@Test
	public void deleteRefusedOrWithoutConnectionKeepsServerItem() throws Exception {
		timeline("grant");
		// A SYSTEM-created item is refused, and the server keeps it.
		server.trip(101).getJSONArray("items").getJSONObject(5).put("createdBy", "SYSTEM");
		act("longpress listView 5 Delete");
		assertEquals("This item cannot be deleted.", dialogText());
		assertTrue(hasItem(1016));
		act("dialog OK", "back", "tap Timeline");
		// With the server stopped, the delete fails with the connection message.
		server.stop();
		act("longpress listView 5 Delete");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_Cant_connect), dialogText());
	}

	@Test
	public void addressOnlyItemDetailsArePlacedByGeocoderAndOpenMap() throws Exception {
		openTrip();
		// The card is the parent of the title view; its button1 opens the item's details.
		View card = (View) phone.find("Le Petit Bistro").getParent();
		card.findViewById(R.id.button1).performClick();
		// settle runs pending work so the geocode request and the details screen exist before the
		// checks.
		phone.settle();
		phone.printScreen();
		assertEquals(ActivityHTML.class, phone.top().getClass());
		assertTrue(page().contains("12 Rue de Rivoli"));
		// The address goes to the geocoder with its spaces encoded as "+".
		assertTrue(server.requests.toString().contains("geocode/json?address=12+Rue+de+Rivoli"));
		Activity map = act("menu action_map");
		assertEquals(ActivityMap.class, map.getClass());
		// The map's first marker must sit at the geocoded position, to within 1e-6 degrees.
		LatLng pin = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().markers.get(0).getPosition();
		assertEquals(48.8553, pin.latitude, 1e-6);
		assertEquals(2.3594, pin.longitude, 1e-6);
		// Two backs (map, then details) return to the trip summary.
		assertEquals(ActivityTripSummary.class, act("back", "back").getClass());
		assertEquals(ActivityHTML.class, act("tap The Strand Palace").getClass());
		assertEquals(ActivityTripSummary.class, act("back").getClass());
	}

	@Test
	public void unknownAddressOpensDetailsOnceWithoutMap() throws Exception {
		JSONObject bistro = server.trip(101).getJSONArray("items").getJSONObject(5);
		// An address the geocoder cannot place still opens its details, but with no map action.
		bistro.put("address", "1 Nowhere Lane, Atlantis");
		openTrip();
		act("tap Le Petit Bistro");
		assertTrue(page().contains("Nowhere Lane"));
		assertNull(phone.view("action_map"));
		// A single back returns to the summary, so the details screen was opened only once.
		assertEquals(ActivityTripSummary.class, act("back").getClass());
	}
}
