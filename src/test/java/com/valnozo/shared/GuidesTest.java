/*
 * Covers the agency and airport guides, the travel guide in three variants chosen by brand
 * settings, place details, maps with directions, and the currency converter. Phone output goes to
 * a byte buffer, so tests can search it for the external intents the app fires, such as dial
 * requests. requests() counts server calls per action code, which shows when a guide or rate set
 * is served from its saved copy instead of fetched again. settings() swaps the resources
 * AppController hands out, so one build can act as another brand.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.webkit.WebView;

import com.valnozo.shared2.ActivityTripSummary;
import com.valnozo.shared2.AppController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubdevice.Phone;

/** Airport and agency guides, the travel guide (places), maps with directions, the currency converter. */
public class GuidesTest extends AppTest {
	/**
	 * The phone's printed output, kept so tests can search it for "external intent:" lines.
	 */
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();

	/** Signs the traveller in with the screens printed to {@link #screen}, then opens trip 101. */
	private void openTrip() throws Exception {
		// Replaces the phone that AppTest built, so its output goes to screen instead of standard
		// output or nowhere.
		phone = new Phone(new PrintStream(screen, true));
		signIn("traveller@example.com", "Travel123");
		act("tap button0", "row tripList 0", "dialog OK");
	}

	private String html() {
		// HTML pages are passed to their activity as the "html" intent extra, so tests read the
		// page text from there.
		return phone.top().getIntent().getStringExtra("html");
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The trailing '&' keeps action codes apart: requests("46") counts "a=46&…" but not "a=460&…".
	 */
	private long requests(String action) {
		return server.requests.stream().filter(r -> r.contains("a=" + action + "&")).count();
	}

	/** The brand settings as another build would have them (VersionConstants reads them through AppController's context). */
	private void settings(final int brand, final boolean newTravelGuideChoice) {
		// A Resources on the same assets, metrics and configuration that overrides two lookups and
		// defers every other id. The tests call this after openTrip and before opening the guide.
		final Resources base = RuntimeEnvironment.getApplication().getResources();
		final Resources brandRes = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public int getInteger(int id) {
				return id == R.integer.version_brand ? brand : super.getInteger(id);
			}

			@Override
			public boolean getBoolean(int id) {
				return id == R.bool.use_new_travelguide_choice ? newTravelGuideChoice : super.getBoolean(id);
			}
		};
		AppController.setContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return brandRes;
			}
		});
	}

	@Test
	public void agencyGuideFromHomeOpensNestedPagesAndDials() throws Exception {
		phone = new Phone(new PrintStream(screen, true));
		signIn("traveller@example.com", "Travel123");
		// The third home tile opens the agency guide's first page.
		act("tap button2");
		assertEquals(ActivityAgencyGuide1.class, phone.top().getClass());
		assertTrue(phone.find("Example Travel Co") != null && phone.find("Useful numbers") != null);
		act("row listView 1", "row listView 1", "row listView 0");
		assertEquals(ActivityAgencyGuide2.class, phone.top().getClass());
		assertTrue(phone.find("Rates") != null && phone.find("London") != null);
		act("row listView 0");
		assertEquals(ActivityHTML.class, phone.top().getClass());
		assertTrue(html().contains("Up to &pound;200 a night."));
		// Four screens were pushed (three list rows, then the HTML page), so four backs return to
		// the first guide page, where row 3 fires a DIAL intent.
		act("back", "back", "back", "back", "row listView 3");
		assertTrue(screen.toString().contains("external intent: tel:+442079460999#Intent;action=android.intent.action.DIAL;end"));
	}

	@Test
	public void agencyGuideFromTripTileIsLoadedOnceThenSaved() throws Exception {
		openTrip();
		act("tap pageIndicator 0", "tap Your agent");
		assertEquals(ActivityAgencyGuide1.class, phone.top().getClass());
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("a=46&") && r.contains("aac=TRAVELCO")));
		act("back", "tap Your agent");
		assertEquals(ActivityAgencyGuide1.class, phone.top().getClass());
		assertEquals(1, requests("46"));
	}

	@Test
	public void airportGuideFromFlightTileOpensSectionsDialsAndWorksOffline() throws Exception {
		openTrip();
		act("tap pageIndicator 7", "tap Airport guide");
		assertEquals(ActivityAirport1.class, phone.top().getClass());
		assertTrue(phone.find("Paris CDG Terminal 2E departures") != null && phone.find("Lounges") != null);
		act("row listView 0");
		assertEquals(ActivityAirport2.class, phone.top().getClass());
		act("row listView 0");
		assertTrue(html().contains("Duty free and fashion.") && html().contains("06:00-22:00"));
		act("back", "back", "row listView 2");
		assertTrue(screen.toString().contains("external intent: tel:+33170363950#Intent;action=android.intent.action.DIAL;end"));
		act("back", "tap Airport guide");
		assertEquals(1, requests("17"));

		// Offline mode is set before the server stops and the app restarts, so it is in the stored
		// settings the next launch reads.
		AppController.sharedInstance().setOfflineMode(true);
		server.stop();
		restartApp();
		phone.launch();
		assertEquals(ActivityOfflineTripList.class, phone.top().getClass());
		assertTrue(items("listView").contains("Paris CDG Terminal 2E departures"));
		act("row listView 1");
		assertEquals(ActivityAirport1.class, phone.top().getClass());
		assertTrue(phone.find("Lounges") != null);
	}

	@Test
	public void guideLoadFailuresShowTheirMessages() throws Exception {
		openTrip();
		// Deleting this guide from the server's data produces the no-guide message, and the trip
		// summary stays on top.
		server.data.getJSONArray("airportGuides").remove(2);
		act("tap pageIndicator 7", "tap Airport guide");
		assertEquals(ActivityTripSummary.class, phone.top().getClass());
		assertEquals("There is no guide for this terminal.", dialogText());
		server.stop();
		// Two backs return to the home screen; with the server stopped, the agency tile shows the
		// connection alert there.
		act("dialog OK", "back", "back", "tap button2");
		assertEquals(ActivityFourSquaresWithIcons.class, phone.top().getClass());
		assertEquals(getString(R.string.alert_Cant_connect), dialogText());
	}

	@Test
	public void travelGuideListsPlacesOfTheChosenTypeNearTheTripCity() throws Exception {
		openTrip();
		act("tap Guide");
		assertEquals(ActivityTravelGuideChoice2.class, phone.top().getClass());
		assertEquals("2.5 mi", text("radiusDisplay"));
		act("tap listButton");
		assertEquals("Please select at least one type.", ShadowToast.getTextOfLatestToast());
		act("row gridview 8", "set radiusSlider 500", "tap listButton");
		assertEquals("No places found. Try other types or a larger area.", dialogText());
		act("dialog OK", "set radiusSlider 2000", "tap listButton");
		assertEquals(ActivityTravelGuideList.class, phone.top().getClass());
		// The search is centred on the trip city's coordinates, and the slider value goes out
		// unchanged as the radius.
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("nearbysearch/json?location=51.5074,-0.1278&radius=2000&type=museum")));
		act("row listView 1");
		assertEquals(ActivityGooglePlace.class, phone.top().getClass());
		assertEquals("British Museum", text("nameTextView"));
		assertEquals("020 7323 8000", text("phoneButton"));
		assertTrue(phone.find("Allow a whole day.") != null && phone.find("Kim L") != null);
		act("tap phoneButton");
		assertTrue(screen.toString().contains("external intent: tel:020 7323 8000#Intent;action=android.intent.action.DIAL;end"));
		act("tap websiteButton");
		assertEquals(ActivityURL.class, phone.top().getClass());
		act("back", "tap mapButton");
		assertEquals(ActivityMap.class, phone.top().getClass());
		assertEquals("British Museum", phone.map().markers.get(0).getTitle());
	}

	@Test
	public void travelGuideMapShowsPlacesAndDrivesFromCurrentLocation() throws Exception {
		openTrip();
		act("tap Guide", "row gridview 8", "set radiusSlider 2000", "tap mapButton");
		assertEquals(ActivityTravelGuideMap.class, phone.top().getClass());
		assertEquals(2, phone.map().markers.size());
		act("marker 0", "dialog Directions");
		assertEquals(getString(R.string.alert_no_directions), dialogText());
		act("dialog OK", "permission grant", "location 51.5107 -0.1209", "marker 0", "dialog Directions");
		assertEquals(1, phone.map().polylines.size());
		assertTrue(phone.view("slider").isShown());
		act("tap fullScreenButton");
		// The full-screen view shows the route's steps as HTML.
		assertTrue(html().contains("Head <b>") && html().contains("Continue <b>"));
		act("back", "marker 1", "dialog Details");
		assertEquals(ActivityGooglePlace.class, phone.top().getClass());
		assertEquals("British Museum", text("nameTextView"));
	}

	@Test
	public void listChoiceSettingSearchesAroundThePhonesLocation() throws Exception {
		openTrip();
		settings(1, false);
		// Location permission is granted up front here, not through the "permission grant"
		// command.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		act("location 51.5107 -0.1209", "tap Guide");
		assertEquals(ActivityTravelGuideChoice.class, phone.top().getClass());
		assertEquals("2.5 mi", text("radiusDisplay"));
		assertTrue(items("cityPicker").startsWith("Current location\n"));
		act("set cityPicker 0", "set radiusSlider 1000", "row typesListView 2", "tap listButton");
		assertEquals(ActivityTravelGuideList.class, phone.top().getClass());
		assertTrue(phone.find("Monmouth Coffee") != null);
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("location=51.5107,-0.1209&radius=1000&type=cafe")));
	}

	@Test
	public void brand20ChoiceHasTwoTypeGrids() throws Exception {
		openTrip();
		settings(20, true);
		act("tap Guide");
		assertEquals(ActivityTravelGuideChoice3.class, phone.top().getClass());
		assertEquals("2.5 mi", text("radiusDisplay"));
		act("tap listButton");
		assertEquals("Please select at least one type.", ShadowToast.getTextOfLatestToast());
		act("set radiusSlider 2000", "row gridview2 4", "tap listButton", "row listView 0");
		assertEquals("Rules", text("nameTextView"));
		assertTrue(phone.find("Pricey but worth it.") != null);
	}

	@Test
	public void itemMapOffersDirectionsOnlyWithinRangeAndTrafficShowsItsDetails() throws Exception {
		openTrip();
		act("tap Map", "permission grant");
		assertEquals(ActivityMap.class, phone.top().getClass());
		assertEquals("Edinburgh", phone.map().markers.get(0).getTitle());
		act("location 41.9028 12.4964");
		assertThrows(IllegalArgumentException.class, () -> act("menu action_directions"));
		act("location 48.8566 2.3522", "menu action_directions");
		assertEquals(1, phone.map().polylines.size());
		act("tap fullScreenButton");
		assertTrue(html().contains("Head <b>") && html().contains(" mi<"));
		act("back", "back", "tap Traffic", "row listView 0");
		assertEquals(ActivityMap.class, phone.top().getClass());
		assertTrue(shadowOf((WebView) phone.view("webView")).getLastLoadData().data.contains("<p>Broken-down bus, expect delays.</p>"));
		assertThrows(IllegalArgumentException.class, () -> act("menu action_directions"));
	}

	@Test
	public void currencyConverterFetchesStaleRatesConvertsAndSwaps() throws Exception {
		openTrip();
		act("tap pageIndicator 0", "tap Currency");
		assertEquals(ActivityCurrency.class, phone.top().getClass());
		assertEquals("Example Rates Ltd", text("providerLabel"));
		assertEquals("Updated Today, 06:00", text("updatedLabel"));
		act("type amountField 100");
		assertEquals("100.00 Euro\n=\n108.70 US Dollar", text("resultLabel"));
		act("tap swapButton");
		assertEquals("92.00", text("resultField"));
		act("tap toButton", "row pickerList 1");
		assertEquals("GBP", text("toLabel"));
		assertEquals("79.00", text("resultField"));
		act("back", "tap Currency");
		assertEquals(1, requests("37"));
	}

	@Test
	public void currencyConverterWithoutConnectionUsesBundledRates() throws Exception {
		openTrip();
		server.stop();
		act("tap pageIndicator 0", "tap Currency");
		assertEquals(ActivityCurrency.class, phone.top().getClass());
		assertEquals(getString(R.string.alert_Cant_connect_saved_data), dialogText());
		assertEquals("Sample rates", text("providerLabel"));
	}
}
