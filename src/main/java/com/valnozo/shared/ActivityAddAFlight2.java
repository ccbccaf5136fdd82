/*
 * Reads the chosen ports and date from the intent, fetches the matching services from the server
 * and fills a one-line list with them. Tapping a row turns it into a flight map and appends it to
 * the "flights" list of the shared AppController.tripToAdd, creating that trip map with the
 * intent's tripId when it is absent, then opens the trip summary. onCreate must call findElements
 * before configureElements, applyTheme and getServiceNumbers, since all three use the views it
 * looks up.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Last step of adding a flight: lists the flights between the two ports chosen in
 * ActivityAddAFlight1 on the chosen date, adds the picked one to AppController.tripToAdd and opens
 * the trip summary.
 */
public class ActivityAddAFlight2 extends ManticActivity {
	private static final String TAG = "ActivityAddAFlight2";

	private TextView instructionLabel;
	private ListView listView;

	/**
	 * The edit flag and trip id come only from the intent and are passed unchanged to the summary
	 * screen; tripId is -1 when the caller sent none.
	 */
	boolean isEditNotAdd = false;
	long tripId = -1;
	String depDate;
	String depPortIATA, depPortName;
	String arrPortIATA, arrPortName;

	/**
	 * Backs the adapter with one map per service: "serviceNo" is read by the tap handler and
	 * "titleText" is displayed. A row's position in this list is the index onItemClick uses.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.title_Add_a_flight);

		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		tripId = getIntent().getLongExtra("tripId", -1);
		depDate = getIntent().getStringExtra("depDate");
		depPortIATA = getIntent().getStringExtra("depPortIATA");
		depPortName = getIntent().getStringExtra("depPortName");
		arrPortIATA = getIntent().getStringExtra("arrPortIATA");
		arrPortName = getIntent().getStringExtra("arrPortName");

		// theme must be set before applyTheme runs; in-trip screens use the trip theme and all
		// others the intro theme.
		if (AppController.sharedInstance().isInTrip())
			theme = VersionTheme.currentTheme(getApplicationContext());
		else
			theme = VersionTheme.currentIntroTheme(getApplicationContext());

		setContentView(R.layout.activity_add_a_flight_2);

		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
		getServiceNumbers();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null)
			stopProgress(TAG);
	}

	@Override
	protected void findElements() {
		instructionLabel = (TextView) findViewById(R.id.addAFlight2_instructionLabel);
		listView = (ListView) findViewById(R.id.addAFlight2_listView);
		super.findElements();
	}

	@Override
	protected void configureElements(boolean start) {
		super.configureElements(start);
		instructionLabel.setText(getString(R.string.addAFlight2_instruction));
		listView.setOnItemClickListener(listViewListener);
	}

	private void applyTheme() {
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
		}
	}

	/**
	 * Same URL opening as ActivityAddAFlight1.getPortsLike, then GetServiceNumbers with the two
	 * IATA codes and the date in server format. Like the port search it runs on the UI thread.
	 * Answer: "services" [{"serviceNo", "carrier", "depTime"}].
	 */
	private void getServiceNumbers() {
		StringBuilder URL = new StringBuilder();
		URL.append(VersionConstants.sharedinstance().serverSecureBaseURL());
		URL.append(Enums.JSONParameter.Brand.rawValue()).append("=").append(VersionConstants.sharedinstance().brand());
		URL.append("&").append(Enums.JSONParameter.SubBrand.rawValue()).append("=").append(AppController.sharedInstance().subBrand());

		// Only English and German are sent as lang; for any other locale no lang parameter is
		// added.
		String lang = Locale.getDefault().getLanguage();
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de"))
			URL.append("&lang=").append(lang);

		URL.append("&").append(Enums.JSONParameter.Action.rawValue()).append("=").append(Enums.JSONAction.GetServiceNumbers.rawValue());
		// A null extra makes URLEncoder.encode throw, which is logged, and the request still goes
		// out. For example, a null arrPortIATA leaves "&arrPortIATA=" with no value and no depDate
		// at all.
		try {
			URL.append("&depPortIATA=").append(URLEncoder.encode(depPortIATA, "UTF-8"));
			URL.append("&arrPortIATA=").append(URLEncoder.encode(arrPortIATA, "UTF-8"));
			URL.append("&depDate=").append(URLEncoder.encode(depDate, "UTF-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding flight parameters", e);
		}

		JSONObject wsReturnObject = Utils.getJSONFromUrl(URL.toString());
		// With no JSON back, the connection message is shown and the list is left without an
		// adapter.
		if (wsReturnObject == null) {
			Utils.displayCantConnectMessage(this);
			return;
		}

		JSONArray services = Utils.getArrayFromJSON(wsReturnObject, "services");
		// A missing "services" array and any non-object entries are skipped rather than treated as
		// failures.
		for (int i = 0; services != null && i < services.length(); i++) {
			JSONObject service = services.optJSONObject(i);
			if (service != null) {
				HashMap<String, String> serviceHashMap = new HashMap<String, String>();
				String serviceNo = Utils.getStringFromJSON(service, "serviceNo", "");
				serviceHashMap.put("serviceNo", serviceNo);
				// The parts are joined with single spaces and only the ends are trimmed. serviceNo
				// "AB12", an empty carrier and depTime "09:30" give "AB12  09:30" with two spaces
				// inside; three empty parts give "".
				serviceHashMap.put("titleText", (serviceNo + " " + Utils.getStringFromJSON(service, "carrier", "") + " " + Utils.getStringFromJSON(service, "depTime", "")).trim());
				list.add(serviceHashMap);
			}
		}
		// An empty result replaces the instruction with the no-flights text; the empty adapter is
		// still set.
		if (list.isEmpty()) {
			instructionLabel.setText(getString(R.string.addAFlight2_none));
		}

		String[] from = { "titleText" };
		int[] to = { R.id.titleText };
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.listrow_oneline_simple, from, to));
	}

	AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, String> flight = new HashMap<String, String>();
			flight.put("type", "flight");
			flight.put("serviceNo", list.get(position).get("serviceNo"));
			flight.put("depPortIATA", depPortIATA);
			flight.put("arrPortIATA", arrPortIATA);
			flight.put("depPortName", depPortName);
			flight.put("arrPortName", arrPortName);
			flight.put("depDateServer", depDate);
			flight.put("depDateDisplay", displayDate());

			// The trip being built is shared through AppController, so flights picked on earlier
			// passes are kept and this one is appended after them.
			HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
			if (tripToAdd == null) {
				tripToAdd = new HashMap<String, Object>();
				// tripId is stored only when the map is new; an existing map keeps the tripId it
				// already has.
				tripToAdd.put("tripId", new Long(tripId));
			}
			ArrayList<HashMap<String, String>> flights = (ArrayList<HashMap<String, String>>) tripToAdd.get("flights");
			if (flights == null) {
				flights = new ArrayList<HashMap<String, String>>();
			}
			flights.add(flight);
			// Putting the list back is needed for the case where it was just created above.
			tripToAdd.put("flights", flights);
			AppController.sharedInstance().tripToAdd = tripToAdd;

			Intent i = new Intent(ActivityAddAFlight2.this, ActivityAddATripSummary.class);
			i.putExtra("isEditNotAdd", isEditNotAdd);
			i.putExtra("tripId", tripId);
			startActivityForResult(i, 201);
		}
	};

	/**
	 * depDate re-formatted for the flight list, or as sent when it cannot be parsed.
	 */
	private String displayDate() {
		// depDate is parsed with the server-sending pattern and reformatted with the flight-list
		// pattern from VersionSettings; both formatters use the default locale.
		VersionSettings settings = VersionSettings.sharedInstance(getApplicationContext());
		try {
			return new SimpleDateFormat(settings.getDateFormatForFlightList()).format(new SimpleDateFormat(settings.getDateFormatForSendingDatesToServer()).parse(depDate));
		} catch (Exception e) {
			return depDate;
		}
	}
}
