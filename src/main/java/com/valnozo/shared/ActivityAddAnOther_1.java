/*
 * Second step: the user picks a city within the country chosen on the previous screen, with
 * suggestions fetched in the background as the text changes. lookUpCities starts a
 * DataManagerGetCitiesLike worker, whose reply reaches citiesHandler as a key into AppController's
 * temporary JSON store. The handler loads the cities into the dropdown, then starts any lookup
 * that was queued in the meantime. Picking a suggestion resolves it to a city object and shows
 * Next, which writes the city into the shared tripToAdd map, either as a new item or as the
 * destination of the last item. Train, bus and taxi items then loop back to ActivityAddAnOther_0
 * to choose a destination; other paths continue to ActivityAddAnOther_2.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddAnOther_1 extends ManticActivity {
	private final static String TAG = "ActivityAddAnOther1";
	
	boolean isEditNotAdd = false;
	boolean isFirstGo = true;
	long tripId = -1;
	String tripName = null;
	String type = null;
	boolean isDestination = false;

	private LinearLayout mainLayout;
	
	private TextView instructionLabel;
	private Button nextButton;
	private AutoCompleteTextView cityField;
	
	/**
	 * Dropdown strings, rebuilt from cities after every lookup reply.
	 */
	ArrayList<String> cityList;
	/**
	 * Latest lookup result; selectCity searches it, and citiesHandler replaces it together with
	 * the adapter.
	 */
	JSONArray cities;
	/**
	 * City matched from the last pick; Next does nothing while it is null.
	 */
	JSONObject selectedCity;
	
	String countryName;
	String countryCode;
	/**
	 * Country id from the first screen, -1 if absent; it is passed to every lookup along with the
	 * text.
	 */
	long countryId;

	/**
	 * Field text at the last successful pick; onTextChanged skips the lookup when the text equals
	 * it. It holds a String after a pick and the field's Editable after Next.
	 */
	CharSequence selectedCityName = "";
	
	/**
	 * Only one city lookup runs at a time; text typed meanwhile waits here for the next one.
	 */
	boolean isLookingUpCities = false;
	/**
	 * Only the newest text is kept: typing "P", "Pa", "Par" during one lookup queues just "Par".
	 */
	String pendingCityQuery = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (AppController.sharedInstance().isInTrip()) {
			theme = VersionTheme.currentTheme(getApplicationContext()); 		
		}
		else {
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		}
		
		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		isFirstGo = getIntent().getBooleanExtra("isFirstGo", true);
		tripId = getIntent().getLongExtra("tripId", -1L);
		tripName = getIntent().getStringExtra("tripName");
		type = getIntent().getStringExtra("type");
		isDestination = getIntent().getBooleanExtra("isDestination", false);
		
		// country details, needed for city look up
		countryName = getIntent().getStringExtra("countryName");
		countryCode = getIntent().getStringExtra("countryCode");
		countryId = getIntent().getLongExtra("countryId", -1L);
		
		mTitle = getString(R.string.word_Add) + " " + AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
				
		setContentView(R.layout.activity_add_another_1);

		instantiateNavElements();
		
		findElements();
		
		configureElements(false);
	
		applyTheme();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) {
			stopProgress(TAG);
		}
	}
	
	@Override
	protected void findElements() {
		instructionLabel = (TextView)findViewById(R.id.instructionLabel);
		cityField = (AutoCompleteTextView)findViewById(R.id.cityField);
		nextButton = (Button)findViewById(R.id.nextButton);
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean isNewConfig) {
		super.configureElements(isNewConfig);
		
		nextButton.setVisibility(View.GONE);
		
		if (type != null) {
			if (!isDestination) {
				instructionLabel.setText(getString(R.string.itinerary_add_Nearest_city));
			}
			else {
				instructionLabel.setText(getString(R.string.itinerary_add_Nearest_city));
			}
		}

		cityField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
				// look up matching cities unless the text is the one already selected
				if (!s.toString().equals(selectedCityName.toString())) {
					lookUpCities(s.toString());
				}
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		
		
		cityField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
	    		// The field already holds the picked text here; a pick that resolves to no city
	    		// leaves Next and selectedCityName as they were.
	    		selectedCity = selectCity();
		
		    	if (selectedCity != null) {
		    		nextButton.setEnabled(true);
		    		nextButton.setVisibility(View.VISIBLE);	
		    		
		    		selectedCityName = cityField.getText().toString();
		    	}
		    }
		});
		
		// Next button listener
		nextButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    		if (selectedCity != null) {
		    			selectedCityName = cityField.getText();
		    			
		    			// Values are collected in the shared trip object.
		    				HashMap<String, Object> trip = AppController.sharedInstance().tripToAdd;
		    				// The first item of a trip creates the map, carrying the trip id and
		    				// name for later screens.
		    				if (trip == null) {
		    					trip = new HashMap<String, Object>();
		    					trip.put("tripId", new Long(tripId));
		    					trip.put("tripName", tripName);
		    				}

		    				ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) trip.get("items");
		    				if (items == null) {
		    					items = new ArrayList<HashMap<String, Object>>();
		    				}
		    				
		    				// Index of the last item, -1 for an empty list, so a destination is
		    				// only written when an earlier item exists.
		    				int theCount = items.size() - 1;
		    				
		    				if (!isDestination) {
			    				// add this city to the trip
			    				HashMap<String, Object> item = new HashMap<String, Object>();
			    				
			    				// A random number from 0 to 10,000,000, stored as a string with
			    				// the item; the city id is also stored as a string, -1 when the
			    				// city has none.
			    				item.put("rand", "" + Math.round(Math.random() * 10000000));
			    				item.put("cityId", "" + Utils.getLongFromJSON(selectedCity, "id", -1L));
			    				item.put("cityName", Utils.getStringFromJSON(selectedCity, "name", ""));
			    				
			    				item.put("type", type);
			    				
			    				items.add(item);
		    				}
		    				else if (theCount > -1 && theCount < items.size()) {
		    					// set the destination on the last added item
		    					HashMap<String, Object> item = items.get(theCount);
		    					if (item != null) {
				    				item.put("cityIdDest", "" + Utils.getLongFromJSON(selectedCity, "id", -1L));
				    				item.put("cityNameDest", Utils.getStringFromJSON(selectedCity, "name", ""));
				    				
				    				// The item was changed in place, so this puts the same object
				    				// back at its index.
				    				items.set(theCount, item);
		    					}
		    				}
		    				
		    				// add updateditems back into trip.
		    				trip.put("items", items);
		    			
		    				// put trip back onto main obj
		    				AppController.sharedInstance().tripToAdd = trip;
	
		    				// Only these three types ask for a destination. The flow returns to
		    				// the country screen with isDestination set, that screen forwards the
		    				// flag, and this screen then fills the last item's destination instead
		    				// of adding another item.
		    				if (!isDestination && (type.equals("train") || type.equals("bus") || type.equals("taxi"))) {
				    			// choose the destination
				    			Intent intent = new Intent(ActivityAddAnOther_1.this, ActivityAddAnOther_0.class);
								intent.putExtra("type", type);
								intent.putExtra("isEditNotAdd", isEditNotAdd);
								intent.putExtra("tripId", tripId);
								intent.putExtra("isDestination", true);
				
								intent.putExtra("tripName", tripName);
								
								startActivityForResult(intent, 201);		    					
		    				}
		    				else {
								// Every other type, and every destination pick, continues to
								// ActivityAddAnOther_2.
								Intent intent = new Intent(ActivityAddAnOther_1.this, ActivityAddAnOther_2.class);
								intent.putExtra("type", type);
								intent.putExtra("isEditNotAdd", isEditNotAdd);
								intent.putExtra("tripId", tripId);
								intent.putExtra("tripName", tripName);
								
								startActivityForResult(intent, 201);
		    				}
		    		}
		    }
		});
		
	}

	private void applyTheme() {
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
		}
	}
	
	private void lookUpCities(String text) {
		// Without this guard each keystroke would start another worker; the flag is cleared only
		// in citiesHandler.
		if (isLookingUpCities) {
			pendingCityQuery = text;
			return;
		}
		isLookingUpCities = true;
		DataManagerGetCitiesLike dm = new DataManagerGetCitiesLike(ActivityAddAnOther_1.this, citiesHandler, getApplicationContext(), text, countryId);
		dm.start();
	}
	
	private void populateCitySpinner() {
		
		ArrayAdapter<String> cdataAdapter = new ArrayAdapter<String>(this, R.layout.autocomple_drop_down_item, this.populateCityList());
		cityField.setAdapter(cdataAdapter);
		
	}
	
	private ArrayList<String> populateCityList() {
		
		cityList = new ArrayList<String>();
		
		if (cities != null) {
			for (int i=0;i<cities.length();i++) {
				JSONObject city = null;
				try {
					city = cities.getJSONObject(i);
				} catch (JSONException e) {
				}
				if (city != null) {
					String cityName = Utils.getStringFromJSON(city, "name", "");
					if (cityName != null) {
						// The same renames as the country list are applied to city names; unlike
						// that list, repeated names are all kept.
						if (cityName.equals("United States of America")) {
							cityName = cityName + " - USA";
						}
						else if (cityName.equals("United Kingdom")) {
							cityName = cityName + " - Great Britain";
						}
						cityList.add(cityName);
					}
				}
			}
		}
		
		return cityList;
	}
	
	private JSONObject selectCity() {
		// get city from field
		String selectedCityName = cityField.getText().toString();
		JSONObject firstMatch = null;
		// Matching runs the other way from selectCountry: a city qualifies when its name starts
		// with the field text. The text "Spring" takes the first city beginning with it, an exact
		// name returns at once, and an empty text makes every name a prefix.
		for (int i=0;i<cities.length();i++) {
			try {
				JSONObject city = cities.getJSONObject(i);
				if (city != null) {
					String cityName = Utils.getStringFromJSON(city, "name", "");
					// an exact match wins over a longer name with the same start
					if (cityName.equals(selectedCityName)) {
						return city;
					}
					if (firstMatch == null && cityName.startsWith(selectedCityName)) {
						firstMatch = city;
					}
				}
			} catch (JSONException e) {
			}
		}
		return firstMatch;
	}
	
	
	/**
	 * Created in a field initialiser while the activity is built on the main thread, so worker
	 * replies run there and the UI updates and lookup flags are only touched on that thread.
	 */
	private final Handler citiesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			
			// Progress is stopped for every reply, but only what == 1 carries data.
			stopProgress(TAG);
			
			if (msg.what==1) {  
				// The worker passes a key into AppController's temporary JSON store instead of the
				// JSON itself; the entry is read once and then removed.
				String jsonKey = msg.getData().getString("jsonKey", null);
    			if (jsonKey != null) {
    				JSONObject theJSON = AppController.sharedInstance().getTempJSON(jsonKey);
    			
    				// We've retrieved the stuff, so delete the original.
    	    			AppController.sharedInstance().removeTempJSON(jsonKey);
    	    				
    				
    				// update ui
	    	            	cities = Utils.getArrayFromJSON(theJSON, "cities");
		    		populateCitySpinner();
    			}
			}
			
			// start the lookup for text typed while the last one was running
			isLookingUpCities = false;
			// The flag was reset for every reply, including ones without data, so one failed
			// lookup does not block later ones.
			if (pendingCityQuery != null) {
				String query = pendingCityQuery;
				pendingCityQuery = null;
				lookUpCities(query);
			}
			
		}
	};
}
