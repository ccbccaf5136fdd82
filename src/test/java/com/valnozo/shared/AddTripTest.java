/*
 * Drives the add-trip and edit-trip screens with scripted phone commands, then checks both what
 * the screens show and what the server stored. Each test reaches the trip list by signing in and
 * tapping the first home tile. The helpers build dates relative to today, walk the
 * country-then-city pickers, find a list row by its title, and look a trip up in the server's data
 * by name. Stored epoch-millisecond times are turned into local "date time" strings and compared
 * with the dates typed into the pickers, so both sides use the system default zone.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public class AddTripTest extends AppTest {
	/**
	 * ISO date of today plus the given number of days, in the form the date picker command and
	 * at() both use, e.g. day(7) is "yyyy-MM-dd" one week ahead.
	 */
	private static String day(int days) {
		return LocalDate.now().plusDays(days).toString();
	}

	/**
	 * Reads a millisecond timestamp (optLong gives 0 when the key is missing) and renders it as
	 * local date-time with the 'T' swapped for a space. LocalDateTime.toString drops zero seconds,
	 * so a stored 12:00:00 becomes "yyyy-MM-dd 12:00" and matches day(n) + " 12:00"; a non-zero
	 * second would add ":ss" and break the match.
	 */
	private static String at(JSONObject item, String key) {
		return Instant.ofEpochMilli(item.optLong(key)).atZone(ZoneId.systemDefault()).toLocalDateTime().toString().replace('T', ' ');
	}

	/**
	 * The tests treat the screen left by this tap as the trip list that holds the tripList view.
	 */
	private void toTripList() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0");
	}

	/** Country, then nearest city, each picked from its drop-down. */
	private void place(String country, String city) throws Exception {
		// Types only a prefix (three letters of the country, two of the city) so the drop-down
		// offers suggestions, then picks the full name; shorter names would make substring throw.
		act("type countryField " + country.substring(0, 3), "pick countryField " + country, "tap nextButton",
				"type cityField " + city.substring(0, 2), "pick cityField " + city, "tap nextButton");
	}

	/**
	 * Only the child views currently on screen are scanned, so a row scrolled out of sight yields
	 * -1. Adding getFirstVisiblePosition turns the child index into the adapter position that "row
	 * tripList n" expects; rows without a titleText view are skipped.
	 */
	private int row(String title) {
		ListView list = (ListView) phone.view("tripList");
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.titleText);
			if (t != null && title.contentEquals(t.getText())) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first server trip with this exact name, or null; callers chain straight into
	 * getJSONArray, so a missing trip fails the test with a NullPointerException.
	 */
	private JSONObject trip(String name) throws Exception {
		for (JSONObject t : server.trips()) {
			if (name.equals(t.optString("name"))) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void addTripWithFlight() throws Exception {
		toTripList();
		act("menu action_add", "type nameField Paris visit", "tap Flight", "date datePicker " + day(7), "tap nextButton",
				"type depPortField heath", "row listView 0", "type depPortField paris", "row listView 0");
		// getChildAt(1) indexes visible child views, so the matching flight must be the second row
		// on screen, not just in the adapter.
		assertEquals("AF1081 Air France 12:00", ((TextView) ((ListView) phone.view("addAFlight2_listView")).getChildAt(1).findViewById(R.id.titleText)).getText().toString());
		act("row addAFlight2_listView 1");
		assertTrue(text("titleText").startsWith("AF1081 LHR - CDG "));
		act("tap submitButton");
		assertEquals("Your trip has been created.", dialogText());
		// act returns the activity on top after the commands, so this proves that dismissing the
		// dialog lands on the trip list.
		assertEquals(ActivityTripList2.class, act("dialog OK").getClass());
		JSONObject flight = trip("Paris visit").getJSONArray("items").getJSONObject(0);
		assertEquals("AF1081", flight.getJSONObject("flight").getString("serviceNo"));
		// Ties the departure time shown in the results list (12:00) to the start timestamp the
		// server stored for the chosen date.
		assertEquals(day(7) + " 12:00", at(flight, "start"));
		act("row tripList " + row("Paris visit"));
		assertEquals("AF1081", text("serviceNoLabel"));
		assertEquals("CDG", text("toIATALabel"));
	}

	@Test
	public void addTripWithHotelTaxiAndTrain() throws Exception {
		toTripList();
		act("menu action_add", "type nameField Rome break", "tap Hotel");
		// Taxi walks the place screens twice and train once per end, Rome then Paris; the stored
		// items keep the order the items were added in.
		place("Italy", "Rome");
		act("date datePicker " + day(10), "time timePicker 15:00", "tap nextButton", "date datePicker " + day(12), "time timePicker 11:00", "tap nextButton",
				"type nameField Hotel Roma", "type phoneField +39 06 1234 5678", "tap nextButton", "tap addButton", "tap Taxi");
		place("Italy", "Rome");
		place("Italy", "Rome");
		act("date datePicker " + day(11), "time timePicker 10:00", "tap nextButton", "type nameField Airport taxi", "type toField Fiumicino", "tap nextButton",
				"tap addButton", "tap Train");
		place("Italy", "Rome");
		place("France", "Paris");
		act("date datePicker " + day(12), "time timePicker 09:00", "tap nextButton", "time timePicker 21:30", "tap nextButton",
				"type nameField Sleeper", "type refField TR9", "tap nextButton");
		// Three rows, one per added item, must be in the summary before submit.
		assertEquals(3, ((ListView) phone.view("listView")).getCount());
		act("tap submitButton", "dialog OK");
		assertTrue(row("Rome break") >= 0);
		JSONArray items = trip("Rome break").getJSONArray("items");
		JSONObject hotel = items.getJSONObject(0), taxi = items.getJSONObject(1), train = items.getJSONObject(2);
		assertEquals("hotel", hotel.getString("type"));
		assertEquals("7", hotel.getString("cityId"));
		assertEquals("+39 06 1234 5678", hotel.getString("telephone"));
		// The hotel's end comes from the second date and time pair (day 12, 11:00), not the first
		// (day 10, 15:00).
		assertEquals(day(12) + " 11:00", at(hotel, "end"));
		assertEquals("Fiumicino", taxi.getString("to"));
		// Only a 10:00 start was entered for the taxi, yet its stored end is 11:00, one hour
		// later.
		assertEquals(day(11) + " 11:00", at(taxi, "end"));
		assertEquals("6", train.getString("cityIdDest"));
		// The train got a single date, so its 21:30 arrival is stored on that same day 12.
		assertEquals(day(12) + " 21:30", at(train, "end"));
	}

	@Test
	public void editTripRenamesOnly() throws Exception {
		toTripList();
		// Opening a trip shows a dialog first, so "dialog OK" comes before the Edit tap;
		// justNameButton limits the edit to the name.
		act("row tripList 0", "dialog OK", "tap Edit", "type nameField London, Paris & more", "tap justNameButton");
		assertEquals("Name changed", text("introLabel"));
		act("tap submitButton");
		assertEquals("Your trip has been updated.", dialogText());
		act("dialog OK");
		assertEquals("London, Paris & more", server.trip(101).getString("name"));
		// The rename must leave all seven existing items of trip 101 in place, and the trip must
		// stay in the first row.
		assertEquals(7, server.trip(101).getJSONArray("items").length());
		assertEquals(0, row("London, Paris & more"));
	}

	@Test
	public void accentedTripNameReachesTheServerUnchanged() throws Exception {
		toTripList();
		act("row tripList 0", "dialog OK", "tap Edit", "type nameField Zürich & Genève", "tap justNameButton", "tap submitButton", "dialog OK");
		assertEquals("Zürich & Genève", server.trip(101).getString("name"));
	}

	@Test
	public void editTripAddsItemShownAfterRefresh() throws Exception {
		toTripList();
		act("row tripList 0", "dialog OK", "tap Edit", "tap Restaurant");
		place("France", "Paris");
		// The second nextButton tap moves past a screen without entering anything; the trip goes
		// from seven items to eight.
		act("date datePicker " + day(1), "time timePicker 19:30", "tap nextButton", "tap nextButton", "type nameField Le Train Bleu", "tap nextButton",
				"tap submitButton", "dialog OK");
		assertEquals(8, server.trip(101).getJSONArray("items").length());
		act("row tripList 0");
		assertNotNull(phone.find("Le Train Bleu"));
	}

	@Test
	public void itemScreensNeedPickedPlaceNameAndValidPhone() throws Exception {
		toTripList();
		act("menu action_add", "tap Hotel", "type countryField Atlantis");
		assertFalse(phone.view("nextButton").isShown());
		act("type countryField Ita", "pick countryField Italy", "tap nextButton", "type cityField Xy");
		assertFalse(phone.view("nextButton").isShown());
		act("type cityField Ro", "pick cityField Rome", "tap nextButton", "tap nextButton", "tap nextButton", "tap nextButton");
		assertEquals("* Hotel name is required", dialogText());
		act("dialog OK", "type nameField Hotel Roma", "type phoneField abc", "tap nextButton");
		assertEquals("The mobile number is not valid.", dialogText());
		assertEquals(ActivityAddAnOther3.class, phone.top().getClass());
	}

	@Test
	public void editingAPickedPlaceNeedsANewPick() throws Exception {
		toTripList();
		act("menu action_add", "tap Hotel", "type countryField Ita", "pick countryField Italy", "type countryField Atlantis");
		assertFalse(phone.view("nextButton").isShown());
		act("type countryField Fra", "pick countryField France", "tap nextButton", "type cityField Pa", "pick cityField Paris");
		// edited in place, as the keyboard does
		((EditText) phone.view("cityField")).getText().replace(0, 5, "Ly");
		// Replacing characters 0 to 5 swaps the whole of "Paris" for "Ly" through the Editable,
		// unlike a type command; "wait 1" gives the suggestions time to load before Lyon is
		// picked.
		act("wait 1", "pick cityField Lyon");
		assertTrue(phone.view("nextButton").isShown());
	}

	@Test
	public void flightScreensNeedKnownPortAndRoute() throws Exception {
		toTripList();
		act("menu action_add", "tap Flight", "tap nextButton", "type depPortField zz");
		assertEquals(0, ((ListView) phone.view("listView")).getCount());
		act("type depPortField heath", "row listView 0", "type depPortField berlin", "row listView 0");
		assertEquals("No flights found for this route and date.", text("addAFlight2_instructionLabel"));
	}

	@Test
	public void serverErrorOrNoConnectionKeepsSummary() throws Exception {
		toTripList();
		act("row tripList 0", "dialog OK", "tap Edit", "type nameField Renamed", "tap justNameButton");
		// Deleting the first trip from the server's data makes the update fail, and the app shows
		// the same message as when the server is stopped. In both cases the summary stays on top,
		// so the user can submit again.
		server.data.getJSONArray("trips").remove(0);
		act("tap submitButton");
		assertEquals("Cannot connect to the server. Please try again later.", dialogText());
		server.stop();
		act("dialog OK", "tap submitButton");
		assertEquals("Cannot connect to the server. Please try again later.", dialogText());
		assertEquals(ActivityAddATripSummary.class, phone.top().getClass());
	}
}
