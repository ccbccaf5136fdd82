/*
 * Lists the trips, airport guides and agency guides saved for offline use in one sectioned list,
 * and opens the matching detail screen for a tapped row. onCreate loads the three source lists
 * from the shared offline dictionary, then populateList flattens them into row maps keyed for the
 * adapter, tagging each row with its source list and index. The click listener uses that tag to
 * fetch the source entry and read its JSON file. It stores the JSON in the controller under a
 * random key and passes only the key to the next activity. The in-trip flag is cleared on create
 * and restart and set just before a detail screen is launched.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityOfflineTripList extends ManticActivity {

	private static final String TAG = "ActivityOfflineTripList";
	
	private ManticListViewWithSections listView;

	/**
	 * Rows given to the adapter; a row's position here equals the listener's position argument,
	 * and its "type" and "which" values point back into trips, airports or agencies.
	 */
	private ArrayList<HashMap<String, String>> list;

	/**
	 * These stay null when the offline dictionary is missing, which populateList treats as no
	 * entries.
	 */
	private ArrayList<HashMap<String, String>> trips;
	private ArrayList<HashMap<String, String>> airports;
	private ArrayList<HashMap<String, String>> agencies;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.settings_Offline_mode);

		// Always the intro theme here, whatever the in-trip flag says.
		theme = VersionTheme.currentIntroTheme(getApplicationContext());

		setContentView(R.layout.activity_offline_triplist);
		instantiateNavElements();  // this should be called straight after setContentView

		OfflineDictionary offlineDictionary = AppController.sharedInstance().sharedOfflineDictionary(this);
		
		if (offlineDictionary != null) {
			trips = offlineDictionary.trips();
			airports = offlineDictionary.airports();
			agencies = offlineDictionary.agencies();
		}
		
		findElements();
		configureElements(false);
		applyTheme();
		
		// Marks the app as outside a trip while this list shows; onRestart repeats it after a
		// detail screen returns, because the click handler sets the flag to true.
		AppController.sharedInstance().setInTrip(false);

	}
	
    @Override
    protected void onStop() {
        super.onStop();
        
        if (progressIndicator != null) stopProgress(TAG);
 
    }

    @Override
    protected void onRestart() {
        super.onRestart();
       
		AppController.sharedInstance().setInTrip(false);
        
    }

	@Override
	protected void findElements() {
		
		listView = (ManticListViewWithSections) findViewById(R.id.listView);
		
		super.findElements();
	}

	@Override
	protected void configureElements(boolean postSlideup) {		
		super.configureElements(postSlideup);
		
		// configureElements needs theme already set; onCreate assigns it before calling.
		listView.setDividerColor(theme.getSeparatorColor());
		listView.setTheme(theme, true);
		
		// The listener indexes this same list, so it must be the one handed to the adapter.
		list = populateList();

		// The key and id arrays are parallel: each row key fills the view at the same index, e.g.
		// "commentText" fills R.id.detailText and "sectionHeader" fills R.id.sectionHeader.
		ManticAdapterWithImage listAdapter = new ManticAdapterWithImage(this.getApplicationContext(), list, R.layout.listrow_offline, new String[] { "image", "titleText", "dateText", "commentText", "sectionHeader" }, new int[] { R.id.iconView, R.id.titleText, R.id.dateText, R.id.detailText, R.id.sectionHeader }, this, theme);

		// A background image switches the adapter to header style 1; otherwise its default style
		// stays.
		if (theme.getBackgroundImageNameForStandardScreen() != null) {
			listAdapter.setHeaderStyle(1);
		}

		listAdapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		listView.setAdapter(listAdapter);
		
		listView.setSelector(R.drawable.fancy_selector);
		listView.setOnItemClickListener(listViewListener);
		
	}
	
	//-----------------------------------------
	// List Row Listener
	//-----------------------------------------

	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// position indexes list directly, as no extra rows are added ahead of it here.
			HashMap<String, String> item = list.get(position);

			if (item != null) {

				String type = item.get("type");
				String which = item.get("which");

				if (type != null && which != null) {

					try {

						// which was written by populateList as the entry's index within its group;
						// a non-numeric value ends in the catch below.
						int pos = Integer.valueOf(which);

						if (type.equals("trips")) {

							// get throws on an index outside the list, so trips must still be the
							// list populateList read.
							HashMap<String, String> trip = trips.get(pos);

							if (trip != null) {

								String fileName = trip.get("fileName");

								if (fileName != null) {

									// A null at any step (entry, file name or parsed JSON) drops
									// the tap with nothing shown.
									JSONObject json = Utils.getJSONFromFile(fileName, "json", null, ActivityOfflineTripList.this, true);

									if (json != null) {

										// The key is a random whole number from 0 to 10,000,000 as
										// text, e.g. a random 0.4 gives 4000000.0, rounded to
										// "4000000".
										String tempJsonKey = "" + Math.round((Math.random() * 10000000));
										AppController.sharedInstance().setTempJSON(tempJsonKey, json);

										Intent myIntent = new Intent(ActivityOfflineTripList.this, ActivityTimeline.class);
										myIntent.putExtra("jsonKey", tempJsonKey);
										// Set before starting so the opened screen sees the
										// in-trip state; ActivityNotification, for one, chooses
										// its theme from this flag.
										AppController.sharedInstance().setInTrip(true);
										startActivityForResult(myIntent, 201);

									}

								}

							}

						} else if (type.equals("airports")) {

							// Same load-and-hand-off steps as for trips, opening the airport guide
							// screen instead.
							HashMap<String, String> airport = airports.get(pos);

							if (airport != null) {

								String fileName = airport.get("fileName");

								if (fileName != null) {

									JSONObject json = Utils.getJSONFromFile(fileName, "json", null, ActivityOfflineTripList.this, true);

									if (json != null) {

										String tempJsonKey = "" + Math.round((Math.random() * 10000000));
										AppController.sharedInstance().setTempJSON(tempJsonKey, json);

										Intent myIntent = new Intent(ActivityOfflineTripList.this, ActivityAirport1.class);
										myIntent.putExtra("jsonKey", tempJsonKey);
										AppController.sharedInstance().setInTrip(true);
										startActivityForResult(myIntent, 201);

									}

								}

							}

						} else if (type.equals("agencies")) {

							// Same steps again for agencies, opening the agency guide screen.
							HashMap<String, String> agency = agencies.get(pos);

							if (agency != null) {

								String fileName = agency.get("fileName");

								if (fileName != null) {

									JSONObject json = Utils.getJSONFromFile(fileName, "json", null, ActivityOfflineTripList.this, true);

									if (json != null) {

										String tempJsonKey = "" + Math.round((Math.random() * 10000000));
										AppController.sharedInstance().setTempJSON(tempJsonKey, json);

										Intent myIntent = new Intent(ActivityOfflineTripList.this, ActivityAgencyGuide1.class);
										myIntent.putExtra("jsonKey", tempJsonKey);
										AppController.sharedInstance().setInTrip(true);
										startActivityForResult(myIntent, 201);

									}

								}

							}

						}

					} catch (NumberFormatException e) {
						// The tap is dropped after the stack trace is printed.
						e.printStackTrace();
					}

				}

			}

		}

	};
	
	//-----------------------------------------
	// Populate list
	//-----------------------------------------
	
	private ArrayList<HashMap<String, String>> populateList() {

		// Rows go in a fixed order: all trips, then airports, then agencies, each group counting
		// its own index from 0.
		ArrayList<HashMap<String, String>> thisList = new ArrayList<>();

		if (trips != null && !trips.isEmpty()) {
			int i = 0;
			for (HashMap<String, String> trip : trips) {

				HashMap<String, String> listItem = new HashMap<>();

				String sectionHeader = "";

				// Only a group's first row carries header text; later rows get "", e.g. two trips
				// give headers "Trips" then "".
				if (i == 0) {
					sectionHeader = "Trips";
				}

				listItem.put("sectionHeader", sectionHeader);
				listItem.put("titleText", trip.get("name"));
				listItem.put("dateText", trip.get("displayDate"));
				listItem.put("commentText", trip.get("comment"));
				// The entry's image name goes after a fixed prefix; a missing name becomes the
				// text "null" after it, by string concatenation.
				listItem.put("image", "get__f_t_" + trip.get("image"));
				listItem.put("type", "trips");
				listItem.put("which", "" + i);

				thisList.add(listItem);
				i++;
			}
		}

		if (airports != null && !airports.isEmpty()) {
			int i = 0;
			for (HashMap<String, String> airport : airports) {

				HashMap<String, String> listItem = new HashMap<>();

				String sectionHeader = "";

				if (i == 0) {
					sectionHeader = "Airports";
				}

				listItem.put("sectionHeader", sectionHeader);
				listItem.put("titleText", airport.get("name"));
				// Airport and agency rows show a fixed "Guide to" line in place of a date.
				listItem.put("dateText", "Guide to");
				listItem.put("commentText", airport.get("direction"));
				listItem.put("image", "get__f_t_" + airport.get("image"));
				listItem.put("type", "airports");
				listItem.put("which", "" + i);

				thisList.add(listItem);
				i++;
			}
		}


		if (agencies != null && !agencies.isEmpty()) {
			int i = 0;
			for (HashMap<String, String> agency : agencies) {

				HashMap<String, String> listItem = new HashMap<>();

				String sectionHeader = "";

				if (i == 0) {
					sectionHeader = "Agency guides";
				}

				listItem.put("sectionHeader", sectionHeader);
				listItem.put("titleText", agency.get("name"));
				listItem.put("dateText", "Guide to");
				listItem.put("commentText", agency.get("comment"));
				// Agency images use a longer prefix than trips and airports.
				listItem.put("image", "get__f_t_t_" + agency.get("image"));
				listItem.put("type", "agencies");
				listItem.put("which", "" + i);

				thisList.add(listItem);
				i++;
			}
		}
		
		return thisList;
	}
	

	//-----------------------------------------
	// Options Menu
	//-----------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_offline, menu);

		if (theme != null) {
			if (theme.isAppInApp()) {
				// Only app-in-app themes tint the first menu item's icon, with the nav bar title
				// colour.
				menu.getItem(0).getIcon().setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
			}
		}

		restoreActionBar();

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_settings) {

			Intent myIntent = new Intent(this, ActivitySettings.class);
			// Uses the same request code 201 as the detail screens opened from rows.
			startActivityForResult(myIntent, 201);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}
	
	//----------------------------------------
	// Theme
	//----------------------------------------
	
	private void applyTheme() {
		
	}

}
