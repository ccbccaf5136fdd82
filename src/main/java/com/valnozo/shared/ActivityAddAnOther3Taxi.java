/*
 * Shows a taxi entry form and, on Next, writes its name, from, to, telephone and details into the
 * last itinerary item of the trip draft held in AppController.sharedInstance().tripToAdd, creating
 * the draft, its "items" list or the item itself when absent. onCreate reads the intent extras and
 * picks the theme, and it must call findElements before configureElements, applyStrings and
 * applyTheme, because those use the views it looks up. The name is required, and a non-empty phone
 * must pass Utils.isValidPhoneNumber; only a form that passes both checks moves on. The trip id,
 * type, trip name and edit flag are then forwarded to ActivityAddATripSummary.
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

// ------------------------------------------------------------------------------

/**
 * <p/>
 * Taxi
 */
public class ActivityAddAnOther3Taxi extends ManticActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "ActivityAddAnOther3Taxi";
	// from intent

	boolean isEditNotAdd = false;
	/**
	 * Stays -1 when the intent carries no "tripId" extra; it is stored only in a newly created
	 * draft and is always forwarded to the summary screen.
	 */
	long tripId = -1;

	/**
	 * Item type given by the caller; it selects the per-type label strings and the suffix of the
	 * form title.
	 */
	String type;
	String tripName;

	// gui

	private TextView nameLabel;
	private EditText nameField;
	private TextView fromLabel;
	private EditText fromField;
	private TextView toLabel;
	private EditText toField;
	private TextView phoneLabel;
	private EditText phoneField;
	private TextView detailsLabel;
	private EditText detailsField;
	private Button nextButton;

	private LinearLayout mainLayout;
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		

		// theme

		if (AppController.sharedInstance().isInTrip()) {
			// The in-trip theme is used while the shared controller reports an active trip, and
			// the intro theme otherwise; applyTheme and the validation colours both read this
			// field.
			theme = VersionTheme.currentTheme(getApplicationContext());
		} else {
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		}

		// intent
		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		tripId = getIntent().getLongExtra("tripId", -1);

		type = getIntent().getStringExtra("type");
		tripName = getIntent().getStringExtra("tripName");

		// form title
		mTitle = getString(R.string.word_Add) + " "
				+ AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());

		// layout

		setContentView(R.layout.activity_add_another_3_taxi);

		// Order matters: findElements fills the view fields that configureElements and
		// applyStrings dereference, and applyStrings needs type already read from the intent.
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyStrings();
		applyTheme();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Progress is stopped only when an indicator exists, so stopping without one shown does
		// nothing extra here.
		if (progressIndicator != null) {
			stopProgress(TAG);
		}
	}

	@Override
	protected void findElements() {

		nameLabel = (TextView) findViewById(R.id.nameLabel);
		nameField = (EditText) findViewById(R.id.nameField);
		fromLabel = (TextView) findViewById(R.id.fromLabel);
		fromField = (EditText) findViewById(R.id.fromField);
		toLabel = (TextView) findViewById(R.id.toLabel);
		toField = (EditText) findViewById(R.id.toField);
		phoneLabel = (TextView) findViewById(R.id.phoneLabel);
		phoneField = (EditText) findViewById(R.id.phoneField);
		detailsLabel = (TextView) findViewById(R.id.detailsLabel);
		detailsField = (EditText) findViewById(R.id.detailsField);
		nextButton = (Button) findViewById(R.id.nextButton);

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		scrollView = (ScrollView) findViewById(R.id.scrollView);

		super.findElements();
	}

	protected void configureElements(boolean refresh) {
		super.configureElements(refresh);

		
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// validation

				boolean validated = true;
				// an empty phone number is allowed, a non-empty one must be valid
				boolean phoneValid = true;
				
				// Null or empty phone text skips the check, so "" passes, while any non-empty text
				// rejected by Utils.isValidPhoneNumber blocks Next.
				if (phoneField .getText() != null && phoneField .getText().length() > 0) {
					if (!Utils.isValidPhoneNumber(phoneField .getText().toString()) ) {
						validated = false;
						phoneValid = false;
					}
				}

				
				
				if (nameField.getText() == null || nameField.getText().length() == 0) {
					validated = false;
				}

				// Both errors can appear from one click: an invalid phone and an empty name each
				// show a message and turn their label the theme's bad-status colour.
				if (!validated) {
					if (!phoneValid) {
						Utils.displayMessage(ActivityAddAnOther3Taxi.this, getString(R.string.alert_title_Error),
								getString(R.string.alert_Mobile_invalid));
						phoneLabel.setTextColor(theme.getTextColorForStatusBad());
					}
					
					
					if (nameField.getText() == null || nameField.getText().length() == 0) {
						Utils.displayMessage(ActivityAddAnOther3Taxi.this, getString(R.string.alert_title_Error),
								nameLabel.getText() + " " + getString(R.string.text_Required));
						nameLabel.setTextColor(theme.getTextColorForStatusBad());
					}
				} else {
					// Resets both labels, since an earlier failed attempt may have left them in
					// the bad-status colour.
					phoneLabel.setTextColor(theme.getTextColorForFormLabels());
					nameLabel.setTextColor(theme.getTextColorForFormLabels());

					HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
					// A draft already on the controller keeps its own tripId and tripName; these
					// two are written only when the draft is created here.
					if (tripToAdd == null) {
						tripToAdd = new HashMap<String, Object>();
						tripToAdd.put("tripId", new Long(tripId));
						tripToAdd.put("tripName", tripName);
					}
					
					ArrayList<HashMap<String, Object>> itineraryArray = (ArrayList<HashMap<String, Object>>) tripToAdd
							.get("items");
					
					if (itineraryArray == null)
						itineraryArray = new ArrayList<HashMap<String, Object>>();
					
					// the last item is the one being edited
					int indexer = itineraryArray.size() - 1;

					HashMap<String, Object> opt = null;
					if (indexer > -1 && indexer < itineraryArray.size())
						opt = itineraryArray.get(indexer);

					if (opt == null)
						opt = new HashMap<String, Object>();
					

					if (opt != null) {
						if (nameField.getText() != null)
							opt.put("name", nameField.getText().toString());
						if (fromField.getText() != null)
							opt.put("from", fromField.getText().toString());
						if (toField.getText() != null)
							opt.put("to", toField.getText().toString());
						if (phoneField.getText() != null)
							opt.put("telephone", phoneField.getText().toString());
						if (detailsField.getText() != null)
							opt.put("details", detailsField.getText().toString());
						
						// With 3 items indexer is 2 and the item at index 2 is overwritten in
						// place; with an empty list indexer is -1 and the new map is appended as
						// item 0.
						if (indexer > -1) { 
							itineraryArray.set(indexer, opt);
						} else {
							itineraryArray.add(opt);
						}
					}
					
					tripToAdd.put("items", itineraryArray);
					
					// Stores the draft back on the shared controller, which matters when a new map
					// or list was created above and would otherwise be lost.
					AppController.sharedInstance().tripToAdd = tripToAdd;

					Intent intent = new Intent(ActivityAddAnOther3Taxi.this, ActivityAddATripSummary.class);
					intent.putExtra("isEditNotAdd", isEditNotAdd);
					intent.putExtra("tripId", tripId);
					intent.putExtra("type", type);
					intent.putExtra("tripName", tripName);
					
					// The summary screen receives the same extras this screen got and is started
					// for a result with request code 201.
					startActivityForResult(intent, 201);
				}
			}

		});

	}

	
	private void applyTheme() {
		if (theme != null) {
			// All five labels get the form-label colour, and the whole step is skipped when no
			// theme was resolved.
			nameLabel.setTextColor(theme.getTextColorForFormLabels());
			fromLabel.setTextColor(theme.getTextColorForFormLabels());
			toLabel.setTextColor(theme.getTextColorForFormLabels());
			phoneLabel.setTextColor(theme.getTextColorForFormLabels());
			detailsLabel.setTextColor(theme.getTextColorForFormLabels());

		}
	}

	private void applyStrings() {
		String s;

		// Each label text is looked up for the item type; a null or empty result keeps the
		// layout's own text, and the name label gets a "* " prefix marking it as required.
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Name", getApplicationContext());
		String nameLabelString = s;
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_From", getApplicationContext());
		String fromLabelString = s;
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_To", getApplicationContext());
		String toLabelString = s;
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Telephone", getApplicationContext());
		String telephoneLabelString = s;
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Details", getApplicationContext());
		String detailsLabelString = s;

		
		// labels
		if (nameLabelString != null && nameLabelString.length() > 0)
			nameLabel.setText("* "+ nameLabelString);
		if (fromLabelString != null && fromLabelString.length() > 0)
			fromLabel.setText(fromLabelString);
		if (toLabelString != null && toLabelString.length() > 0)
			toLabel.setText(toLabelString);
		if (telephoneLabelString != null && telephoneLabelString.length() > 0)
			phoneLabel.setText(telephoneLabelString);
		if (detailsLabelString != null && detailsLabelString.length() > 0)
			detailsLabel.setText(detailsLabelString);


	}

}
