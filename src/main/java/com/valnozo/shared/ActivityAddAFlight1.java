/*
 * Searches airports by name and is used twice in the add-flight flow: first to pick the departure
 * port, then, when relaunched with isArr true, to pick the arrival port. Typing two or more
 * characters calls getPortsLike, which builds a query URL, fetches JSON through
 * Utils.getJSONFromUrl and hands it to populateTable. populateTable rebuilds the shared list field
 * and the adapter, and the item-click listener uses the same list to turn the tapped row into port
 * data. On the first pass a tap relaunches this activity with the departure port's fields; on the
 * second it starts ActivityAddAFlight2 with both ports.
 */
package com.valnozo.shared;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddAFlight1 extends ManticActivity {
	private static final String TAG = "ActivityAddAFlight1";
	
	private LinearLayout mainLayout, topLayout;
	private TextView instructionLabel;
	private EditText depPortField;
	private ListView listView;

	boolean isEditNotAdd = false;
	long tripId = -1;
	String depDate;
	/**
	 * On the first pass these fields are null because the launching intent has no such extras;
	 * they are filled only when the activity is relaunched for the arrival port.
	 */
	String depPortIATA, depPortId, depPortName;
	String arrPortIATA, arrPortId, arrPortName;
	
	boolean isArr = false;
	boolean isReturn = false;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Add_a_flight);
        
        isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
        tripId = getIntent().getLongExtra("tripId", -1);
        depDate = getIntent().getStringExtra("depDate");
        depPortIATA = getIntent().getStringExtra("depPortIATA");
        depPortName = getIntent().getStringExtra("depPortName");
        depPortId = getIntent().getStringExtra("depPortId");
        
        // isArr is true only on the relaunched second pass, which selects the arrival instruction
        // and the branch taken on a tap.
        isArr = getIntent().getBooleanExtra("isArr", isArr);
        isReturn = getIntent().getBooleanExtra("isReturn", isReturn);
        
        if (AppController.sharedInstance().isInTrip())
        	theme = VersionTheme.currentTheme(getApplicationContext());
        else
        	theme = VersionTheme.currentIntroTheme(getApplicationContext());
        
        setContentView(R.layout.activity_add_a_flight_1);

        instantiateNavElements();
        findElements();
        configureElements(false);
        applyTheme();
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null)
			stopProgress(TAG);
	}

    
    protected void findElements() {
    	instructionLabel = (TextView) this.findViewById(R.id.instructionLabel);
    	depPortField = (EditText) this.findViewById(R.id.depPortField);
    	listView = (ListView) this.findViewById(R.id.listView);
        mainLayout = (LinearLayout) this.findViewById(R.id.mainLayout);
        topLayout = (LinearLayout) this.findViewById(R.id.topLayout);
        
        super.findElements();
    }
    
	protected void configureElements(boolean start) {
		super.configureElements(start);
		
		depPortField.addTextChangedListener(new TextWatcher () {

			@Override
			public void afterTextChanged(Editable s) {
				// Every change that leaves at least two characters sends a new search; with zero
				// or one character the previous results stay on screen.
				if ((depPortField.getText() != null) && (depPortField.getText().length() > 1))
					getPortsLike(depPortField.getText().toString());			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

		});
		
		if (isArr) {
			instructionLabel.setText(getString(R.string.instruction_Arr_port));
		} else {
			instructionLabel.setText(getString(R.string.instruction_Dep_port));
		}


		
    }
    
	private void applyTheme() {
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			listView.setBackgroundColor(ActivityAddAFlight1.this.getResources().getColor(R.color.transparent));
			// nullColor marks a theme with no separator colour; the divider is then transparent
			// but still 2 px high, so row spacing is the same either way.
			if (theme.getSeparatorColor() != VersionTheme.nullColor) {
				listView.setDivider(new ColorDrawable(theme.getSeparatorColor()));
				listView.setDividerHeight(2);
			} else {
				listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
				listView.setDividerHeight(2);
			}
			// The item-click listener is attached here, inside the theme check.
			listView.setOnItemClickListener(listViewListener);
		} 
	}
    

	private JSONArray ports;
	
	public void getPortsLike(String like) { 

		StringBuilder URL = new StringBuilder();	
		// The URL has the form base +
		// brand=<brand>&subBrand=<subBrand>[&lang=..]&action=<GetPorts>&like=<text>; the brand
		// comes from VersionConstants but the sub-brand from AppController.
		URL.append(VersionConstants.sharedinstance().serverSecureBaseURL());
		URL.append(Enums.JSONParameter.Brand.rawValue()).append("=").append(VersionConstants.sharedinstance().brand());
		URL.append("&").append(Enums.JSONParameter.SubBrand.rawValue()).append("=").append(AppController.sharedInstance().subBrand());
		
		String lang = Locale.getDefault().getLanguage();
		// Only English and German are sent as a language; for any other locale the parameter is
		// left out.
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de"))
			URL.append("&lang=").append(lang);
        
		URL.append("&").append(Enums.JSONParameter.Action.rawValue()).append("=").append(Enums.JSONAction.GetPorts.rawValue());
		URL.append("&like=");
		
		try {
			// URLEncoder encodes spaces as "+", so "new york" is sent as like=new+york.
			URL.append(URLEncoder.encode(like, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// The fallback escapes only spaces, as %20, and leaves other characters unchanged.
			URL.append(like.replace(" ", "%20"));
		}
		
		// A null result leaves the current list and adapter unchanged.
		JSONObject wsReturnObject = Utils.getJSONFromUrl(URL.toString());
		if (wsReturnObject != null)
			populateTable(wsReturnObject);
		
	}

	/**
	 * Replaced as a whole by each populateTable call; row positions in the ListView index straight
	 * into it.
	 */
	private ArrayList<HashMap<String, String>> list;
	AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The bounds check covers taps on a position the current list no longer holds.
			if ((list != null) && (position < list.size())) {
				HashMap<String, String> portHashMap = list.get(position);
				if (portHashMap != null) {
					// The keyboard is hidden before the next screen opens.
					ActivityAddAFlight1.this.closeKeyboard();
					if (isArr) {

						// Second pass: the departure fields received earlier and the tapped
						// arrival port go to ActivityAddAFlight2.
						Intent i = new Intent(ActivityAddAFlight1.this, ActivityAddAFlight2.class);
						i.putExtra("isEditNotAdd", isEditNotAdd);
						i.putExtra("tripId", tripId);
						i.putExtra("depDate", depDate);
						i.putExtra("depPortIATA", depPortIATA);
						i.putExtra("depPortId", depPortId);
						i.putExtra("depPortName", depPortName);
						i.putExtra("arrPortIATA", portHashMap.get("iata"));
						i.putExtra("arrPortId", portHashMap.get("id"));
						i.putExtra("arrPortName", portHashMap.get("name"));
						i.putExtra("isReturn", isReturn);
						ActivityAddAFlight1.this.startActivityForResult(i, 201);
					} else {

						// First pass: the same screen is started again with the tapped port as the
						// departure and isArr set, so the next pick is the arrival.
						Intent i = new Intent(ActivityAddAFlight1.this, ActivityAddAFlight1.class);
						i.putExtra("isEditNotAdd", isEditNotAdd);
						i.putExtra("tripId", tripId);
						i.putExtra("depDate", depDate);
						i.putExtra("depPortIATA", portHashMap.get("iata"));
						i.putExtra("depPortId", portHashMap.get("id"));
						i.putExtra("depPortName", portHashMap.get("name"));
						i.putExtra("isArr", true);
						i.putExtra("isReturn", isReturn);
						ActivityAddAFlight1.this.startActivityForResult(i, 201);
					}
										
				}
			}
			
		}
		
	};
	
	private void populateTable(JSONObject wsReturnObject) {
		// A fresh list is built each time; if the reply has no "ports" array the list stays empty
		// and the new adapter clears the screen.
		list = new  ArrayList<HashMap<String, String>>();

		ports = Utils.getArrayFromJSON(wsReturnObject, "ports");
        if (ports != null)
			for (int i = 0; i < ports.length(); i++) {
				try { 
					
					JSONObject port = ports.getJSONObject(i);
					if (port != null) {
						
						HashMap<String, String> portHashMap = new HashMap<String, String>();
						
						// The id is stored as text; a port without an id gets "-1".
						portHashMap.put("id", "" + Utils.getLongFromJSON(port, "id", -1));

						String iata = Utils.getStringFromJSON(port, "iata", "");
						String name = Utils.getStringFromJSON(port, "name", "");

						// For name "Heathrow" and iata "LHR" the title is "Heathrow (LHR)". No
						// suffix is added when the code is empty or already appears in the name,
						// so "LHR Heathrow" stays as it is.
						String title = name;
						if ((iata.length() > 0) && (name.indexOf(iata) == -1)) {
							title += " (";
							title += iata;
							title += ")";
						}					
						
						portHashMap.put("iata", iata);
						portHashMap.put("name", name);
                        portHashMap.put("titleText", title);
                        
						list.add(portHashMap);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}       

        // Only titleText is bound, into the row layout's R.id.titleText view; iata, id and name
        // are kept for the click listener.
        String[] from = { "titleText" };

        int[] to = { R.id.titleText };

        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.listrow_oneline_simple, from, to);

        listView.setAdapter(adapter);
	}


	private void closeKeyboard() {
        View view = ActivityAddAFlight1.this.getCurrentFocus();
        // With no focused view there is no window token, and nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
}
