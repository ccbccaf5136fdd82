/*
 * Rail tests that build expected screen text from the stub server's rail "services" data, so any
 * edit made to that data before openJourney, such as removing a service or setting delayMin,
 * decides what the app should show. openJourney signs in, opens the first trip, dismisses its
 * dialog when one appears and taps Status. index and call look up a service's calling points, hhmm
 * formats their epoch milliseconds as HH:mm in the default time zone, and cell and rows read row
 * texts from the laid-out children of a ListView. The h1200dp qualifier gives a tall screen so
 * that the rows being read are laid out.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Rail: live train status from the train card, station boards, and a return train added to the trip. */
@Config(qualifiers = "h1200dp")
public class RailTest extends AppTest {

	@Test
	public void liveStatusShowsCallingPointsAndPullFetchesAgain() throws Exception {
		assertEquals(ActivityDarwinJourney.class, openJourney().getClass());
		assertEquals("London Kings Cross", cell("lvStations", 0, "titleText"));
		assertEquals("Platform 4", cell("lvStations", 0, "tvPlatform2"));
		// Calling point 2 is York; a train on time shows its scheduled time followed by "(On
		// time)".
		assertEquals(hhmm(call("1S12", 2)) + " (On time)", cell("lvStations", 2, "tvPlatform"));
		assertEquals("York", cell("lvStations", 2, "titleText"));
		// A delayMin of 5 is expected to move the ETA by 300000 ms; for example, a 10:00 call
		// should read "10:00 (ETA :10:05)".
		services().getJSONObject(index("1S12")).put("delayMin", 5);
		act("pull pullToRefresh");
		assertEquals(hhmm(call("1S12", 2)) + " (ETA :" + hhmm(call("1S12", 2) + 300000) + ")", cell("lvStations", 2, "tvPlatform"));
	}

	@Test
	public void serviceMissingFromTimetableShowsNotFoundWarning() throws Exception {
		// With 1S12 gone from the timetable, the journey shows a warning and only the trip's two
		// ends, London Kings Cross and York.
		services().remove(index("1S12"));
		openJourney();
		assertEquals(app().getString(R.string.darwin_warning_train_not_found_try_again), text("tvWarning"));
		assertEquals("London Kings Cross", cell("lvStations", 0, "titleText"));
		assertEquals("York", cell("lvStations", 1, "titleText"));
	}

	@Test
	public void stationBoardsShowDeparturesAndArrivalsWithTbcForNoPlatform() throws Exception {
		openJourney();
		act("tap Peterborough");
		assertEquals(ActivityDarwinStationInfo.class, phone.top().getClass());
		assertEquals("Peterborough", text("tvStationName"));
		act("tap btnDepartures");
		assertEquals(ActivityDarwinDepartureArrival.class, phone.top().getClass());
		List<String> rows = rows("tvStation", "tvPlatform", "tvETD");
		// Each row reads station, platform and ETD; the Leeds departure is expected 600000 ms (10
		// minutes) late, and a missing platform shows "TBC".
		assertTrue(rows.toString(), rows.contains("Leeds 2 ETD: " + hhmm(call("1D08", 1) + 600000)));
		assertTrue(rows.toString(), rows.contains("London Kings Cross TBC On time"));
		act("tap btnArrivals");
		assertTrue(rows("tvStation", "tvPlatform", "tvETD").contains("York TBC On time"));
		// Counts the arrival-board requests so far, so the pull below must add exactly one.
		int before = requests("getArrivalBoard");
		act("pull pullToRefresh");
		assertEquals(before + 1, requests("getArrivalBoard"));
	}

	@Test
	public void unknownStationShowsLoadingError() throws Exception {
		JSONArray stations = server.data.getJSONObject("rail").getJSONArray("stations");
		// The second station entry is removed, so tapping PBO cannot load its board; the app stays
		// on the journey and shows an error toast.
		stations.remove(1);
		openJourney();
		act("tap PBO");
		assertEquals(ActivityDarwinJourney.class, phone.top().getClass());
		assertEquals(app().getString(R.string.darwin_error_loading_darwin_api), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stationFacilitiesHideNullNotesAndKeepLoungeWithoutHours() throws Exception {
		// Null notes and a null opening time must yield groups with no children, titled with a
		// check mark and two spaces.
		server.data.getJSONObject("rail").getJSONArray("stations").getJSONObject(1).put("details", new JSONObject(
				"{stationFacilities: {shops: {available: true, note: null}, firstClassLounge: {available: true, note: null, open: null}}}"));
		openJourney();
		act("tap Peterborough");
		ExpandableListAdapter groups = ((android.widget.ExpandableListView) phone.view("expandableListView")).getExpandableListAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < groups.getGroupCount(); i++) {
			titles.add(groups.getGroup(i) + "/" + groups.getChildrenCount(i));
		}
		assertTrue(titles.toString(), titles.contains("\u2714  Shops/0"));
		assertTrue(titles.toString(), titles.contains("\u2714  First Class Lounge/0"));
	}

	@Test
	public void returnTrainChosenByTimeIsAddedToTrip() throws Exception {
		openJourney();
		// The add-to-itinerary bar is hidden on the outbound journey and only appears on a chosen
		// return.
		assertEquals(View.GONE, phone.view("llAddToItinerary").getVisibility());
		act("tap Plan a return train");
		assertEquals("York", text("tvFromStation"));
		// Setting the picker to 1E20's first call time makes that train the one listed by the
		// search.
		act("time tpReturn " + hhmm(call("1E20", 0)), "tap btnFindTrains");
		assertEquals(ActivityDarwinReturn.class, phone.top().getClass());
		// A return row without a platform reads "Platform TBC".
		assertEquals("Platform TBC", cell("lvStations", 0, "tvPlatform"));
		act("tap " + hhmm(call("1E20", 0)));
		assertEquals(ActivityDarwinJourney.class, phone.top().getClass());
		assertEquals("Doncaster", cell("lvStations", 1, "titleText"));
		// The item count before the add is also the index where the new item is expected.
		int items = server.trip(101).getJSONArray("items").length();
		act("tap llAddToItinerary");
		assertEquals(app().getString(R.string.alert_successfully_updated_trip), dialogText());
		JSONArray all = server.trip(101).getJSONArray("items");
		assertEquals(items + 1, all.length());
		JSONObject added = all.getJSONObject(items);
		// The added item must be a trainEvolvi from York to London Kings Cross that starts at the
		// chosen time.
		assertEquals("trainEvolvi York London Kings Cross " + hhmm(call("1E20", 0)),
				added.getString("type") + " " + added.getString("from") + " " + added.getString("to") + " " + hhmm(added.getLong("start")));
	}

	@Test
	public void noReturnServiceClosesListWithWarning() throws Exception {
		// Without 1E20 there is no return train, so the search stays on the set-time screen and
		// toasts a warning.
		services().remove(index("1E20"));
		openJourney();
		act("tap btnPlanReturn", "tap btnFindTrains");
		assertEquals(ActivityDarwinSetReturnTime.class, phone.top().getClass());
		assertEquals(app().getString(R.string.darwin_warning_no_trains_found), ShadowToast.getTextOfLatestToast());
	}

	private android.app.Activity openJourney() throws Exception {
		signIn("traveller@example.com", "Travel123");
		act("tap button0", "row tripList 0");
		// The trip may or may not open with a dialog, so it is dismissed only when one is there.
		if (phone.dialog() != null) {
			act("dialog OK");
		}
		return act("tap Status");
	}

	private static android.app.Application app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	private JSONArray services() throws Exception {
		return server.data.getJSONObject("rail").getJSONArray("services");
	}

	/**
	 * Linear search by serviceID that throws IllegalArgumentException with the id when it is
	 * absent, so a service cannot be looked up after it has been removed.
	 */
	private int index(String serviceId) throws Exception {
		for (int i = 0; i < services().length(); i++) {
			if (services().getJSONObject(i).getString("serviceID").equals(serviceId)) {
				return i;
			}
		}
		throw new IllegalArgumentException(serviceId);
	}

	/**
	 * Epoch milliseconds of call n of the service, counting from 0.
	 */
	private long call(String serviceId, int n) throws Exception {
		return services().getJSONObject(index(serviceId)).getJSONArray("calls").getJSONObject(n).getLong("time");
	}

	private static String hhmm(long ms) {
		return new SimpleDateFormat("HH:mm").format(new Date(ms));
	}

	/**
	 * Counts requests containing the query, iterating over a copy of server.requests rather than
	 * the live list.
	 */
	private int requests(String query) {
		int n = 0;
		for (String r : new ArrayList<>(server.requests)) {
			n += r.contains(query) ? 1 : 0;
		}
		return n;
	}

	private String cell(String listId, int row, String id) {
		ListView list = (ListView) phone.view(listId);
		// Resolves the view id from its name at runtime, so getChildAt must reach a laid-out row
		// or this call fails.
		return ((TextView) list.getChildAt(row).findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName()))).getText().toString();
	}

	/** Each row of lvStations as the texts of the given views, joined by spaces. */
	private List<String> rows(String... ids) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < ((ListView) phone.view("lvStations")).getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			for (String id : ids) {
				// A space goes only between values, so there is no leading space.
				sb.append(sb.length() > 0 ? " " : "").append(cell("lvStations", i, id));
			}
			rows.add(sb.toString());
		}
		return rows;
	}
}
