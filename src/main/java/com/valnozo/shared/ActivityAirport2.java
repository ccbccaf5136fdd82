/*
 * Shows one nested level of the airport guide's categories as a one-line list. It reads the JSON
 * that its caller placed in the temp-JSON store and the array named by the "catKey" extra. Each
 * tap either opens an HTML page for a category with a "desc" or starts another instance of this
 * activity one level deeper. subCatKey carries the next array name down the chain.
 */
package com.valnozo.shared;

import android.content.Intent;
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

public class ActivityAirport2 extends ManticActivity {
	private static final String TAG = "ActivityAirport2";
	private ManticListViewWithSections listView;
	private ArrayList<HashMap<String, String>> list;
	private JSONObject json;
	JSONArray categories;
    /**
     * Array read at this level; stays "subCategories" unless the intent's "catKey" overrides it.
     */
    private String catKey = "subCategories";
    /**
     * Key passed to child levels; it becomes "categories4" once this level reads categories3 or
     * categories4, so deeper levels keep reading categories4.
     */
    private String subCatKey = "categories3";
    private String categoryTitle = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getString(R.string.title_Airport_guide);
		theme = VersionTheme.currentTheme(getApplicationContext());
		// Reuses the top-level airport layout, which holds the same listView id.
		setContentView(R.layout.activity_airport1);
		instantiateNavElements();
		String k = getIntent().getStringExtra("catKey");
		if (k != null) catKey = k;
		// Evaluated only after catKey has taken its final value.
		if (catKey.equals("categories3") || catKey.equals("categories4")) subCatKey = "categories4";
		String jsonKey = getIntent().getStringExtra("jsonKey");
		// Reads and immediately removes the entry, so each key is consumed by one screen. A
		// missing key leaves json null and the list empty.
		json = AppController.sharedInstance().getTempJSON(jsonKey);
		AppController.sharedInstance().removeTempJSON(jsonKey);
		if (json!=null) {
			// Only the array named by catKey is shown.
			categories	  = Utils.getArrayFromJSON(json, catKey);
			String category = Utils.getStringFromJSON(json, "category", null);
			if (category != null) categoryTitle = category;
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
		// Rebuilds the list that the click listener indexes by position.
		list = populateList();
		ManticAdapter adapter = new ManticAdapter(getApplicationContext(), list, R.layout.listrow_oneline_secondary,
																new String[] {"titleText", "sectionHeader"},
																new int[] { R.id.titleText, R.id.sectionHeader }, this, theme);
		adapter.setTableStyle(2);
		// Header style 1 applies only when the theme has a background image for standard screens.
		if (theme.getBackgroundImageNameForStandardScreen() != null) adapter.setHeaderStyle(1);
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
			// No type check is needed, because every row populateList adds is a category.
			HashMap<String, String> item = list.get(position);
			if (item!=null) {
				JSONObject json = null;
				try {
					// The row position is used directly as the categories index, matching the
					// order in which populateList added rows.
					json = categories.getJSONObject(position);
				} catch (JSONException e) {}
				if (json!=null) {
					String category = Utils.getStringFromJSON(json, "category", "");
					String desc = Utils.getStringFromJSON(json, "desc", null);
					// check if there is any desc attached
					if (desc!=null) {
						Intent intent = new Intent(ActivityAirport2.this, ActivityHTML.class);
						String opHours = Utils.getStringFromJSON(json, "openHours", null);
						String phoneNo = Utils.getStringFromJSON(json, "telephone", null);
						String mainImage = Utils.getStringFromJSON(json, "mainImage", null);
						int h = Utils.getIntFromJSON(json, "mainImageHeight", -1);
						// Missing image sizes default to -1.
						int w = Utils.getIntFromJSON(json, "mainImageWidth", -1);							
						String html = Utils.buildAirportHTMLPage(ActivityAirport2.this, theme, category, desc, opHours, phoneNo, mainImage, h, w);
						intent.putExtra("html", html);
						intent.putExtra("title", mTitle);
						startActivityForResult(intent, 201);
					} else {
						Intent intent = new Intent(ActivityAirport2.this, ActivityAirport2.class);
						// a recursive call
						intent.putExtra("catKey", subCatKey);
						// Random numeric key, e.g. 0.2500001 × 1E07 rounds to 2500001.
						String key = "" + Math.round(Math.random() * 1E07);
						intent.putExtra("jsonKey", key);
						// Stored before the child starts, so its onCreate can retrieve the entry
						// and then remove it.
						AppController.sharedInstance().setTempJSON(key, json);
						startActivityForResult(intent, 201);
					}
				}
			}
		}
	};
	
	private ArrayList<HashMap<String, String>> populateList() {
		ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
		
		// Null or empty arrays produce an empty list.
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
					// Only the first row carries the section header; later rows get an empty
					// string.
					if (i==0) item.put("sectionHeader", getString(R.string.title_Sections));
					else item.put("sectionHeader", "");	
					item.put("image", "none");
					aList.add(item);
				}
			}
		}
		
		return aList;
	}
}
