/*
 * Shows the trip collected so far in the shared AppController.sharedInstance().tripToAdd map, with
 * its name in an editable field and one list row per flight or entry. Submit turns the map into
 * JSON, applies the name from the field, and posts it as a create-trip action. addHandler reports
 * the result, and on success passes result code 912 back to the caller. The add button goes back
 * to ActivityAddATrip1 as a return visit so more entries can be added to the same map.
 */
package com.valnozo.shared;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddATripSummary extends ManticActivity {

    private static final String TAG = "ActivityAddATripSummary";

    private LinearLayout mainLayout, topLayout, bottomLayout;
    private TextView introLabel;
    private Button submitButton, addButton;
    private EditText nameField;
    private ListView listView;

    /**
     * Both come from the intent. tripId is sent back to the trip screen and used to reset the
     * trip's last-updated value after a successful submit.
     */
    boolean isEditNotAdd = false;
    long tripId = -1L;
    boolean deleting = false;
    /**
     * Filled from the shared map in configureElements, flights first and then other entries, and
     * used only to build the list rows.
     */
    ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityBarTitle(R.string.title_Add_a_trip);

        // Retrieve trip
        isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
        tripId = getIntent().getLongExtra("tripId", -1L);

        // The trip theme is used while a trip is active, otherwise the intro theme;
        // configureElements needs theme to be set before it runs.
        if (AppController.sharedInstance().isInTrip()) {
            theme = VersionTheme.currentTheme(getApplicationContext());
        } else {
            theme = VersionTheme.currentIntroTheme(getApplicationContext());
        }

        setContentView(R.layout.activity_add_a_trip_summary);

        // Views are looked up before configureElements, which reads the shared map into them and
        // wires the buttons.
        instantiateNavElements();
        findElements();
        configureElements(false);
        applyTheme();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes any progress indicator still showing when the screen is no longer visible.
        if (progressIndicator != null) stopProgress(TAG);
    }

    protected void findElements() {
        introLabel = (TextView) findViewById(R.id.introLabel);
        submitButton = (Button) findViewById(R.id.submitButton);
        nameField = (EditText) findViewById(R.id.nameField);
        addButton = (Button) findViewById(R.id.addButton);
        listView = (ListView) findViewById(R.id.listView);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

        super.findElements();
    }


    protected void configureElements(boolean refreshOnly) {
        super.configureElements(refreshOnly);

        // A theme that defines a separator colour gets 2px dividers in that colour. Otherwise
        // dividers are transparent with zero height.
        if (theme.getSeparatorColorStandard() != VersionTheme.nullColor) {
            listView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
            listView.setDividerHeight(2);//otherwise very narrow
        } else {
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            listView.setDividerHeight(0);

        }

        //fetch items to show, if any
        HashMap<String, Object> tripToUse = AppController.sharedInstance().tripToAdd;

        // If the map is missing, the name field and the list stay empty.
        if (tripToUse != null) {
            try {
                // The cast sits in a try block, so a name value that is not a String is ignored.
                String tripName = (String) tripToUse.get("tripName");
                if (tripName != null) {
                    nameField.setText(tripName);
                    nameField.setTextColor(getResources().getColor(R.color.textColorForTextFields));
                }
            } catch (Exception e) {
            }
            // With no name set, a hint is shown in the muted label colour instead.
            if (nameField.getText() == null || nameField.getText().length() == 0) {
                //show a hint in place of a name
                nameField.setHint(getString(R.string.label_Trip_name_not_set));
                nameField.setTextColor(theme.getTableCellLabel3Color());
            }

            // Flights are added before other entries, so they always appear at the top of the
            // list.
            ArrayList<HashMap<String, String>> newflights = (ArrayList<HashMap<String, String>>) tripToUse.get("flights");
            if (newflights != null && !newflights.isEmpty()) {
                for (HashMap<String,String> flight : newflights) {
                    this.items.add(flight);
                }
            }
            ArrayList<HashMap<String, String>> newitems = (ArrayList<HashMap<String, String>>) tripToUse.get("items");
            if (newitems != null && !newitems.isEmpty()) {
                for (HashMap<String,String> item : newitems) {
                    this.items.add(item);
                }
            }
        }

        if (isEditNotAdd) {
            setActivityBarTitle(R.string.title_Edit_your_trip);
            introLabel.setText(getString(R.string.trip_edit_Your_trip_so_far));
            submitButton.setText(getString(R.string.trip_edit_Submit));
        } else {
            setActivityBarTitle(R.string.title_Add_a_trip);
            introLabel.setText(getString(R.string.trip_add_Your_trip_so_far));
            submitButton.setText(getString(R.string.trip_add_Submit));
        }

        // The JSON is built from the whole shared map. The name typed here is then written over
        // any tripName the map held, so edits in this field are sent without being saved back to
        // the map.
        submitButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                //collate all info into a json ready to send to the api
                JSONObject sendObject = Utils.createJSONFromTripToAdd(AppController.sharedInstance().tripToAdd);
                if(nameField.getText() != null) {
                    try {
                        //set the trip name specified on this screen gets added on to json
                        sendObject.put("tripName", nameField.getText().toString());
                    } catch (JSONException e) {
                        // A failure here is only logged, and the post still goes ahead.
                        Utils.error(TAG, "trouble adding tripName to json", e);
                    }
                }
                //and send it to the api
                DataManagerPost dataManagerPost = new DataManagerPost(sendObject, Enums.JSONAction.CreateTrip.rawValue(), addHandler);
                // Sent in the background. The outcome comes back to addHandler.
                dataManagerPost.start();
            }
        });

        addButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // isFirstGo false tells ActivityAddATrip1 to keep the current map and show the
                // count of entries so far.
                Intent intent = new Intent(ActivityAddATripSummary.this, ActivityAddATrip1.class);
                intent.putExtra("isEditNotAdd", isEditNotAdd);
                intent.putExtra("tripId", tripId);
                intent.putExtra("isFirstGo", false);
                startActivityForResult(intent, 201);

            }
        });

        //set the ListView to show flights and items, if any, as listrow_icon_oneline_simple
        ArrayList<HashMap<String, String>> rowData= new ArrayList<HashMap<String, String>>();
        //we need to do this to make each row separate from another in our listview
        if (items != null && !items.isEmpty()) {
            // Each row gets its own new map with just the keys the adapter binds, instead of
            // reusing the stored entry maps.
            for (HashMap<String, String> item : items) {
                //here we have a fresh map for each one which adapter can then make separate
                HashMap<String, String> fields = new HashMap<String, String>();
                String type = item.get("type");
                // Entries with no type produce no row.
                if (type != null) {
                    fields.put("image", "icon_" + type);
                    // A flight row title joins the parts that are present. For example, serviceNo
                    // A1, depPortIATA AAA and arrPortIATA BBB give "A1 AAA - BBB ", with a
                    // trailing space.
                    if (type.equals("flight")) {
                        StringBuilder builder = new StringBuilder();
                        //build a title with a few bits of info
                        if (item.get("serviceNo") != null) {builder.append(item.get("serviceNo"));builder.append(" ");}
                        if (item.get("depPortIATA") != null) {builder.append(item.get("depPortIATA"));builder.append(" ");}
                        if (item.get("arrPortIATA") != null) {builder.append("- ");builder.append(item.get("arrPortIATA"));builder.append(" ");}
                        if (item.get("depDateDisplay") != null) {builder.append(item.get("depDateDisplay"));builder.append(" ");}
                        fields.put("titleText", builder.toString());
                    } else {
                        //an item
                        StringBuilder builder = new StringBuilder();
                        // Other entries show the name and start date when present, each followed
                        // by a space.
                        if (item.get("name") != null) {builder.append(item.get("name"));builder.append(" ");}
                        if (item.get("startDateDisplay") != null) {builder.append(item.get("startDateDisplay"));builder.append(" ");}
                        fields.put("titleText", builder.toString());
                    }
                    rowData.add(fields);
                }
            }
        } else {
            //no items, so only the name may have changed
            if (getIntent().getBooleanExtra("nameChanged", false)) {
                // Reached only when the map holds no entries. The nameChanged extra comes from the
                // rename-only path of the trip screen.
                introLabel.setText("Name changed");
            } else {
                introLabel.setText("");
            }
        }
        // Binds the image key to the icon view and titleText to the title view. The image value is
        // a drawable name such as icon_flight.
        String[] from = { "image", "titleText" };
        int[] to = { R.id.iconView, R.id.titleText };

        // Tint mode 1 is passed to the adapter for the row icons.
        int drawablePlusText = 1;

        ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), rowData, R.layout.listrow_icon_oneline_simple, from, to, this, theme);
        adapter.setIconTintColor(drawablePlusText);
        // Themes with a background image get the adapter's header style 1, so rows can be styled
        // to suit it.
        if (theme.getBackgroundImageNameForStandardScreen() != null) {
            adapter.setHeaderStyle(1);//this passes in a 1 to the adapter so it can tell the row to do any special styling if necessary
        }
        adapter.setTableStyle(1);
        listView.setAdapter(adapter);

        //ensure we start with the keyboard closed
        closeKeyboard();
    }

    private void applyTheme() {
        if (theme != null) {
            introLabel.setTextColor(theme.getTextColorForStandardScreen());
            if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
                listView.setBackgroundColor(theme.getTableCellLabel1Color2());
            }
        }
    }

    /**
     * Hides the soft keyboard only when some view has focus; otherwise it does nothing.
     */
    private void closeKeyboard() {
        // Hide soft keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    //shows the result of the submission
    private final Handler addHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopProgress(TAG);
            // On success the server message is shown, and the trip's last-updated value is cleared
            // for tripId.
            if (msg.what == 1) {
                String message = msg.getData().getString("message");
                String explanation = message;
                Utils.displayMessage(ActivityAddATripSummary.this, getString(R.string.alert_title_Success), explanation, alertListener);
                //reset lastUpdated on the trip
                AppController.sharedInstance().nullTripLastUpdated(tripId, ActivityAddATripSummary.this);
            } else {
                // Any result other than success shows only a generic cannot-connect message, and
                // the screen stays open.
                Utils.displayCantConnectMessage(ActivityAddATripSummary.this);
            }
        }
    };

    //listener for the alert message after successful add or change
    private DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton){
            // Runs when the success dialog is dismissed. It returns result 912 to the caller and
            // closes this screen.
            ActivityAddATripSummary.this.setResult(912);
            finish();
        }
    };

}
