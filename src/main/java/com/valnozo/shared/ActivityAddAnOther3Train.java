/*
 * Shows a train entry form and, on Next, writes its name, from, to, reference and details into the
 * last itinerary item of the trip draft held in AppController.sharedInstance().tripToAdd, then
 * opens ActivityAddATripSummary. It follows the same steps as the taxi form, with a reference
 * field stored under "reference" in place of the telephone. No field is checked before the item is
 * saved, and the name label gets no "* " marker. onCreate must run findElements before
 * configureElements, applyStrings and applyTheme, since those use the view fields it fills.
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
 * Train
 */
public class ActivityAddAnOther3Train extends ManticActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "ActivityAddAnOther3Train";
	// from intent

	boolean isEditNotAdd = false;
	/**
	 * Stays -1 when the intent has no "tripId" extra; it is stored only in a newly created draft
	 * and is always forwarded.
	 */
	long tripId = -1;

	/**
	 * Item type from the caller, used for the label strings and the title suffix.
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
	private TextView refLabel;
	private EditText refField;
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
			// The theme depends on whether the shared controller reports an active trip;
			// applyTheme reads it afterwards.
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

		setContentView(R.layout.activity_add_another_3_train);

		// findElements must come before configureElements, which attaches the listener to
		// nextButton, and before the label and colour setters.
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyStrings();
		applyTheme();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Progress is stopped only when an indicator exists.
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
		refLabel = (TextView) findViewById(R.id.refLabel);
		refField = (EditText) findViewById(R.id.refField);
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

				// Every click saves immediately: empty fields are stored as empty strings rather
				// than rejected.
				HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
				// An existing draft keeps its own tripId and tripName; they are set only on a
				// draft created here.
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
					if (refField.getText() != null)
						opt.put("reference", refField.getText().toString());
					if (detailsField.getText() != null)
						opt.put("details", detailsField.getText().toString());
					
					// With 2 items indexer is 1 and item 1 is overwritten; with none, indexer is
					// -1 and the new map is appended as the first item.
					if (indexer > -1) { 
						itineraryArray.set(indexer, opt);
					} else {
						itineraryArray.add(opt);
					}
				}
				
				tripToAdd.put("items", itineraryArray);
				
				// Writing the draft back keeps a newly created map or list on the shared
				// controller for the summary screen.
				AppController.sharedInstance().tripToAdd = tripToAdd;

				Intent intent = new Intent(ActivityAddAnOther3Train.this, ActivityAddATripSummary.class);
				intent.putExtra("isEditNotAdd", isEditNotAdd);
				intent.putExtra("tripId", tripId);
				intent.putExtra("type", type);
				intent.putExtra("tripName", tripName);
				
				// The summary screen is started for a result with request code 201, carrying the
				// extras this screen received.
				startActivityForResult(intent, 201);

			}

		});

	}

	
	private void applyTheme() {
		if (theme != null) {
			// All five labels take the form-label colour; nothing changes when no theme was
			// resolved.
			nameLabel.setTextColor(theme.getTextColorForFormLabels());
			fromLabel.setTextColor(theme.getTextColorForFormLabels());
			toLabel.setTextColor(theme.getTextColorForFormLabels());
			refLabel.setTextColor(theme.getTextColorForFormLabels());
			detailsLabel.setTextColor(theme.getTextColorForFormLabels());

		}
	}

	private void applyStrings() {
		String s;

		// Labels are looked up per item type, and a null or empty result leaves the layout's
		// default text.
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Name", getApplicationContext());
		String nameLabelString = s;
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_From", getApplicationContext());
		String fromLabelString = s;
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_To", getApplicationContext());
		String toLabelString = s;
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Reference", getApplicationContext());
		String refLabelString = s;
		s = AppStrings.getStringForForItineraryItemType(type, "itinerary_label_Details", getApplicationContext());
		String detailsLabelString = s;

		
		// labels
		if (nameLabelString != null && nameLabelString.length() > 0)
			nameLabel.setText(nameLabelString);
		if (fromLabelString != null && fromLabelString.length() > 0)
			fromLabel.setText(fromLabelString);
		if (toLabelString != null && toLabelString.length() > 0)
			toLabel.setText(toLabelString);
		if (refLabelString != null && refLabelString.length() > 0)
			refLabel.setText(refLabelString);
		if (detailsLabelString != null && detailsLabelString.length() > 0)
			detailsLabel.setText(detailsLabelString);


	}

}
