/*
 * Shows the details of one flight that arrives as a JSON object in a shared temporary store,
 * looked up by the "jsonKey" intent extra. onCreate takes that JSON, binds the views, and calls
 * configureElements. configureElements fills the header labels and gathers the remaining fields
 * into the ordered extras map, which populateList turns into rows of a two-column list. It also
 * sets the flags canShowAlternatives, checkInItemEnabled and canShowMenu, which the options-menu
 * methods read to choose a menu layout and to enable its items. Choosing alternatives starts a
 * background task that reports back through altFlightsHandler. Choosing check-in opens a URL
 * screen.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFlight extends ManticActivity {
	private static final String TAG = "ActivityFlight";
    private JSONObject json;
    private JSONObject flight;
    /**
     * Maps each row label to its value. The labels are localized strings or an additional item's
     * subType. Because the map is linked, rows keep the order of their first put, and a later put
     * with the same label replaces the value but keeps the position.
     */
    private HashMap<String,String> extras = new LinkedHashMap<String,String>();
    
    private TextView dateLabel;
    private TextView carrierLabel;
    private TextView statusLabel;
    private TextView fromLabel, toLabel;
    private TextView fromIATALabel, toIATALabel;
    private TextView depTimeLabel, arrTimeLabel;
    private TextView extendedStatusLabel;
    private ListView listView;
    private LinearLayout mainLayout;
    private FrameLayout topLayout;
    
    private ArrayList<HashMap<String, String>> list;
    
    private ImageView carrierImage;
    
    private MenuItem checkInItem;
    /**
     * True only when the flight JSON carries a checkInURL.
     */
    private boolean checkInItemEnabled = false;
    private MenuItem alternativeItem;
    /**
     * Only ever set to true, in configureElements, when the setting allows alternatives and the
     * status color is not one of the listed colors.
     */
    private boolean canShowAlternatives = false;
    
    /**
     * When false, no menu is inflated and onPrepareOptionsMenu returns false.
     */
    private boolean canShowMenu = true;
    
    private String checkInURL, checkInInfo, checkInTitle;
    /**
     * The value -1 means no flight id; the alternatives action runs only for values above -1.
     */
    private long tripFlightId = -1;

    /**
     * Receives the result of the alternatives task, created with this activity and started in
     * onOptionsItemSelected. Code 1 carries the temp-store key of the result, code 6 carries an
     * error text, code 2 means no connection, and code 3 means no results. Only the three failure
     * codes stop the progress indicator here; on success, onStop stops it once the new screen
     * covers this one.
     */
    private Handler altFlightsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String errorMessage;
		
			if (msg.what==1) {

				// Forwards the key unchanged, so the next screen reads the result from the same
				// temp store.
				Intent i = new Intent(ActivityFlight.this,ActivityAlternativeFlights.class);
				Bundle extras = msg.getData();
				String key = extras.getString("jsonKey");
				i.putExtra("jsonKey", key);
				startActivityForResult(i, 201);

			} else if (msg.what==6) {
				if (progressIndicator!=null)
					ActivityFlight.this.stopProgress("ActivityFlight");
				Bundle extras = msg.getData();
				errorMessage = extras.getString("error");
				Utils.displayErrorMessage(ActivityFlight.this, errorMessage);

			} else if (msg.what==2) {
				if (progressIndicator!=null)
					ActivityFlight.this.stopProgress("ActivityFlight");
				Utils.displayCantConnectMessage(ActivityFlight.this);

			} else if (msg.what==3) {
				if (progressIndicator!=null)
					ActivityFlight.this.stopProgress("ActivityFlight");
				errorMessage = ActivityFlight.this.getString(R.string.alert_No_results);
				Utils.displayMessage(ActivityFlight.this, ActivityFlight.this.getString(R.string.alert_title_Sorry), errorMessage);
			}
			
		}
    };
	
	
	/**
	 * Runs the setup in a fixed order: the theme first, because configureElements and applyTheme
	 * read it, and the views bound by findElements before configureElements writes into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		theme = VersionTheme.currentTheme(this.getApplicationContext());
        
        setContentView(R.layout.activity_flight);
		
		Intent intent = getIntent();
		
		String strKey = intent.getStringExtra("jsonKey");
		
		if (strKey!=null) {
			
			// The entry is read and then removed at once, so a given key hands over its JSON once;
			// if the key or the "flight" object is missing, every field stays unset and the screen
			// shows empty labels.
			json = AppController.sharedInstance().getTempJSON(strKey);
			AppController.sharedInstance().removeTempJSON(strKey);
		}
		
		if (json!=null) {
			flight = Utils.getObjectFromJSON(json, "flight");
			// The screen title is the flight's serviceNo, or empty when that field is absent.
			if (flight!=null)
				mTitle = Utils.getStringFromJSON(flight, "serviceNo", "");
		}
		
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
	}
	
	/**
	 * Stops any progress indicator left running by the alternatives or check-in actions when the
	 * screen is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator!=null)
			ActivityFlight.this.stopProgress("ActivityFlight");
	}
	
	@Override
	protected void findElements() {
		dateLabel = (TextView) findViewById(R.id.dateLabel);
        carrierLabel = (TextView) findViewById(R.id.carrierLabel);
        statusLabel = (TextView) findViewById(R.id.statusLabel);
        fromLabel = (TextView) findViewById(R.id.fromLabel);
        toLabel = (TextView) findViewById(R.id.toLabel);
        fromIATALabel = (TextView) findViewById(R.id.fromIATALabel);
        toIATALabel = (TextView) findViewById(R.id.toIATALabel);
        depTimeLabel = (TextView) findViewById(R.id.depTimeLabel);
        arrTimeLabel = (TextView) findViewById(R.id.arrTimeLabel);
        extendedStatusLabel = (TextView) findViewById(R.id.extendedStatusLabel);
        listView = (ListView) findViewById(R.id.listView);
        carrierImage = (ImageView) findViewById(R.id.carrierImage);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        topLayout = (FrameLayout) findViewById(R.id.topLayout);
        
        super.findElements();
	}
	
	/**
	 * Fills every view from the flight object and decides which menu actions are available; safe
	 * to run with a null flight, in which case only the divider, list and menu flag are set.
	 */
	@Override
	protected void configureElements(boolean animatedTransition) {
		super.configureElements(animatedTransition);
		
		if (flight!=null) {
			// exclude items already displayed at top of screen
			ArrayList<String> itemsToExclude = new ArrayList<String>();
			// Collects the subType_plain names of additional items to suppress because the header
			// or the extras already show them; "id" is always suppressed.
			itemsToExclude.add("id");
		
			// date
			String tempString = Utils.getStringFromJSON(flight, "depDate","");
			dateLabel.setText(tempString);
			if (tempString.length() > 0)	itemsToExclude.add("departureDate");
			
			// carrier
			tempString = Utils.getStringFromJSON(flight, "carrier","");
			carrierLabel.setText(tempString);
			// A name is excluded only when its header label is non-empty, so an empty carrier lets
			// an additional "carrier" item through to the list.
			if (tempString.length() > 0) itemsToExclude.add("carrier");
			
			tempString = Utils.getStringFromJSON(flight, "carrierIcon",null);
			// Without carrierIcon the image view keeps whatever the layout gives it.
			if (tempString!=null) {
				carrierImage.setImageBitmap(Utils.getImageFromLocalOrRemote(this,tempString,"png",false,true,30000L,false,false));
			}

			// status
			tempString = Utils.getStringFromJSON(flight, "status","");
			statusLabel.setText(tempString);
			
			// status color
			tempString = Utils.getStringFromJSON(flight, "statusColor","#333333");
			// The comparison is on the lowercased color, so "#00FF00" matches "#00ff00" and is
			// skipped, while any unlisted value such as "#ff0000" sets canShowAlternatives when
			// the setting is on.
			if ((VersionSettings.sharedInstance(getApplicationContext()).isShowAltFlights()) && !(tempString.toLowerCase().equals("#00ff00")) && 
				!(tempString.toLowerCase().equals("#009900")) && !(tempString.toLowerCase().equals("#ffffff")) && !(tempString.toLowerCase().equals("#999999")) && !(tempString.toLowerCase().equals("#333333"))) {
				canShowAlternatives = true;
			}
			statusLabel.setTextColor(theme.getNearestStatusColor(tempString));

			tempString = Utils.getStringFromJSON(flight, "from","");
			fromLabel.setText(tempString);
			if (tempString.length() > 0) { itemsToExclude.add("airport"); itemsToExclude.add("departureAirport"); }
			
			tempString = Utils.getStringFromJSON(flight, "to","");
			toLabel.setText(tempString);					
			if (tempString.length() > 0) { itemsToExclude.add("destination"); itemsToExclude.add("arrivalAirport"); }
			
			tempString = Utils.getStringFromJSON(flight, "fromIATA","");
			fromIATALabel.setText(tempString);
			tempString = Utils.getStringFromJSON(flight, "toIATA","");
			toIATALabel.setText(tempString);
			
			// Builds a small HTML string so that a differing estimated time can be shown in red.
			StringBuilder sb = new StringBuilder();
			
				tempString = Utils.getStringFromJSON(flight, "scheduledDeparture","");
				String stringEstDep = Utils.getStringFromJSON(flight, "estimatedDep","");
				Utils.debug(TAG,"scheduledDeparture = " + tempString);
				Utils.debug(TAG,"estimatedDep = " + stringEstDep);
			
			// convert between 24 hour and AM/PM notation as configured
			if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && tempString.indexOf('M') == -1) {
				tempString = Utils.convert24HourToAMPM(tempString);
			} else if (!VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && tempString.indexOf('M') > -1) {
				tempString = Utils.convertAMPMTo24Hour(tempString);
			}
			sb.append(tempString);
			// The departure date and time names are excluded whether or not the header showed
			// them.
			itemsToExclude.add("departureDate");
			itemsToExclude.add("departureTime");
			if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && stringEstDep.indexOf('M') == -1) {
				stringEstDep = Utils.convert24HourToAMPM(stringEstDep);
			} else if (!VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && stringEstDep.indexOf('M') > -1) {
				stringEstDep = Utils.convertAMPMTo24Hour(stringEstDep);
			}
			// At this point sb holds only the converted scheduled time. For example, scheduled
			// "10:00" and estimated "10:25" give "10:00 (10:25)" with the bracket in red; an empty
			// or equal estimate adds nothing.
			if (stringEstDep.length() > 0 && !stringEstDep.equals(sb.toString())) {
				sb.append(" ");
				sb.append("<font color=\"red\">");
				sb.append("(");
				sb.append(stringEstDep);
				sb.append(")");
				sb.append("</font>");
				if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM()) {
					// Both time labels shrink to 12 even if only one of them has an estimate, so
					// the two stay the same size.
					depTimeLabel.setTextSize(12f);
					arrTimeLabel.setTextSize(12f);
				}
			}
			depTimeLabel.setText(Html.fromHtml(sb.toString()));
			// A fresh builder, so the arrival text does not include the departure text.
			sb = new StringBuilder();
			
				tempString = Utils.getStringFromJSON(flight, "scheduledArr","");
			
			if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && tempString.indexOf('M') == -1) {
				tempString = Utils.convert24HourToAMPM(tempString);
			} else if (!VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && tempString.indexOf('M') > -1) {
				tempString = Utils.convertAMPMTo24Hour(tempString);
			}
			sb.append(tempString);
				
			stringEstDep = Utils.getStringFromJSON(flight, "estimatedArr","");
			if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && stringEstDep.indexOf('M') == -1) {
				stringEstDep = Utils.convert24HourToAMPM(stringEstDep);
			} else if (!VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && stringEstDep.indexOf('M') > -1) {
				stringEstDep = Utils.convertAMPMTo24Hour(stringEstDep);
			}
				// Same rule as for departure: both are compared after the AM/PM conversion, and
				// both labels are resized.
				if (stringEstDep.length() > 0 && !stringEstDep.equals(sb.toString())) {
					sb.append(" ");
					sb.append("<font color=\"red\">");
					sb.append("(");
					sb.append(stringEstDep);
					sb.append(")");
					sb.append("</font>");
					if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM()) {
						depTimeLabel.setTextSize(12f);
						arrTimeLabel.setTextSize(12f);
					}
				}
			arrTimeLabel.setText(Html.fromHtml(sb.toString()));
			
			tempString = Utils.getStringFromJSON(flight, "extendedStatus","");
			extendedStatusLabel.setText(tempString);
			
			// booking ref
			tempString = Utils.getStringFromJSON(flight, "bookingRef", null);
			if (tempString!=null) {
				extras.put(getString(R.string.itinerary_label_Reference),tempString);
				itemsToExclude.add("bookingRef");
			}
					
			// terminal
			tempString = Utils.getStringFromJSON(flight, "departureTerminalName",null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_Departure_terminal), tempString);
				itemsToExclude.add("terminal");
			}
			
			// gate
			tempString = Utils.getStringFromJSON(flight, "departureGate", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_Departure_gate), tempString);
				itemsToExclude.add("gate");
			}
					
			// The scheduled departure row needs both the date and the time; if either is missing,
			// no row is added.
			String stringSchDep2 = Utils.getStringFromJSON(flight, "scheduledDeparture", null); // exact same time as earlier
			String stringDepDate2 = Utils.getStringFromJSON(flight, "depDate", null);
			Utils.debug(TAG,"scheduledDeparture2 = " + stringSchDep2);
			Utils.debug(TAG,"depDate2 = " + stringDepDate2);
			
			tempString = Utils.getStringFromJSON(flight,"parseableEstimatedDepDate", null);
				
			if (tempString!=null) {
				SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.UK);
				try {
					df.parse(tempString);
				} catch (ParseException e) {
					Utils.error(TAG, "", e);
				}
			}
			
			if (stringDepDate2!=null && stringSchDep2!=null) {
				extras.put(getString(R.string.subtitle_Scheduled_departure), stringDepDate2 + " " + stringSchDep2);	
			}
			
			tempString = Utils.getStringFromJSON(flight, "estimatedDepDate", null);
				
			if (tempString!=null) {
				String stringEstDep1 = Utils.getStringFromJSON(flight, "estimatedDep", null);
				// The expected departure row appears only when its estimate differs from the raw
				// scheduled time; with no scheduled time, any estimate differs and is added.
				if (stringEstDep1!=null && !stringEstDep1.equals(stringSchDep2)) {
					extras.put(getString(R.string.subtitle_Expected_departure), tempString + " " + stringEstDep1);
				}
			}
			
			// arrival terminal
			tempString = Utils.getStringFromJSON(flight, "arrivalTerminalName", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_Arrival_terminal), tempString);
				itemsToExclude.add("arrivalTerminal");
			}
					
			// stringDepDate2 is reused here to hold the scheduled arrival date.
			stringDepDate2 = Utils.getStringFromJSON(flight, "scheduledArrDate", null);	
			String stringArrDep2 = Utils.getStringFromJSON(flight, "scheduledArr", null);
			if (stringArrDep2!=null && stringDepDate2!=null) {
				extras.put(getString(R.string.subtitle_Scheduled_arrival), stringDepDate2 + " " + stringArrDep2);
				itemsToExclude.add("arrivalTime");
			}
			// The arrival date name is always excluded; the arrival time name is excluded only
			// when the scheduled arrival row was added above.
			itemsToExclude.add("arrivalDate");	
			tempString = Utils.getStringFromJSON(flight, "estimatedArrDate", null);
			if (tempString!=null) {
				String stringEstDep2 = Utils.getStringFromJSON(flight, "estimatedArr", null);
				if (stringEstDep2!=null && !stringEstDep2.equals(stringArrDep2)) {			
					extras.put(getString(R.string.subtitle_Expected_arrival), tempString + " " + stringEstDep2);
				}
			}
			
			// e-ticket
			tempString = Utils.getStringFromJSON(flight, "eTicket", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_E_ticket),tempString);
				itemsToExclude.add("eTicket");
			}
		
			// frequent flyer
			tempString = Utils.getStringFromJSON(flight, "frequentFlyer", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_Frequent_flyer), tempString); 
				itemsToExclude.add("frequentFlyer");
			}
					
			// equipment
			tempString = Utils.getStringFromJSON(flight, "equipment", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_Equipment), tempString); 
				itemsToExclude.add("equipment");
			}
					
			// seat
			tempString = Utils.getStringFromJSON(flight, "seat", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_Seat), tempString);
				itemsToExclude.add("seat");
			}
					
			// meal
			tempString = Utils.getStringFromJSON(flight, "meal", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_Meal), tempString);
				itemsToExclude.add("meal");
			}
			
			// ssrs
			tempString = Utils.getStringFromJSON(flight, "ssrs", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_SSRS), tempString);
				itemsToExclude.add("ssrs");
			}
		
			// Coordinates are never listed as additional items.
			itemsToExclude.add("latitude");
			itemsToExclude.add("longitude");
			
			// additional items
			JSONArray additionalItems = Utils.getArrayFromJSON(flight,"additionalItems");
		
			// Each entry needs a subType_plain that is not excluded, a subType used as the label,
			// and a value. Entries that are not objects fail getJSONObject and are skipped. A
			// subType equal to an existing label overwrites that row's value in place.
			if (additionalItems!=null && additionalItems.length() > 0) {
				for (int k=0; k < additionalItems.length(); k++) {
					JSONObject additionalItem = null;
					
					try {
						additionalItem = additionalItems.getJSONObject(k);
					} catch (Exception e) {
						// ignore
					}
					
					if (additionalItem!=null) {
						String typePlain = Utils.getStringFromJSON(additionalItem, "subType_plain", null);
						String type = Utils.getStringFromJSON(additionalItem, "subType", null);
						String value = Utils.getStringFromJSON(additionalItem, "value", null);
	
						if (typePlain!=null && !itemsToExclude.contains(typePlain) && type!=null && value!=null) {
							extras.put(type, value);
						}
					}
				}
			}
			
			// Added after the additional items, so this row comes last unless a row with the same
			// label already exists.
			tempString = Utils.getStringFromJSON(flight, "flightDataSource", null);
			if (tempString!=null) {
				extras.put(getString(R.string.subtitle_Flight_datasource), tempString);
			}
			
			// On the first call from onCreate the menu does not exist yet and checkInItem is null;
			// on later calls the existing item is refreshed.
			checkInURL = Utils.getStringFromJSON(flight, "checkInURL", null);
			if (checkInURL!=null) 
				checkInItemEnabled = true;
			else
				checkInItemEnabled = false;
			if (checkInItem!=null) 
				setStateOfCheckInItem();
			
			checkInInfo = Utils.getStringFromJSON(flight, "checkInInfo", "");
			checkInTitle = Utils.getStringFromJSON(flight, "checkInTitle", "");
			
			// Falls back to -1 when "id" is absent, which disables the alternatives request.
			tripFlightId = Utils.getLongFromJSON(flight, "id", -1L);
		}

		// Uses the theme's separator color if it has one, otherwise a transparent divider; the
		// height is 2 in both cases.
		if (theme.getSeparatorColorStandard()!=VersionTheme.nullColor) {
			listView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
			listView.setDividerHeight(2);
		} else {
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent))); 
			listView.setDividerHeight(2);
		}

		// No adapter is set when there are no extras, so the list stays empty.
		list = populateList();
		if (list!=null && !list.isEmpty()) {
			ManticAdapter adapter = new ManticAdapter(getApplicationContext(), list, R.layout.listrow_key_value, 
					new String[] { "titleText", "detailText" }, new int[] { R.id.titleText, R.id.detailText }, this, theme);
			if (theme.getBackgroundImageNameForStandardScreen()!=null)
				adapter.setHeaderStyle(1);
			listView.setAdapter(adapter);
		}
		
		
		// The menu is offered only if at least one of its actions can be used.
		if (!canShowAlternatives && !checkInItemEnabled)
			canShowMenu = false;
		else
			canShowMenu = true;
	}
	
	/**
	 * Colors the labels and then picks a background for the current brand and sub-brand; only the
	 * first matching branch applies.
	 */
	private void applyTheme() {
		if (theme!=null) {
			dateLabel.setTextColor(theme.getTableCellLabel1Color());
			carrierLabel.setTextColor(theme.getTableCellLabel1Color());
			fromLabel.setTextColor(theme.getTableCellLabel2Color());
			toLabel.setTextColor(theme.getTableCellLabel2Color());
			fromIATALabel.setTextColor(theme.getTableCellLabel1Color());
			toIATALabel.setTextColor(theme.getTableCellLabel1Color());
			depTimeLabel.setTextColor(theme.getTableCellLabel2Color());
			arrTimeLabel.setTextColor(theme.getTableCellLabel2Color());
			extendedStatusLabel.setTextColor(theme.getTableCellLabel2Color());

			if (VersionConstants.sharedinstance().brand()==6 && VersionConstants.sharedinstance().subBrand()==4) { 
				topLayout.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
				listView.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
			} else if ((VersionConstants.sharedinstance().brand()==11 && VersionConstants.sharedinstance().subBrand()<2) || 
					(VersionConstants.sharedinstance().brand()==6 && VersionConstants.sharedinstance().subBrand()==9)) {
				topLayout.setBackgroundColor(theme.getBackgroundColorForStandardScreen());
			} else if (VersionConstants.sharedinstance().brand()==6 && VersionConstants.sharedinstance().subBrand()==9) {
				topLayout.setBackgroundColor(theme.getBackgroundColorForIntroScreen());
			} else if ((VersionConstants.sharedinstance().brand()==24 && VersionConstants.sharedinstance().subBrand()==2)) {
				topLayout.setBackgroundResource(R.drawable.standard_box);
				listView.setBackgroundColor(-1);
			} else if ((VersionConstants.sharedinstance().brand()==16)) {
				topLayout.setBackgroundResource(R.drawable.standard_box);
				listView.setBackgroundColor(-1);
			}
		}
	}

	
	/**
	 * Turns each extras entry into a row map whose "titleText" and "detailText" keys match the
	 * adapter's from-array, skipping entries with null values; it returns an empty list rather
	 * than null.
	 */
	private ArrayList<HashMap<String, String>> populateList() {
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		
		if (extras!=null && !extras.isEmpty()) {
		
			String tempString;
			
			for (String k : extras.keySet()) {
				tempString = extras.get(k);
				if (tempString!=null) {
					HashMap<String,String> o = new HashMap<String,String>();
					o.put("titleText", k);
					o.put("detailText", tempString);
					list.add(o);
				}
			}
		}

		return list;
	}
	
	/**
	 * With alternatives, item 0 of the menu is a submenu whose first entry is the alternatives
	 * item and whose second entry is check-in; without alternatives, item 0 is the check-in item
	 * itself. Returning true makes the inflated menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		if (canShowMenu) {
			if (canShowAlternatives) {
				getMenuInflater().inflate(R.menu.flight_menu, menu);
				if (theme!=null && theme.isAppInApp()) {
					MenuItem item = menu.getItem(0);
					Drawable icon = item.getIcon();
					// In app-in-app mode the top icon is tinted with the navigation bar title
					// color.
					icon.setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
				}
				alternativeItem = menu.getItem(0).getSubMenu().getItem(0);
				checkInItem = menu.getItem(0).getSubMenu().getItem(1);
			} else {
				getMenuInflater().inflate(R.menu.flight_menu_noalt, menu);
				if (theme!=null && theme.isAppInApp()) {
					MenuItem item = menu.getItem(0);
					Drawable icon = item.getIcon();
					icon.setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
				}

				checkInItem = menu.getItem(0);
			}
			super.onCreateOptionsMenu(menu);			
			return true;
		} else {
			return super.onCreateOptionsMenu(menu);
		}
	}
	
	/**
	 * Refreshes the enabled state and icon of each existing item every time the menu is shown;
	 * returning false hides the menu when canShowMenu is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (canShowMenu) {
			if (checkInItem!=null)
				setStateOfCheckInItem();
			if (alternativeItem!=null)
				setStateOfAlternativeItem();
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Loads a fresh drawable and mutates it before tinting, so the color filter does not change
	 * other uses of the same drawable resource. A disabled item gets a fixed color constant; an
	 * enabled item gets the theme's nav bar tint.
	 */
	public void setStateOfCheckInItem() {
		if (checkInItem!=null) {
			Drawable drawable = getResources().getDrawable(R.drawable.nav_flight);

			if (!checkInItemEnabled) {
				drawable.mutate().setColorFilter(-7829368, PorterDuff.Mode.SRC_IN);
	    	} else {
	    		drawable.mutate().setColorFilter(theme.getNavBarTintColor(), PorterDuff.Mode.SRC_IN);
	    	}
			checkInItem.setEnabled(checkInItemEnabled);
			checkInItem.setIcon(drawable);
		}
	}
	
	/**
	 * Works the same way as the check-in item, but is driven by canShowAlternatives.
	 */
	public void setStateOfAlternativeItem() {
		if (alternativeItem!=null) {
			Drawable drawable = getResources().getDrawable(R.drawable.nav_flight);

			if (!canShowAlternatives) {
				drawable.mutate().setColorFilter(-7829368, PorterDuff.Mode.SRC_IN);
	    	} else {
	    		drawable.mutate().setColorFilter(theme.getNavBarTintColor(), PorterDuff.Mode.SRC_IN);
	    	}
			alternativeItem.setEnabled(canShowAlternatives);
			alternativeItem.setIcon(drawable);
		}
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_alternative: {
            	
            	// Without a flight id the action does nothing but still counts as handled.
            	if (tripFlightId>-1) { // double check
            		this.startProgress("ActivityFlight");
            		// The task reports back through altFlightsHandler, which opens the
            		// alternatives screen or stops the progress indicator and shows a message.
            		DataManagerAlternativeFlights task = new DataManagerAlternativeFlights(ActivityFlight.this,altFlightsHandler,getApplicationContext(),tripFlightId);
            		task.start();
            	}
        	
                return true;
            }
            case R.id.action_checkin: {
            	// The progress indicator started here is stopped in onStop once the URL screen
            	// covers this one.
            	ActivityFlight.this.startProgress("ActivityFlight");

            	Intent intent = new Intent(ActivityFlight.this, ActivityURL.class);
        		intent.putExtra("url",checkInURL);
        		if (checkInInfo!=null) 
        			intent.putExtra("info", checkInInfo);
        		if (checkInTitle!=null) 
        			intent.putExtra("title", checkInTitle);
            	// Both actions use request code 201.
            	startActivityForResult(intent, 201);
            	
                return true;
            }
            
        default:
            // All other items, such as navigation, go to the base activity.
            return super.onOptionsItemSelected(item);
        }
    }
}
