/*
 * Runs the first step of adding a flight: the user picks a departure date, limited to the range
 * from one hour ago to one year ahead. The picker opens on the last date chosen, kept in
 * AppController.tripToAddLastDate, when one exists. Next formats the date in the server's date
 * format, saves the calendar back to that shared field, and starts ActivityAddAFlight1 with
 * isEditNotAdd, tripId and depDate passed through. The theme depends on whether the app is
 * currently in a trip.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityAddAFlight0 extends ManticActivity {
	private static final String TAG = "ActivityAddAFlight0";
	
	private LinearLayout mainLayout;
	private TextView instructionLabel;
	private DatePicker datePicker;
	private Button nextButton;

	boolean isEditNotAdd = false;
	/**
	 * Stays -1 when the launching intent has no "tripId" extra; the value is only passed on.
	 */
	long tripId = -1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Add_a_flight);
        
        isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
        tripId = getIntent().getLongExtra("tripId", -1);
        
        if (AppController.sharedInstance().isInTrip())
        	theme = VersionTheme.currentTheme(getApplicationContext());
        else
        	theme = VersionTheme.currentIntroTheme(getApplicationContext());
        
        setContentView(R.layout.activity_add_a_flight_0);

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
    	nextButton = (Button) this.findViewById(R.id.nextButton);
    	datePicker = (DatePicker) this.findViewById(R.id.datePicker);
        mainLayout = (LinearLayout) this.findViewById(R.id.mainLayout);
        
        super.findElements();
    }
    
	protected void configureElements(boolean start) {
		super.configureElements(start);
		
		// The upper bound is the same moment one year from now.
		Calendar cMax = new GregorianCalendar();
		cMax.add(Calendar.YEAR, 1);
		datePicker.setMaxDate(cMax.getTimeInMillis());
		// The lower bound is one hour before now, so just after midnight the previous day can
		// still be picked; at 00:30, for example, the minimum is 23:30 yesterday.
		Calendar cMin = new GregorianCalendar();
		cMin.add(Calendar.HOUR_OF_DAY, -1);
		datePicker.setMinDate(cMin.getTimeInMillis());
		
		// Null until a date has been confirmed once; it is held by AppController, so it carries
		// across screens.
		Calendar cStart = AppController.sharedInstance().tripToAddLastDate;
		if (cStart != null) {
			// If updating the picker throws, the error is logged and the picker keeps the date it
			// already shows.
			try {
				datePicker.updateDate(cStart.get(Calendar.YEAR), cStart.get(Calendar.MONTH), cStart.get(Calendar.DAY_OF_MONTH));
			} catch (Exception e) { Utils.error(TAG, "trouble setting datePicker date", e); }
		}
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The calendar starts at the current moment and only its year, month and day are
				// replaced, so the time of day stays the current time.
				GregorianCalendar c = new GregorianCalendar();
				c.set(Calendar.YEAR, datePicker.getYear());
				c.set(Calendar.MONTH, datePicker.getMonth());
				c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				
				// The date pattern comes from VersionSettings, and the formatted text travels as
				// the "depDate" extra.
				SimpleDateFormat myFormat = new SimpleDateFormat(VersionSettings.sharedInstance((ActivityAddAFlight0.this.getApplicationContext())).getDateFormatForSendingDatesToServer());
				String start = myFormat.format(c.getTime());				
				
				Intent i = new Intent(ActivityAddAFlight0.this, ActivityAddAFlight1.class);
				i.putExtra("isEditNotAdd", isEditNotAdd);
				i.putExtra("tripId", tripId);
				i.putExtra("depDate", start);
				// Saved before the next screen starts, so opening this screen again starts on the
				// same date.
				AppController.sharedInstance().tripToAddLastDate = c;
				ActivityAddAFlight0.this.startActivityForResult(i, 201);
			}		
		});
    }
    
	private void applyTheme() {
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4)) {
				datePicker.setBackgroundColor(theme.getTableCellLabel1Color2());
			}
		} 
	}
	

}
