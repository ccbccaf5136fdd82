/*
 * Shows one level of a nested category tree as a themed, sectioned list. The level's JSON arrives
 * through the AppController temp-JSON store under the key in the "jsonKey" extra, and the "catKey"
 * extra names the array to read from it. onCreate loads that data, then findElements,
 * configureElements and populateList build the rows, and the click listener acts on them. Tapping
 * a category with a "desc" opens a generated HTML page. Tapping one without a "desc" hands that
 * category's JSON to a new instance of this same screen, one level deeper.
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

public class ActivityAgencyGuide2 extends ManticActivity {
	private static final String TAG = "ActivityAgencyGuide2";
	private String code;
	private JSONObject json;
	private ManticListViewWithSections listView;
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Name of the array read from the handed-in JSON; stays "subCategories" unless the "catKey"
	 * extra overrides it.
	 */
	private String catKey = "subCategories";
	/**
	 * Array key handed to child screens; it becomes "categories4" once this level already reads
	 * categories3 or categories4, so successive levels read subCategories, categories3,
	 * categories4, categories4 and so on.
	 */
	private String subCatKey = "categories3";
    /**
     * Its entries must line up one-to-one with the first rows of list, because the click handler
     * indexes it by list position.
     */
    JSONArray categories;
    JSONArray usefulNumbers;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.title_Travel_advice);
		// A trip in progress gets the current theme; otherwise the intro theme is used.
		if (AppController.sharedInstance().isInTrip()) {
			theme = VersionTheme.currentTheme(getApplicationContext());
		} else {
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		}
		setContentView(R.layout.activity_agencyguide2);
		instantiateNavElements();
		String k = getIntent().getStringExtra("catKey");
		// Decided before subCatKey, because subCatKey is derived from the final catKey.
		if (k != null) catKey = k;
		// This level reads categories3 or categories4, so its children must read categories4.
		if (catKey.equals("categories3") || catKey.equals("categories4")) subCatKey = "categories4";
		code = getIntent().getStringExtra("code");
		String msg = getIntent().getStringExtra("msg");
		if (msg != null) Utils.displayMessage(this, null, msg);
		String jsonKey = getIntent().getStringExtra("jsonKey");
		// The entry is removed right after it is read, so each key serves one screen. A missing
		// key leaves json null, and the list is then built empty.
		json = AppController.sharedInstance().getTempJSON(jsonKey);
		AppController.sharedInstance().removeTempJSON(jsonKey);
		if (json!=null) {
			String category = Utils.getStringFromJSON(json, "category", null);
			// The parent category's name becomes the screen title.
			if (category!=null) mTitle = category;
			categories	  = Utils.getArrayFromJSON(json, catKey);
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
		// The list field is rebuilt here and is the same list the click listener indexes by
		// position.
		list = populateList();
		ManticAdapter adapter = new ManticAdapter(getApplicationContext(), list, R.layout.listrow_oneline_secondary,
																new String[] {"titleText", "sectionHeader"},
																new int[] { R.id.titleText, R.id.sectionHeader }, this, theme);
		adapter.setTableStyle(2);
		listView.setAdapter(adapter);
		// Header style 1 is used only when the theme supplies a background image for standard
		// screens.
		if (theme.getBackgroundImageNameForStandardScreen() != null) adapter.setHeaderStyle(1);
		listView.setOnItemClickListener(listViewListener);
	}

	private void applyTheme() {
		@SuppressWarnings("unused")
		VersionTheme theme = this.theme;
	}
	
	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps straight into list, which populateList filled with categories
			// first and useful numbers after.
			HashMap<String, String> item = list.get(position);
			if (item!=null) {
				String type = item.get("type");
				String title = item.get("titleText");
				String detail = item.get("detailText");
				// Rows missing a type or a title, such as a category with no "category" name, are
				// ignored.
				if ( (type!=null) && (title!=null) ) {
					if (type.equals("telephone")) {
						// The stored number is cleaned before it is prefixed with "tel:". The
						// dialer only shows the number and does not place the call.
						String uri = "tel:" + Utils.cleanMobileNumber(detail);
						try {
							Uri callUri = Uri.parse(uri);
							Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
							startActivity(callIntent);
						} catch (Exception ex) {
							// Any failure to start the dialer is reported in an alert instead of
							// crashing the screen.
							Utils.displayMessage(ActivityAgencyGuide2.this, getString(R.string.alert_title_Sorry), "Your device is unable to make calls");
						}
					} else if (type.equals("category")) {
						JSONObject json = null;
						try {
							// Reusing the list position as the array index works only while
							// category rows fill positions 0 to length-1 in array order.
							json = categories.getJSONObject(position);
						} catch (JSONException e) {}
						if (json!=null) {
							String category = Utils.getStringFromJSON(json, "category", "");
							String desc = Utils.getStringFromJSON(json, "desc", null);
							// check if there is any desc attached
							if (desc!=null) {
								Intent intent = new Intent(ActivityAgencyGuide2.this, ActivityHTML.class);
								String opHours = Utils.getStringFromJSON(json, "openHours", null);
								String phoneNo = Utils.getStringFromJSON(json, "telephone", null);
								String mainImage = Utils.getStringFromJSON(json, "mainImage", null);
								// Missing image sizes default to -1 before they are passed to the
								// page builder.
								int h = Utils.getIntFromJSON(json, "mainImageHeight", -1);
								int w = Utils.getIntFromJSON(json, "mainImageWidth", -1);							
								String html = Utils.buildAirportHTMLPage(ActivityAgencyGuide2.this, theme, category, desc, opHours, phoneNo, mainImage, h, w);
								intent.putExtra("html", html);
								intent.putExtra("title", mTitle);
								startActivityForResult(intent, 201);
							} else {
								Intent intent = new Intent(ActivityAgencyGuide2.this, ActivityAgencyGuide2.class);
								// Builds a random key, e.g. 0.4821337 × 1E07 rounds to 4821337,
								// giving "4821337".
								String key = "" + Math.round(Math.random() * 1E07);
								intent.putExtra("catKey", subCatKey);
								intent.putExtra("jsonKey", key);
								intent.putExtra("title", mTitle);
								// Stored before the child starts, so the child's onCreate can find
								// it and then remove it.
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
		
		// Category rows go first so their positions match categories indexes.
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
					// Only the first row of a section carries header text. Later rows get an empty
					// string, so no header repeats.
					if (i==0) item.put("sectionHeader", getString(R.string.title_Sections));
					else item.put("sectionHeader", "");	
					item.put("image", "none");
					item.put("type", "category");
					aList.add(item);
				}
			}
		}
		
		// Number rows are appended after all category rows, which keeps category positions aligned
		// with the array.
		if ((usefulNumbers != null) && (usefulNumbers.length()>0)) {
			for (int i=0; i< usefulNumbers.length(); i++) {
				JSONObject json = null;
				try {
					json = usefulNumbers.getJSONObject(i);
				} catch (JSONException e) {}
				if (json!=null) {
					String phone = Utils.getStringFromJSON(json, "phone", null);
					HashMap<String,String> item = new HashMap<String,String>();
					item.put("titleText", phone);
					// The phone is stored as detailText too, because the click handler dials
					// detailText.
					item.put("detailText", phone);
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
