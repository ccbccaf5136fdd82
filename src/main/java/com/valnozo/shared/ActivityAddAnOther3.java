/*
 * Collects the name, address, telephone, reference and details of the itinerary item being added,
 * stores them in the pending trip on AppController, and then opens the trip summary screen.
 * onCreate picks the theme, reads the trip and item type from the launching intent, and fills and
 * styles the form. On the button press the name must be non-empty and the phone must be empty or
 * pass Utils.isValidPhoneNumber. When both hold, the values are merged into the last item of the
 * pending trip's item list, or into a new item when that list is empty; otherwise error messages
 * are shown and the failing labels are coloured.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityAddAnOther3 extends ManticActivity {

//    Main layout of the activity
    private LinearLayout mainLayout;

//    UI variables
    private TextView nameLabel;
    private EditText nameField;
    private TextView addressLabel;
    private EditText addressField;
    private TextView phoneLabel;
    private EditText phoneField;
    private TextView refLabel;
    private EditText refField;
    private TextView detailsLabel;
    private EditText detailsField;

    private Button nextButton;

    private ScrollView scrollView;

//    class specific variables

    private static final String TAG = "ActivityExample";

    /**
     * Trip and item details from the launching intent, forwarded unchanged to the summary screen;
     * tripId stays -1 when the extra is absent.
     */
    String tripName;
    boolean isEditNotAdd = false;
    long tripId = -1;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Trip screens and intro screens use different themes, chosen by whether the app is
        // currently in a trip.
        if (AppController.sharedInstance().isInTrip()) {
            this.theme = VersionTheme.currentTheme(getApplicationContext());
        } else {
            this.theme = VersionTheme.currentIntroTheme(getApplicationContext());
        }

        this.isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
        this.tripId = getIntent().getLongExtra("tripId",-1);
        this.type = getIntent().getStringExtra("type");
        this.tripName = getIntent().getStringExtra("tripName");

        // The title depends on type, so the extras must be read before this line.
        this.mTitle = getString(R.string.word_Add) + " " + AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());


        setContentView(R.layout.activity_add_another_3);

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

        this.nameLabel = (TextView) findViewById(R.id.nameLabel);
        this.nameField = (EditText) findViewById(R.id.nameField);
        this.addressLabel = (TextView) findViewById(R.id.addressLabel);
        this.addressField = (EditText) findViewById(R.id.addressField);
        this.phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        this.phoneField = (EditText) findViewById(R.id.phoneField);
        this.refLabel = (TextView) findViewById(R.id.refLabel);
        this.refField = (EditText) findViewById(R.id.refField);
        this.detailsLabel = (TextView) findViewById(R.id.detailsLabel);
        this.detailsField = (EditText) findViewById(R.id.detailsField);
        this.nextButton = (Button) findViewById(R.id.nextButton);
        this.mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);

        super.findElements();
    }

    @Override
    protected void configureElements(boolean animate) {
        super.configureElements(animate);

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean phoneValid, nameValid;

                // An empty phone is accepted as optional; only a non-empty number is checked with
                // Utils.isValidPhoneNumber.
                if ((phoneField.getText() == null) || (phoneField.getText().length() <= 0) || Utils.isValidPhoneNumber(phoneField.getText().toString())) {
                    phoneValid = true;
                } else {
                    phoneValid = false;
                }

                // The name is the one required field; an empty field fails it.
                if ((nameField.getText() == null) || (nameField.getText().length() == 0)) {
                    nameValid = false;
                } else {
                    nameValid = true;
                }

                if (nameValid && phoneValid) {

                    // Resets label colours that an earlier failed attempt may have set to the bad
                    // status colour.
                    phoneLabel.setTextColor(theme.getTextColorForFormLabels());
                    nameLabel.setTextColor(theme.getTextColorForFormLabels());

                    HashMap<String,Object> tripToAdd = AppController.sharedInstance().tripToAdd;

                    // With no pending trip yet, a new map is started from the trip id and name in
                    // the intent.
                    if (tripToAdd == null) {
                        tripToAdd  = new HashMap<String,Object>();
                        tripToAdd.put("tripId",new Long(tripId));
                        tripToAdd.put("tripName", tripName);
                    }


                    ArrayList itemsToAdd = (ArrayList) tripToAdd.get("items");

                    if (itemsToAdd == null) {
                        itemsToAdd = new ArrayList();
                    }

                    // The last item is the one built by the previous screens; its existing keys,
                    // such as the end dates, are kept and the new fields are added beside them.
                    int currentItemIndex = itemsToAdd.size() - 1;

                    HashMap itemToAddToList = null;

                    if (currentItemIndex >-1 && currentItemIndex < itemsToAdd.size()) {
                        itemToAddToList = (HashMap) itemsToAdd.get(currentItemIndex);
                    }

                    // With an empty item list there is no current item, so a fresh map is started.
                    if (itemToAddToList == null) {
                        itemToAddToList = new HashMap();
                    }

                    if (itemToAddToList != null) {

                        // Each field whose text is non-null is stored as a string, so an empty
                        // field is saved as an empty string rather than left out.
                        if (nameField.getText() != null)  {
                            itemToAddToList.put("name", nameField.getText().toString());
                        }

                        if (addressField.getText() != null)  {
                            itemToAddToList.put("address", addressField.getText().toString());
                        }

                        if (phoneField.getText() != null)  {
                            itemToAddToList.put("telephone", phoneField.getText().toString());
                        }

                        if (refField.getText() != null)  {
                            itemToAddToList.put("reference", refField.getText().toString());
                        }

                        if (detailsField.getText() != null)  {
                            itemToAddToList.put("details", detailsField.getText().toString());
                        }


                        // With two items, index 1 is replaced by the updated map; with none, the
                        // index is -1 and the new map is appended, leaving one item.
                        if (currentItemIndex >-1) {
                            itemsToAdd.set(currentItemIndex, itemToAddToList);
                        } else {
                            itemsToAdd.add(itemToAddToList);
                        }

                    }


                    tripToAdd.put("items", itemsToAdd);

                    // Saving back to AppController lets the summary screen read the completed
                    // item.
                    AppController.sharedInstance().tripToAdd = tripToAdd;

                    // The summary screen receives the same extras that this screen was opened
                    // with.
                    Intent nextIntent = new Intent(ActivityAddAnOther3.this, ActivityAddATripSummary.class);
                    nextIntent.putExtra("isEditNotAdd",isEditNotAdd);
                    nextIntent.putExtra("tripId",tripId);
                    nextIntent.putExtra("type",type);
                    nextIntent.putExtra("tripName",tripName);
                    startActivityForResult(nextIntent, 201);

                } else {
                    // Both checks report separately, so when both fail the user sees two messages
                    // and both labels are marked.
                    if (!phoneValid) {
                        Utils.displayMessage(ActivityAddAnOther3.this,getString(R.string.alert_title_Error),getString(R.string.alert_Mobile_invalid));
                        phoneLabel.setTextColor(theme.getTextColorForStatusBad());
                    }
                    if (!nameValid) {
                        // The message reuses the name label's current text, which may carry the
                        // leading asterisk added by applyStrings.
                        Utils.displayMessage(ActivityAddAnOther3.this,getString(R.string.alert_title_Error),nameLabel.getText() + " " + getString(R.string.text_Required));
                        nameLabel.setTextColor(theme.getTextColorForStatusBad());
                    }
                }
            }
        });

    }


//*******
    //    Other Activity Methods
//*******

    private void applyTheme() {

        // All five form labels share the theme's form-label colour, the same colour restored after
        // a successful validation.
        if (this.theme != null)  {
            nameLabel.setTextColor(this.theme.getTextColorForFormLabels());
            addressLabel.setTextColor(this.theme.getTextColorForFormLabels());
            phoneLabel.setTextColor(this.theme.getTextColorForFormLabels());
            refLabel.setTextColor(this.theme.getTextColorForFormLabels());
            detailsLabel.setTextColor(this.theme.getTextColorForFormLabels());
        }

    }


    private void applyStrings() {


        // Labels are looked up per item type, so each type can name its fields differently.
        String name = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Name", getApplicationContext());
        String address = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Address", getApplicationContext());
        String telephone = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Telephone", getApplicationContext());
        String reference = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Reference", getApplicationContext());
        String details = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Details", getApplicationContext());


        // A label is only replaced when a non-empty string exists for this type, otherwise the
        // layout's text stays; the name gets a leading asterisk, matching its being required.
        if ((name != null) && (name.length() > 0)) {
            nameLabel.setText("* " + name);
        }

        if ((address != null) && (address.length() > 0)) {
            addressLabel.setText(address);
        }

        if ((telephone != null) && (telephone.length() > 0)) {
            phoneLabel.setText(telephone);
        }

        if ((reference != null) && (reference.length() > 0)) {
            refLabel.setText(reference);
        }

        if ((details != null) && (details.length() > 0)) {
            detailsLabel.setText(details);
        }

    }

}
