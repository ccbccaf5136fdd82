/*
 * Collects a start date and time for the newest itinerary item of a trip being built, then moves
 * on to the next step of the add flow. onCreate reads the edit flag, trip id, item type and trip
 * name from the launching Intent and picks a theme. It then calls findElements, configureElements,
 * applyStrings and applyTheme in that order, and the last three use views bound by findElements.
 * The Next button writes formatted dates into the last entry of the "items" list in
 * AppController's shared tripToAdd map and keeps the chosen calendar as tripToAddLastDate. It then
 * starts either the taxi screen or the generic next screen, passing the same extras along.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class ActivityAddAnOther_2 extends ManticActivity {
	private static final String TAG = "ActivityAddAnOther2";
	boolean isEditNotAdd = false;
    long tripId = -1;
    String type;
    String tripName;
	private TextView instructionLabel;
	private Button nextButton;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private LinearLayout mainLayout;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		//determine if we are adding a new trip or editing
		
		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		tripId = getIntent().getLongExtra("tripId", (long)-1);
		type = getIntent().getStringExtra("type");
		tripName = getIntent().getStringExtra("tripName");
        
		// The title is the localized word for "Add" followed by the display name for this item
		// type.
		this.mTitle = getString(R.string.word_Add) + " " + AppStrings.presentablenameForItineraryItemType(type, this.getApplicationContext());
		
		//pick theme depending on whether we are in a trip
		if (AppController.sharedInstance().isInTrip()) {
			theme = VersionTheme.currentTheme(this.getApplicationContext()); 
		} else {
			theme = VersionTheme.currentIntroTheme(this.getApplicationContext());
		}

        // The layout must be set before findElements, because findViewById only finds views of the
        // current content view.
        setContentView(R.layout.activity_add_another_2);
        
        instantiateNavElements();
        findElements();
        configureElements(false);
        applyStrings();
        applyTheme();
        
    }

	protected void onStop() {
		super.onStop();
		//ensure progress indicator is stopped
		if (progressIndicator != null) stopProgress(TAG);
	}
	
	protected void findElements() {
		instructionLabel = (TextView) findViewById(R.id.instructionLabel);
		nextButton = (Button) findViewById(R.id.nextButton);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		super.findElements();
	}
    
    protected void configureElements(boolean refresh) {
		super.configureElements(refresh);

        //limit date range: from an hour ago up to a year ahead
        GregorianCalendar maxDate = new GregorianCalendar();
        maxDate.add(GregorianCalendar.YEAR, 1);
        datePicker.setMaxDate(maxDate.getTimeInMillis());
        GregorianCalendar minDate = new GregorianCalendar();
        minDate.add(GregorianCalendar.HOUR_OF_DAY, -1);
        datePicker.setMinDate(minDate.getTimeInMillis());
        // This is the calendar stored by the Next handler on an earlier pass, so a later item
        // starts on the previous item's day; any exception from updateDate is logged so that
        // screen setup still completes.
        GregorianCalendar lastCal = AppController.sharedInstance().tripToAddLastDate;
        if (lastCal != null) {
            try {
                datePicker.updateDate(lastCal.get(GregorianCalendar.YEAR), lastCal.get(GregorianCalendar.MONTH), lastCal.get(GregorianCalendar.DAY_OF_MONTH));
            } catch (Exception e) {
                Utils.error(TAG, "trouble setting datePicker date", e);
            }
        }


		nextButton.setOnClickListener(new Button.OnClickListener() {
			 public void onClick (View v) {
				//get date and time
				 GregorianCalendar cal = new GregorianCalendar();
				 cal.set(GregorianCalendar.YEAR, datePicker.getYear());
				 cal.set(GregorianCalendar.MONTH, datePicker.getMonth());
				 cal.set(GregorianCalendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				 cal.set(GregorianCalendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				 cal.set(GregorianCalendar.MINUTE, timePicker.getCurrentMinute());
				 //format date and time
				 SimpleDateFormat sdfServer = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer() + "_HH:mm");
				 SimpleDateFormat sdfDisplay = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShortWithTime()); 
				 //Add to trip data
				 //get current values
				 HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
				 // With no trip in progress, a new map is seeded from the Intent extras; its items
				 // list is then empty, index becomes -1, and no item receives a date.
				 if (tripToAdd == null) {
					 tripToAdd = new HashMap<String, Object>();
					 tripToAdd.put("tripId", new Long(tripId));
					 tripToAdd.put("tripName", tripName);
				 }
				 ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)tripToAdd.get("items");
				 if (items == null) items = new ArrayList<HashMap<String, Object>>();
				 // The item being added is taken to be the last one in the list; with three items,
				 // index is 2.
				 int index = items.size() - 1;
				 if (index > -1 && index < items.size()) {
					 HashMap<String, Object> item = (HashMap<String, Object>)items.get(index);
					 if (item != null) {
						 item.put("startDateServer", sdfServer.format(cal.getTime()));
						 item.put("startDateDisplay", sdfDisplay.format(cal.getTime()));
						 //for taxi items, we default end date to an hour after the start date
						 if (type.equals("taxi")) {
							 // This changes cal itself, so a 14:30 start gives a 15:30 end, and
							 // for taxis the date saved below as tripToAddLastDate is this end
							 // time.
							 cal.add(GregorianCalendar.HOUR_OF_DAY, 1);
							 item.put("endDateServer", sdfServer.format(cal.getTime()));
							 item.put("endDateDisplay", sdfDisplay.format(cal.getTime()));
						 }
						 items.set(index, item);
					 }
				 }
				 tripToAdd.put("items", items);
				 //save tripToAdd changes
				 AppController.sharedInstance().tripToAdd = tripToAdd;
				 //store this date in case it's useful again as a default next time
				 AppController.sharedInstance().tripToAddLastDate = cal;
				 //launch next screen
				 if (type.equals("taxi")) {
					 Intent i = new Intent(ActivityAddAnOther_2.this, ActivityAddAnOther3Taxi.class);
					 i.putExtra("isEditNotAdd", isEditNotAdd);
					 i.putExtra("tripId", tripId);
					 i.putExtra("type", type);
					 i.putExtra("tripName", tripName);
					 // Both branches use request code 201.
					 ActivityAddAnOther_2.this.startActivityForResult(i, 201);
				 } else {
					 Intent i = new Intent(ActivityAddAnOther_2.this, ActivityAddAnOther2b.class);
					 i.putExtra("isEditNotAdd", isEditNotAdd);
					 i.putExtra("tripId", tripId);
					 i.putExtra("type", type);
					 i.putExtra("tripName", tripName);
					 // depDate is sent only to the non-taxi screen, and here cal still holds the
					 // unchanged start time.
					 i.putExtra("depDate", sdfServer.format(cal.getTime()));
					 ActivityAddAnOther_2.this.startActivityForResult(i, 201);
				 }
			 	}
		});	
	
	}
	    
    private void applyTheme() { 

        if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			
			if (VersionConstants.sharedinstance().brand() == 6) {
				if (VersionConstants.sharedinstance().subBrand() == 4) {
					//change background color of datepicker so we can see it
					datePicker.setBackgroundColor(theme.getTableCellLabel1Color2());
				}
			}

         }
     }

	private void applyStrings() {
        // The instruction text is looked up by item type, so each type can word the start-date
        // prompt differently.
        instructionLabel.setText(AppStrings.getStringForForItineraryItemType(type, "itinerary_add_Start_date", this.getApplicationContext()));
	}

}
