/*
 * Shows the app controller's shared place list as a themed list. When a row is tapped, it fetches
 * that place's details in the background and then opens the place screen. onCreate reads the
 * places once, findElements binds the views, and configureElements builds the row maps through
 * populateList and wires the click listener. Rows are built in the same order as the place list,
 * so a tapped row's position indexes straight back into it. The fetch reports through
 * detailsHandler, which stops the progress indicator started on the click.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityTravelGuideList extends ManticActivity {

	private static final String TAG = "ActivityTravelGuideList";

	/* layout elements */
	private ManticListView listView;
	private LinearLayout mainLayout;

	/* data elements */
	private ArrayList<GooglePlace> googlePlaces;

	/* helper elements */
	private Handler detailsHandler = new Handler() {
		// Only message code 1 carrying a "jsonKey" opens the place screen. Any other code, or a
		// message without the key, only stops the progress indicator. The fetch started from a row
		// click is the source of these messages.
		public void handleMessage(Message msg) {
			// Guarded so no stop is attempted when no progress indicator exists.
			if (progressIndicator != null) {
				stopProgress(TAG);
			}
			if (msg.what == 1) {
				String jsonKey = msg.getData().getString("jsonKey");
				if (jsonKey != null) {
					Intent i = new Intent(ActivityTravelGuideList.this, ActivityGooglePlace.class);
					i.putExtra("jsonKey", jsonKey);
					// Request code 201 is the same one the map screen uses when it opens the place
					// screen.
					startActivityForResult(i, 201);
				}
			}
		}
	};

	/* flow control methods */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.title_Travel_guide);
		// The theme must be set before configureElements, which reads its separator colour and
		// passes it to the adapter.
		theme = VersionTheme.currentTheme(getApplicationContext());
		// Read before configureElements builds rows from it; a null or empty list yields an empty
		// list view.
		googlePlaces = AppController.sharedInstance().getGooglePlaces();
		setContentView(R.layout.activity_travel_guide_list);
		// findElements must run before configureElements, which dereferences listView.
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving mid-fetch would otherwise leave the indicator running, since the handler stops
		// it only when a result arrives.
		if (progressIndicator != null) {
			stopProgress(TAG);
		}
	}

	/* instance methods */
	@Override
	protected void findElements() {
		listView = (ManticListView) (findViewById(R.id.listView));
		mainLayout = (LinearLayout) (findViewById(R.id.mainLayout));
		super.findElements();
	}

	@Override
	protected void configureElements(boolean fromStateChange) {
		super.configureElements(fromStateChange);
		// nullColor marks a theme with no separator, which gets a transparent zero-height divider
		// instead of a 2-pixel coloured one.
		if (theme.getSeparatorColor() != VersionTheme.nullColor) {
			listView.setDivider(new ColorDrawable(theme.getSeparatorColor()));
			listView.setDividerHeight(2);
		} else {
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
			listView.setDividerHeight(0);
		}
		ArrayList<HashMap<String, String>> list = populateList();
		// The key and view-id arrays pair by position: "ratingImage" goes to R.id.ratingImage,
		// "pinImage" to R.id.pinImage, and so on.
		ManticAdapterWithImage adapter = new ManticAdapterWithImage(this.getApplicationContext(), list, R.layout.listrow_google_place, new String[] { "ratingImage", "pinImage", "titleText", "detailText" }, new int[] { R.id.ratingImage, R.id.pinImage, R.id.titleText, R.id.detailText }, this, theme);
		if (theme.getBackgroundImageNameForStandardScreen() != null)
			adapter.setHeaderStyle(1);
		listView.setAdapter(adapter);
		listView.setResizeToFullHeight(false);
		adapter.setIconTintColor(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions beyond the place list are ignored, as are places without a place id.
				if (googlePlaces != null && position < googlePlaces.size()) {
					GooglePlace gp = googlePlaces.get(position);
					if (gp != null && gp.getPlace_id() != null) {
						startProgress(TAG);
						Toast.makeText(ActivityTravelGuideList.this, "loading details", Toast.LENGTH_SHORT).show();
						// The fetch runs on its own and posts its outcome to detailsHandler.
						GoogleDataProviderFetchDetails dataProvider = new GoogleDataProviderFetchDetails(gp.getPlace_id(), detailsHandler);
						dataProvider.start();
					}
				}
			}
		});
	}

	private ArrayList<HashMap<String, String>> populateList() {
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		String ratingImage;
		if (googlePlaces != null && !googlePlaces.isEmpty()) {
			for (GooglePlace gp : googlePlaces) {
				HashMap<String, String> map = new HashMap<String, String>();
				if (gp.getName() != null)
					map.put("titleText", gp.getName());
				else
					map.put("titleText", "");
				if (gp.getVicinity() != null)
					map.put("detailText", gp.getVicinity());
				else
					map.put("detailText", "");
				double rating = gp.getUserRating();
				// Math.round picks the nearest whole star. A rating of 3.6 gives "rating_4" and
				// 0.2 gives "rating_0", while -1 or lower gives "rating_none".
				ratingImage = "rating_" + ((rating > -1) ? ("" + Math.round(rating)) : "none");
				// With reviews hidden the key is still present but null, so the row gets no rating
				// image.
				if (VersionSettings.sharedInstance(this.getApplicationContext()).getHideGoogleReviews())
					map.put("ratingImage", null);
				else
					map.put("ratingImage", ratingImage);
				// A place with no type gets no "pinImage" key at all.
				if (gp.getPlaceType() != null)
					map.put("pinImage", gp.getPlaceType() + "_pin");
				listData.add(map);
			}
		}
		return listData;
	}

	private void applyTheme() {
		VersionTheme theme = this.theme;
	}

}
