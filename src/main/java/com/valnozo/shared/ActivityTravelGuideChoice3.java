/*
 * Lets the user pick a city or their current position, a search radius and a single place
 * category, then runs a nearby-places search and opens the results as a map or a list. onCreate
 * reads the place-type keys from a string array, looks up a display label for each key, and splits
 * them into two groups sorted by label, one for each grid; configureElements then builds the
 * spinner, the slider and both grids. Location fixes are stored in currentLocation, and the first
 * fix adds a current-location entry at the top of the spinner. Both buttons call go() with their
 * own Handler, and the handler's message code decides whether an error, a no-results notice or the
 * next screen follows. The fields radius, selectedTypesList and showingCurrentLocation are shared
 * by all of these steps, and showingCurrentLocation shifts spinner positions one above the indexes
 * of the cities array.
 */
package com.valnozo.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the LocationListener, which is why onStop removes it from the
 * LocationManager and onRestart registers it again.
 */
public class ActivityTravelGuideChoice3 extends ManticActivity implements LocationListener {

    private static final String TAG = "ActivityExample";

    private LinearLayout							mainLayout;

    private Spinner									citySpinner;
    private TextView								cityLabel;
    private TextView								radiusLabel;
    private TextView								radiusDisplay;
    private SeekBar									radiusSlider;
    private TextView 								typesLabel;
    private Button									mapButton;
    private Button									listButton;
    private LinearLayout							typesView; //for sizing only

    private GridView gridView;
    private GridView gridView2;

    /**
     * Search radius in metres. It starts at 4000, the slider's maximum is 10000, and the slider
     * listener never lets it fall below 500.
     */
    private int										radius = 4000;
    private LocationManager 						locationManager;
    /**
     * Stays null until a last-known fix or a location update arrives; while it is null,
     * populateCityList adds no current-location entry.
     */
    Location 										currentLocation;
    /**
     * True while spinner position 0 is the current-location entry, so spinner position p maps to
     * cities index p - 1; when false, the position is the index itself.
     */
    boolean 										showingCurrentLocation = false;
    /**
     * possibleTypes and possibleTypesValues are parallel arrays for the first grid: the type key
     * and its display label at the same index, in label order. The arrays ending in 2 hold the six
     * types split off in onCreate.
     */
    String[]										possibleTypes;
    String[]										possibleTypes2;
    String[]										possibleTypesValues;
    String[]										possibleTypesValues2;
    ArrayList<String>								cityList;
    /**
     * The trip's "cities" array, replaced each time populateCityList finds trip JSON; the spinner
     * positions index into it.
     */
    JSONArray 										cities;
    /**
     * Taken from the "theCity" intent extra and used to preselect the spinner entry whose name
     * appears inside it. It stays empty when the intent has no extras.
     */
    String 											theCity = "";
    SparseBooleanArray								selectedTypes;
    /**
     * The text of each selected cell's third child, passed as the type list to the places fetch in
     * go(); it is created lazily, so it can still be null before the first tap.
     */
    ArrayList<String>								selectedTypesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //get selected city from intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	theCity = extras.getString("theCity");
        }

        String[] pt = getResources().getStringArray(R.array.possibleTypes);

        //localized display names for each place type
        String[] pt2 = new String[pt.length];
        for (int i=0; i<pt.length; i++) {
            // Looks up a string resource named exactly like the type key. getIdentifier returns 0
            // when there is none, and that type then gets an empty label.
            int identifier = getResources().getIdentifier(pt[i], "string", getPackageName());

            Utils.debug(TAG, getPackageName());
            try {
                if (identifier != 0) {
                    pt2[i] = getString(identifier);
                } else {
                    pt2[i] = "";
                    Utils.error(TAG,"No value passed for " + i);
                }
            } catch (Exception ex) {
                Utils.error(TAG, "crash type", ex);
            }

        }
        setActivityBarTitle(R.string.title_Travel_guide);
        theme = VersionTheme.currentTheme(getApplicationContext());

        if (pt.length != pt2.length) {
            Utils.error(TAG, "types lengths do not match");
        }

        //split the types into two groups, each sorted by display name
        HashMap<String, String> pt_temp = new HashMap();
        // Both maps are keyed by display label, so two types that share a label collapse into one
        // entry, and the later type in the array wins.
        HashMap<String, String> pt2_temp = new HashMap();
        for( int i=0; i<pt.length; i++ ) {
            // These six keys go to the second grid and every other key goes to the first.
            if (pt[i].equals("train_station")
                    || pt[i].equals("gym")
                    || pt[i].equals("bus_station")
                    || pt[i].equals("embassy")
                    || pt[i].equals("parking")
                    || pt[i].equals("restaurant")
            ) {
                pt2_temp.put(pt2[i], pt[i]);
            } else {
                pt_temp.put(pt2[i], pt[i]);
            }
        }
        List<String> keys = new ArrayList<String>(pt_temp.keySet());
        // Sorting the labels fixes the cell order. For example, the labels "Museum" and "Bank"
        // give Bank at index 0, with possibleTypesValues[0] = "Bank" and possibleTypes[0] = Bank's
        // key.
        Collections.sort(keys);
        possibleTypes = new String[keys.size()];
        possibleTypesValues = new String[keys.size()];
        int sPT = 0;
        for (String key : keys) {
            String value = pt_temp.get(key);
            possibleTypesValues[sPT] =  key;
            possibleTypes[sPT++] = value;
        }

        keys = new ArrayList<String>(pt2_temp.keySet());
        Collections.sort(keys);
        possibleTypes2 = new String[keys.size()];
        possibleTypesValues2 = new String[keys.size()];
        sPT = 0;
        for (String key : keys) {
            String value = pt2_temp.get(key);
            possibleTypesValues2[sPT] =  key;
            possibleTypes2[sPT++] = value;
        }
        
        
        setContentView(R.layout.activity_travelguide3);
	    
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
	    // With enabledOnly set to false, getBestProvider can return a provider that is currently
	    // disabled; the call needs no permission, so it runs before the check.
	    String provider = locationManager.getBestProvider(criteria, false);
	    // Without coarse-location permission, no fix is read and no updates are requested, so
	    // currentLocation stays null and the spinner shows only trip cities.
	    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
	        currentLocation = locationManager.getLastKnownLocation(provider);
	        if (currentLocation == null) {
	        	// Falls back to the network provider's last fix when the chosen provider has none.
	        	currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        }
	        // Asks for an update at most every 120000 ms (two minutes) with no minimum distance;
	        // the updates arrive in onLocationChanged.
	        locationManager.requestLocationUpdates(provider, 120000, 0, this); 
		}

        // The order matters: views must be found before configureElements uses them, and the
        // location lookup above must finish first because populateCityList reads currentLocation.
        instantiateNavElements();
        findElements();
        configureElements(false);
	    applyTheme();
    }
    
    
    @Override
    protected void onStop() {
    	super.onStop();

    	if (locationManager != null) {
    		// Stops location callbacks while the screen is not visible; onRestart registers them
    		// again with the same interval.
    		locationManager.removeUpdates(this);
    	}
    	// Also stops any progress indicator left running by go() or by a handler that had already
    	// started the next screen.
    	if (progressIndicator != null) {
    		stopProgress(ActivityTravelGuideChoice3.TAG);
    	}
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Repeats the permission check and the two-minute request from onCreate, but without
    	// reading a last-known fix.
    	if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
    		locationManager.requestLocationUpdates(locationManager.getBestProvider(new Criteria(), false), 120000, 0, this);
    	}
    }
    
    @Override
    protected void findElements() {

        mainLayout=(LinearLayout)findViewById(R.id.mainLayout);
	    citySpinner = (Spinner) findViewById(R.id.cityPicker);
	    cityLabel = (TextView) findViewById(R.id.cityLabel);
	    radiusLabel = (TextView) findViewById(R.id.radiusLabel);
	    radiusDisplay = (TextView) findViewById(R.id.radiusDisplay);
	    radiusSlider = (SeekBar) findViewById(R.id.radiusSlider);
	    typesLabel = (TextView) findViewById(R.id.typesLabel);

	    mapButton = (Button) findViewById(R.id.mapButton);
	    listButton = (Button) findViewById(R.id.listButton);
	    typesView = (LinearLayout) findViewById(R.id.typesView);
	    
	    // The base class's own lookups run after this class has found its views.
	    super.findElements();
    }

    /**
     * Resets the selection styling. For each visible cell of both grids, a cell whose value text
     * is in selectedTypesList gets the unselected style, and the list is cleared at the end of
     * each iteration, so once any cell has been visited the list is empty.
     */
    protected void clearAllSelected() {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            try {
                // Each cell is expected to be a LinearLayout whose children are icon (0), label
                // (1), value text (2) and marker view (3). A cell with any other shape throws, and
                // the exception is only logged.
                LinearLayout gridGroup = (LinearLayout) gridView.getChildAt(i);
                TextView tv = (TextView) gridGroup.getChildAt(1);
                TextView value = (TextView) gridGroup.getChildAt(2);
                ImageView iv = (ImageView) gridGroup.getChildAt(0);
                View img = gridGroup.getChildAt(3);
                String s = (String) value.getText();
                if (selectedTypesList == null) {
                    selectedTypesList = new ArrayList<String>();
                }
                if (selectedTypesList.contains(s)) {
                    tv.setTextColor(Color.parseColor("#777777"));
                    iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    img.setVisibility(View.INVISIBLE);
                    gridGroup.setBackgroundResource(R.drawable.choice_off);
                }
            } catch (Exception ex) {
                Utils.error(TAG, ex.getMessage());
            }
            selectedTypesList.clear();
        }
        for (int i = 0; i < gridView2.getChildCount(); i++) {
            try {
                LinearLayout gridGroup = (LinearLayout) gridView2.getChildAt(i);
                TextView tv = (TextView) gridGroup.getChildAt(1);
                TextView value = (TextView) gridGroup.getChildAt(2);
                ImageView iv = (ImageView) gridGroup.getChildAt(0);
                View img = gridGroup.getChildAt(3);
                String s = (String) value.getText();
                if (selectedTypesList == null) {
                    selectedTypesList = new ArrayList<String>();
                }
                if (selectedTypesList.contains(s)) {
                    tv.setTextColor(Color.parseColor("#777777"));
                    iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    img.setVisibility(View.INVISIBLE);
                    gridGroup.setBackgroundResource(R.drawable.choice_off);
                }
            } catch (Exception ex) {
                Utils.error(TAG, ex.getMessage());
            }
            selectedTypesList.clear();
        }
    }

    @Override
    protected void configureElements(boolean didStart) {
        super.configureElements(didStart);

        populateCitySpinner();

	    // The slider's progress is the radius in metres, from 0 to 10000; the listener raises
	    // values below 500.
	    radiusSlider.setMax(10000);
        radiusSlider.setOnSeekBarChangeListener(seekbarListener);
	    radiusSlider.setProgress(radius);
	    writeRadiusDisplay();

        if (VersionSettings.canUseGooglemaps()) {
            mapButton.setOnClickListener(mapButtonListener);
        } else {
            mapButton.setVisibility(View.GONE);
        }
        listButton.setOnClickListener(listButtonListener);

	    // Gives the type area a minimum height of half the value returned by getScreenHeightDP.
	    typesView.setMinimumHeight((int)(Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP() / 2));
	    gridView = (GridView) findViewById(R.id.gridview);
	    gridView2 = (GridView) findViewById(R.id.gridview2);
        Resources r = getApplicationContext().getResources();
        float pxi = r.getDisplayMetrics().density;

	    gridView.getLayoutParams().height = 300;

        //rows needed for three columns
        double typesForCalc = Math.ceil((double) possibleTypes.length / 3);
        int typesTwoCol = (int) typesForCalc;
        double types2ForCalc = Math.ceil((double) possibleTypes2.length / 3);
        int typesTwoCol2 = (int) types2ForCalc;

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        int pxpretract =90;
        // The grid height is rows × 90 × screen density. For example, 10 types need ceil(10 / 3) =
        // 4 rows, which gives 4 × 90 × 2.0 = 720 px at density 2.
        params.height = (int) Math.round(typesTwoCol * pxpretract * pxi);
        gridView.setLayoutParams(params);

        ViewGroup.LayoutParams params2 = gridView2.getLayoutParams();
        int pxpretract2 =90;
        params2.height = (int) Math.round(typesTwoCol2 * pxpretract2 * pxi);
        gridView2.setLayoutParams(params2);


	    // Each adapter receives the type keys, the display labels and this activity.
	    gridView.setAdapter(new ImageAdapter2(getApplicationContext(), possibleTypes, possibleTypesValues, ActivityTravelGuideChoice3.this));
        gridView2.setAdapter(new ImageAdapter2(getApplicationContext(), possibleTypes2, possibleTypesValues2, ActivityTravelGuideChoice3.this));

	    gridView.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	LinearLayout gridGroup = (LinearLayout) v;
				TextView tv = (TextView) gridGroup.getChildAt(1);
                TextView value = (TextView) gridGroup.getChildAt(2);
                String s = (String) value.getText();
				ImageView iv = (ImageView) gridGroup.getChildAt(0);
				View img = gridGroup.getChildAt(3);
                // The shared list is cleared before the tapped cell is handled, so after a tap it
                // holds only that cell's type, and a single selection spans both grids.
                clearAllSelected();
				if (selectedTypesList == null) {
				    selectedTypesList = new ArrayList<String>();
                }
				if (selectedTypesList.contains(s)) {
				    selectedTypesList.remove(s);
                    tv.setTextColor(Color.parseColor("#777777"));
                    iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    img.setVisibility(View.INVISIBLE);
                    gridGroup.setBackgroundResource(R.drawable.choice_off);
                } else {
                    selectedTypesList.add(s);
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextColor(getResources().getColor(R.color.textColorForStandardScreen));
                    iv.setColorFilter(null);
                    gridGroup.setBackgroundResource(R.drawable.choice_on);
                }

                // Both grids are redrawn because the clear above may have restyled cells in either
                // one.
                gridView.invalidateViews();
                gridView2.invalidateViews();
	        }
        });

        // Applies the same selection logic to the second grid, writing into the same list.
        gridView2.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LinearLayout gridGroup = (LinearLayout) v;
                TextView tv = (TextView) gridGroup.getChildAt(1);
                TextView value = (TextView) gridGroup.getChildAt(2);
                String s = (String) value.getText();
                ImageView iv = (ImageView) gridGroup.getChildAt(0);
                View img = gridGroup.getChildAt(3);

                clearAllSelected();

                if (selectedTypesList == null) {
                    selectedTypesList = new ArrayList<String>();
                }
                if (selectedTypesList.contains(s)) {
                    selectedTypesList.remove(s);
                    tv.setTextColor(Color.parseColor("#777777"));
                    iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    img.setVisibility(View.INVISIBLE);
                    gridGroup.setBackgroundResource(R.drawable.choice_off);
                } else {
                    selectedTypesList.add(s);
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextColor(getResources().getColor(R.color.textColorForStandardScreen));
                    iv.setColorFilter(null);
                    gridGroup.setBackgroundResource(R.drawable.choice_on);
                }

                gridView.invalidateViews();
                gridView2.invalidateViews();
            }
        });
    }

    /**
     * Applies the selected or unselected style to every visible cell of the first grid, based on
     * whether its value text is in selectedTypesList; it does not touch the second grid.
     */
    public void sortGrid() {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            LinearLayout gridGroup = (LinearLayout) gridView.getChildAt(i);
            TextView tv = (TextView) gridGroup.getChildAt(1);
            TextView value = (TextView) gridGroup.getChildAt(2);
            ImageView iv = (ImageView) gridGroup.getChildAt(0);
            View img = gridGroup.getChildAt(3);
            String s = (String) value.getText();

            if (selectedTypesList == null) {
                selectedTypesList = new ArrayList<String>();
            }
            if (! selectedTypesList.contains(s)) {
                tv.setTextColor(Color.parseColor("#777777"));
                iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                img.setVisibility(View.INVISIBLE);
                gridGroup.setBackgroundResource(R.drawable.choice_off);
            } else {
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextColor(getResources().getColor(R.color.textColorForStandardScreen));
                iv.setColorFilter(null);
                gridGroup.setBackgroundResource(R.drawable.choice_on);
            }
        }
    }

    /**
     * Rebuilds the city list and spinner, and with them showingCurrentLocation and cities, then
     * selects the first entry whose name occurs anywhere in theCity. For example, "Paris, France"
     * selects "Paris". An entry with an empty name matches any theCity, and with no match the
     * default selection stays.
     */
    private void populateCitySpinner() {
        //populate city list from trip
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.mantic_simple_spinner_item, populateCityList());
        adapter.setDropDownViewResource(R.layout.mantic_simple_spinner_dropdown_item);
        citySpinner.setAdapter(adapter);
        int index = 0;
        for (String s : cityList) {
            if (theCity.indexOf(s) > -1) {
                citySpinner.setSelection(index);
                break;
            }
            index++;
        }
    }

    private OnClickListener mapButtonListener = new OnClickListener() {
        public void onClick(View v) {
            // Both buttons share go(); only the handler differs, and it picks the screen that
            // opens when the fetch succeeds.
            go(mapHandler);
        }
    };

    private OnClickListener listButtonListener = new OnClickListener() {
        public void onClick(View v) {
            go(listHandler);
        }
    };

    private final Handler mapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message code decides the outcome. Code 6 shows the "error" string from the
            // message data, 2 shows a connection message, 3 means no results, and any other code
            // counts as success.
            if (msg.what == 6) {
                stopProgress(ActivityTravelGuideChoice3.TAG);
                String strError = msg.getData().getString("error");
                Utils.displayErrorMessage(ActivityTravelGuideChoice3.this, strError);
            } else if (msg.what == 2) {
                stopProgress(ActivityTravelGuideChoice3.TAG);
                Utils.displayCantConnectMessage(ActivityTravelGuideChoice3.this);
            } else if (msg.what == 3) {
                stopProgress(ActivityTravelGuideChoice3.TAG);

                String msgStr = getString(R.string.alert_No_results);
                // The hint from alert_no_places_2 is added only when the radius is 8000 m or less.
                if (radius <= 8000) {
                    msgStr += " " + getString(R.string.alert_no_places_2);
                }
                Utils.displayMessage(ActivityTravelGuideChoice3.this, getString(R.string.alert_title_Sorry), msgStr);
            } else {
                // A progress indicator is started here before the next screen opens; onStop stops
                // it.
                startProgress(ActivityTravelGuideChoice3.TAG);
                //got list back then pass along to intent to retrieve
                Intent intent = new Intent(ActivityTravelGuideChoice3.this, ActivityTravelGuideMap.class);
                // 181 lies outside the valid range for both latitude and longitude. It is sent
                // unchanged when no coordinates can be found for the selected entry.
                double latitude = 181, longitude = 181;
                int selected = citySpinner.getSelectedItemPosition();
                JSONObject city = null;
                // This repeats the mapping done in go(): position 0 with current location showing
                // means the latest fix, and any other position is turned into a cities index.
                if (showingCurrentLocation && citySpinner.getSelectedItemPosition() == 0) {
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                } else {
                    if (showingCurrentLocation) {
                        try {
                            city = cities.getJSONObject(selected-1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            city = cities.getJSONObject(selected);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (city != null) {
                    latitude = Utils.getDoubleFromJSON(city, "latitude", latitude);
                    longitude = Utils.getDoubleFromJSON(city, "longitude", longitude);
                }

                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                // The zoom level falls as the radius grows: above 8000 m gives 10, above 4000 m
                // gives 11, above 2000 m gives 12, above 1000 m gives 13, and anything else gives
                // 14. For example, a radius of 3000 m opens the map at zoom 12.
                if (radius>8000)  {
                    intent.putExtra("zoom", 10f);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 10");
                } else if (radius>4000)  {
                    intent.putExtra("zoom", 11f);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 11");
                } else if (radius>2000) {
                    intent.putExtra("zoom", 12f);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 12");
                } else if (radius>1000) {
                    intent.putExtra("zoom", 13f);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 13");
                } else {
                    intent.putExtra("zoom", 14f);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 14");
                }
                // Both result screens are started with request code 201.
                startActivityForResult(intent, 201);
            }
        }

    };

    private final Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The codes are handled as in mapHandler, but success opens the list screen and passes
            // no zoom.
            if (msg.what == 6) {
                stopProgress(ActivityTravelGuideChoice3.TAG);
                String strError = msg.getData().getString("error");
                Utils.displayErrorMessage(ActivityTravelGuideChoice3.this, strError);
            } else if (msg.what == 2) {
                stopProgress(ActivityTravelGuideChoice3.TAG);
                Utils.displayCantConnectMessage(ActivityTravelGuideChoice3.this);
            } else if (msg.what == 3) {
                stopProgress(ActivityTravelGuideChoice3.TAG);
                String msgStr = getString(R.string.alert_No_results);
                if (radius <= 8000) {
                    msgStr += " " + getString(R.string.alert_no_places_2);
                }
                Utils.displayMessage(ActivityTravelGuideChoice3.this, getString(R.string.alert_title_Sorry), msgStr);
            } else {
                startProgress(ActivityTravelGuideChoice3.TAG);
                //got list back then pass along to intent to retrieve
                Intent intent = new Intent(ActivityTravelGuideChoice3.this, ActivityTravelGuideList.class);
                double latitude = 181, longitude = 181;
                int selected = citySpinner.getSelectedItemPosition();
                JSONObject city = null;
                if (showingCurrentLocation && citySpinner.getSelectedItemPosition() == 0) {
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                } else {
                    if (showingCurrentLocation) {
                        try {
                            city = cities.getJSONObject(selected-1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            city = cities.getJSONObject(selected);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (city != null) {
                    latitude = Utils.getDoubleFromJSON(city, "latitude", latitude);
                    longitude = Utils.getDoubleFromJSON(city, "longitude", longitude);
                }

                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                startActivityForResult(intent, 201);
            }
        }
    };

    private OnSeekBarChangeListener seekbarListener = new OnSeekBarChangeListener(){
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            //minimum radius of 500 m
            int newProgress = progress;
            // Values below 500 become 500, so dragging to 200 sets the radius to 500 m. Only the
            // field changes; the slider thumb stays where it was dragged.
            if (newProgress < 500) {
                newProgress = 500;
            }
            radius = newProgress;
            writeRadiusDisplay();
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };


    private void applyTheme() {
    	// With no theme, the labels keep the colours from the layout.
    	if (theme != null) {
    		cityLabel.setTextColor(theme.getTextColorForStandardScreen());
    		radiusLabel.setTextColor(theme.getTextColorForStandardScreen());
    		typesLabel.setTextColor(theme.getTextColorForStandardScreen());
    		
    		//brand-specific radius colour
    		if (VersionConstants.sharedinstance().brand() == 6
    				&& VersionConstants.sharedinstance().subBrand() == 4) {
    			radiusDisplay.setTextColor(theme.getTextColorForStandardScreen());
    		} else if (VersionConstants.sharedinstance().brand() == 12
    				&& VersionConstants.sharedinstance().subBrand() == 0) {
    			radiusDisplay.setTextColor(theme.getAppTintColor());
        		typesLabel.setTextColor(theme.getAppTintColor());
    		} else {
    			radiusDisplay.setTextColor(theme.getTextColorForStandardScreen());
    		}
    	}
    }
    
    
    //************************************************
    //	handler for location update/provider
    //************************************************
	public void onLocationChanged(Location location) {
		// The fix is always stored for the next search. The spinner is rebuilt only when it has no
		// current-location entry yet, which also resets its selection to the theCity match.
		currentLocation = location;
		if (! cityList.contains(getString(R.string.label_Current_location))) {
			populateCitySpinner();
		}
	}
	
	public void onProviderDisabled(String provider) {
	}
	public void onProviderEnabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
    
	
    //****************************************************
    //		methods
    //****************************************************
    
    private ArrayList<String> populateCityList() {
		// A new list is built on each call. The current-location label goes first when a fix
		// exists, and showingCurrentLocation is set to match, so spinner positions and cities
		// indexes stay consistent.
		cityList = new ArrayList<String>();
		if (currentLocation != null) {
			cityList.add(getString(R.string.label_Current_location));
			showingCurrentLocation = true;
		} else {
			showingCurrentLocation = false;
		}
	    
		
		
        // Reads the stored JSON for the trip id that AppController currently holds.
        JSONObject jsonTrip = AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false);
        
    	if (jsonTrip != null) {
    		//add the name of each city in the trip
    		cities = Utils.getArrayFromJSON(jsonTrip, "cities");
	    		for (int i=0; i<cities.length(); i++) {
	    			JSONObject city = null;
	    			try {
						city = cities.getJSONObject(i);
					} catch (JSONException e) {
					}
	    			if (city != null) {
	    				// A city without a "name" adds an empty entry, so its position still lines
	    				// up with its index in cities.
	    				String cityName = Utils.getStringFromJSON(city, "name", "");
	    				cityList.add(cityName);
	    			}
	    		}
    	}
		
		return cityList;
    }
   
    private void writeRadiusDisplay() {
    	NumberFormat nf = NumberFormat.getInstance();
		// Prints at most one decimal and at least one integer digit, using the locale's number
		// format. For example, 4000 m shows as "4 km" in metric, or as 4000 / 1609 ≈ 2.49, printed
		// "2.5 mi".
		nf.setMaximumFractionDigits(1);
		nf.setMinimumIntegerDigits(1);
		String StrDistance = "";

		String units = VersionSettings.sharedInstance(getApplicationContext()).getPreferredDistanceUnits();
		// Any unit setting other than "metric" shows miles.
		if (units.equals("metric")) {
			StrDistance = nf.format(radius / 1000d ) +  " km";
		} else {
			StrDistance = nf.format(radius / 1609d ) +  " mi";
		}
		radiusDisplay.setText(StrDistance);
    }
    
    
    private void go(Handler activityHandler) {
    	// Progress starts before the coordinates are worked out; it is stopped here when no type
    	// is selected, and otherwise by the handler or by onStop.
    	startProgress(ActivityTravelGuideChoice3.TAG);
    	double latitude = 181, longitude = 181;
        JSONObject city = null;
    	// Spinner position 0 with current location showing means the latest fix; otherwise the
    	// position, minus one when that entry is present, indexes cities. Failed lookups are
    	// printed and leave the coordinates at 181.
    	if (showingCurrentLocation && citySpinner.getSelectedItemPosition() == 0) {
    		latitude = currentLocation.getLatitude();
    		longitude = currentLocation.getLongitude();
    	} else {
            if (showingCurrentLocation) {
                try {
                    city = cities.getJSONObject(citySpinner.getSelectedItemPosition()-1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    city = cities.getJSONObject(citySpinner.getSelectedItemPosition());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A city without latitude or longitude keeps 181 for the missing value.
            if (city != null) {
                latitude = Utils.getDoubleFromJSON(city, "latitude", latitude);
                longitude = Utils.getDoubleFromJSON(city, "longitude", longitude);
            }
    	}
        // The fetch gets the coordinates, the radius in metres, the selected types and the
        // handler; it reports back through that handler's message codes.
        if (selectedTypesList != null && ! selectedTypesList.isEmpty()) {
			GoogleDataProviderFetchPlacesNearCoordinate fetchProvider = new GoogleDataProviderFetchPlacesNearCoordinate(latitude, longitude, radius, selectedTypesList, activityHandler);
			fetchProvider.start();
		} else {
            // With nothing selected, no fetch runs: the user is told to pick a type and the
            // progress indicator is stopped.
            Utils.displayQuickMessage(ActivityTravelGuideChoice3.this,
                    AppStrings.getStringResourceByName("instruction_Select_applicable", getApplicationContext()));
            stopProgress(ActivityTravelGuideChoice3.TAG);
        }
    }

    /**
     * Never returns null. When the list exists, the live list is returned, so later taps change
     * what the caller holds; otherwise a new empty list is returned.
     */
    public ArrayList<String> getSelectedTypesList() {
        if (selectedTypesList != null) {
            return selectedTypesList;
        }
        return new ArrayList<String>();
    }

	/**
	 * Gives the standard screen text colour straight from resources, without using the theme.
	 */
	public int getTextColor() {
		return getResources().getColor(R.color.textColorForStandardScreen);
	}

}
