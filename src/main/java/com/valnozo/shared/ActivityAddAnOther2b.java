/*
 * Lets the user choose an end date and time for the newest itinerary item being added to a trip,
 * then opens the next entry screen for that item type. onCreate reads the trip and item type from
 * the launching intent, builds the title and theme, and fills and styles the views. The button
 * handler writes the chosen moment into the last item of the pending trip map held on
 * AppController, then starts the next activity with the same extras plus the formatted end date.
 * The chosen moment is also kept on AppController, so this screen opens preset to it the next time
 * it is shown.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class ActivityAddAnOther2b extends ManticActivity {

//    Main layout of the activity
    private LinearLayout mainLayout;

//    UI variables
    private TextView instructionLabel;
    private Button nextButton;
    private DatePicker datePicker;
    private TimePicker timePicker;

//    class specific variables

    private static final String TAG = "ActivityAddAnOther2b";

    /**
     * Trip and item details copied from the launching intent and passed on unchanged to the next
     * screen; tripId stays -1 when the extra is absent.
     */
    String tripName;
    boolean isEditNotAdd = false;
    long tripId = -1;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are read before the title is built, because the title text depends on type.
        this.isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
        this.tripId = getIntent().getLongExtra("tripId",-1);
        this.type = getIntent().getStringExtra("type");
        this.tripName = getIntent().getStringExtra("tripName");

        this.mTitle = getString(R.string.word_Add) + " " + AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());

        // Trip screens and intro screens use different themes, chosen by whether the app is
        // currently in a trip.
        if (AppController.sharedInstance().isInTrip()) {
            this.theme = VersionTheme.currentTheme(getApplicationContext());
        } else {
            this.theme = VersionTheme.currentIntroTheme(getApplicationContext());
        }

        setContentView(R.layout.activity_add_another_2);

        // findElements must run before the later steps, since configureElements, applyStrings and
        // applyTheme all use the view fields it fills.
        instantiateNavElements();
        findElements();
        configureElements(false);
        applyStrings();
        applyTheme();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopProgress is only called when a progress indicator exists.
        if (progressIndicator != null)  {
            stopProgress(TAG);
        }
    }

    @Override
    protected void findElements() {

        this.instructionLabel = (TextView) findViewById(R.id.instructionLabel);
        this.nextButton = (Button) findViewById(R.id.nextButton);
        this.datePicker = (DatePicker) findViewById(R.id.datePicker);
        this.timePicker = (TimePicker) findViewById(R.id.timePicker);

        this.mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        super.findElements();
    }

    @Override
    protected void configureElements(boolean animate) {
        super.configureElements(animate);

        // The picker accepts dates from one hour before now up to one year ahead; for example, at
        // 10:30 the earliest allowed moment is 9:30 today.
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(GregorianCalendar.YEAR, 1);
        this.datePicker.setMaxDate(cal.getTimeInMillis());
        cal = new GregorianCalendar();
        cal.add(GregorianCalendar.HOUR_OF_DAY, -1);
        this.datePicker.setMinDate(cal.getTimeInMillis());

        // Presets both pickers to the moment chosen on an earlier pass; if setting the date
        // throws, the error is logged and the time picker is still set.
        GregorianCalendar tripToAddLastDate = AppController.sharedInstance().tripToAddLastDate;

        if (tripToAddLastDate != null) {
            try {
                datePicker.updateDate(tripToAddLastDate.get(Calendar.YEAR),
                        tripToAddLastDate.get(Calendar.MONTH),
                        tripToAddLastDate.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                Utils.error(TAG, "trouble setting datePicker date", e);
            }
            timePicker.setCurrentHour(tripToAddLastDate.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(tripToAddLastDate.get(Calendar.MINUTE));
        }

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts from the current time and overwrites date, hour and minute, so seconds
                // and milliseconds keep their current values.
                GregorianCalendar newCalendar = new GregorianCalendar();
                newCalendar.set(Calendar.YEAR, datePicker.getYear());
                newCalendar.set(Calendar.MONTH, datePicker.getMonth());
                newCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                newCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                newCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                // The server string appends _HH:mm to the configured date pattern, while the
                // display string uses the short pattern with time.
                SimpleDateFormat dateFormatServer = new SimpleDateFormat((VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer())+"_HH:mm");
                SimpleDateFormat dateFormatDisplay = new SimpleDateFormat((VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShortWithTime()));

                HashMap<String,Object> tripToAdd = AppController.sharedInstance().tripToAdd;

                // With no pending trip yet, a new map is started from the trip id and name in the
                // intent.
                if (tripToAdd == null) {
                    tripToAdd  = new HashMap<String,Object>();
                    tripToAdd.put("tripId",new Long(tripId));
                    tripToAdd.put("tripName", tripName);
                }


                ArrayList itemsToAdd = (ArrayList) tripToAdd.get("items");

                if (itemsToAdd == null) {
                    itemsToAdd = new ArrayList();
                }

                // Only the last item in the list, the one currently being built, receives the end
                // date; with three items index 2 is updated, and with an empty list nothing is
                // written but the empty list is still stored.
                int currentItemIndex = itemsToAdd.size() - 1;

                if (currentItemIndex >-1 && currentItemIndex < itemsToAdd.size()) {
                    HashMap itemToAddToList = (HashMap) itemsToAdd.get(currentItemIndex);
                    if (itemToAddToList != null) {
                        itemToAddToList.put("endDateServer", dateFormatServer.format(newCalendar.getTime()));
                        itemToAddToList.put("endDateDisplay", dateFormatDisplay.format(newCalendar.getTime()));
                        itemsToAdd.set(currentItemIndex, itemToAddToList);
                    }
                }



                tripToAdd.put("items", itemsToAdd);

                // Saving back to AppController lets the next screen read the updated trip, and the
                // stored calendar presets the pickers the next time this screen is configured.
                AppController.sharedInstance().tripToAdd = tripToAdd;
                AppController.sharedInstance().tripToAddLastDate = newCalendar;

                Intent nextIntent;

                // Train and bus items share one follow-up screen, taxi has its own, and every
                // other type uses the generic detail screen; type must be non-null here because
                // equals is called on it.
                if (type.equals("train") || type.equals("bus")) {
                    nextIntent = new Intent(ActivityAddAnOther2b.this, ActivityAddAnOther3Train.class);
                } else {
                    if (type.equals("taxi")) {
                        nextIntent = new Intent(ActivityAddAnOther2b.this, ActivityAddAnOther3Taxi.class);
                    } else {
                        nextIntent = new Intent(ActivityAddAnOther2b.this, ActivityAddAnOther3.class);
                    }
                }
                nextIntent.putExtra("isEditNotAdd",isEditNotAdd);
                nextIntent.putExtra("tripId",tripId);
                nextIntent.putExtra("type",type);
                nextIntent.putExtra("tripName",tripName);
                // The end date is sent in the server format, the same text stored as
                // endDateServer.
                nextIntent.putExtra("endDate",dateFormatServer.format(newCalendar.getTime()));
                startActivityForResult(nextIntent, 201);
            }
        });

    }


//*******
    //    Other Activity Methods
//*******

    private void applyTheme() {

        if (this.theme != null)  {
            instructionLabel.setTextColor(this.theme.getTextColorForStandardScreen());
            // The datePicker background is recoloured for only one brand and sub-brand
            // combination.
            if (VersionConstants.sharedinstance().brand()  ==6  && VersionConstants.sharedinstance().subBrand() == 4) {
                datePicker.setBackgroundColor(this.theme.getTableCellLabel1Color2());
            }
        }

    }


    private void applyStrings() {
        // The instruction text is looked up per item type, so each type can phrase the end-date
        // prompt differently.
        instructionLabel.setText(AppStrings.getStringForForItineraryItemType(type, "itinerary_add_End_date", getApplicationContext()));
    }


}
