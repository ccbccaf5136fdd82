/*
 * Lets the user name a trip and pick the type of the next itinerary entry, either for a new trip
 * or for a trip being edited, and sends them on to the matching entry screen or to the trip
 * summary. The entries collected so far live in the shared
 * AppController.sharedInstance().tripToAdd map. It is replaced on a first visit and read back on
 * later visits to restore the name and count the entries already added. Each icon button in the
 * grid carries its type string as an identifier, and the click listener uses that to pick the next
 * screen. Other types may first fetch the country list, which comes back through countriesHandler.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityAddATrip1 extends ManticActivity {

    private static final String TAG = "ActivityAddATrip1";

    private LinearLayout mainLayout, topLayout, middleLayout, bottomLayout;
    private TextView introLabel, introLabel2, nameLabel, itemLabel;
    private Button justNameButton;
    private EditText nameField;
    private GridLayout gridLayout;

    /**
     * Launch flags read from the intent: edit mode switches the type list and texts, and isFirstGo
     * decides whether the shared map is reset or reused.
     */
    boolean isEditNotAdd = false;
    boolean isFirstGo = true;
    int itemsAdded = 0;
    /**
     * -1 is the default when the intent carries no trip id, and it is passed on unchanged to later
     * screens.
     */
    long tripId = -1L;
    String tripName = null;
    /**
     * Kept so the text watcher can tell a real rename from the field simply being filled with the
     * starting name.
     */
    String originalTripName = null;
    /**
     * Set only when a non-flight icon is clicked, and handed to the next screen; it stays null
     * until then.
     */
    String type = null;
    //these correspond with our icons and titles
    private String[] itineraryTypes = {
            "flight",
            "hotel",
            "car_hire",
            "train",
            "taxi",
            "restaurant",
            "meeting",
            "other"
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityBarTitle(R.string.title_Add_a_trip);

        // The trip theme is used while a trip is active, otherwise the intro theme; the rest of
        // the screen reads colours from theme.
        if (AppController.sharedInstance().isInTrip()) {
            theme = VersionTheme.currentTheme(getApplicationContext());
        } else {
            theme = VersionTheme.currentIntroTheme(getApplicationContext());
        }
        setContentView(R.layout.activity_add_a_trip_1);

        // Retrieve trip
        isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
        // Defaults to true, so a launch without this extra is treated as a fresh add and clears
        // any earlier map.
        isFirstGo = getIntent().getBooleanExtra("isFirstGo", true);
        tripId = getIntent().getLongExtra("tripId", -1L);
        tripName = getIntent().getStringExtra("tripName");
        originalTripName = tripName;//in case it gets changed

        // A first visit throws away any earlier tripToAdd, so entries from an abandoned add are
        // not carried into this trip.
        if (isFirstGo) {
            //start a new hashmap
            AppController.sharedInstance().tripToAdd = new HashMap<String, Object>();
            //save the trip id in the map
            AppController.sharedInstance().tripToAdd.put("tripId", new Long(tripId));
        } else {
           //see if there's anything already in the map so we can show that
            if (AppController.sharedInstance().tripToAdd != null) {
                // A name already stored in the map wins over the intent extra, so a rename made
                // earlier in this add flow is shown again.
                if (AppController.sharedInstance().tripToAdd.get("tripName") != null) {
                    tripName = (String) AppController.sharedInstance().tripToAdd.get("tripName");
                }
                // Flights and other entries are kept in two lists. Their sizes are summed for the
                // intro text; for example 2 flights and 1 item give itemsAdded = 3.
                ArrayList<HashMap<String, String>> flights = (ArrayList<HashMap<String, String>>) AppController.sharedInstance().tripToAdd.get("flights");
                if (flights != null) itemsAdded = itemsAdded + flights.size();
                ArrayList<HashMap<String, String>> items = (ArrayList<HashMap<String, String>>) AppController.sharedInstance().tripToAdd.get("items");
                if (items != null) itemsAdded = itemsAdded + items.size();
            }
        }

        // The field's default list is always replaced here by a resource array, so the buttons
        // shown depend only on edit or add mode.
        if (isEditNotAdd) {
            itineraryTypes = getResources().getStringArray(R.array.itineraryTypesEditTrip);
        } else {
            itineraryTypes = getResources().getStringArray(R.array.itineraryTypesAddTrip);
        }

        // Views must be looked up before configureElements and applyStrings use them; applyStrings
        // runs last so its texts replace any set earlier.
        instantiateNavElements();
        findElements();
        configureElements(false);
        applyTheme();
        applyStrings();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes any progress indicator still showing, such as one left by the countries fetch,
        // when the screen is no longer visible.
        if (progressIndicator != null) stopProgress(TAG);
    }

    protected void findElements() {
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);
        middleLayout = (LinearLayout) findViewById(R.id.middleLayout);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        introLabel = (TextView) findViewById(R.id.introLabel);
        introLabel2 = (TextView) findViewById(R.id.introLabel2);
        nameLabel = (TextView) findViewById(R.id.nameLabel);
        itemLabel = (TextView) findViewById(R.id.itemLabel);
        justNameButton = (Button) findViewById(R.id.justNameButton);
        nameField = (EditText) findViewById(R.id.nameField);
        gridLayout = (GridLayout) findViewById(R.id.gridLayout);
        super.findElements();
    }


    protected void configureElements(boolean refreshOnly) {

        // This button saves only a rename and goes straight to the summary, skipping the choice of
        // an entry type.
        justNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLast();
            }
        });
        // Hidden until the text watcher sees a real name change in a mode that allows renaming.
        justNameButton.setVisibility(View.GONE);

        super.configureElements(refreshOnly);

        // Prefills the field with the restored name. Setting it before the watcher is attached
        // means this does not reveal the button.
        if (tripName != null) nameField.setText(tripName);
        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                //this is where the changed text shows in the field
                if (nameField.getText() != null && nameField.getText().length() > 0) {
                    // The working name follows every non-empty edit. Clearing the field leaves the
                    // last non-empty name in tripName.
                    tripName = nameField.getText().toString();
                    //the name change can be saved on its own
                    //but only if the name has changed
                    boolean hasChanged = true;
                    // If there was no starting name, any non-empty text counts as a change. If the
                    // text matches the starting name exactly, it does not.
                    if (tripName != null && originalTripName != null && tripName.equals(originalTripName)) {
                        hasChanged = false;
                    }
                    // On a first plain add the button stays hidden, because there are no entries
                    // yet and the summary would have nothing but a name.
                    if (hasChanged && (isEditNotAdd || !isFirstGo)) {//only editing or adding after the first add, should be able to change the trip name
                        justNameButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        float screenWidth = Measurements.sharedInstance(getApplicationContext()).getScreenWidthDP();
        Utils.debug(TAG, "screenWidth = " + screenWidth);
        //no more than 4 columns
        int colCount = (int) ((screenWidth - 100) / 80);
        // Fits about 80dp per column after 100dp of margin, capped at 4. For example, 420dp gives
        // (420-100)/80 = 4 columns, 340dp gives 3, and 600dp gives 6, which is cut to 4.
        if (colCount <= 4) gridLayout.setColumnCount(colCount);
        else gridLayout.setColumnCount(4);


        //add all our image buttons
        for (int i = 0; i < itineraryTypes.length; i++) {
            ManticImageButton imageButton = new ManticImageButton(getApplicationContext());

            // Tint mode 2 is the default and 1 is used for one brand/sub-brand pair. The same
            // value later picks the button background colour.
            int colorInTint = 2;
            if (VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0) colorInTint = 1;

            //calculate the name of the image to display
            String drawName = "icon_" + itineraryTypes[i];
            // The drawable name is built from the type string, so "hotel" loads icon_hotel. Each
            // type in the resource array needs a drawable with that name.
            int imageResource = getResources().getIdentifier(drawName, "drawable", getPackageName());
            Drawable pic = getResources().getDrawable(imageResource);
            imageButton.setImage(pic);
            //calculate the title to display
            String title = null;
            try {
                // The title comes from the string resource itinerary_type_<type>. If lookup fails,
                // the exception is swallowed and the button shows no text.
                String titleName = "itinerary_type_" + itineraryTypes[i];
                int titleResource = this.getResources().getIdentifier(titleName, "string", this.getPackageName());
                title = getString(titleResource);
                imageButton.setSingleText(title);
            } catch (Exception e) {
            }
            imageButton.setIconTintColor(colorInTint);
            imageButton.setActivity(this);
            // The identifier is the only link from a click back to the type; the click listener
            // reads it to choose the next screen.
            imageButton.setIdentifier(itineraryTypes[i]);
            imageButton.setListener(imageButtonClickListener);
            imageButton.applyValues();

            // In app-in-app themes the button's clickable area takes one of two cell background
            // colours, chosen by the tint mode above.
            if (theme.isAppInApp()) {
                if (colorInTint == 1) imageButton.clickableLayout.setBackgroundColor(theme.getBackgroundColorForTableCells());
                else imageButton.clickableLayout.setBackgroundColor(theme.getBackgroundColorForTableCells2());
            }
            gridLayout.addView(imageButton);
        }
    }

    // Handle button click for each of our ImageButtons
    View.OnClickListener imageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Clicks arrive on the button's clickable layout rather than on the button itself,
                // so the cast must match what ManticImageButton registers.
                ManticClickableLayout clickableLayout = (ManticClickableLayout) view;
                //we must pass in the clickable layout to get to the image button
                ManticImageButton imageButton = clickableLayout.getImageButton();
                if (imageButton.getIdentifier() != null) {
                    //store the tripId and tripName in the trip to add
                    if (AppController.sharedInstance().tripToAdd == null) {
                        AppController.sharedInstance().tripToAdd = new HashMap<String, Object>();
                    }
                    HashMap<String, Object> tripToUse = AppController.sharedInstance().tripToAdd;
                    // The current name and id are written into the shared map before leaving, so
                    // the following screens and the summary see them.
                    tripToUse.put("tripName", tripName);
                    tripToUse.put("tripId", new Long(tripId));

                    // Flights have their own flow and skip the countries fetch.
                    if (imageButton.getIdentifier().equals("flight")) {
                        //go to flight screen, but save this trip info first
                        Intent intent = new Intent(ActivityAddATrip1.this, ActivityAddAFlight0.class);
                        intent.putExtra("tripId", tripId);
                        intent.putExtra("isEditNotAdd", isEditNotAdd);
                        startActivityForResult(intent, 201);
                    } else {//all other types
                        // Remembered so goToNext can pass it on, and so it is still set if the
                        // countries fetch finishes later.
                        type = imageButton.getIdentifier();
                        //add a call to our countries api so we have it
                        //only get it if we don't have it already
                        if(AppController.sharedInstance().countries() == null){
                            // The country list is fetched in the background, and the answer
                            // arrives in countriesHandler. When the list is already cached, the
                            // screen moves on at once.
                            DataManagerGetCountries dataManager = new DataManagerGetCountries(ActivityAddATrip1.this, countriesHandler, getApplicationContext(), tripId);
                            dataManager.start();
                        } else {
                            goToNext();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while handling the click, such as a failed cast, is logged and the
                // screen stays where it is.
                Utils.error(TAG, "", e);
            }
        }
    };

    /**
     * Receives the result of the countries fetch.
     */
    private final Handler countriesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopProgress(TAG);
            //head to next screen if the countries were fetched or are already held
            if (msg.what == 1 || AppController.sharedInstance().countries() != null) {
                // If the fetch fails and no list is cached, the user stays on this screen and no
                // error is shown.
                goToNext();
            }
        }
    };


    private void applyTheme() {
        if (theme != null) {
            introLabel.setTextColor(theme.getTextColorForStandardScreen());
            // One brand/sub-brand pair uses a second label colour for the secondary intro line.
            if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
                introLabel2.setTextColor(theme.getTableCellLabel3Color2());
            } else {
                introLabel2.setTextColor(theme.getTableCellLabel3Color());
            }
            nameLabel.setTextColor(theme.getTextColorForFormLabels());
            itemLabel.setTextColor(theme.getTextColorForFormLabels());
        }
    }

    /**
     * Runs after configureElements, so the activity bar title set in onCreate is replaced by the
     * mode-specific one here.
     */
    private void applyStrings() {
        if (isEditNotAdd) {
            setActivityBarTitle(R.string.title_Edit_your_trip);
        } else {
            setActivityBarTitle(R.string.title_Add_a_trip);
        }
        if (isFirstGo) {
            if (isEditNotAdd) {
                introLabel.setText(getString(R.string.label_Edit_trip_intro));
                introLabel2.setText(getString(R.string.label_Edit_trip_intro2));
            } else {
                introLabel.setText(getString(R.string.label_Add_trip_intro));
                introLabel2.setText(getString(R.string.label_Add_trip_intro2));
            }
        } else {
            // On return visits the intro shows the running count, for example "3 " followed by the
            // items-added label.
            introLabel.setText(itemsAdded + " " + getString(R.string.label_items_added));
            introLabel2.setText(getString(R.string.label_Add_your_next_item));
        }
        if (tripName != null) {
            nameField.setText(tripName);
            // The rename button gets its text only in modes where the text watcher may show it.
            if (isEditNotAdd || !isFirstGo) {//only editing or adding after the first add, should be able to change the trip name
                justNameButton.setText(getString(R.string.button_Name_change_only));
            }
        }
    }


    /**
     * The next screen for all non-flight types. It gets the chosen type and the current name.
     */
    private void goToNext() {
        Intent intent = new Intent(ActivityAddATrip1.this, ActivityAddAnOther_0.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("isEditNotAdd", isEditNotAdd);
        intent.putExtra("isFirstGo", isFirstGo);
        intent.putExtra("tripName", tripName);
        intent.putExtra("type", type);
        startActivityForResult(intent, 201);
    }

    /**
     * Saves the new name into the shared map first, because the summary reads the name from the
     * map, not from the intent.
     */
    private void goToLast() {
        if (AppController.sharedInstance().tripToAdd == null) {
            AppController.sharedInstance().tripToAdd = new HashMap<String, Object>();
        }
        AppController.sharedInstance().tripToAdd.put("tripName", tripName);
        Intent intent = new Intent(ActivityAddATrip1.this, ActivityAddATripSummary.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("isEditNotAdd", isEditNotAdd);
        intent.putExtra("isFirstGo", isFirstGo);
        intent.putExtra("tripName", tripName);
        // Makes the summary show a name-changed note if the map holds no entries.
        intent.putExtra("nameChanged", true);
        intent.putExtra("type", type);
        startActivityForResult(intent, 201);
    }

}
