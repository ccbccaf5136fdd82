/*
 * Lets the user pick a city (or the device's current location), a search radius and one place
 * type, then searches for nearby places and opens a map or list of the results. onCreate builds
 * the sorted type arrays, reads the last known location, registers for location updates and then
 * wires up the views. The map and list buttons both call go, which resolves coordinates from the
 * spinner and starts a GoogleDataProviderFetchPlacesNearCoordinate with mapHandler or listHandler.
 * That handler shows an error, a can't-connect or a no-results alert, or starts
 * ActivityTravelGuideMap or ActivityTravelGuideList. The shared state is radius,
 * selectedTypesList, cities and showingCurrentLocation, and the spinner row offset depends on
 * showingCurrentLocation.
 */
package com.valnozo.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the LocationListener, so last-known and updated fixes feed currentLocation and can
 * add the current-location row to the city spinner.
 */
public class ActivityTravelGuideChoice2 extends ManticActivity implements LocationListener {
    
    private static final String TAG = "ActivityExample";
    
    private LinearLayout mainLayout;
    private Spinner citySpinner;
    private TextView cityLabel;
    private TextView radiusLabel;
    private TextView radiusDisplay;
    private SeekBar radiusSlider;
    private TextView typesLabel;
    private Button mapButton;
    private Button listButton;
    
    private LinearLayout typesView;
    private GridView gridView;
    
    /**
     * Search radius in metres: writeRadiusDisplay divides it by 1000 for km. It starts at 4000,
     * and the seek bar keeps it between 500 and 10000.
     */
    private int radius = 4000;
    /**
     * The trip's "cities" array. Spinner rows map onto its indices, shifted by one when
     * showingCurrentLocation is true.
     */
    JSONArray cities;
    ArrayList<String> cityList;
    Location currentLocation;
    private LocationManager locationManager;
    /**
     * True when the spinner's first row is the current-location label, so city rows start at index
     * 1. Set by populateCityList and read by go and both handlers.
     */
    boolean showingCurrentLocation = false;
    
    SparseBooleanArray selectedTypes;
    
    String[] possibleTypes;
    String[] possibleTypesValues;
    
    /**
     * The type values the user has chosen, taken from child 2 of each grid cell. Created lazily
     * wherever it is used, and passed to the place fetcher by go.
     */
    ArrayList<String> selectedTypesList;
    
    /**
     * City passed in by the caller. populateCitySpinner preselects the first spinner entry whose
     * name occurs inside this string.
     */
    String theCity = "";

    //setting the off color for the selector pieces here: ;)
    private String offTextHex = "#777777";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
            // Only set when extras exist; otherwise it stays the empty string.
            theCity = extras.getString("theCity");
        }
        
        // Each entry is used as the name of a string resource, and that resource's text becomes
        // the display name. When no such resource exists (identifier 0), the display name is empty
        // and an error is logged.
        String[] possibleTypeValues = getResources().getStringArray(R.array.possibleTypes);
        String[] possibleTypeNames = new String[possibleTypeValues.length];
        for (int i = 0; i < possibleTypeValues.length; i++) {
            int nameID = getResources().getIdentifier(possibleTypeValues[i], "string", getPackageName());
            Utils.debug(TAG, getPackageName());
            try {
                if (nameID != 0) {
                    possibleTypeNames[i] = getString(nameID);
                } else {
                    possibleTypeNames[i] = "";
                    Utils.error(TAG, "No value passed for " + i);
                }
            } catch (Exception ex) {
                Utils.error(TAG, "crash type", ex);
            }
        }
        
        setActivityBarTitle(R.string.title_Travel_guide);
        theme = VersionTheme.currentTheme(getApplicationContext());
        
        if (possibleTypeValues.length != possibleTypeNames.length) {
            Utils.error(TAG, "types lengths do not match");
        }
        
        // Keyed by display name, so entries with the same name collapse and the later value wins.
        // For example, two values with no string resource both map from "" and only the second
        // survives, leaving the sorted arrays one shorter than the resource array.
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < possibleTypeValues.length; i++) {
            map.put(possibleTypeNames[i], possibleTypeValues[i]);
        }
        
        // Sorting the display names alphabetically fixes the order in which the grid shows the
        // types.
        List<String> sortedTypeNames = new ArrayList<String>(map.keySet());
        Collections.sort(sortedTypeNames);
        
        this.possibleTypes = new String[sortedTypeNames.size()];
        this.possibleTypesValues = new String[sortedTypeNames.size()];
        
        int valueIndex = 0;
        // After this loop, possibleTypesValues[i] holds the i-th sorted display name and
        // possibleTypes[i] holds its matching resource value; both go to ImageAdapter in that
        // order.
        for (String key : sortedTypeNames) {
            possibleTypesValues[valueIndex] = key;
            possibleTypes[valueIndex] = map.get(key);
            valueIndex++;
        }
        
        // Must run before findElements and configureElements, which look up and configure views
        // from this layout.
        setContentView(R.layout.activity_travelguide2);
        
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Passing false lets the manager return a provider even if it is currently disabled.
        String bestProvider = locationManager.getBestProvider(criteria, false);
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            
            // Get current loc
            currentLocation = locationManager.getLastKnownLocation(bestProvider);
            
            // If the chosen provider has no cached fix, the network provider's last fix is tried.
            // If both are null, the spinner gets no current-location row until onLocationChanged
            // fires.
            if (currentLocation == null) {
                currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(bestProvider, 1000 * 60 * 2, 0, this);
        }
        
        // Set up the navigation widgets
        instantiateNavElements();
        // findElements fills the view fields first, because configureElements and applyTheme
        // dereference them.
        findElements();
        // Sets the spinner, the slider, the buttons and the type grid.
        configureElements(false);
        
        // Runs after the views exist. It may also switch offTextHex, which sortGrid and the grid
        // tap handler read later.
        applyTheme();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Remove the listener you previously added
        if (locationManager != null) {
            // Stops location callbacks once the screen is hidden. onRestart registers them again
            // when the screen is shown later.
            locationManager.removeUpdates(this);
        }
        
        // Dismisses any progress indicator that go or a handler started, so it is not left
        // showing.
        if (progressIndicator != null) {
            stopProgress(TAG);
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Requests updates the same way as onCreate (every two minutes, any distance), but only
        // while fine-location permission is granted.
        if (locationManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String bestProvider = locationManager.getBestProvider(new Criteria(), false);
            locationManager.requestLocationUpdates(bestProvider, 1000 * 60 * 2, 0, this);
        }
    }
    
    // Handler for the map button
    private View.OnClickListener mapButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // mapHandler receives the search outcome and opens the map screen on success.
            go(mapHandler);
        }
    };
    
    // Handler for the list button
    private View.OnClickListener listButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            go(listHandler);
        }
    };
    
    @Override
    protected void findElements() {
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
        citySpinner = (Spinner)findViewById(R.id.cityPicker);
        cityLabel = (TextView)findViewById(R.id.cityLabel);
        radiusLabel = (TextView)findViewById(R.id.radiusLabel);
        radiusDisplay = (TextView)findViewById(R.id.radiusDisplay);
        radiusSlider = (SeekBar)findViewById(R.id.radiusSlider);
        typesLabel = (TextView)findViewById(R.id.typesLabel);
        mapButton = (Button)findViewById(R.id.mapButton);
        listButton = (Button)findViewById(R.id.listButton);
        
        typesView = (LinearLayout) findViewById(R.id.typesView);
        
        // Call the findElements method of the parent class
        super.findElements();
    }

    /**
     * Restyles visible grid cells whose type is in selectedTypesList to the unselected look, then
     * empties the list. Only cells currently attached to the GridView are touched.
     */
    protected void clearAllSelected() {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            try {
                LinearLayout cellLayout = (LinearLayout) gridView.getChildAt(i);
                TextView txtView = (TextView) cellLayout.getChildAt(1);
                String textValue = (String) ((TextView) cellLayout.getChildAt(2)).getText();
                ImageView imageview = (ImageView) cellLayout.getChildAt(0);
                View checkmark = cellLayout.getChildAt(3);
                
                // Creates the list lazily so the contains check below never runs on null.
                if (selectedTypesList == null) selectedTypesList = new ArrayList<String>();
                
                if (selectedTypesList.contains(textValue)) {
                    if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
                        txtView.setTextColor(Color.parseColor("#000000"));
                    } else {
                        txtView.setTextColor(getResources().getColor(R.color.textColorForStandardScreen));
                    }
                    imageview.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    checkmark.setVisibility(View.INVISIBLE);
                    cellLayout.setBackgroundResource(R.drawable.choice_off); //set new background
                }
                
            } catch (Exception e) {
                Utils.error(TAG, e.getMessage());
            }
        
            // Runs inside the loop, so the list is empty after the first cell; when the grid has
            // no children, the list is left as it was.
            selectedTypesList.clear();
        }
    }
    
    @Override
    protected void configureElements(boolean setListeners) {
        super.configureElements(setListeners);
        
        // Populate the spinner with city choices.
        populateCitySpinner();
        
        // With a maximum of 10000, the largest radius is 10 km.
        radiusSlider.setMax(10000);
        radiusSlider.setOnSeekBarChangeListener(seekbarListener);
        // The listener is attached first, so this call runs onProgressChanged and radius passes
        // through the 500 minimum.
        radiusSlider.setProgress(radius);
        writeRadiusDisplay();
        
        // Without map support, the map button is hidden and only the list path remains.
        if (VersionSettings.canUseGooglemaps()) {
            
            mapButton.setOnClickListener(mapButtonListener);
        } else {
            mapButton.setVisibility(View.GONE);
        }
        listButton.setOnClickListener(listButtonListener);

        double devHeight = Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP();
        
        // Keeps the type area at least half the screen height value reported by Measurements.
        typesView.setMinimumHeight((int) (devHeight / 2.0));
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(new ImageAdapter(getApplicationContext(), possibleTypes, possibleTypesValues, this));

        // Each cell is expected to be a LinearLayout whose children are the icon (0), the label
        // (1), a TextView holding the type value (2) and a check mark (3).
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LinearLayout cellLayout = (LinearLayout) v;
                TextView txtView = (TextView) cellLayout.getChildAt(1);
                String textValue = (String) ((TextView) cellLayout.getChildAt(2)).getText();
                ImageView imageview = (ImageView) cellLayout.getChildAt(0);
                View checkmark = cellLayout.getChildAt(3);

                // clearAllSelected empties selectedTypesList first, so the tapped cell's type is
                // then added and becomes the only selected type.
                clearAllSelected();

                if (selectedTypesList == null) selectedTypesList = new ArrayList<String>();
                
                if (selectedTypesList.contains(textValue)) {
                    selectedTypesList.remove(textValue);
                    txtView.setTextColor(Color.parseColor(offTextHex));
                    imageview.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    checkmark.setVisibility(View.INVISIBLE);
                    cellLayout.setBackgroundResource(R.drawable.choice_off);
                } else {
                    selectedTypesList.add(textValue);
                    txtView.setTypeface(null, Typeface.BOLD);
                    if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
                        txtView.setTextColor(Color.parseColor("#000000"));
                    } else {
                        txtView.setTextColor(getResources().getColor(R.color.textColorForStandardScreen));
                    }
                    imageview.setColorFilter(null);
                    cellLayout.setBackgroundResource(R.drawable.choice_on);
                }

                // Forces the grid to redraw, so the adapter can rebuild cells that scrolled or
                // were reset.
                gridView.invalidateViews();
            }
        });
    }

    /**
     * Applies the selected or unselected look to every attached cell according to whether its type
     * value is in selectedTypesList. It uses offTextHex and a bold label in the same way as the
     * tap handler.
     */
    public void sortGrid () {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            LinearLayout cellLayout = (LinearLayout) gridView.getChildAt(i);
            TextView txtView = (TextView) cellLayout.getChildAt(1);
            String textValue = (String) ((TextView) cellLayout.getChildAt(2)).getText();
            ImageView imageview = (ImageView) cellLayout.getChildAt(0);
            View checkmark = cellLayout.getChildAt(3);

            if (selectedTypesList == null) selectedTypesList = new ArrayList<String>();
            
            if (!selectedTypesList.contains(textValue)) {
                txtView.setTextColor(Color.parseColor(offTextHex));
                imageview.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                checkmark.setVisibility(View.INVISIBLE);
                cellLayout.setBackgroundResource(R.drawable.choice_off);
            } else {
                txtView.setTypeface(null, Typeface.BOLD);
                if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
                    txtView.setTextColor(Color.parseColor("#000000"));
                } else {
                    txtView.setTextColor(getResources().getColor(R.color.textColorForStandardScreen));
                }
                imageview.setColorFilter(null);
                cellLayout.setBackgroundResource(R.drawable.choice_on);
            }
        }
    }
    
    // Populate the spinner with cities
    private void populateCitySpinner() {
        
        // Rebuilds the list each time, so the current-location row appears once a location is
        // known.
        ArrayList<String> cityList = populateCityList();
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.mantic_simple_spinner_item, cityList);
        adapter.setDropDownViewResource(R.layout.mantic_simple_spinner_dropdown_item);
        citySpinner.setAdapter(adapter);
        
        int i = 0;
        for (String city : cityList) {
            // Substring match: for example, theCity "Paris, France" selects the row "Paris". If
            // nothing matches, the spinner keeps its default first row.
            if (theCity.indexOf(city) > -1) {
                citySpinner.setSelection(i);
                break;
            }
            i++;
        }
    }
    
    private ArrayList<String> populateCityList() {
        
        // Replaces the cityList field on each call. onLocationChanged checks this field for the
        // current-location label.
        cityList = new ArrayList<String>();
        // The label goes first, which is why go and the handlers subtract one from the spinner
        // position for city rows.
        if (currentLocation != null) {
            cityList.add(getString(R.string.label_Current_location));
            showingCurrentLocation = true;
        } else {
            showingCurrentLocation = false;
        }
        
        // Reads the active trip's data through AppController. If it returns null, cities keeps its
        // earlier value and only the optional current-location row is listed.
        JSONObject tripJSON = AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false);
        
        if (tripJSON != null) {
            cities = Utils.getArrayFromJSON(tripJSON, "cities");
            
            // Entries that are not JSON objects add no row, and entries without a name add an
            // empty row.
            for (int j = 0 ; j < cities.length(); j++) {
                JSONObject cityData = null;
                try {
                    cityData = cities.getJSONObject(j);
                } catch (JSONException e) {
                    // entries that are not objects are skipped
                }
                
                if (cityData != null) {
                    String name = Utils.getStringFromJSON(cityData, "name", "");
                    
                    cityList.add(name);
                }
            }
        }
        
        return cityList;
    }
    
    /**
     * Colours the labels from the current theme, with a tint colour on the radius display for one
     * brand and sub-brand pair. Another pair gets a lighter unselected text colour.
     */
    private void applyTheme() {
        if (theme != null) {
            cityLabel.setTextColor(theme.getTextColorForStandardScreen());
            radiusLabel.setTextColor(theme.getTextColorForStandardScreen());
            typesLabel.setTextColor(theme.getTextColorForStandardScreen());
            
            if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
                radiusDisplay.setTextColor(theme.getTextColorForStandardScreen());
            } else if (VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0) {
                radiusDisplay.setTextColor(theme.getAppTintColor());
                typesLabel.setTextColor(theme.getAppTintColor());
            } else {
                radiusDisplay.setTextColor(theme.getTextColorForStandardScreen());
            }
            
            typesLabel.setTextColor(theme.getTextColorForStandardScreen());
        }

        // offTextHex is read each time a cell is drawn as unselected, so this must happen before
        // the grid is tapped or restyled.
        if (VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 1) {
            offTextHex = "#aaaaaa";
        }

    }
    
    @Override
    public void onLocationChanged(Location location) {
        // Always stores the newest fix. go and the handlers read it when the current-location row
        // is selected.
        currentLocation = location;
        // Repopulates only the first time a fix arrives without the label present. Repopulating
        // also resets the selection to the theCity match.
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
    
    // Current seekbar listener for radius
    private SeekBar.OnSeekBarChangeListener seekbarListener = 
        new SeekBar.OnSeekBarChangeListener() {
        
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newRadius;
                
                // The slider runs from 0 to 10000. Values under 500 are raised, so progress 120
                // gives a radius of 500 while the thumb stays at 120.
                newRadius = progress;
                
                // Do we have a minimum radius?
                if (newRadius < 500) {
                    newRadius = 500;
                }
                
                radius = newRadius;
                
                writeRadiusDisplay();
            }
        
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        
    // Write the radius display using the user's preference for distance units.
    private void writeRadiusDisplay() {
        
        // At most one decimal and at least one integer digit, formatted for the device locale:
        // 4000 gives "4 km" or, with 4000 / 1609 = 2.486, "2.5 mi".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumIntegerDigits(1);
        
        // Any preference other than "metric" falls through to miles.
        if (VersionSettings.sharedInstance(getApplicationContext()).getPreferredDistanceUnits().equals("metric")) {
            radiusDisplay.setText(nf.format(radius / 1000.0) + " km");
        } else {
            radiusDisplay.setText(nf.format(radius / 1609.0) + " mi");
        }
    }
    
    // Map handling
    private final Handler mapHandler = new Handler() {    
    
        @Override
        public void handleMessage(Message msg) {
        
            // Code 6 shows the error string from the message bundle, 2 shows the can't-connect
            // alert, and 3 shows the no-results alert. Any other code opens the map.
            if (msg.what == 6) {
                stopProgress(TAG);
                Utils.displayErrorMessage(ActivityTravelGuideChoice2.this, msg.getData().getString("error"));
    
            } else if (msg.what == 2) {
                stopProgress(TAG);
                Utils.displayCantConnectMessage(ActivityTravelGuideChoice2.this);
            } else if (msg.what == 3) {
                stopProgress(TAG);
                String noResultsString = getString(R.string.alert_No_results);
                // For radii up to 8000 m, an extra sentence is appended to the no-results text.
                if (radius <= 8000) {
                    noResultsString += " " + getString(R.string.alert_no_places_2);
                }
                Utils.displayMessage(ActivityTravelGuideChoice2.this, getString(R.string.alert_title_Sorry), noResultsString);
            } else {
                // Starts the progress indicator again; onStop dismisses it once the map screen
                // hides this one.
                startProgress(TAG);
                
                Intent intent = new Intent(ActivityTravelGuideChoice2.this, ActivityTravelGuideMap.class);
                
                // Coordinates stay at 181 unless the current location or a city entry supplies
                // them. They are read from the spinner at this moment, not taken from the earlier
                // go call.
                double latitude = 181, longitude = 181;
                JSONObject location = null;
                
                int index = citySpinner.getSelectedItemPosition();
                // Row 0 is the current location only when showingCurrentLocation is true;
                // otherwise every row is a city at the same index.
                if (showingCurrentLocation && citySpinner.getSelectedItemPosition() == 0) {
                    // Current location
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                } else {
                    if (showingCurrentLocation) {
                        // Cities list
                        try {
                            // Subtracts one because the current-location row sits before the
                            // cities.
                            location = cities.getJSONObject(index - 1);
                        } catch (Exception e) {
                           e.printStackTrace();
                       }
                    } else {
                        // Cities list
                        try {
                            location = cities.getJSONObject(index);
                        } catch (Exception e) {
                           e.printStackTrace();
                       }
                    }
                }
                if (location != null) {
                    latitude = Utils.getDoubleFromJSON(location, "latitude", latitude);
                    longitude = Utils.getDoubleFromJSON(location, "longitude", longitude);
                }
                
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                
                // Larger radii get a wider zoom: 9000 gives 10, 5000 gives 11, 4000 (not above
                // 4000) gives 12, 1500 gives 13, and 500 gives 14.
                if (radius > 8000) {
                    intent.putExtra("zoom", (float)10.0);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 10");
                } else if (radius > 4000) {
                    intent.putExtra("zoom", (float)11.0);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 11");
                } else if (radius > 2000) {
                    intent.putExtra("zoom", (float)12.0);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 12");
                } else if (radius > 1000) {
                    intent.putExtra("zoom", (float)13.0);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 13");
                } else {
                    intent.putExtra("zoom", (float)14.0);
                    Utils.debug(TAG, "radius = " + radius + " zoom = 14");
                }
                // Request code 201 is also used by the list path.
                startActivityForResult(intent, 201);
            }
        }
    };
    
    // List handling
    private final Handler listHandler = new Handler() {    
    
        @Override
        public void handleMessage(Message msg) {
        
            // Uses the same result codes and coordinate lookup as mapHandler, but opens the list
            // screen and passes no zoom.
            if (msg.what == 6) {
                stopProgress(TAG);
                Utils.displayErrorMessage(ActivityTravelGuideChoice2.this, msg.getData().getString("error"));
    
            } else if (msg.what == 2) {
                stopProgress(TAG);
                Utils.displayCantConnectMessage(ActivityTravelGuideChoice2.this);
            } else if (msg.what == 3) {
                stopProgress(TAG);
                String noResultsString = getString(R.string.alert_No_results);
                if (radius <= 8000) {
                    noResultsString += " " + getString(R.string.alert_no_places_2);
                }
                Utils.displayMessage(ActivityTravelGuideChoice2.this, getString(R.string.alert_title_Sorry), noResultsString);
            } else {
                // Like the map path, this restarts the progress indicator before launching the
                // list screen.
                startProgress(TAG);
                
                Intent intent = new Intent(ActivityTravelGuideChoice2.this, ActivityTravelGuideList.class);
                double latitude = 181, longitude = 181;
                JSONObject location = null;
                
                int index = citySpinner.getSelectedItemPosition();
                if (showingCurrentLocation && citySpinner.getSelectedItemPosition() == 0) {
                    // Current location
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                } else {
                    if (showingCurrentLocation) {
                        // Cities list
                        try {
                            location = cities.getJSONObject(index - 1);
                        } catch (Exception e) {
                           e.printStackTrace();
                       }
                    } else {
                        // Cities list
                        try {
                            location = cities.getJSONObject(index);
                        } catch (Exception e) {
                           e.printStackTrace();
                       }
                    }
                }
                
                if (location != null) {
                    latitude = Utils.getDoubleFromJSON(location, "latitude", latitude);
                    longitude = Utils.getDoubleFromJSON(location, "longitude", longitude);
                }
                
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                
                // Passes only latitude and longitude.
                startActivityForResult(intent, 201);
            }
        }
    };
    
    /**
     * Shared entry point for both buttons. It resolves coordinates from the spinner and starts the
     * place search, whose result reaches the given handler.
     */
    private void go(Handler handler) {
        
        // Start the progress view.
        startProgress(TAG);
        
        // When no coordinates are found, 181 is passed to the fetcher unchanged.
        double latitude = 181, longitude = 181;
        // Are we dealing with a specific city or the current location?
        int index = citySpinner.getSelectedItemPosition();
        JSONObject location = null;
        // The current-location branch depends on currentLocation holding a fix whenever
        // showingCurrentLocation is true.
        if (showingCurrentLocation && citySpinner.getSelectedItemPosition() == 0) {
            // Current location
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
        } else {
            if (showingCurrentLocation) {
                // Cities list
                try {
                    location = cities.getJSONObject(index - 1);
                } catch (Exception e) {
                   e.printStackTrace();
               }
            } else {
                // Cities list
                try {
                    location = cities.getJSONObject(index);
                } catch (Exception e) {
                   e.printStackTrace();
               }
            }
        }
        if (location != null) {
            latitude = Utils.getDoubleFromJSON(location, "latitude", latitude);
            longitude = Utils.getDoubleFromJSON(location, "longitude", longitude);
        }
        
        // At least one type must be chosen. Otherwise the user gets an instruction, the progress
        // indicator is closed and no search starts.
        if (selectedTypesList == null || selectedTypesList.isEmpty()) {
            Utils.displayQuickMessage(ActivityTravelGuideChoice2.this, AppStrings.getStringResourceByName("instruction_Select_applicable", getApplicationContext()));
            stopProgress(TAG);
        } else {
            
            // The search uses the radius in metres and the selected type values, and reports back
            // only through the handler.
            GoogleDataProviderFetchPlacesNearCoordinate goog = 
                new GoogleDataProviderFetchPlacesNearCoordinate(latitude, longitude, radius, selectedTypesList, handler);
            
            goog.start();
        }
    }
    
    /**
     * Never returns null, but when types are selected it returns the live list rather than a copy.
     */
    public ArrayList<String> getSelectedTypesList() {
        if (selectedTypesList != null) {
            return selectedTypesList;
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * The standard-screen text colour from resources, ignoring the theme applied in applyTheme.
     */
    public int getTextColor() {
        return getResources().getColor(R.color.textColorForStandardScreen);
    }
}
