/*
 * Shows the top level of an airport terminal guide: its categories followed by useful phone
 * numbers. The guide JSON comes from the temp-JSON store when the app is offline, or otherwise
 * from AppController.airportJSON for the terminal and direction in the intent. Its "terminalGuide"
 * object supplies the title, the category array and the number array. populateList turns these
 * into rows that the image adapter renders. Tapping a number opens the dialer. Tapping a category
 * shows its HTML page if it has a "desc", or otherwise opens ActivityAirport2 one level down.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAirport1 extends ManticActivity {
	private static final String TAG = "ActivityAirport1";
	/**
	 * Defaults to -1 when the intent carries no "terminalId".
	 */
	private long terminalId = -1;
	private String direction = null;
	private ManticListViewWithSections listView;
	private ArrayList<HashMap<String, String>> list;
	private JSONObject json;
	/**
	 * Its entries must line up with the first rows of list, because clicks index it by list
	 * position.
	 */
	JSONArray categories;
    JSONArray usefulNumbers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getString(R.string.title_Airport_guide);
		theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_airport1);
		instantiateNavElements();
		direction = getIntent().getStringExtra("direction");
		terminalId = getIntent().getLongExtra("terminalId", -1);
		String msg = getIntent().getStringExtra("msg");
		if (msg != null) Utils.displayMessage(this, null, msg);
		// Offline, the guide is taken from the temp-JSON store and removed once read, and only
		// when a key was supplied. Online, it is looked up by terminal and direction.
		if (AppController.sharedInstance().offlineMode()) {
			String jsonKey = getIntent().getStringExtra("jsonKey");
		    if (jsonKey!=null) {
			      json = AppController.sharedInstance().getTempJSON(jsonKey);
			      AppController.sharedInstance().removeTempJSON(jsonKey);
		    }
		} else {
			json = AppController.sharedInstance().airportJSON(terminalId, direction, false);
		}
		if (json!=null) {
			// All screen data sits under "terminalGuide"; if that object is absent, the title
			// keeps its default and both arrays stay null, giving an empty list.
			JSONObject json1 = Utils.getObjectFromJSON(json, "terminalGuide");
			if (json1 != null) {
				String foo = Utils.getStringFromJSON(json1, "name", null);
				if (foo != null) mTitle = foo;
				categories	  = Utils.getArrayFromJSON(json1, "categories");
				usefulNumbers = Utils.getArrayFromJSON(json1, "usefulNumbers");
			}
		}
		findElements();
		configureElements(false);
		applyTheme();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only stops the progress indicator if one was created.
		if (progressIndicator != null) stopProgress(TAG);
	}

	@Override protected void findElements() {
		// Must run before configureElements, which dereferences listView.
		listView = (ManticListViewWithSections) findViewById(R.id.listView);
		super.findElements();
	}
	@Override protected void configureElements(boolean fromOrientationChange) {
		super.configureElements(fromOrientationChange);
		listView.setDividerColor (theme.getSeparatorColorSecondary());
		listView.setTheme(theme, true);
		list = populateList();
		// Four row fields are bound to views in order: icon, title, detail and section header.
		ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), list, R.layout.listrow_icon_two_line_secondary,
				new String[] {"image", "titleText", "detailText", "sectionHeader" }, 
				new int[] { R.id.iconView, R.id.titleText, R.id.detailText, R.id.sectionHeader }, this, theme);
		if (theme.getBackgroundImageNameForStandardScreen() != null) adapter.setHeaderStyle(1);
		adapter.setTableStyle(2);
		adapter.setIconTintColor(2);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listViewListener);
	}

	private void applyTheme() {
		@SuppressWarnings("unused")
		VersionTheme theme = this.theme;
	}
	
	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes list, where category rows come first and phone rows follow.
			HashMap<String, String> item = list.get(position);
			if (item!=null) {
				String type = item.get("type");
				String title = item.get("titleText");
				String detail = item.get("detailText");
				// Rows without a type or a title do nothing when tapped.
				if ( (type!=null) && (title!=null) ) {
					if (type.equals("telephone")) {
						// Dials the cleaned "phone" value stored in detailText, not the displayed
						// "name".
						String uri = "tel:" + Utils.cleanMobileNumber(detail);
						try {
							Uri callUri = Uri.parse(uri);
							Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
							startActivity(callIntent);
						} catch (Exception ex) {
							// Any failure to launch the dialer is shown as an alert.
							Utils.displayMessage(ActivityAirport1.this, getString(R.string.alert_title_Sorry), "Your device is unable to make calls");
						}
					} else if (type.equals("category")) {
						JSONObject json = null;
						try {
							// The list position is used as the categories index, which holds only
							// while category rows occupy the first positions in array order.
							json = categories.getJSONObject(position);
						} catch (JSONException e) {}
						if (json!=null) {
							String category = Utils.getStringFromJSON(json, "category", "");
							String desc = Utils.getStringFromJSON(json, "desc", null);
							// check if there is any desc attached
							if (desc!=null) {
								Intent intent = new Intent(ActivityAirport1.this, ActivityHTML.class);
								String opHours = Utils.getStringFromJSON(json, "openHours", null);
								String phoneNo = Utils.getStringFromJSON(json, "telephone", null);
								String mainImage = Utils.getStringFromJSON(json, "mainImage", null);
								// Missing image sizes default to -1.
								int h = Utils.getIntFromJSON(json, "mainImageHeight", -1);
								int w = Utils.getIntFromJSON(json, "mainImageWidth", -1);							
								String html = Utils.buildAirportHTMLPage(ActivityAirport1.this, theme, category, desc, opHours, phoneNo, mainImage, h, w);
								intent.putExtra("html", html);
								intent.putExtra("title", mTitle);
								startActivityForResult(intent, 201);
							} else {
								Intent intent = new Intent(ActivityAirport1.this, ActivityAirport2.class);
								// Random numeric key, e.g. 0.0731904 × 1E07 rounds to 731904,
								// giving "731904".
								String key = "" + Math.round(Math.random() * 1E07);
								// The next level always starts from the "subCategories" array of
								// the tapped category.
								intent.putExtra("catKey", "subCategories");
								intent.putExtra("jsonKey", key);
								// Stored before the activity starts, so ActivityAirport2 can read
								// it and remove it in onCreate.
								AppController.sharedInstance().setTempJSON(key, json);
								startActivityForResult(intent, 201);
							}
						}
					}
				}
			}
		}
	};
	
	private ArrayList<HashMap<String, String>> populateList() {
		ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
		
		// Categories are listed first so their positions equal their array indexes.
		if ((categories!=null) && (categories.length()>0)) {
			for (int i=0; i< categories.length(); i++) {
				JSONObject json = null;
				try {
					json = categories.getJSONObject(i);
				} catch (JSONException e) {}
				if (json!=null) {
					String category = Utils.getStringFromJSON(json, "category", null);
					HashMap<String,String> item = new HashMap<String,String>();
					item.put("titleText", category);
					// An empty detail keeps the two-line row layout consistent with phone rows.
					item.put("detailText", "");
					// Only the first row of each section shows header text.
					if (i==0) item.put("sectionHeader", getString(R.string.title_Sections));
					else item.put("sectionHeader", "");	
					item.put("image", "none");
					item.put("type", "category");
					aList.add(item);
				}
			}
		}
		
		if ((usefulNumbers != null) && (usefulNumbers.length()>0)) {
			for (int i=0; i< usefulNumbers.length(); i++) {
				JSONObject json = null;
				try {
					json = usefulNumbers.getJSONObject(i);
				} catch (JSONException e) {}
				if (json!=null) {
					// A number without "name" or "phone" gets an empty string instead of null, so
					// the row is still built.
					String desc = Utils.getStringFromJSON(json, "name", "");
					String detail = Utils.getStringFromJSON(json, "phone", "");
					HashMap<String,String> item = new HashMap<String,String>();
					item.put("titleText", desc);
					item.put("detailText", detail);
					if (i==0) item.put("sectionHeader", getString(R.string.title_Useful_numbers));
					else item.put("sectionHeader", "");	
					item.put("image", "icon_phone");
					item.put("type", "telephone");
					aList.add(item);
				}
			}
		}
		
		return aList;
	}
}
