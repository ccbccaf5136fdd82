/*
 * Shows the user's trips in four tabs (current, past, shared, booked) inside one ListView, using
 * JSON arrays read from AppController. populateList turns each array into row maps, and each tab
 * gets its own ManticAdapter; handleTabClick swaps the adapters in and records selectedTab. Every
 * click, context-menu and handler path reads selectedTab. Opening, deleting and refreshing a trip
 * start background DataManager jobs, and their Handlers reload the arrays, rebuild the adapters
 * and restore the tab. Rows skip malformed entries, so a row position is turned back into an array
 * index through jsonIndexForRow before the raw JSON is read.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.shared2.ActivityTripSummary;
import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTripList extends ManticActivity {

	private final static String TAG = "ActivityTripList";
	private ListView tripListView;
	/**
	 * Raw trip arrays for each tab, as read from AppController; they are reloaded after a delete
	 * or refresh, and they may hold entries that have no row in the list.
	 */
	private JSONArray tripsListCurrent;
	private JSONArray tripsListPast;
	private JSONArray tripsListShared;
	private JSONArray tripsListBooked;
	/**
	 * Row maps built by populateList, with the same order and count as the ListView rows;
	 * context-menu item ids index straight into these lists.
	 */
	ArrayList<HashMap<String, String>> listCurrent = null;
	ArrayList<HashMap<String, String>> listPast = null;
	ArrayList<HashMap<String, String>> listShared = null;
	ArrayList<HashMap<String, String>> listBooked = null;
	private ManticAdapter tripsCurrentAA;
	private ManticAdapter tripsPastAA;
	private ManticAdapter tripsSharedAA;
	private ManticAdapter tripsBookedAA;
	private Button tab0;
	private Button tab1;
	private Button tab2;
	private Button tab3;
	private TextView tableHeader;
	private LinearLayout listBackground;

	/**
	 * Tab codes are stored in selectedTab and also passed as the type argument to populateList.
	 */
	private static final int CURRENT = 1;
	private static final int PAST = 2;
	private static final int SHARED = 3;
	private static final int BOOKED = 4;
	private int selectedTab = CURRENT;
	/**
	 * Server id of the trip being opened; handleTripListClick sets it and tripHandler reads it
	 * after a fetch finishes.
	 */
	private long selectedTripId = -1;
	/**
	 * Passed to super.configureElements; onCreate clears it for some brand and sub-brand pairs.
	 */
	private boolean isIntro = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		theme = VersionTheme.currentIntroTheme(getApplicationContext());
		mTitle = getString(R.string.menu_Trip_list);
		// The arrays must be loaded before configureElements, which builds the rows from them.
		tripsListCurrent = AppController.sharedInstance().tripsListCurrent();
		tripsListPast = AppController.sharedInstance().tripsListPast();
		tripsListShared = AppController.sharedInstance().tripsListShared();
		tripsListBooked = AppController.sharedInstance().tripsListBooked();

		setContentView(R.layout.activity_triplist);
		findElements();
		// Clears isIntro for the listed brand and sub-brand pairs, and for brand 11 with any
		// sub-brand. This must run before configureElements, which passes the flag to the
		// superclass.
		if (VersionConstants.sharedinstance().brand() == 6
				&& VersionConstants.sharedinstance().subBrand() == 2
				|| VersionConstants.sharedinstance().brand() == 6
				&& VersionConstants.sharedinstance().subBrand() == 0
				|| VersionConstants.sharedinstance().brand() == 6
				&& VersionConstants.sharedinstance().subBrand() == 5
				|| VersionConstants.sharedinstance().brand() == 6
				&& VersionConstants.sharedinstance().subBrand() == 4
				|| VersionConstants.sharedinstance().brand() == 14
				&& VersionConstants.sharedinstance().subBrand() == 0
				|| VersionConstants.sharedinstance().brand() == 3
				&& VersionConstants.sharedinstance().subBrand() == 1
				|| VersionConstants.sharedinstance().brand() == 12
				&& VersionConstants.sharedinstance().subBrand() == 0
				|| VersionConstants.sharedinstance().brand() == 11) {
			isIntro = false;
		}
		configureElements();
		instantiateNavElements();
		// Cleared here, and again in onRestart, because opening a trip sets it to true.
		AppController.sharedInstance().setInTrip(false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		AppController.sharedInstance().setInTrip(false);

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Progress left running by tripHandler's success path, which opens the summary, is stopped
		// here once this activity is hidden.
		if (progressIndicator != null)
			stopProgress(TAG);
	}

	@Override
	protected void findElements() {
		tripListView = (ListView) findViewById(R.id.tripList);
		// Long-pressing a row brings up the menu built in onCreateContextMenu.
		registerForContextMenu(tripListView);
		tab0 = (Button) findViewById(R.id.tab0);
		tab1 = (Button) findViewById(R.id.tab1);
		tab2 = (Button) findViewById(R.id.tab2);
		tab3 = (Button) findViewById(R.id.tab3);
		tableHeader = (TextView) findViewById(R.id.tripListHeader);
		super.findElements();
	}

	/**
	 * Runs again after each delete or refresh. Each run rebuilds all four adapters from the
	 * current arrays, attaches the Current adapter, selects tab0 and re-registers the listeners,
	 * so the callers then call handleTabClick to bring back the tab that was shown before.
	 */
	protected void configureElements() {
		super.configureElements(isIntro);

		int layoutType = R.layout.listrow_triplist;
		if (VersionConstants.sharedinstance().brand() == 11)
			layoutType = R.layout.listrow_triplist_dt;

		// Style 3 is used when the theme has a distinct special label colour; otherwise style 1.
		int tableStyle = 1;
		if (theme.getTableCellLabel1ColorSpecial() != theme.getTableCellLabel1Color())
			tableStyle = 3;
		Utils.debug(TAG,"tableStyle is " +tableStyle);
		
		// A theme with no separator colour gets a transparent divider of zero height, so rows sit
		// flush.
		if (theme.getSeparatorColor() != VersionTheme.nullColor) {
			tripListView.setDivider(new ColorDrawable(theme.getSeparatorColor()));
			tripListView.setDividerHeight(2);
		}
		else {
			tripListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
			tripListView.setDividerHeight(0);		
		}

		listCurrent = populateList(CURRENT, tripsListCurrent);
		// The keys and view ids pair up by position: "image" feeds iconView, "titleText" feeds
		// titleText and so on through share_image.
		tripsCurrentAA = new ManticAdapter(getApplicationContext(), listCurrent, layoutType, new String[] { "image", "titleText", "dateText", "detailText",
				"shareText", "shareImage" }, new int[] { R.id.iconView, R.id.titleText, R.id.dateText, R.id.detailText, R.id.share_text,
				R.id.share_image }, this, theme);
		tripsCurrentAA.setTableStyle(tableStyle);
		tripsCurrentAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (theme.getBackgroundImageNameForStandardScreen() != null)
			tripsCurrentAA.setHeaderStyle(1);

		// Only the Current adapter is shown at first; the other three are kept for handleTabClick.
		tripListView.setAdapter(tripsCurrentAA);

		tripListView.setSelector(R.drawable.fancy_selector);

		// The header shows an empty message instead of the list when there are no current trips.
		if (tripsListCurrent == null || tripsListCurrent.length() == 0) {
			tableHeader.setText(R.string.triplist_no_current);
			tableHeader.setVisibility(View.VISIBLE);
		} else
			tableHeader.setVisibility(View.GONE);

		listPast = populateList(PAST, tripsListPast);
		tripsPastAA = new ManticAdapter(getApplicationContext(), listPast, layoutType, new String[] { "image", "titleText", "dateText", "detailText",
				"shareText", "shareImage" }, new int[] { R.id.iconView, R.id.titleText, R.id.dateText, R.id.detailText, R.id.share_text,
				R.id.share_image }, this, theme);
		tripsPastAA.setTableStyle(tableStyle);
		tripsPastAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (theme.getBackgroundImageNameForStandardScreen() != null)
			tripsPastAA.setHeaderStyle(1);

		listShared = populateList(SHARED, tripsListShared);
		tripsSharedAA = new ManticAdapter(getApplicationContext(), listShared, layoutType, new String[] { "image", "titleText", "dateText",
				"detailText", "shareText", "shareImage" }, new int[] { R.id.iconView, R.id.titleText, R.id.dateText, R.id.detailText,
				R.id.share_text, R.id.share_image }, this, theme);
		tripsSharedAA.setTableStyle(tableStyle);
		tripsSharedAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (theme.getBackgroundImageNameForStandardScreen() != null)
			tripsSharedAA.setHeaderStyle(1);

		listBooked = populateList(BOOKED, tripsListBooked);
		// The Booked tab is hidden when no booked trip produced a row, so BOOKED can then only be
		// reached as a selectedTab left over from before a reload.
		if (listBooked == null || listBooked.isEmpty()) {
			tab3.setVisibility(View.GONE);
		} else
			tab3.setVisibility(View.VISIBLE);
		tripsBookedAA = new ManticAdapter(getApplicationContext(), listBooked, layoutType, new String[] { "image", "titleText", "dateText", "detailText",
				"shareText", "shareImage" }, new int[] { R.id.iconView, R.id.titleText, R.id.dateText, R.id.detailText, R.id.share_text,
				R.id.share_image }, this, theme);
		tripsBookedAA.setTableStyle(tableStyle);
		tripsBookedAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (theme.getBackgroundImageNameForStandardScreen() != null)
			tripsBookedAA.setHeaderStyle(1);

		// call the following line if item in listView should be clickable
		tripListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
				handleTripListClick(position);

			}
		});

		tab0.setClickable(true);
		tab0.setOnClickListener(new TabHandler());
		tab0.setSelected(true);
		tab1.setClickable(true);
		tab1.setOnClickListener(new TabHandler());
		tab2.setClickable(true);
		tab2.setOnClickListener(new TabHandler());
		tab3.setClickable(true);
		tab3.setOnClickListener(new TabHandler());
		// In app-in-app themes, the selected tab is shown at full alpha and the others at half.
		if (theme.isAppInApp()){
			tab0.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
			tab0.setAlpha(1);
			tab0.setTextColor(theme.getTableCellLabel1ColorHighlighted());
			tab1.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
			tab1.setAlpha(.5f);
			tab1.setTextColor(theme.getTableCellLabel1ColorHighlighted());
			tab2.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
			tab2.setAlpha(.5f);
			tab2.setTextColor(theme.getTableCellLabel1ColorHighlighted());
			tab3.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
			tab3.setAlpha(.5f);
			tab3.setTextColor(theme.getTableCellLabel1ColorHighlighted());
		}
	}

	private class TabHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			handleTabClick(v);

		}
	}

	/**
	 * Unselects every tab, then selects the one matching v, attaches its adapter and sets
	 * selectedTab. The chosen tab is set to alpha 1 in every theme, but the other tabs are dimmed
	 * only in app-in-app themes.
	 */
	private void handleTabClick(View v) {

		tab0.setSelected(false);
		tab1.setSelected(false);
		tab2.setSelected(false);
		tab3.setSelected(false);
		if (theme.isAppInApp()){
			tab0.setAlpha(.5f);
			tab1.setAlpha(.5f);
			tab2.setAlpha(.5f);
			tab3.setAlpha(.5f);
		}

		if (v.equals(tab0)) {
			tab0.setAlpha(1);
			selectedTab = CURRENT;
			tab0.setSelected(true);
			tripListView.setAdapter(tripsCurrentAA);
			((BaseAdapter) tripListView.getAdapter()).notifyDataSetChanged();
			if (tripsListCurrent == null || tripsListCurrent.length() == 0) {
				tableHeader.setText(R.string.triplist_no_current);
				tableHeader.setVisibility(View.VISIBLE);
			} else
				tableHeader.setVisibility(View.GONE);
		} else if (v.equals(tab1)) {
			tab1.setAlpha(1);
			selectedTab = PAST;
			tab1.setSelected(true);

			tripListView.setAdapter(tripsPastAA);
			((BaseAdapter) tripListView.getAdapter()).notifyDataSetChanged();
			if (tripsListPast == null || tripsListPast.length() == 0) {
				tableHeader.setText(R.string.triplist_no_past);
				tableHeader.setVisibility(View.VISIBLE);
			} else
				tableHeader.setVisibility(View.GONE);
		} else if (v.equals(tab2)) {
			tab2.setAlpha(1);
			selectedTab = SHARED;
			tab2.setSelected(true);
			tripListView.setAdapter(tripsSharedAA);
			((BaseAdapter) tripListView.getAdapter()).notifyDataSetChanged();
			if (tripsListShared == null || tripsListShared.length() == 0) {
				tableHeader.setText(R.string.triplist_no_shared);
				tableHeader.setVisibility(View.VISIBLE);
			} else
				tableHeader.setVisibility(View.GONE);
		} else if (v.equals(tab3)) {
			tab3.setAlpha(1);
			selectedTab = BOOKED;
			// The Booked tab never shows an empty message; its header is always hidden.
			tableHeader.setVisibility(View.GONE);
			tab3.setSelected(true);
			tripListView.setAdapter(tripsBookedAA);
			((BaseAdapter) tripListView.getAdapter()).notifyDataSetChanged();

		}
	}

	/**
	 * Builds one map per usable trip. An entry is skipped if it is not an object or if reading
	 * "id" or "dateUni" throws. For example, a 3-entry array whose middle entry lacks "dateUni"
	 * gives 2 rows, and jsonIndexForRow must apply the same test to map rows back.
	 */
	private ArrayList<HashMap<String, String>> populateList(int type, JSONArray tripsList) {
		ArrayList<HashMap<String, String>> tl = new ArrayList<HashMap<String, String>>();

		if (tripsList != null) {
			for (int index = 0; index < tripsList.length(); index++) {
				try {
					JSONObject tripJSON = tripsList.getJSONObject(index);
					String idString = tripJSON.getString("id");
					try {
						tripJSON.getString("agencyName");
					} catch (Exception ex) {
					}
					long id = -1;
					try {
						// A non-numeric id is stored as "-1", and the delete paths skip any row
						// whose id is -1.
						id = Long.valueOf(idString);
					} catch (NumberFormatException eNf) {
						id = -1;
					}

					HashMap<String, String> m = new HashMap<String, String>();
					// Stored as a decimal string, so the delete paths can read it back with
					// Long.parseLong.
					m.put("idString", "" + id);
					m.put("image", "" + getResources().getIdentifier("trip", "drawable", getPackageName()));

					String tripTitle = null;
					try {
						tripTitle = tripJSON.getString("userTripName");
					} catch (Exception ex) {
					}
					// With no userTripName, the row gets no titleText key. Brand 11 with sub-brand
					// 0 or 1 shows the title in upper case, so "Rome" becomes "ROME".
					if (tripTitle != null) {
						if (VersionConstants.sharedinstance().brand() == 11
								&& VersionConstants.sharedinstance().subBrand() < 2)
							m.put("titleText", tripTitle.toUpperCase());
						else
							m.put("titleText", tripTitle);
					}
					// Shared and booked rows show the booking name as detail and default it to an
					// empty string; the other tabs show tripName.
					if (type == BOOKED || type == SHARED) {
						
						m.put("detailText", Utils.getStringFromJSON(tripJSON, "bookingName", ""));
						
						m.put("dateText", tripJSON.getString("dateUni"));
					}
					else {
						String tripDetail = null;
						try {
							tripDetail = tripJSON.getString("tripName");
						} catch (Exception ex) {
						}
						if (tripDetail != null) {
							m.put("detailText", tripDetail);

						}
						else
							m.put("detailText", "");
					
						m.put("dateText", tripJSON.getString("dateUni"));	
					}
				
					String imageURL = null;
					try {
						imageURL = tripJSON.getString("image");
					} catch (JSONException e1) {
						// If there is no image, there is no trip photo.
					}
					// The image value set above is always replaced here, either by the prefixed
					// image name or by an empty string.
					if (imageURL != null) {
						imageURL = "get__f_t_" + imageURL;
						m.put("image", imageURL);
					} else
						m.put("image", "");

					JSONArray shares = Utils.getArrayFromJSON(tripJSON, "shares");
					// A trip with 3 shares gets shareText "3" and the "share" marker; with no
					// shares or no array, both are empty.
					if (shares != null && shares.length() > 0) {
						m.put("shareText", "" + shares.length());
						m.put("shareImage", "share");
					} else {
						m.put("shareText", "");
						m.put("shareImage", "");
					}

					tl.add(m);
				} catch (JSONException e) {
					// Trips with missing required fields are skipped.
				}

			}
		}
		return tl;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (selectedTab == CURRENT && v.getId() == tripListView.getId()) {
			int id = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			menu.setHeaderTitle(getString(R.string.alert_choose));
			menu.add(0, id, 0, getString(R.string.button_View));
			menu.add(0, id, 1, getString(R.string.button_Delete));
			menu.add(0, id, 2, getString(R.string.button_Cancel));

		} else if (selectedTab == PAST && v.getId() == tripListView.getId()) {
			int id = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			menu.setHeaderTitle(getString(R.string.alert_choose));
			menu.add(0, id, 0, getString(R.string.button_View));
			menu.add(0, id, 1, getString(R.string.button_Delete));
			menu.add(0, id, 2, getString(R.string.button_Cancel));
		} else if (((VersionConstants.sharedinstance().isDeleteTripsIfBooker() && selectedTab == BOOKED) || (VersionConstants.sharedinstance()
				.isDeleteTripsIfShared() && selectedTab == SHARED))
				&& v.getId() == tripListView.getId()) {
			int id = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			menu.setHeaderTitle(getString(R.string.alert_choose));
			menu.add(0, id, 0, getString(R.string.button_View));
			menu.add(0, id, 1, getString(R.string.button_Remove));
			menu.add(0, id, 2, getString(R.string.button_Cancel));
		} else if (selectedTab == SHARED && v.getId() == tripListView.getId()) {
			int id = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			menu.setHeaderTitle(getString(R.string.alert_choose));
			menu.add(0, id, 0, getString(R.string.button_View));
			menu.add(0, id, 1, getString(R.string.button_Remove));
			menu.add(0, id, 2, getString(R.string.button_Cancel));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are told apart by their titles, so the strings must match the ones used in
		// onCreateContextMenu. Cancel falls through and returns false.
		if (item.getTitle().equals(getString(R.string.button_Delete)) || item.getTitle().equals(getString(R.string.button_Remove))) {
			if (selectedTab == CURRENT) {
				HashMap<String, String> trip = listCurrent.get(item.getItemId());
				if (trip != null) {

					String idString = trip.get("idString");
					// Rows whose id failed to parse hold "-1" and start no delete. The two
					// booleans passed to DataManagerDeleteTrip are (false, false) for Current and
					// Past, (true, false) for Booked and (false, true) for Shared, and the result
					// is sent to deleteHandler.
					if (idString != null && Long.parseLong(idString) > -1) {
						startProgress(TAG);
						(new DataManagerDeleteTrip(this, deleteHandler, getApplicationContext(), idString, false, false)).start();
					}
				}
			} else if (selectedTab == PAST) {
				HashMap<String, String> trip = listPast.get(item.getItemId());
				if (trip != null) {

					String idString = trip.get("idString");
					if (idString != null && Long.parseLong(idString) > -1) {
						startProgress(TAG);
						(new DataManagerDeleteTrip(this, deleteHandler, getApplicationContext(), idString, false, false)).start();
					}
				}
			} else if (selectedTab == BOOKED) {
				HashMap<String, String> trip = listBooked.get(item.getItemId());
				if (trip != null) {
					String idString = trip.get("idString");
					if (idString != null && Long.parseLong(idString) > -1) {
						startProgress(TAG);
						(new DataManagerDeleteTrip(this, deleteHandler, getApplicationContext(), idString, true, false)).start();
					}
				}
			} else if (selectedTab == SHARED) {
				HashMap<String, String> trip = listShared.get(item.getItemId());
				if (trip != null) {
					
					String idString = trip.get("idString");
					if (idString != null && Long.parseLong(idString) > -1) {
						startProgress(TAG);
						(new DataManagerDeleteTrip(this, deleteHandler, getApplicationContext(), idString, false, true)).start();
					}
				}
			}

		} else if (item.getTitle().equals(getString(R.string.button_View))) {
			// The item id is a row position, so it goes through the same mapping as a tap.
			handleTripListClick(item.getItemId());
		} else
			return false;
		return true;
	}

	/**
	 * Receives the result of DataManagerGetTrip. A value of 1 opens the summary for selectedTripId
	 * and leaves the progress indicator running, to be stopped in onStop. A value of 6 shows the
	 * "error" string from the message data. Any other value shows a fixed apology.
	 */
	private final Handler tripHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent intent = new Intent(ActivityTripList.this, ActivityTripSummary.class);
				// selectedTab is read at reply time, so it is assumed not to have changed since
				// handleTripListClick started the fetch.
				AppController.sharedInstance().setTripID(selectedTripId, selectedTab == SHARED, selectedTab == BOOKED);
				AppController.sharedInstance().setInTrip(true);
				if (selectedTab == SHARED)
					AppController.sharedInstance().tripViewedAsShared = true;
				else
					AppController.sharedInstance().tripViewedAsShared = false;
				if (selectedTab == BOOKED)
					AppController.sharedInstance().tripViewedAsBooker = true;
				else
					AppController.sharedInstance().tripViewedAsBooker = false;
				intent.putExtra("tripId", selectedTripId);
				startActivityForResult(intent, 201);
			} else if (msg.what == 6) {
				stopProgress(TAG);

				String message = msg.getData().getString("error");
				Utils.displayErrorMessage(ActivityTripList.this, message);
			} else {
				stopProgress(TAG);

				Utils.displayMessage(ActivityTripList.this, ActivityTripList.this.getString(R.string.alert_title_Sorry),
						"We are currently unable to display this trip");
			}
		}
	};

	/**
	 * After a successful delete, the arrays are re-read from AppController and all adapters
	 * rebuilt. The tab that was selected is then reselected, because configureElements always
	 * falls back to Current. On failure, only the progress is stopped.
	 */
	private final Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				tripsListCurrent = AppController.sharedInstance().tripsListCurrent();
				tripsListPast = AppController.sharedInstance().tripsListPast();
				tripsListShared = AppController.sharedInstance().tripsListShared();
				tripsListBooked = AppController.sharedInstance().tripsListBooked();
				ActivityTripList.this.configureElements();
				stopProgress(TAG);
				if (selectedTab == BOOKED) {
					handleTabClick(tab3);
				} else if (selectedTab == PAST) {
					handleTabClick(tab1);
				} else if (selectedTab == SHARED) {
					handleTabClick(tab2);
				} else
					handleTabClick(tab0);

			} else {
				stopProgress(TAG);
			}
		}
	};

	/**
	 * Refresh result: progress is always stopped first. On success, the arrays are reloaded and
	 * the view returns to the Current tab, whichever tab was shown before.
	 */
	private final Handler signinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopProgress(TAG);

			if (msg.what == 1) {
				tripsListCurrent = AppController.sharedInstance().tripsListCurrent();
				tripsListPast = AppController.sharedInstance().tripsListPast();
				tripsListShared = AppController.sharedInstance().tripsListShared();
				tripsListBooked = AppController.sharedInstance().tripsListBooked();
				ActivityTripList.this.configureElements();
				handleTabClick(tab0);
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 912 refreshes the list; the other handled result codes are passed on and finish the activity.
		switch (resultCode) {
		case (912):
			setResult(912);
			refresh();
			break;
		case (901):
			setResult(901, new Intent());
			finish();
			break;
		case (902):
			setResult(902);
			finish();
			break;
		case (909):
			setResult(909);
			finish();
			break;
		case (910):
			setResult(910);
			finish();
			break;
		case (911):
			setResult(911);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Picks the selected tab's raw array and maps the row position to an array index. It then
	 * reads the trip's "id" and opens the summary. If parsing or lookup fails at any step, the
	 * progress is stopped and nothing opens. For example, row 1 of [ok, missing dateUni, ok] maps
	 * to index 2.
	 */
	public void handleTripListClick(int position) {
		startProgress(TAG);
		JSONArray tripsListRef;
		String tripServerId = null;

		if (selectedTab == BOOKED)
			tripsListRef = tripsListBooked;
		else if (selectedTab == PAST)
			tripsListRef = tripsListPast;
		else if (selectedTab == SHARED)
			tripsListRef = tripsListShared;
		else
			tripsListRef = tripsListCurrent;

		if (tripsListRef != null)
			position = jsonIndexForRow(tripsListRef, position);
		// jsonIndexForRow returns the array length when there is no matching row, so this also
		// rejects rows past the end.
		if (tripsListRef == null || tripsListRef.length() <= position) {
			stopProgress(TAG);
			return;
		}

		JSONObject selectedTrip = null;

		try {
			// The row position has been mapped above to its index in the raw JSONArray of the
			// selected tab.
			selectedTrip = tripsListRef.getJSONObject(position);
		} catch (JSONException e) {
			// No trip can be opened.
			stopProgress(TAG);
			return;
		}

		if (selectedTrip != null) {
			try {
				tripServerId = selectedTrip.getString("id");
			} catch (JSONException ex) {
				stopProgress(TAG);
				return;
			}

			if (tripServerId != null) {
				try {
					// If the id does not parse, no trip is opened.
					selectedTripId = Long.valueOf(tripServerId.trim());
				} catch (NumberFormatException eNE) {
					Utils.error(TAG, "", eNE);		
					stopProgress(TAG);
					return;
				}

				// If AppController has no JSON for this id, the trip is fetched first and
				// tripHandler opens it later. Otherwise the summary opens at once with the same
				// controller state.
				selectedTrip = AppController.sharedInstance().tripJSON(selectedTripId, true, true);
				if (selectedTrip == null) {
					if (selectedTab == SHARED)
						AppController.sharedInstance().tripViewedAsShared = true;
					else
						AppController.sharedInstance().tripViewedAsShared = false;
					if (selectedTab == BOOKED)
						AppController.sharedInstance().tripViewedAsBooker = true;
					else
						AppController.sharedInstance().tripViewedAsBooker = false;

					(new DataManagerGetTrip(this, tripHandler, getApplicationContext(), tripServerId)).start();
				} else {
					Intent intent = new Intent(this, ActivityTripSummary.class);
					AppController.sharedInstance().setTripID(selectedTripId, selectedTab == SHARED, selectedTab == BOOKED);
					AppController.sharedInstance().setInTrip(true);
					if (selectedTab == SHARED)
						AppController.sharedInstance().tripViewedAsShared = true;
					else
						AppController.sharedInstance().tripViewedAsShared = false;
					if (selectedTab == BOOKED)
						AppController.sharedInstance().tripViewedAsBooker = true;
					else
						AppController.sharedInstance().tripViewedAsBooker = false;

					intent.putExtra("tripId", selectedTripId);
					startActivityForResult(intent, 201);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trip_list_menu, menu);

		// In app-in-app themes, the first menu item's icon is tinted with the nav bar title
		// colour.
		if (theme != null && theme.isAppInApp())
			menu.getItem(0).getIcon().setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);

		restoreActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_add) {
			addTrip();
			return true;
		}
		if (id == R.id.action_refresh) {
			refresh();
			return true;
		}
		if (id == R.id.action_help) {
			help();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the first add-a-trip screen with request code 201, the same code used when opening a
	 * trip.
	 */
	private void addTrip() {
		Intent intent = new Intent(this, ActivityAddATrip1.class);
		startActivityForResult(intent, 201);
	}

	/**
	 * Runs DataManagerSignIn with null arguments; its result is handled by signinHandler, which
	 * reloads every tab.
	 */
	private void refresh() {
		startProgress(TAG);
		(new DataManagerSignIn(this, signinHandler, getApplicationContext(), null, null)).start();
	}

	/**
	 * Counts only entries that are objects with readable "id" and "dateUni", the same test
	 * populateList uses. It returns the index of the row-th such entry, or the array length if
	 * there are too few. Walking through [A ok, B bad, C ok] with row 1: A takes row from 1 to 0,
	 * B throws and is skipped, and C matches, returning 2.
	 */
	private int jsonIndexForRow(JSONArray tripsList, int row) {
		for (int index = 0; index < tripsList.length(); index++) {
			try {
				JSONObject tripJSON = tripsList.getJSONObject(index);
				tripJSON.getString("id");
				tripJSON.getString("dateUni");
				if (row-- == 0)
					return index;
			} catch (JSONException e) {
				// populateList builds no row for this entry.
			}
		}
		return tripsList.length();
	}

	/**
	 * Shows the help text in a message with no title.
	 */
	private void help() {
		Utils.displayMessage(this, null, getString(R.string.trip_list_help));
	}

}
