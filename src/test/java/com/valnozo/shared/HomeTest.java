/*
 * Covers the home tiles and menu, the plain home screen chosen by a Version.json file, the trip
 * list tabs, opening trips, and the switch back to the old trip list. It also covers refresh,
 * deletion and removal that persist across launches, and the trip list's error answers. screen()
 * runs commands and gives the top activity's simple class name, so each check names the screen it
 * expects.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valnozo.shared2.AppController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

public class HomeTest extends AppTest {
	/**
	 * Returns the simple class name of the activity on top after the commands.
	 */
	private String screen(String... lines) throws Exception {
		return act(lines).getClass().getSimpleName();
	}

	@Test
	public void homeTilesAndMenuPagesOpenTheirScreens() throws Exception {
		signIn("traveller@example.com", "Travel123");
		assertEquals("Terms", text("button1text"));
		// Command and expected screen pairs. Entries starting with "dialog" are items of the Menu
		// popup, so "menu Menu" is sent first; each target is left with one back, and t[0] serves
		// as the failure message.
		String[][] targets = {{"tap button0", "ActivityTripList2"}, {"tap button2", "ActivityAgencyGuide1"}, {"tap button3", "ActivityContactUs"},
				{"dialog My trips", "ActivityTripList2"}, {"dialog Currency", "ActivityCurrency"}, {"dialog About", "ActivityAbout"},
				{"dialog Feedback", "ActivityFeedback"}, {"dialog Example", "ActivityExample"}, {"dialog My details", "ActivityUpdateDetails"}, {"dialog Settings", "ActivitySettings"}};
		for (String[] t : targets) {
			assertEquals(t[0], t[1], t[0].startsWith("dialog") ? screen("menu Menu", t[0]) : screen(t[0]));
			act("back");
		}
		// After a trip has been opened, the second tile leads to that trip's summary instead of
		// the terms page checked in termsTileShowsTheTerms.
		act("tap button0", "row tripList 0", "dialog OK", "back", "back");
		assertEquals("ActivityTripSummary", screen("tap button1"));
		assertEquals("London & Paris", phone.top().getTitle().toString());
	}

	@Test
	public void termsTileShowsTheTerms() throws Exception {
		signIn("traveller@example.com", "Travel123");
		assertEquals("ActivityHTML", screen("tap button1"));
		assertEquals("Terms", phone.top().getActionBar().getTitle().toString());
		assertTrue(phone.top().getIntent().getStringExtra("html").contains("Terms of use"));
	}

	@Test
	public void versionFileChoosesThePlainHomeScreen() throws Exception {
		// Written to the app's private files before sign-in; false selects ActivityFourSquares
		// over the icon variant.
		try (FileOutputStream f = RuntimeEnvironment.getApplication().openFileOutput("Version.json", Context.MODE_PRIVATE)) {
			f.write("{\"HasIconsOnFourSquares\": false}".getBytes());
		}
		assertEquals(ActivityFourSquares.class, signIn("traveller@example.com", "Travel123").getClass());
		assertEquals("My trips", text("button0"));
		assertEquals("ActivityTripList2", screen("tap button0"));
		assertEquals("ActivityAgencyGuide1", screen("back", "tap button2"));
	}

	@Test
	public void tripListTabsAndOpeningATripWithThePushToken() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0");
		// Each tab's first row shows the title of one trip.
		String[][] tabs = {{"tab0", "London & Paris"}, {"tab1", "Rome weekend"}, {"tab2", "Berlin conference"}, {"tab3", "Madrid visit"}};
		for (String[] t : tabs) {
			act("tap " + t[0]);
			assertEquals(t[1], text("titleText"));
		}
		assertEquals("ActivityTripSummary", screen("tap tab0", "row tripList 0"));
		// Opening the trip sends a request for trip 101, and the server then holds the device's
		// Firebase token under key 1L.
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("a=02") && r.contains("t=101")));
		assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), server.pushTokens.get(1L));
	}

	@Test
	public void emptyTabsShowTheirHeader() throws Exception {
		// This account has no past trips, so the tab shows its empty header, and tab3 is hidden.
		signIn("sam@example.com", "Share1234");
		act("tap button0", "tap tab1");
		assertEquals("No past trips", text("tripListHeader"));
		assertEquals(View.GONE, phone.view("tab3").getVisibility());
	}

	@Test
	public void oldTripListWhenTheNewOneIsOff() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final Resources r = app.getResources();
		final Resources settings = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				// Reports false for use_new_trip_list without consulting the resource and defers
				// every other flag, so the trip list falls back to ActivityTripList.
				return id != R.bool.use_new_trip_list && super.getBoolean(id);
			}
		};
		AppController.setContext(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return settings;
			}
		});
		signIn("traveller@example.com", "Travel123");
		assertEquals("ActivityTripList", screen("tap button0"));
		act("tap tab1");
		assertEquals("Rome weekend", text("titleText"));
		assertEquals("ActivityTripSummary", screen("row tripList 0"));
		assertEquals("Rome weekend", phone.top().getTitle().toString());
	}

	@Test
	public void refreshSignsInAgain() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0");
		server.trip(101).put("name", "London, Paris & York");
		act("menu Refresh");
		assertEquals("London, Paris & York", text("titleText"));
		assertEquals(2, server.requests.stream().filter(r -> r.contains("a=01")).count());
	}

	@Test
	public void deletedAndRemovedTripsStayGoneAfterTheNextSignIn() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// A deleted past trip disappears from the server. A shared trip is only removed, through a
		// request for trip 103 with rbs=true. After a restart without signIn, both tabs stay
		// empty.
		act("tap button0", "tap tab1", "longpress tripList 0 Delete");
		assertEquals("No past trips", text("tripListHeader"));
		act("tap tab2", "longpress tripList 0 Remove");
		assertEquals("No shared trips", text("tripListHeader"));
		assertNull(server.trip(102));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("a=30") && r.contains("t=103") && r.contains("rbs=true")));
		restartApp();
		phone.launch();
		act("tap button0", "tap tab1");
		assertEquals("No past trips", text("tripListHeader"));
		act("tap tab2");
		assertEquals("No shared trips", text("tripListHeader"));
	}

	@Test
	public void tripListErrorAnswers() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0", "tap tab1");
		// A changed owner makes the server answer not-found. With the server stopped, opening a
		// trip gives a different message, and Delete leaves the trip listed with the progress bar
		// hidden.
		server.trip(102).put("ownerId", 2);
		act("row tripList 0");
		assertEquals("We could not find this trip.", dialogText());
		server.stop();
		act("dialog OK", "tap tab0", "row tripList 0");
		assertEquals("We are currently unable to display this trip", dialogText());
		act("dialog OK", "longpress tripList 0 Delete");
		assertEquals("London & Paris", text("titleText"));
		assertEquals(View.GONE, progress(phone.top().findViewById(android.R.id.content)).getVisibility());
	}

	/**
	 * Depth-first search for the first ProgressBar under v, or null; views that are not groups end
	 * the loop at once.
	 */
	private static ProgressBar progress(View v) {
		if (v instanceof ProgressBar) {
			return (ProgressBar) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ProgressBar p = progress(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}
}
