/*
 * First step of adding an itinerary item: the user picks a country from an autocomplete list built
 * from the country JSON held by AppController. onCreate reads the trip context from the intent and
 * loads the countries, then builds the views. configureElements wires the field so that any edit
 * clears the pick and hides Next, while a dropdown pick maps the field text back to a country
 * object. Next forwards the trip context plus that country's id, name and code to
 * ActivityAddAnOther_1. When isDestination is set, the same screen picks the destination country
 * instead.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddAnOther_0 extends ManticActivity {
	private final static String TAG = "ActivityAddAnOther0";
	
	/**
	 * Trip context read from the launching intent in onCreate and passed on unchanged by Next;
	 * isDestination also switches the instruction text.
	 */
	boolean isEditNotAdd = false;
	boolean isFirstGo = true;
	long tripId = -1;
	String tripName = null;
	String type = null;
	boolean isDestination = false;

	private LinearLayout mainLayout;
	
	
	private TextView instructionLabel;
	private Button nextButton;
	private AutoCompleteTextView countryField;

	
	/**
	 * Dropdown display strings, rebuilt by populateCountryList; an entry may carry alternative
	 * names after the country name.
	 */
	ArrayList<String> countryList;
	/**
	 * Raw country objects from AppController; selectCountry maps the field text back to one of
	 * these, so they must stay the list the dropdown was built from.
	 */
	JSONArray countries;
	/**
	 * Country matched from the last dropdown pick, or null once the text has been edited since;
	 * Next reads its id, name and code.
	 */
	JSONObject selectedCountry;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// In-trip screens use the current trip theme, otherwise the intro theme; applyTheme reads
		// it once the views exist.
		if (AppController.sharedInstance().isInTrip()) {
			theme = VersionTheme.currentTheme(getApplicationContext()); 		
		}
		else {
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		}
		
		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		isFirstGo = getIntent().getBooleanExtra("isFirstGo", true);
		tripId = getIntent().getLongExtra("tripId", -1);
		tripName = getIntent().getStringExtra("tripName");
		type = getIntent().getStringExtra("type");
		isDestination = getIntent().getBooleanExtra("isDestination", false);
		
		mTitle = getString(R.string.word_Add) + " " + AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());

		// Loaded before configureElements, because populateCountrySpinner builds the adapter from
		// these countries.
		countries = AppController.sharedInstance().countries();
		
		setContentView(R.layout.activity_add_another_0);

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
		countryField = (AutoCompleteTextView)findViewById(R.id.countryField);
		nextButton = (Button)findViewById(R.id.nextButton);
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean isNewConfig) {
		super.configureElements(isNewConfig);
		
		// Next stays hidden until a dropdown pick resolves to a country.
		nextButton.setVisibility(View.GONE);
		
		if (type != null) {
			if (!isDestination) {
				instructionLabel.setText(AppStrings.getStringForForItineraryItemType(type, "itinerary_add_Which_country", getApplicationContext()));
			}
			else {
				instructionLabel.setText(AppStrings.getStringForForItineraryItemType(type, "itinerary_add_Which_country_dest", getApplicationContext()));
			}
		}
		
		populateCountrySpinner();

		countryField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// the field no longer shows the picked entry, so the pick no longer applies
				selectedCountry = null;
				nextButton.setVisibility(View.GONE);
				// the constituent countries are listed as the United Kingdom
				if (s.toString().toLowerCase().indexOf("engl") == 0) {
					// Replacing the text fires this listener again, but "united kingdom" matches
					// none of these prefixes, so it settles after one extra pass; the UK entry's
					// display text starts with "United Kingdom", so the dropdown can still offer
					// it.
					countryField.setText("United Kingdom");
				} 
				else if (s.toString().toLowerCase().indexOf("scot") == 0) {
					countryField.setText("United Kingdom");
				}
				else if (s.toString().toLowerCase().indexOf("wales") == 0) {
					countryField.setText("United Kingdom");
				}				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		
		countryField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
	    		// The match is taken from the field text after the pick has filled it in, which is
	    		// why the clearing in onTextChanged does not undo this selection.
	    		selectedCountry = selectCountry();
		
		    	if (selectedCountry != null) {
		    		nextButton.setEnabled(true);
		    		nextButton.setVisibility(View.VISIBLE);	
		    	}
		    	
		    }
		});
		
		
		
		// Listeners
		nextButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    		Intent intent = new Intent(ActivityAddAnOther_0.this, ActivityAddAnOther_1.class);
		    		intent.putExtra("tripId", tripId);
		    		intent.putExtra("isEditNotAdd", isEditNotAdd);
		    		intent.putExtra("isFirstGo", isFirstGo);
		    		intent.putExtra("tripName", tripName);
		    		intent.putExtra("isDestination", isDestination);
		    		
		    		intent.putExtra("type", type);
		    		
		    		// country details, needed for city look up
		    		intent.putExtra("countryId", Utils.getLongFromJSON(selectedCountry, "id", -1L));
		    		// Missing keys fall back to -1 for the id and null for name and code; Next is
		    		// only shown once a country was matched.
		    		intent.putExtra("countryName", Utils.getStringFromJSON(selectedCountry, "name", null));
		    		intent.putExtra("countryCode", Utils.getStringFromJSON(selectedCountry, "code", null));
		    		
		    		startActivityForResult(intent, 201);
		    	
		    }
		});
		
	}

	private void applyTheme() {
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
		}
	}
	
	private void populateCountrySpinner() {
		
		ArrayAdapter<String> cdataAdapter = new ArrayAdapter<String>(this, R.layout.autocomple_drop_down_item, this.populateCountryList());
		countryField.setAdapter(cdataAdapter);
		
	}
	
	private ArrayList<String> populateCountryList() {
		
		// A fresh list on each call; alternative names are appended before the duplicate check,
		// and a repeated display string is dropped, so each appears once. An entry that cannot be
		// read as an object is skipped by the empty catch.
		countryList = new ArrayList<String>();
		
		if (countries != null) {
			for (int i=0;i<countries.length();i++) {
				JSONObject country = null;
				try {
					country = countries.getJSONObject(i);
				} catch (JSONException e) {
				}
				if (country != null) {
					String countryName = Utils.getStringFromJSON(country, "name", "");
					if (countryName != null) {
						// append alternative names so they can be found by typing them
						if (countryName.equals("United States of America")) {
							countryName = countryName + " - USA";
						}
						else if (countryName.equals("United Kingdom")) {
							countryName = countryName + " - Great Britain - UK";
						}
						else if (countryName.equals("Netherlands")) {
							countryName = countryName + " - Holland";
						}
						
						if (countryList.contains(countryName) == false) {
							countryList.add(countryName);
						}
					}
				}
			}
		}
		
		return countryList;
	}
	
	private JSONObject selectCountry() {
		// get country from field
		String selectedCountryName = countryField.getText().toString();
		JSONObject firstMatch = null;
		// Exact or suffixed matches return at once; otherwise the first country whose name is a
		// prefix of the text is remembered. For the text "Nigeria", Niger may be remembered as a
		// prefix match, but Nigeria still returns when its exact match is reached.
		for (int i=0;i<countries.length();i++) {
			try {
				JSONObject country = countries.getJSONObject(i);
				if (country != null) {
					String countryName = Utils.getStringFromJSON(country, "name", "");
					// a full match, or the name followed by its listed alternative names
					if (selectedCountryName.equals(countryName) || selectedCountryName.startsWith(countryName + " - ")) {
						return country;
					}
					if (firstMatch == null && selectedCountryName.startsWith(countryName)) {
						firstMatch = country;
					}
				}
			} catch (JSONException e) {
			}
		}
		// Null when no country name is a prefix of the text; the pick handler then leaves Next
		// hidden.
		return firstMatch;
	}
	
		
}
