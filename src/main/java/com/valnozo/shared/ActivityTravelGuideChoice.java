/*
 * Lets the user pick a place (the device's current location or one of the current trip's cities),
 * a search radius and a place type, then fetches nearby places and opens a list or map screen
 * centred on that place. onCreate builds two parallel arrays of localized type labels and type
 * names, reads a last known location, subscribes to location updates and then wires up the views.
 * The spinner rows mirror the trip's cities array, with an extra first row when a location is
 * known. showingCurrentLocation records that offset, and go and both handlers rely on it to map a
 * spinner position back to a city. go starts a fetcher whose messages reach listHandler or
 * mapHandler, which either show an error or launch the next screen.
 */
package com.valnozo.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTravelGuideChoice extends ManticActivity implements LocationListener {
	
	private static final String TAG = "ActivityExample";
	private TextView cityLabel;
	private Spinner citySpinner;
	private TextView typesLabel;
	private ListView typesListView;
	private TextView radiusLabel;
	private TextView radiusDisplay;
	private SeekBar radiusSlider;
	private Button mapButton;
	private Button listButton;
	private LinearLayout mainLayout;
	private LocationManager locationManager;
	Location currentLocation;
	private LinearLayout typesView;
	/**
	 * Search radius in metres: the display divides it by 1000 for km and 1609 for miles. It also
	 * sets the slider's starting position and, in mapHandler, the zoom level.
	 */
	private int radius = 4000;
	/**
	 * True when the spinner's first row is the current-location entry, so each city row sits one
	 * position below its index in cities.
	 */
	boolean showingCurrentLocation = false;
	ArrayList<String> cityList;
	/**
	 * Trip cities in the same order their names were added to the spinner; go and the handlers
	 * read it by spinner position.
	 */
	JSONArray cities;

	/**
	 * Parallel arrays sorted by localized label: possibleTypesValues holds the labels shown in the
	 * list and possibleTypes the matching type names sent to the fetcher.
	 */
	String[] possibleTypes;
	String[] possibleTypesValues;
	/**
	 * Both are rebuilt on every list click. selectedTypesList stays null until the user taps a
	 * row, and go passes it to the fetcher as it is.
	 */
	SparseBooleanArray selectedTypes;
	ArrayList<String> selectedTypesList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Look up the localized label for each type name
		String[] possibleTypesDescription;
		possibleTypesDescription = getResources().getStringArray(R.array.possibleTypes);
		String[] possibleTypesKeys;
		possibleTypesKeys = new String[possibleTypesDescription.length];
		for (int i = 0; i < possibleTypesDescription.length; i++) {
			// getIdentifier treats the entry as a string resource name in this package and returns
			// 0 when no such resource exists; the label then becomes an empty string.
			int resId = getResources().getIdentifier(possibleTypesDescription[i], "string", getPackageName());
			Utils.debug(TAG, getPackageName());
			try {
				if (resId != 0) {
				    possibleTypesKeys[i] = getString(resId);
				} else {
					possibleTypesKeys[i] = "";
					Utils.error(TAG, "No value passed for " + i);
				}
			} catch (Exception e) {
				Utils.error(TAG, "crash type", e);
			}
		}
		
		setActivityBarTitle(R.string.title_Travel_guide);
		
		
		
   	    theme = VersionTheme.currentTheme(getApplicationContext());
		
      	if (possibleTypesDescription.length != possibleTypesKeys.length) {
      		Utils.error(TAG, "types lengths do not match");
      	}
      	
      	//Create a hash map whose keys are possibleTypeKeys (language specific version of type) and whose values are their type equivalents
      	//The keys are sorted below
      	HashMap typeMap = new HashMap<String, String>();
      	// Labels that collide, such as several empty ones, keep only the last type name, so the
      	// sorted arrays can be shorter than the resource array.
      	for (int i = 0; i < possibleTypesDescription.length; i++) {
      		typeMap.put(possibleTypesKeys[i], possibleTypesDescription[i]);
      	}      	
      	
      	List sortedKeys = new ArrayList(typeMap.keySet());
      	// Natural String order is case-sensitive and not locale-aware; an empty label sorts first.
      	Collections.sort(sortedKeys);
      	
      	possibleTypes = new String[sortedKeys.size()];
      	possibleTypesValues = new String[sortedKeys.size()];
      	int i=0;
      	for (Iterator it = sortedKeys.iterator(); it.hasNext(); ) {
      		String entry = (String) it.next();
      	    possibleTypesValues[i] = entry;
      	    possibleTypes[i] = (String) typeMap.get(entry);
      	    i++;
      	}
      	


        setContentView(R.layout.activity_travelguide);
        
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        
	    Criteria criteria = new Criteria();
	    // Passing false lets getBestProvider return a provider even when it is disabled. Its last
	    // fix can be null, in which case the network provider's last fix is tried.
	    String provider = locationManager.getBestProvider(criteria, false);       
	    // Without fine-location permission, currentLocation stays null and no updates are
	    // requested, so the spinner lists only trip cities.
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	         currentLocation = locationManager.getLastKnownLocation(provider);
	         if (currentLocation == null) {
	        	 currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	         }
	         // Requests updates at most every 120000 ms (two minutes) with no minimum distance;
	         // onStop removes them and onRestart requests them again.
	         locationManager.requestLocationUpdates(provider, 120000, 0, this);
	    }

		// findElements must run first because it fills the view fields that configureElements and
		// applyTheme use; theme is already set above.
		this.instantiateNavElements();
		this.findElements();
		this.configureElements(false);
		this.applyTheme();

	}
	
    /**
     * Besides stopping location updates, this closes a progress indicator left running by a
     * handler's success path, which calls startProgress just before launching the next screen.
     */
    protected void onStop() {
    	super.onStop();
    	if (locationManager != null) {
    		locationManager.removeUpdates(this);
    	}
    	if (progressIndicator != null) {
    		stopProgress(TAG);
    	}
    }
	
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Re-subscribes after onStop using the same provider choice and interval as onCreate. No
    	// last known fix is read here, so currentLocation keeps its previous value until an update
    	// arrives.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    		locationManager.requestLocationUpdates(locationManager.getBestProvider(new Criteria(), false), 120000, 0, this);
    	}
    }
	
	protected void findElements() {
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        citySpinner = (Spinner) findViewById(R.id.cityPicker);
        cityLabel = (TextView) findViewById(R.id.cityLabel);
        radiusLabel = (TextView) findViewById(R.id.radiusLabel);
        radiusDisplay = (TextView) findViewById(R.id.radiusDisplay);
        radiusSlider = (SeekBar) findViewById(R.id.radiusSlider);
        typesLabel = (TextView) findViewById(R.id.typesLabel);
        typesListView = (ListView) findViewById(R.id.typesListView);
        mapButton = (Button) findViewById(R.id.mapButton);
        listButton = (Button) findViewById(R.id.listButton);
        typesView = (LinearLayout) findViewById(R.id.typesView);
        
        
        
        super.findElements();
	}
	
	protected void configureElements(boolean alert) {
		super.configureElements(alert);
        
        populateCitySpinner();

        
        // Progress runs from 0 to 10000 metres, but the listener raises anything under 500, so the
        // effective radius is 500 to 10000.
        radiusSlider.setMax(10000);
        radiusSlider.setOnSeekBarChangeListener(seekbarListener);
        radiusSlider.setProgress(radius);
        writeRadiusDisplay();
        
        if (theme.getSeparatorColorStandard() != VersionTheme.nullColor) {
        	typesListView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
			typesListView.setDividerHeight(2);
        } else {
        	typesListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
			typesListView.setDividerHeight(2);
        }
        // The list shows the sorted labels; a checked position is later used as an index into
        // possibleTypes to get the type name.
        typesListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,  possibleTypesValues));
        // In single-choice mode at most one position is checked at a time, so selectedTypesList
        // ends up with zero or one type name.
        typesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        typesListView.setOnItemClickListener(typesClickListener);
        
        // When maps cannot be used, the map button is removed from the layout and only the list
        // path remains.
        if (VersionSettings.canUseGooglemaps()) {
            mapButton.setOnClickListener(mapButtonListener);
        } else {
        	mapButton.setVisibility(View.GONE);
        }
        listButton.setOnClickListener(listButtonListener);
        
        typesView.setMinimumHeight((int)(Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP() / 2.0));


	
	}
	
	private void populateCitySpinner () {
        // The rows come from populateCityList, so rebuilding the adapter also refreshes cityList,
        // cities and showingCurrentLocation.
        ArrayAdapter citySpinnerAdapter = new ArrayAdapter<String>(this, R.layout.mantic_simple_spinner_item, populateCityList());
        citySpinnerAdapter.setDropDownViewResource(R.layout.mantic_simple_spinner_dropdown_item);
        citySpinner.setAdapter(citySpinnerAdapter);
	}
	
	private ArrayList<String> populateCityList() {
		cityList = new ArrayList<String>();
		
		// The current-location row goes first, which is why position 0 means current location and
		// the city positions are shifted by one.
		if (currentLocation != null) {
			cityList.add(getString(R.string.label_Current_location));
			showingCurrentLocation = true;
		} else {
			showingCurrentLocation = false;
		}
		
		JSONObject tripJSON = AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false);
		// When no trip JSON is available, cities keeps whatever it held before and only the
		// current-location row can appear.
		if (tripJSON != null) {
			cities = Utils.getArrayFromJSON(tripJSON, "cities");
			//populate list here
			for (int i = 0; i < cities.length(); i++) {
	 			JSONObject city = null;
	 			try {
	 				city = cities.getJSONObject(i);
	 			} catch (JSONException e) {
	 			}


	    		// An entry that does not parse as an object adds no row. A city without a name
	    		// adds an empty row.
	    		if (city != null) {
	    			String name = Utils.getStringFromJSON(city,"name", "");
		    		cityList.add(name);
	    		}
	    	}
		}
		
		return cityList;
	}
	
	private void applyTheme() {
		if (theme != null) {

		    cityLabel.setTextColor(theme.getTextColorForStandardScreen());
		    radiusLabel.setTextColor(theme.getTextColorForFormLabels());
		    typesLabel.setTextColor(theme.getTextColorForStandardScreen());
		    // Specific brand and sub-brand pairs choose the colours for the radius text and the
		    // list; every other pair uses the table cell secondary label colour for the radius
		    // text.
		    if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4)) {
		        radiusDisplay.setTextColor(theme.getTextColorForStandardScreen());
				typesListView.setBackgroundColor(theme.getTextColorForStandardScreen());
		    } else if ((VersionConstants.sharedinstance().brand() == 12) && (VersionConstants.sharedinstance().subBrand() == 0)) {
		    	radiusDisplay.setTextColor(theme.getAppTintColor());
		    	typesLabel.setTextColor(theme.getAppTintColor());
		    } else {		    
		        radiusDisplay.setTextColor(theme.getTableCellLabel2Color());
		    }
		    typesLabel.setTextColor(theme.getTextColorForStandardScreen());
			
		}

	}

	@Override
	public void onLocationChanged(Location loc) {
		// The newest fix is always stored, so go and the handlers use the latest position even
		// when the row already exists.
		currentLocation = loc;
		// The spinner is rebuilt only when the current-location row is absent, which normally
		// happens on the first fix; the rebuild adds the row at the top and resets the selection.
		if (!cityList.contains(getString(R.string.label_Current_location))) {
			populateCitySpinner();
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Values below 500 are raised only for radius, and the thumb stays where the user left
			// it. For example, dragging to 200 stores 500 and shows 0.5 km.
			if (progress < 500) {
				progress = 500;
			}
			radius = progress;
			writeRadiusDisplay();

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
    	
    };
    
    /**
     * Example: a radius of 4000 shows "4 km" in metric. With any other unit setting it shows
     * 4000/1609 ≈ 2.486, formatted with one fraction digit as "2.5 mi".
     */
    private void writeRadiusDisplay () {
    	NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumIntegerDigits(1);
        if (VersionSettings.sharedInstance(getApplicationContext()).getPreferredDistanceUnits().equals("metric")) {
    		radiusDisplay.setText(formatter.format((double)radius/1000) + " km");
    	} else {
    		radiusDisplay.setText(formatter.format((double)radius/1609) + " mi");
    	}
    }
    
    private AdapterView.OnItemClickListener typesClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {

	    	// The whole checked set is re-read on each click rather than tracking the clicked row.
	    	// Positions are mapped to type names, not to the labels shown.
	    	selectedTypes = typesListView.getCheckedItemPositions();
	    	selectedTypesList = new ArrayList<String>();
	    	for (int i = 0; i < selectedTypes.size(); i++) {
	    		if (selectedTypes.valueAt(i) == true) {
	    			int index = selectedTypes.keyAt(i);
	    			//guard against a position outside the types array
	    			if (index < possibleTypes.length) {		    			
	    				selectedTypesList.add(possibleTypes[selectedTypes.keyAt(i)]);
	    			}
	    		}
	    	}
	    }
        
    };
    
    private View.OnClickListener mapButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			go(mapHandler);
			
		}
    	
    };
    
    private View.OnClickListener listButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			go(listHandler);
			
		}
    	
    };
    
    /**
     * The progress indicator started here is stopped by the handler on an error result; on success
     * it stays on into the next screen.
     */
    private void go (Handler handler) {
    	startProgress(TAG);
    	
    	int cityIndex = citySpinner.getSelectedItemPosition();
    	
    	// 181 lies outside the valid latitude and longitude ranges; it is what reaches the fetcher
    	// when no city resolves or the city lacks coordinates.
    	double latitude = 181;
    	double longitude = 181;
    	JSONObject city = null;
    	
    	// Example with rows "Current location", Rome, Paris: position 0 uses the device fix, and
    	// position 2 reads cities index 1, which is Paris. Without the current-location row,
    	// position 2 would read index 2.
    	if ((showingCurrentLocation) && (citySpinner.getSelectedItemPosition() == 0)) {
    		latitude = currentLocation.getLatitude();
    		longitude = currentLocation.getLongitude();
    	} else {
    		if (showingCurrentLocation) {
		    	try {
		    		city = cities.getJSONObject(cityIndex - 1);
		    	} catch (Exception e) {
		    		// A failed lookup only prints the stack trace, leaving city null and the 181
		    		// values in place.
		    		e.printStackTrace();
		    	}
    		} else {
    			try {
		    		city = cities.getJSONObject(cityIndex);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
    		}
    	}
    	
    	if (city != null) {
        	latitude = Utils.getDoubleFromJSON(city,"latitude", latitude);
        	longitude = Utils.getDoubleFromJSON(city,"longitude", longitude);
    	}
    	
    	// The fetcher reports back through the given handler, so the chosen button decides whether
    	// a list or a map opens.
    	GoogleDataProviderFetchPlacesNearCoordinate googleLocator = new GoogleDataProviderFetchPlacesNearCoordinate(latitude, longitude, radius, selectedTypesList, handler);
    	googleLocator.start();
    }
    
	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * fetcher messages are handled on that thread and can touch views.
	 */
	private final Handler listHandler = new Handler() {
		@Override
        public void handleMessage(Message message) {

        	// Code 6 carries an error text under the "error" key, 2 means no connection and 3
        	// means no results; each of these stops the progress indicator. Any other code is
        	// treated as success.
        	if (message.what == 6) {  //(the fetcher sent out a callback error)
        		stopProgress(TAG);
    	    	Utils.displayErrorMessage(ActivityTravelGuideChoice.this, message.getData().getString("error"));
        	} else if (message.what == 2) {
        		stopProgress(TAG);
        		Utils.displayCantConnectMessage(ActivityTravelGuideChoice.this);        		
        	} else if (message.what == 3) {
                stopProgress(TAG);
                Utils.displayMessage(ActivityTravelGuideChoice.this, getString(R.string.alert_title_Sorry),  getString(R.string.alert_No_results));
        	} else {
        		// On success the coordinates are worked out again from the spinner's current
        		// selection, using the same rules as go.
        		startProgress(TAG);
		        Intent i = new Intent(ActivityTravelGuideChoice.this, ActivityTravelGuideList.class);
		        JSONObject city = null;
		        int cityIndex = citySpinner.getSelectedItemPosition();
		    	
		    	double latitude = 181;
		    	double longitude = 181;
		    	
		    	if ((showingCurrentLocation) && (citySpinner.getSelectedItemPosition() == 0)) {
		    		latitude = currentLocation.getLatitude();
		    		longitude = currentLocation.getLongitude();
		    	} else {
		    		if (showingCurrentLocation) {
				    	try {
				    		city = cities.getJSONObject(cityIndex - 1);
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
		    		} else {
		    			try {
				    		city = cities.getJSONObject(cityIndex);
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
		    		}
		    	}
		    	
		    	if (city != null) {
		        	latitude = Utils.getDoubleFromJSON(city,"latitude", latitude);
		        	longitude = Utils.getDoubleFromJSON(city,"longitude", longitude);
		    	}

		        // Only the coordinates go into the intent; the radius and selected types are not
		        // passed to the list screen.
		        i.putExtra("latitude", latitude);
		        i.putExtra("longitude", longitude);
		        startActivityForResult(i, 201);
		    }
		}
	};
	
	/**
	 * Handles the same message codes as listHandler; only the success path differs, opening the
	 * map screen with a zoom level as well as coordinates.
	 */
	private final Handler mapHandler = new Handler() {
		@Override
        public void handleMessage(Message message) {

        	if (message.what == 6) {  //(the fetcher sent out a callback error)
        		stopProgress(TAG);
    	    	Utils.displayErrorMessage(ActivityTravelGuideChoice.this, message.getData().getString("error"));
        	} else if (message.what == 2) {
        		stopProgress(TAG);
        		Utils.displayCantConnectMessage(ActivityTravelGuideChoice.this);        		
        	} else if (message.what == 3) {
                stopProgress(TAG);
                Utils.displayMessage(ActivityTravelGuideChoice.this, getString(R.string.alert_title_Sorry),  getString(R.string.alert_No_results));
        	} else {
		        startProgress(TAG);
		        Intent i = new Intent(ActivityTravelGuideChoice.this, ActivityTravelGuideMap.class);
		        JSONObject city = null;
		        int cityIndex = citySpinner.getSelectedItemPosition();
		    	
		    	double latitude = 181;
		    	double longitude = 181;
		    	
		    	if ((showingCurrentLocation) && (citySpinner.getSelectedItemPosition() == 0)) {
		    		latitude = currentLocation.getLatitude();
		    		longitude = currentLocation.getLongitude();
		    	} else {
		    		if (showingCurrentLocation) {
				    	try {
				    		city = cities.getJSONObject(cityIndex - 1);
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
		    		} else {
		    			try {
				    		city = cities.getJSONObject(cityIndex);
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
		    		}
		    	}
		    	
		    	if (city != null) {
		        	latitude = Utils.getDoubleFromJSON(city,"latitude", latitude);
		        	longitude = Utils.getDoubleFromJSON(city,"longitude", longitude);
		    	}

		        i.putExtra("latitude", latitude);
		        i.putExtra("longitude", longitude);
		        // Larger radii give lower zoom values. For example, the default 4000 is not above
		        // 4000, so it falls to the above-2000 branch and gives zoom 12; 9000 gives 10 and
		        // 800 gives 14.
		        if (radius > 8000) {
		        	i.putExtra("zoom", (float)10);
		        	Utils.debug(TAG, "radius = " + radius + " zoom = 10");
		        } else if (radius > 4000) {
		        	i.putExtra("zoom", (float)11);
		        	Utils.debug(TAG, "radius = " + radius + " zoom = 11");
		        } else if (radius > 2000) {
		        	i.putExtra("zoom", (float)12);
		        	Utils.debug(TAG, "radius = " + radius + " zoom = 12");
		        } else if (radius > 1000) {
		        	i.putExtra("zoom", (float)13);
		        	Utils.debug(TAG, "radius = " + radius + " zoom = 13");
		        } else {
		        	i.putExtra("zoom", (float)14);
		        	Utils.debug(TAG, "radius = " + radius + " zoom = 14");
		        }
		        startActivityForResult(i, 201);
		    }
		}
	};


}
