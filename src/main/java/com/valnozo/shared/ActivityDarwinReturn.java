/*
 * Finds return trains from one station that call at a requested station, leaving at or after a
 * requested time. onCreate reads the two station codes and the hour and minute from the extras,
 * then configureElements fetches the departure board for fromCRS and keeps services whose
 * scheduled time is not earlier than the requested one. For each kept service a second query
 * fetches its calling points, and services that call at toCRS are appended to ten parallel field
 * lists that feed ManticAdapterDarwinReturn. If none match, a warning is shown and the activity
 * finishes. openSetReturnJourney passes the chosen row's codes and time on to
 * ActivityDarwinJourney.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.shared2.ManticActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDarwinReturn extends ManticActivity {
	
	private static final String TAG = "ActivityDarwinReturn";
	
	private ListView lvStations;
	
	private TextView tvToStationName, tvFromStationName, tvUpdated;
	private LinearLayout mainLayout;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
		    // Without extras the codes and time stay "", so isTimeAfter fails to parse the hour
		    // and rejects every service, leaving no rows and finishing the activity.
		    toCRS = extras.getString("returnToCRS");
		    fromCRS = extras.getString("returnFromCRS");
		    timeHour = extras.getString("returnTimeHour");
		    timeMinute = extras.getString("returnTimeMinute");
		}
		
		theme = VersionTheme.currentIntroTheme(getApplicationContext());

		
		setContentView(R.layout.activity_darwin_return);
		instantiateNavElements();
		findElements();
		configureElements(true);
		applyTheme(); 


	}

	protected void onStop(){
		super.onStop();
		if(progressIndicator != null) {
			stopProgress("ActivityDarwinReturn");
		}
	}

	
	/**
	 * Parallel lists appended to in configureElements, one entry per matching service; the
	 * position given to openSetReturnJourney indexes all of them.
	 */
	ArrayList<String> toCRSList = new ArrayList<String>();
	ArrayList<String> fromCRSList = new ArrayList<String>();
	ArrayList<String> fromStationList = new ArrayList<String>();
	ArrayList<String> toStationList = new ArrayList<String>();
	ArrayList<String> stdList = new ArrayList<String>();
	ArrayList<String> etdList = new ArrayList<String>();
	ArrayList<String> etaList = new ArrayList<String>();
	ArrayList<String> platformList = new ArrayList<String>();
	ArrayList<String> durationList = new ArrayList<String>();
	ArrayList<String> destStationList = new ArrayList<String>();

	JSONObject jo = null;
	String toCRS = "";
	String fromCRS = "";
	String timeMinute = "";
	String timeHour = "";

	@Override
	protected void findElements() {
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		lvStations = (ListView) findViewById(R.id.lvStations);
		tvToStationName = (TextView) findViewById(R.id.tvToStationName);
		tvFromStationName = (TextView) findViewById(R.id.tvFromStationName);
		tvUpdated = (TextView) findViewById(R.id.tvUpdated);

		super.findElements();

	}

	/**
	 * position must be a valid index into the row lists. toCRSStop carries the requested
	 * destination code, while toCRS carries the code stored for that row, which is the service's
	 * last calling point. The result returns with request code 201.
	 */
	public void openSetReturnJourney(int position){
		Integer pos = position;
		

		startProgress("ActivityDarwinReturn");
		Intent intentResult = new Intent(this, ActivityDarwinJourney.class);

		intentResult.putExtra("fromCRS", fromCRSList.get(position));
		intentResult.putExtra("toCRS", toCRSList.get(position));
		intentResult.putExtra("toCRSStop", toCRS);
		intentResult.putExtra("std", stdList.get(position));
		intentResult.putExtra("ticketNumber", "");
		intentResult.putExtra("addToItinerary", "1");

		startActivityForResult(intentResult, 201);

	}

	@Override
	protected void configureElements(boolean b) {
		super.configureElements(b);
		
		jo = Utils.getJSONFromUrl(VersionConstants.sharedinstance().getGraphQLURL()+"?query={getDepartureBoard(crs:%22"+fromCRS+"%22) {generatedAt,crs,locationName,trainServices {destination {locationName,crs,}delayReason,platform,std,etd}}}");
		ArrayList<String> crsCodes = new ArrayList<String>();
		ArrayList <String> scheduledTimes = new ArrayList <String>();

		// The progress indicator stays up across the board request and every per-service request,
		// until stopProgress below.
		startProgress("ActivityDarwinReturn");
		
		// The timestamp uses the device's default date and time format, with a fixed English
		// label.
		String lastUpdated =  "Updated: " + DateFormat.getDateTimeInstance().format(new Date());
		tvUpdated.setText(lastUpdated);

		
		if(jo != null){
			try {
				JSONObject top = jo.getJSONObject("data");
				JSONObject stations = new JSONObject();
				JSONObject servicesarr = new JSONObject();
				JSONArray departures = new JSONArray();
					
					servicesarr = top.getJSONObject("getDepartureBoard");
					departures = servicesarr.getJSONArray("trainServices");
					tvFromStationName.setText(servicesarr.getString("locationName") + " "+ getString(R.string.label_To));

					for (int i = 0; i < departures.length(); i++) {
						JSONObject departuresObj = departures.getJSONObject(i);

						JSONArray destinationsEl = departuresObj.getJSONArray("destination");
						JSONObject destination = destinationsEl.getJSONObject(0);

						// Only keep trains leaving at or after the requested return time
						if(isTimeAfter(timeHour, timeMinute, departuresObj.getString("std")).booleanValue()){
							crsCodes.add(destination.getString("crs"));
							scheduledTimes.add(departuresObj.getString("std"));
						}
						
					}
					
					/** Loop through each destination CRS and get details of next departures */
					String st_locationName = "";
					String st_fromCrs = "";
					String st_crs = "";
					String st_platform = "";
					String st_std = "";
					String st_etd = "";
					String st_arrival_time = "";
					String st_arrival_location = "";
					String st_dest_location = "";
					
					// crsCodes and scheduledTimes are parallel, and each kept service costs one
					// more request here.
					for(int i=0;i<crsCodes.size();i++){
					
					
					jo = Utils.getJSONFromUrl(VersionConstants.sharedinstance().getGraphQLURL()+"?query={getTrainStatusFromCRSCodes(fromCrs:%22"+fromCRS+"%22 , toCrs: %22"+crsCodes.get(i)+"%22, std: %22"+scheduledTimes.get(i)+"%22) {serviceID,std,etd,destination {locationName}serviceDetails{generatedAt,crs,locationName,serviceType,operator,platform,isCancelled,cancelReason,delayReason,adhocAlerts {AdhocAlertTextType},subsequentCallingPoints {locationName,crs,st,et,at,isCancelled,length,detachFront,}}}}");
					if(jo != null){
					
					
					// These are reset for each service so a destination found on the previous
					// train cannot mark this one.
					Boolean foundDest = false;
					st_dest_location = "";
					st_arrival_time = "";
					st_crs = "";
					st_arrival_location = "";
					
					JSONObject departingStation = jo.getJSONObject("data");
					JSONObject departingStationObject = departingStation.getJSONObject("getTrainStatusFromCRSCodes");
					JSONObject servicedetails = departingStationObject.getJSONObject("serviceDetails");
					JSONArray subsequentCalls = servicedetails.getJSONArray("subsequentCallingPoints");
					st_locationName = servicedetails.getString("locationName");
						
					st_std = departingStationObject.getString("std");
					st_locationName = servicedetails.getString("locationName");

				
					st_etd = departingStationObject.getString("etd");
					st_fromCrs = servicedetails.getString("crs");
					st_platform = getString(R.string.darwin_label_platform)+ " " + servicedetails.getString("platform");
					// A JSON null platform arrives as the text "null", so the label falls back to
					// TBC.
					if(servicedetails.getString("platform") == null || servicedetails.getString("platform").equals("null")){
						st_platform = getString(R.string.darwin_label_platform) + " TBC";
					}

					// st_arrival_time follows each calling point until toCRS is reached, so it
					// ends as the time at the destination, while st_crs and st_arrival_location
					// keep moving on to the last calling point.
					for (int callIndex = 0; callIndex < subsequentCalls.length(); callIndex++) {
						JSONObject subsequentCallsObject = subsequentCalls.getJSONObject(callIndex);
						st_arrival_location = subsequentCallsObject.getString("locationName");
						
						if(!foundDest){
							st_arrival_time = subsequentCallsObject.getString("st");
						}
						
						st_crs = subsequentCallsObject.getString("crs");
						// A late et replaces st, so st "14:10" with et "14:18" gives 14:18; a
						// non-time et such as "Delayed" is stored as is and later makes the
						// duration "n/a".
						if(!subsequentCallsObject.getString("et").equals("On time")){
							String st_delayInfo = "(ETA :" + subsequentCallsObject.getString("et") + ")";
							
							if(!foundDest){
							st_arrival_time = subsequentCallsObject.getString("et");
							}
						}
						
						/** The requested return destination is a calling point of this service **/
						if(st_crs.equals(toCRS)){
							st_dest_location = subsequentCallsObject.getString("locationName");
							tvToStationName.setText(st_dest_location);
							foundDest = true;
						}
								
					}

					// Only services that call at toCRS become rows, with all ten lists growing
					// together.
					if(foundDest){
						toCRSList.add(st_crs);
						fromCRSList.add(st_fromCrs);
						fromStationList.add(st_locationName);
						toStationList.add(st_arrival_location);
						destStationList.add(st_dest_location);
						stdList.add(st_std);
						etdList.add(st_etd);
						etaList.add(st_arrival_time);
						platformList.add(st_platform);
						durationList.add(calcJourneyLength(st_std, st_arrival_time));
					}
					
					
				}
				
					}
					

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Error loading departures board", Toast.LENGTH_LONG).show();
			}
		}else {
				Toast.makeText(getApplicationContext(), "Error loading departures board", Toast.LENGTH_LONG).show();	
		}

		stopProgress("ActivityDarwinReturn");
		// No matching services: warn and close instead of showing an empty list.
		if(fromCRSList.size()< 1){
			Toast.makeText(getApplicationContext(), getString(R.string.darwin_warning_no_trains_found), Toast.LENGTH_LONG).show();
			
			finish();
			
		} else {
		
		ManticAdapterDarwinReturn madq = new ManticAdapterDarwinReturn(getApplicationContext(), fromCRSList, toCRSList, fromStationList, toStationList, destStationList, stdList, etaList, etdList, platformList, durationList, this);
		lvStations.setAdapter(madq);
		}
	}
	
	/**
	 * Splits "HH:MM" and compares the hour first, then the minute; equal times count as after. Any
	 * unparsable value returns false.
	 */
	private Boolean isTimeAfter(String returnTimeHour, String returnTimeMinute, String trainScheduledDeparture){
		 String[] trainTime = trainScheduledDeparture.split(":");
		 
		try {
	          int trainHour = Integer.parseInt(trainTime[0]);
	          
	          // A time without a colon uses the same number for hour and minute, so "7" is read as
	          // 07:07.
	          int trainMinute = Integer.parseInt(trainTime.length > 1 ? trainTime[1] : trainTime[0]);
	          
	          if(trainHour > Integer.parseInt(returnTimeHour)){
	        	  return true;
	          } else if(trainHour < Integer.parseInt(returnTimeHour)){
	        	  return false;
	          } else if(!(trainMinute < Integer.parseInt(returnTimeMinute))){
	        	  return true;
	          } else {
	        	  return false;
	          }
	       } catch(NumberFormatException e) {
	          return false;
	       }
		
	}
	
	/**
	 * Subtracts the times as hours and minutes, borrowing an hour when minutes go negative and
	 * adding 24 when hours do. For example, 10:15 to 11:05 gives 1h −10m, then 0h 50m, and 23:50
	 * to 00:20 gives −23h −30m, then −24h 30m, then 0h 30m.
	 */
	private String calcJourneyLength(String departTime, String arrivalTime){
		String result = "";
		if(!arrivalTime.equals("") && !departTime.equals("")){
			
			String[] departTimeTime = departTime.split(":");
			String[] arrivalTimeTime = arrivalTime.split(":");
			
			try {
		          Integer departHour = Integer.parseInt(departTimeTime[0]);
		          Integer departMinute =Integer.parseInt(departTimeTime[1] );
		          
		          Integer arrivalHour = Integer.parseInt(arrivalTimeTime[0]);
		          Integer arrivalTimeMinute = Integer.parseInt(arrivalTimeTime[1]);

		          Integer journeyHour = arrivalHour-departHour;
		          Integer journeyMinute = arrivalTimeMinute - departMinute;
		          
		          if(journeyMinute < 0){
		        	  journeyHour-= 1;
		        	  journeyMinute+= 60;
		          }
		          
		          if(journeyHour < 0){
		        	  journeyHour+= 24;
		          }
		          
		          result = journeyHour.toString() + "h " + journeyMinute.toString() + "m";
		       } catch(NumberFormatException e) {
		          // Non-numeric parts such as "Delayed" or "Cancelled" give "n/a".
		          result = "n/a";
		       }
		} else {
			result = "n/a";
		}
		return result;
	}
	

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
	
	private View.OnClickListener buttonDeparturesListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	private View.OnClickListener buttonArrivalsListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	
}
