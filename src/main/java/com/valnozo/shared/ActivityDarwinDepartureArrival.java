/*
 * Shows a live board for one station code, switching between departures and arrivals. onCreate
 * reads the mode flag and code from the intent extras, then configureElements wires the two
 * buttons and the pull-to-refresh gesture and loads the first board. Each board method requests a
 * GraphQL query by URL, parses the trainServices array into parallel string lists and hands them
 * to ManticAdapterDarwinDeparturesArrivals for the list view. The showArrivals field records the
 * board last shown, so refresh reloads the same one. onStart, onStop, onPause and onRestart only
 * toggle isShowing, stop the progress indicator or cancel pending auto-refresh posts.
 */
package com.valnozo.shared;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnozo.shared2.ManticActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class ActivityDarwinDepartureArrival extends ManticActivity {
	
	private static final String TAG = "ActivityDarwinDepartureArrival";
	
	/**
	 * Two minutes in milliseconds: 1000 × 60 × 2 = 120,000.
	 */
	private static long TWO_MINUTES = 1000 * 60 * 2;
	
	private String APIString;
	Runnable autoRefreshRunnable;
	/**
	 * onRestart cancels any pending posts of autoRefreshRunnable on this handler.
	 */
	private final Handler autoRefreshHandler = new Handler();
	
	private ListView lvStations;
	private Button btnDepartures;
	private Button btnArrivals;
	private TextView tvUpdated, tvStationName;
	/**
	 * showArrivals picks which board configureElements and refresh load; isShowing is true from
	 * onStart until onPause or onStop.
	 */
	private boolean showArrivals, isShowing;
	

	private LinearLayout mainLayout;

	
	/**
	 * The extras must be read before configureElements, because that call immediately loads a
	 * board using stationCRS and showArrivals, and findElements must run first because
	 * configureElements uses the buttons.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.darwin_arrivals_departures);

		Bundle extras = getIntent().getExtras();
		if(extras != null){
		    showArrivals = extras.getBoolean("showArrivals");
		    // Without extras, stationCRS stays "" and showArrivals stays false, so the departures
		    // board is requested with an empty code.
		    stationCRS = extras.getString("crs");
		}
		
		theme = VersionTheme.currentIntroTheme(getApplicationContext());

		
		setContentView(R.layout.activity_darwin_departures_arrivals);
		instantiateNavElements();
		findElements();
		configureElements(true);
		applyTheme(); 


	}

	protected void onStop(){
		super.onStop();
		if(progressIndicator != null) {
			stopProgress("ActivityDarwinDepartureArrival");
		}
		isShowing = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		isShowing = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isShowing = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		isShowing = true;
		// Returning to the activity drops any auto-refresh still queued on the handler.
		autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
	}
	
	
	
	/**
	 * Refreshes the activity
	 */
	public void refresh() {
		if (showArrivals) {
			showArrivalsBoard();
		} else {
			showDeparturesBoard();
		}
	}


	/**
	 * Last parsed response, shared by both board methods; it is only reassigned when stationCRS is
	 * non-null, so a null code reuses the previous response, or shows the load error if there was
	 * none.
	 */
	JSONObject jo = null;
	String stationCRS = "";


	@Override
	protected void findElements() {
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		lvStations = (ListView) findViewById(R.id.lvStations);
		tvStationName = (TextView) findViewById(R.id.tvStationName);
		tvUpdated = (TextView) findViewById(R.id.tvUpdated);
		btnArrivals = (Button) findViewById(R.id.btnArrivals);
		btnDepartures = (Button) findViewById(R.id.btnDepartures);

		super.findElements();

	}

	protected void showDeparturesBoard(){
		btnDepartures.setSelected(true);
		btnArrivals.setSelected(false);
		showArrivals = false;
		if(stationCRS != null){
		// The code is trimmed and wrapped in %22, the URL-encoded double quote, so " ABC " becomes
		// crs:"ABC" in the query.
		jo = Utils.getJSONFromUrl(VersionConstants.sharedinstance().getGraphQLURL()+"?query={getDepartureBoard(crs:%22"+stationCRS.trim()+"%22) {generatedAt,crs,locationName,trainServices {destination {locationName,crs,}delayReason,platform,std,etd}}}");
		}
		ArrayList<String> destStationNames = new ArrayList<String>();
		ArrayList<String> destList = new ArrayList<String>();
		ArrayList<String> departurePlatform = new ArrayList<String>();
		ArrayList<String> crsCodes = new ArrayList<String>();
		ArrayList<String> scheduledTimes = new ArrayList <String>();
		ArrayList<String> departureTimes = new ArrayList<String>();
		ArrayList<String> serviceAlertsList = new ArrayList<String>();

		if(jo != null){
			try {
				JSONObject top = jo.getJSONObject("data");
				JSONObject stations = new JSONObject();
				JSONObject servicesarr = new JSONObject();
				JSONArray departures = new JSONArray();
					
					servicesarr = top.getJSONObject("getDepartureBoard");
					departures = servicesarr.getJSONArray("trainServices");
					tvStationName.setText(servicesarr.getString("locationName"));
					refreshTimeUpdated();
					
					// One entry is added to each list per service in response order, so index i in
					// every list describes the same train.
					for (int i = 0; i < departures.length(); i++) {
						JSONObject departuresObj = departures.getJSONObject(i);

						// destination is read as an array and only its first element is used; an
						// empty array throws JSONException and aborts the whole board.
						JSONArray destinationsEl = departuresObj.getJSONArray("destination");
						JSONObject destination = destinationsEl.getJSONObject(0);

						//get the value of a json attribute
						destList.add(destination.getString("locationName"));
						// A JSON null platform comes back from getString as the text "null", so it
						// is shown as TBC instead.
						if(!departuresObj.getString("platform").equals("null")){
							departurePlatform.add(departuresObj.getString("platform"));
						} else {
							departurePlatform.add("TBC");
						}  
						crsCodes.add("");
						scheduledTimes.add(departuresObj.getString("std"));
						

						// "On time" is kept as is; anything else is prefixed, so "12:34" becomes
						// "ETD: 12:34" and "Delayed" becomes "ETD: Delayed".
						if(departuresObj.getString("etd").equals("On time")){
							departureTimes.add("On time");
						} else {
							departureTimes.add("ETD: "+ departuresObj.getString("etd"));
						}
					
					
					serviceAlertsList.add(departuresObj.getString("delayReason"));
					
					}
					
					
					
					
					ManticAdapterDarwinDeparturesArrivals madd = new ManticAdapterDarwinDeparturesArrivals(getApplicationContext(), destList, departurePlatform, scheduledTimes, departureTimes, serviceAlertsList, this);
					lvStations.setAdapter(madd);

			} catch (JSONException e) {
				Utils.error(TAG, e.getMessage(), e);
				Utils.displayErrorMessage(this, getString(R.string.darwin_error_loading_darwin_api));
			}
		} else {
			Utils.displayErrorMessage(this, getString(R.string.darwin_error_loading_darwin_api));
		}
	}



	/**
	 * Mirrors showDeparturesBoard, but reads origin instead of destination, sta and eta instead of
	 * std and etd, and prefixes late times with "ETA: ".
	 */
	protected void showArrivalsBoard(){
		btnDepartures.setSelected(false);
		btnArrivals.setSelected(true);
		showArrivals = true;
		if(stationCRS != null){
		jo = Utils.getJSONFromUrl(VersionConstants.sharedinstance().getGraphQLURL()+"?query={getArrivalBoard(crs:%22"+stationCRS.trim()+"%22) {generatedAt,crs,locationName,trainServices {origin {locationName,crs,}delayReason,platform,sta,eta}}}");
		}
		ArrayList<String> origStationNames = new ArrayList<String>();
		ArrayList<String> origList = new ArrayList<String>();
		ArrayList<String> arrivalPlatform = new ArrayList<String>();
		ArrayList<String> crsCodes = new ArrayList<String>();
		ArrayList<String> scheduledTimes = new ArrayList <String>();
		ArrayList<String> arrivalTimes = new ArrayList<String>();
		ArrayList<String> serviceAlertsList = new ArrayList<String>();

		if(jo != null){
			try {
				JSONObject top = jo.getJSONObject("data");
				JSONObject stations = new JSONObject();
				JSONObject servicesarr = new JSONObject();
				JSONArray arrivals = new JSONArray();
					
					servicesarr = top.getJSONObject("getArrivalBoard");
					arrivals = servicesarr.getJSONArray("trainServices");
					
					tvStationName.setText(servicesarr.getString("locationName"));
					refreshTimeUpdated();
					
					for (int i = 0; i < arrivals.length(); i++) {
						JSONObject arrivalsObj = arrivals.getJSONObject(i);

						JSONArray originsEl = arrivalsObj.getJSONArray("origin");
						JSONObject origin = originsEl.getJSONObject(0);

						//get the value of a json attribute
						origList.add(origin.getString("locationName"));
						// A JSON null platform arrives as the text "null" and is shown as TBC.
						if(!arrivalsObj.getString("platform").equals("null")){
						arrivalPlatform.add(arrivalsObj.getString("platform"));
						} else {
						arrivalPlatform.add("TBC");
						}  
						crsCodes.add("");
						
						scheduledTimes.add(arrivalsObj.getString("sta"));
						

						// For example, eta "09:05" becomes "ETA: 09:05", while "On time" is kept
						// unchanged.
						if(arrivalsObj.getString("eta").equals("On time")){
							arrivalTimes.add("On time");
						} else {
							arrivalTimes.add("ETA: " + arrivalsObj.getString("eta"));
						}
					
					
					serviceAlertsList.add(arrivalsObj.getString("delayReason"));
					
					}
					
					
					
					
					ManticAdapterDarwinDeparturesArrivals madd = new ManticAdapterDarwinDeparturesArrivals(getApplicationContext(), origList, arrivalPlatform, scheduledTimes, arrivalTimes, serviceAlertsList, this);
					lvStations.setAdapter(madd);

			} catch (JSONException e) {
				Utils.displayErrorMessage(this, getString(R.string.darwin_error_loading_darwin_api));
				Utils.error(TAG, e.getMessage(), e);
			}
		} else {
			Utils.displayErrorMessage(this, getString(R.string.darwin_error_loading_darwin_api));
		}
	}

	/**
	 * The buttons call the board methods directly, which also update showArrivals, so a later
	 * pull-to-refresh reloads whichever board was tapped last.
	 */
	private View.OnClickListener buttonDeparturesListener = new View.OnClickListener() {
		public void onClick(View v) {
			showDeparturesBoard();


		}
	};

	private View.OnClickListener buttonArrivalsListener = new View.OnClickListener() {
		public void onClick(View v) {
			showArrivalsBoard();
		}
	};
	

    @Override
    protected void configureElements(boolean b) {
    	super.configureElements(b);

		btnArrivals.setOnClickListener(buttonArrivalsListener);
		btnDepartures.setOnClickListener(buttonDeparturesListener);

    	if(showArrivals){
    		showArrivalsBoard();
    	} else {
    		showDeparturesBoard();
    	}
    	
    	final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout)findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

             @Override
             public void onRefresh() {
            	 refresh();
                 pullToRefresh.setRefreshing(false);
             }

        });
    }
	


		/**
		 * Method to apply theme settings to tis activity
		 */
	private void applyTheme(){
		// Only these brand and subBrand combinations get a white background; every other
		// combination keeps the layout's own background.
		if ((VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 1) || 
				(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) || 
				(VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() <  2) ||
				(VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 0)) { 
			mainLayout.setBackgroundColor(Color.WHITE); 
		}
	}
	
	/**
	 * Helper method to set time stamp @ top of list
	 */
	private void refreshTimeUpdated(){
		// Called only after a board's header has parsed; the label and the current device time,
		// formatted with the configured short date-and-time pattern, are joined with no separator.
		String updatedTitle = AppStrings.getStringResourceByName("label_updated",getApplicationContext());
		Calendar currentTime = Calendar.getInstance();  
	    SimpleDateFormat sdf = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShortWithTime());
	    String time = sdf.format(currentTime.getTime());
	    tvUpdated.setText(updatedTitle + time);
	}
	
	
	
}
