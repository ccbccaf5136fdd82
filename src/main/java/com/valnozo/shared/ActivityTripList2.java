/*
 * Shows the user's trips in a list with four tabs (current, past, shared, booked), each backed by
 * a JSON array taken from AppController and turned into row maps for its own adapter.
 * configureElements builds all four adapters at once, so switching tabs in handleTabClick only
 * swaps the list's adapter and the empty-list header. selectedTab decides which array a tap,
 * long-press menu or delete acts on. Tapping a row opens ActivityTripSummary, either at once when
 * AppController already has the trip's JSON or after fetching it through DataManagerGetTrip and
 * tripHandler. Deleting and refreshing run background data managers whose handlers reload the four
 * arrays from AppController, rebuild everything through configureElements and then re-select a
 * tab.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

/**
 * Relies on state inherited from ManticActivity: theme, mTitle, progressIndicator and
 * mainBackgroundImage, plus startProgress, stopProgress and restoreActionBar, which every
 * background request here pairs up.
 */
public class ActivityTripList2 extends ManticActivity {

    private static final String TAG = "ActivityTripList2";

    /**
     * Row maps built by populateList in array order, one per entry that has an id and dateUni;
     * onContextItemSelected indexes them by row position to find the idString of the trip to
     * delete.
     */
    ArrayList<HashMap<String, String>> listCurrent = null;
    ArrayList<HashMap<String, String>> listPast = null;
    ArrayList<HashMap<String, String>> listShared = null;
    ArrayList<HashMap<String, String>> listBooked = null;

    /**
     * Tab codes stored in selectedTab; populateList also takes them to choose bookingName (SHARED,
     * BOOKED) or tripName (CURRENT, PAST) for the detail line.
     */
    private static final int CURRENT = 1;
    private static final int PAST = 2;
    private static final int SHARED = 3;
    private static final int BOOKED = 4;

    /**
     * Starts as CURRENT to match configureElements, which attaches the Current adapter and selects
     * tab0.
     */
    private int selectedTab = CURRENT;

    /**
     * Raw trip arrays copied from AppController in onCreate and again after a successful delete or
     * sign-in; they may be null. handleTripListClick reads them directly and maps row positions
     * back into them through jsonIndexForRow.
     */
    private JSONArray tripsListCurrent;
    private JSONArray tripsListPast;

    private JSONArray tripsListShared;
    private JSONArray tripsListBooked;

    /**
     * Set by handleTripListClick before the trip is opened or fetched; tripHandler reads it when
     * the fetch replies, so it holds the most recently tapped trip.
     */
    private long selectedTripId = -1;
    /**
     * Passed to the base configureElements; stays true unless onCreate matches one of its listed
     * brand and sub-brand pairs.
     */
    private boolean isIntro = true;

    private ListView tripListView;
    private TextView tableHeader;

    /**
     * One adapter per tab, all rebuilt together in configureElements; handleTabClick only chooses
     * which one the list shows.
     */
    private ManticAdapterTripList tripsCurrentAA;
    private ManticAdapterTripList tripsPastAA;
    private ManticAdapterTripList tripsSharedAA;
    private ManticAdapterTripList tripsBookedAA;

    /**
     * tab0 to tab3 stand for CURRENT, PAST, SHARED and BOOKED in that order, as handleTabClick
     * maps them.
     */
    private Button tab0;
    private Button tab1;
    private Button tab2;
    private Button tab3;

    private LinearLayout listBackground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // theme must be set before configureElements and onCreateOptionsMenu read it.
        theme = VersionTheme.currentIntroTheme(getApplicationContext());
        mTitle = getString(R.string.menu_Trip_list);

        // The arrays are read before configureElements builds rows from them; a null array gives
        // an empty row list in populateList.
        tripsListCurrent = AppController.sharedInstance().tripsListCurrent();
        tripsListPast = AppController.sharedInstance().tripsListPast();
        tripsListShared = AppController.sharedInstance().tripsListShared();
        tripsListBooked = AppController.sharedInstance().tripsListBooked();

        // The layout has to be inflated before findElements looks up its views.
        setContentView(R.layout.activity_triplist);

        findElements();

        // Evaluated before configureElements because that call passes isIntro to the base class;
        // any brand and sub-brand pair not listed here keeps the default true.
        if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 2 ||
                VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 0 ||
                VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5 ||
                VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4 ||
                VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6 ||
                VersionConstants.sharedinstance().brand() == 14 && VersionConstants.sharedinstance().subBrand() == 0 ||
                VersionConstants.sharedinstance().brand() == 3 && VersionConstants.sharedinstance().subBrand() == 1 ||
                VersionConstants.sharedinstance().brand() == 24 && VersionConstants.sharedinstance().subBrand() == 0 ||
                VersionConstants.sharedinstance().brand() == 5 && VersionConstants.sharedinstance().subBrand() == 0)

            isIntro = false;

        configureElements();
        instantiateNavElements();

        // Clears the in-trip flag; handleTripListClick and tripHandler set it back to true just
        // before opening ActivityTripSummary.
        AppController.sharedInstance().setInTrip(false);

    }

    @Override
    protected void onRestart() {

        super.onRestart();


        // Runs when the activity comes back into view, such as after ActivityTripSummary finishes,
        // so the in-trip flag is cleared again on return.
        AppController.sharedInstance().setInTrip(false);

    }


    @Override
    protected void onStop() {

        super.onStop();


        // stopProgress is only called when the inherited progressIndicator is set.
        if (progressIndicator != null)
            stopProgress("ActivityTripList2");

    }


    @Override
    protected void findElements() {

        tripListView = (ListView) findViewById(R.id.tripList);
        // After this, long-pressing a row calls onCreateContextMenu with this list as the view,
        // which is what its getId checks compare against.
        registerForContextMenu(tripListView);

        tab0 = (Button) findViewById(R.id.tab0);
        tab1 = (Button) findViewById(R.id.tab1);
        tab2 = (Button) findViewById(R.id.tab2);
        tab3 = (Button) findViewById(R.id.tab3);

        tableHeader = (TextView) findViewById(R.id.tripListHeader);

        super.findElements();

    }


    /**
     * Rebuilds list styling, all four row lists and adapters, Booked tab visibility and tab
     * listeners from the current tripsList arrays, leaving the Current adapter on screen with tab0
     * selected. It runs in onCreate and again from deleteHandler and signinHandler, which then
     * call handleTabClick to pick the tab they want. It needs findElements to have run, since it
     * uses the list, header and tab views without null checks.
     */
    protected void configureElements() {

        // Brand 20 and the listed brand and sub-brand pairs pass false as the base class's second
        // argument and get a faded background; every other brand passes true.
        if (VersionConstants.sharedinstance().brand() == 20 ||
                VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5
                || VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6
                || VersionConstants.sharedinstance().brand() == 24 && VersionConstants.sharedinstance().subBrand() == 0
                || VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 1) {
            super.configureElements(isIntro, false);

            // Within that group only brand 6 with sub-brand 6 keeps a fully opaque background
            // image; the others draw it at 30 percent.
            if (VersionConstants.sharedinstance().brand() != 6 || VersionConstants.sharedinstance().subBrand() != 6) {
                mainBackgroundImage.setAlpha(0.3f);
            }
        } else
            super.configureElements(isIntro, true);


        // Brand 12 gets an opaque white list background.
        if (VersionConstants.sharedinstance().brand() == 12) {
            tripListView.setBackgroundColor(0xffffffff);

        }

        // Writes 3 to the debug log when the theme's special label colour differs from its normal
        // one, and 1 otherwise; nothing else depends on it.
        Utils.debug(TAG, "tableStyle is "
                + (theme.getTableCellLabel1ColorSpecial() != theme
                .getTableCellLabel1Color() ? 3
                : 1));

        // A theme with a separator colour gets 2 px dividers in that colour;
        // VersionTheme.nullColor means none, so the divider is transparent with zero height.
        if (theme.getSeparatorColor() != VersionTheme.nullColor) {
            tripListView.setDivider(new ColorDrawable(theme.getSeparatorColor()));
            tripListView.setDividerHeight(2);
        } else {
            tripListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            tripListView.setDividerHeight(0);
        }

        // The six keys bind to the six views of listrow_triplist2 by position, e.g. "detailText"
        // to R.id.detailText, so both arrays must keep the same order and length in all four
        // adapters.
        listCurrent = populateList(CURRENT, tripsListCurrent);
        tripsCurrentAA = new ManticAdapterTripList(getApplicationContext(),
                listCurrent, R.layout.listrow_triplist2, new String[]{"image", "titleText",
                "dateText", "detailText", "shareText", "shareImage"}, new int[]{R.id.backgroundImage,
                R.id.titleText, R.id.dateText, R.id.detailText, R.id.share_text, R.id.share_image}, this, theme);
        tripsCurrentAA.setNewStyle(true);
        tripsCurrentAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Only the Current adapter is attached here; the other three wait for handleTabClick.
        tripListView.setAdapter(tripsCurrentAA);
        tripListView.setSelector(R.drawable.fancy_selector);

        // The header tests the raw array, so it shows only when the array is null or has zero
        // entries.
        if (tripsListCurrent == null || tripsListCurrent.length() == 0) {
            tableHeader.setText(R.string.triplist_no_current);
            tableHeader.setVisibility(View.VISIBLE);
        } else
            tableHeader.setVisibility(View.GONE);

        listPast = populateList(PAST, tripsListPast);
        tripsPastAA = new ManticAdapterTripList(
                getApplicationContext(), listPast, R.layout.listrow_triplist2, new String[]{"image",
                "titleText", "dateText", "detailText", "shareText", "shareImage"},
                new int[]{R.id.backgroundImage, R.id.titleText, R.id.dateText,
                        R.id.detailText, R.id.share_text, R.id.share_image}, this, theme);
        tripsPastAA.setNewStyle(true);
        tripsPastAA.setScaleType(ImageView.ScaleType.CENTER_CROP);

        listShared = populateList(SHARED, tripsListShared);
        tripsSharedAA = new ManticAdapterTripList(
                getApplicationContext(), listShared, R.layout.listrow_triplist2, new String[]{"image",
                "titleText", "dateText", "detailText", "shareText", "shareImage"},
                new int[]{R.id.backgroundImage, R.id.titleText, R.id.dateText,
                        R.id.detailText, R.id.share_text, R.id.share_image}, this, theme);
        tripsSharedAA.setNewStyle(true);
        tripsSharedAA.setScaleType(ImageView.ScaleType.CENTER_CROP);

        listBooked = populateList(BOOKED, tripsListBooked);

        // The Booked tab is hidden when nothing is booked, and shown again once trips are booked.
        if (listBooked == null || listBooked.isEmpty()) {
            tab3.setVisibility(View.GONE);
        } else {
            tab3.setVisibility(View.VISIBLE);
        }
        tripsBookedAA = new ManticAdapterTripList(
                getApplicationContext(), listBooked, R.layout.listrow_triplist2, new String[]{"image",
                "titleText", "dateText", "detailText", "shareText", "shareImage"},
                new int[]{R.id.backgroundImage, R.id.titleText, R.id.dateText,
                        R.id.detailText, R.id.share_text, R.id.share_image}, this, theme);
        tripsBookedAA.setNewStyle(true);
        tripsBookedAA.setScaleType(ImageView.ScaleType.CENTER_CROP);


        // A tap passes the row position to handleTripListClick, which maps it back into whichever
        // array selectedTab points to.
        tripListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                handleTripListClick(position);

            }
        });

        // Each run of configureElements attaches new TabHandler instances in place of the old
        // listeners; tab0 is marked selected to match the Current adapter attached above.
        tab0.setClickable(true);
        tab0.setOnClickListener(new TabHandler());
        tab0.setSelected(true);

        tab1.setClickable(true);
        tab1.setOnClickListener(new TabHandler());

        tab2.setClickable(true);
        tab2.setOnClickListener(new TabHandler());

        tab3.setClickable(true);
        tab3.setOnClickListener(new TabHandler());


        // In app-in-app themes all tabs share the highlighted cell colours and the active one is
        // shown by opacity, 1.0 against 0.5 for the rest, which handleTabClick keeps up.
        if (theme.isAppInApp()) {
            tab0.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
            tab0.setAlpha(1.0f);
            tab0.setTextColor(theme.getTableCellLabel1ColorHighlighted());
            tab1.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
            tab1.setAlpha(0.5f);
            tab1.setTextColor(theme.getTableCellLabel1ColorHighlighted());
            tab2.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
            tab2.setAlpha(0.5f);
            tab2.setTextColor(theme.getTableCellLabel1ColorHighlighted());
            tab3.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
            tab3.setAlpha(0.5f);
            tab3.setTextColor(theme.getTableCellLabel1ColorHighlighted());
        }

    }

    /**
     * Clears all four selections, then selects the tab equal to view, stores its code in
     * selectedTab, attaches that tab's prebuilt adapter and sets the empty-state header. A view
     * that matches no tab leaves all tabs unselected and the list unchanged. deleteHandler and
     * signinHandler call it with a tab button directly to restore a selection after
     * configureElements rebuilt the adapters.
     */
    private void handleTabClick(View view) {


        tab0.setSelected(false);
        tab1.setSelected(false);
        tab2.setSelected(false);
        tab3.setSelected(false);

        // Only app-in-app themes dim the tabs, but the chosen tab's alpha is set to 1.0 in every
        // theme.
        if (theme.isAppInApp()) {
            tab0.setAlpha(0.5f);
            tab1.setAlpha(0.5f);
            tab2.setAlpha(0.5f);
            tab3.setAlpha(0.5f);
        }


        if (view.equals(tab0)) {

            tab0.setAlpha(1.0f);

            selectedTab = CURRENT;

            tab0.setSelected(true);
            // notifyDataSetChanged makes the list redraw from the adapter's rows, which
            // configureElements may have just replaced.
            tripListView.setAdapter(tripsCurrentAA);
            ((BaseAdapter) tripListView.getAdapter()).notifyDataSetChanged();

            if (tripsListCurrent == null || tripsListCurrent.length() == 0) {
                tableHeader.setText(R.string.triplist_no_current);
                tableHeader.setVisibility(View.VISIBLE);
            } else
                tableHeader.setVisibility(View.GONE);

        } else if (view.equals(tab1)) {

            tab1.setAlpha(1.0f);

            selectedTab = PAST;

            tab1.setSelected(true);
            tripListView.setAdapter(tripsPastAA);
            ((BaseAdapter) tripListView.getAdapter()).notifyDataSetChanged();

            if (tripsListPast == null || tripsListPast.length() == 0) {
                tableHeader.setText(R.string.triplist_no_past);
                tableHeader.setVisibility(View.VISIBLE);
            } else
                tableHeader.setVisibility(View.GONE);

        } else if (view.equals(tab2)) {

            tab2.setAlpha(1.0f);

            selectedTab = SHARED;

            tab2.setSelected(true);
            tripListView.setAdapter(tripsSharedAA);
            ((BaseAdapter) tripListView.getAdapter()).notifyDataSetChanged();

            if (tripsListShared == null || tripsListShared.length() == 0) {
                tableHeader.setText(R.string.triplist_no_shared);
                tableHeader.setVisibility(View.VISIBLE);
            } else
                tableHeader.setVisibility(View.GONE);

        } else if (view.equals(tab3)) {

            tab3.setAlpha(1.0f);

            selectedTab = BOOKED;
            // The Booked tab never shows the header; configureElements hides this tab whenever
            // listBooked is empty.
            tableHeader.setVisibility(View.GONE);

            tab3.setSelected(true);
            tripListView.setAdapter(tripsBookedAA);
            ((BaseAdapter) tripListView.getAdapter()).notifyDataSetChanged();


        }

    }

    /**
     * Sends every tab button's click to handleTabClick with the clicked view, whose identity check
     * picks the tab.
     */
    private class TabHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            handleTabClick(v);

        }

    }


    /**
     * Turns a trip array into row maps for ManticAdapterTripList, one per kept entry in array
     * order; null input gives an empty list. An entry is dropped whole when it is not an object or
     * lacks id or dateUni, because those calls throw JSONException into the outer catch before
     * list.add runs. jsonIndexForRow applies the same test to map rows back, while other missing
     * fields fall back to defaults.
     */
    private ArrayList<HashMap<String, String>> populateList(int type, JSONArray jsonlist) {

        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (jsonlist != null) {
            for (int i = 0; i < jsonlist.length(); i++) {

                JSONObject obj = null;
                try {

                    obj = jsonlist.getJSONObject(i);

                    String idStr = obj.getString("id");

                    try {

                        obj.getString("agencyName");

                    } catch (Exception e) {
                    }

                    long id = -1;

                    try {

                        // An id that does not parse as a long, such as "abc", leaves id at -1 and
                        // is stored as "-1". The delete path ignores ids below zero, so such rows
                        // cannot be deleted.
                        id = Long.valueOf(idStr).longValue();

                    } catch (NumberFormatException e) {
                    }

                    HashMap<String, String> item = new HashMap<>();

                    // Stores the parsed number rather than the raw text, so "0042" is kept as
                    // "42".
                    item.put("idString", "" + id);

                    item.put("image", "" + getResources().getIdentifier("trip", "drawable", getPackageName()));

                    String userTripName = null;

                    try {
                        userTripName = obj.getString("userTripName");
                    } catch (Exception e) {
                    }

                    // Without userTripName the map has no titleText entry at all.
                    if (userTripName != null) {

                        // Brand 11 with a sub-brand below 2 shows titles upper-cased, so "Rome
                        // weekend" becomes "ROME WEEKEND".
                        if ((VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() < 2))
                            item.put("titleText", userTripName.toUpperCase());
                        else
                            item.put("titleText", userTripName);

                    }

                    // Shared and Booked rows show the booking name, with "" when it is missing;
                    // Current and Past rows show tripName or "".
                    if (type == BOOKED || type == SHARED) {
                        item.put("detailText", Utils.getStringFromJSON(obj, "bookingName", ""));
                    } else {

                        String tripName = null;

                        try {
                            tripName = obj.getString("tripName");
                        } catch (Exception e) {
                        }

                        if (tripName != null)
                            item.put("detailText", tripName);
                        else
                            item.put("detailText", "");

                    }

                    // A missing dateUni throws here and drops the entry even though earlier keys
                    // were already put; the map is discarded because list.add has not run.
                    item.put("dateText", obj.getString("dateUni"));

                    String image = null;

                    try {

                        image = obj.getString("imageXL");

                    } catch (JSONException e1) {
                    }

                    // With no imageXL the generic name is used, so the image key ends as the
                    // prefix plus a name: imageXL "rome_xl" gives "get__f_t_rome_xl", and none
                    // gives "get__f_t_city_generic_xl".
                    if (image == null)
                        image = "city_generic_xl";

                    if (image != null) {
                        item.put("image", "get__f_t_" + image);
                    } else {
                        item.put("image", "");
                    }


                    // A trip with 3 shares gets shareText "3" and shareImage "share"; no shares,
                    // or no shares array, leaves both empty.
                    JSONArray shares = Utils.getArrayFromJSON(obj, "shares");

                    if (shares != null && shares.length() > 0) {
                        item.put("shareText", "" + shares.length());
                        item.put("shareImage", "share");
                    } else {
                        item.put("shareText", "");
                        item.put("shareImage", "");
                    }


                    list.add(item);
                } catch (JSONException e2) {
                }
            }
        }

        return list;

    }


    /**
     * Adds View, Delete or Remove, and Cancel for the long-pressed row, giving each item the row
     * position as its id so onContextItemSelected can find the row. Current and Past offer Delete.
     * Shared always offers Remove, through the flag branch or the last one. Booked offers Remove
     * only when isDeleteTripsIfBooker is set and otherwise shows no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The view id test limits these menus to long presses on the trip list.
        if (selectedTab == CURRENT && v.getId() == tripListView.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int menuItemIndex = info.position;
            menu.setHeaderTitle(getString(R.string.alert_choose));

            menu.add(Menu.NONE, menuItemIndex, 0, getString(R.string.button_View));
            menu.add(Menu.NONE, menuItemIndex, 1, getString(R.string.button_Delete));

            menu.add(Menu.NONE, menuItemIndex, 2, getString(R.string.button_Cancel));


        } else if (selectedTab == PAST && v.getId() == tripListView.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int menuItemIndex = info.position;
            menu.setHeaderTitle(getString(R.string.alert_choose));

            menu.add(Menu.NONE, menuItemIndex, 0, getString(R.string.button_View));
            menu.add(Menu.NONE, menuItemIndex, 1, getString(R.string.button_Delete));

            menu.add(Menu.NONE, menuItemIndex, 2, getString(R.string.button_Cancel));


        } else if ((VersionConstants.sharedinstance().isDeleteTripsIfBooker() && selectedTab == BOOKED
                || VersionConstants.sharedinstance().isDeleteTripsIfShared() && selectedTab == SHARED)
                && v.getId() == tripListView.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int menuItemIndex = info.position;
            menu.setHeaderTitle(getString(R.string.alert_choose));

            menu.add(Menu.NONE, menuItemIndex, 0, getString(R.string.button_View));
            menu.add(Menu.NONE, menuItemIndex, 1, getString(R.string.button_Remove));

            menu.add(Menu.NONE, menuItemIndex, 2, getString(R.string.button_Cancel));


        } else if (selectedTab == SHARED && v.getId() == tripListView.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int menuItemIndex = info.position;
            menu.setHeaderTitle(getString(R.string.alert_choose));

            menu.add(Menu.NONE, menuItemIndex, 0, getString(R.string.button_View));
            menu.add(Menu.NONE, menuItemIndex, 1, getString(R.string.button_Remove));

            menu.add(Menu.NONE, menuItemIndex, 2, getString(R.string.button_Cancel));


        }

    }


    /**
     * Chooses the action by comparing the item's title with the localized button strings, so the
     * titles set in onCreateContextMenu must stay those same strings. Delete and Remove start
     * DataManagerDeleteTrip for the row on the selected tab and return true. View reuses
     * handleTripListClick with the row position. Cancel matches neither and returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getTitle().equals(getString(R.string.button_Delete))
                || item.getTitle().equals(
                getString(R.string.button_Remove))) {

            // The last two DataManagerDeleteTrip arguments depend on the tab: false and false for
            // Current and Past, true and false for Booked, false and true for Shared.
            if (selectedTab == CURRENT) {
                // The item id is the row position, and get throws if it lies outside the list.
                // idString always holds a decimal long or "-1", so parseLong below cannot fail.
                HashMap<String, String> map = listCurrent.get(item.getItemId());

                if (map != null) {
                    String idStr = map.get("idString");
                    if (idStr != null) {
                        long id = Long.parseLong(idStr);

                        if (id > -1) {
                            // Progress starts only when a delete request is really sent;
                            // deleteHandler stops it on any reply.
                            startProgress("ActivityTripList2");
                            new DataManagerDeleteTrip(this, deleteHandler,
                                    getApplicationContext(), idStr, false, false).start();
                        }
                    }
                }

            } else if (selectedTab == PAST) {
                HashMap<String, String> map = listPast.get(item.getItemId());

                if (map != null) {
                    String idStr = map.get("idString");
                    if (idStr != null) {
                        long id = Long.parseLong(idStr);

                        if (id > -1) {
                            startProgress("ActivityTripList2");
                            new DataManagerDeleteTrip(this, deleteHandler,
                                    getApplicationContext(), idStr, false, false).start();
                        }
                    }
                }

            } else if (selectedTab == BOOKED) {
                HashMap<String, String> map = listBooked.get(item.getItemId());

                if (map != null) {
                    String idStr = map.get("idString");
                    if (idStr != null) {
                        long id = Long.parseLong(idStr);

                        if (id > -1) {
                            startProgress("ActivityTripList2");
                            new DataManagerDeleteTrip(this, deleteHandler,
                                    getApplicationContext(), idStr, true, false).start();
                        }
                    }
                }

            } else if (selectedTab == SHARED) {
                HashMap<String, String> map = listShared.get(item.getItemId());

                if (map != null) {
                    String idStr = map.get("idString");
                    if (idStr != null) {
                        long id = Long.parseLong(idStr);

                        if (id > -1) {
                            startProgress("ActivityTripList2");
                            new DataManagerDeleteTrip(this, deleteHandler,
                                    getApplicationContext(), idStr, false, true).start();
                        }
                    }
                }
            }
            return true;
        } else if (item.getTitle().equals(getString(R.string.button_View))) {

            // The item id is the row position set in onCreateContextMenu, so View acts like a tap
            // on that row.
            handleTripListClick(item.getItemId());
            return true;
        } else {
            // unknown handler type ...
            return false;
        }

    }

    /**
     * Maps a visible row position to its index in jsonlist by counting only entries that
     * populateList keeps, objects with both id and dateUni. For [valid, no id, valid], position 1
     * skips index 1 and returns 2. It returns -1 when there are fewer rows; getJSONObject(-1) in
     * handleTripListClick then throws a JSONException, which is caught, and the tap does nothing.
     */
    private int jsonIndexForRow(JSONArray jsonlist, int position) {

        int row = 0;
        for (int i = 0; i < jsonlist.length(); i++) {
            try {
                JSONObject obj = jsonlist.getJSONObject(i);
                obj.getString("id");
                obj.getString("dateUni");
            } catch (JSONException e) {
                continue;
            }
            if (row == position)
                return i;
            row++;
        }
        return -1;

    }

    /**
     * Resolves a row position on the selected tab to a trip id, then opens ActivityTripSummary at
     * once when AppController returns the trip's JSON, or fetches it with DataManagerGetTrip and
     * lets tripHandler open it. Both paths set the shared and booker viewing flags from
     * selectedTab. The tab also picks the array read, and any code other than BOOKED, PAST or
     * SHARED reads the Current array.
     */
    public void handleTripListClick(int position) {

        // Progress starts once a trip id is found. tripHandler stops it on failure, and onStop
        // stops it when another activity opens.
        String idStr = null;

        JSONArray jsonlist = null;

        if (selectedTab == BOOKED) {

            jsonlist = tripsListBooked;

        } else if (selectedTab == PAST) {

            jsonlist = tripsListPast;

        } else if (selectedTab == SHARED) {

            jsonlist = tripsListShared;

        } else {

            jsonlist = tripsListCurrent;

        }

        // The length test is a quick bound; jsonIndexForRow does the exact row lookup and can
        // still find no match.
        if (jsonlist != null && jsonlist.length() > position) {

            JSONObject obj = null;
            try {
                obj = jsonlist.getJSONObject(jsonIndexForRow(jsonlist, position));
            } catch (JSONException e2) {
            }

            if (obj != null) {

                try {

                    idStr = obj.getString("id");

                } catch (JSONException e1) {
                }

                if (idStr != null) {

                    startProgress("ActivityTripList2");

                    try

                    {
                        // Trims before parsing, so " 42 " gives 42; an id that is not a number is
                        // logged, the progress just started is stopped and the tap ends.
                        selectedTripId = Long.valueOf(idStr.trim()).longValue();

                    } catch (NumberFormatException e)

                    {
                        Utils.error(TAG, "", e);
                        stopProgress("ActivityTripList2");
                        return;
                    }

                    // A null result sends the tap down the fetch path; a trip object opens the
                    // summary straight away.
                    JSONObject tripObj = AppController.sharedInstance().tripJSON(selectedTripId, true, true);


                    if (tripObj == null) {

                        if (selectedTab == SHARED) {
                            AppController.sharedInstance().tripViewedAsShared = true;
                        } else {
                            AppController.sharedInstance().tripViewedAsShared = false;
                        }

                        if (selectedTab == BOOKED) {
                            AppController.sharedInstance().tripViewedAsBooker = true;
                        } else {
                            AppController.sharedInstance().tripViewedAsBooker = false;
                        }

                        // The viewing flags are set before the fetch, and tripHandler sets them
                        // again from selectedTab when it replies; the id reaches the handler
                        // through selectedTripId.
                        new DataManagerGetTrip(this, tripHandler, getApplicationContext(), idStr).start();

                    } else {


                        Intent theIntent = new Intent(this, ActivityTripSummary.class);

                        // setTripID receives the same shared and booker flags as the viewing
                        // fields below, and the id also goes into the intent as tripId.
                        AppController.sharedInstance().setTripID(selectedTripId, selectedTab == SHARED, selectedTab == BOOKED);
                        AppController.sharedInstance().setInTrip(true);


                        if (selectedTab == SHARED) {
                            AppController.sharedInstance().tripViewedAsShared = true;
                        } else {
                            AppController.sharedInstance().tripViewedAsShared = false;
                        }

                        if (selectedTab == BOOKED) {
                            AppController.sharedInstance().tripViewedAsBooker = true;
                        } else {
                            AppController.sharedInstance().tripViewedAsBooker = false;
                        }

                        theIntent.putExtra("tripId", selectedTripId);

                        // Request code 201 is also used by addTrip; onActivityResult only looks at
                        // the result code.
                        startActivityForResult(theIntent, 201);
                    }

                }


            }

        }

    }


    /**
     * Handles DataManagerGetTrip's reply: 1 opens the summary for selectedTripId with the same
     * setup as the direct path, 6 shows the error text from the message bundle, and any other code
     * shows a fixed apology. Progress is stopped only on the two failure branches.
     */
    private final Handler tripHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                Intent theIntent = new Intent(ActivityTripList2.this, ActivityTripSummary.class);
                AppController.sharedInstance().setTripID(selectedTripId, selectedTab == SHARED, selectedTab == BOOKED);
                AppController.sharedInstance().setInTrip(true);


                if (selectedTab == SHARED) {
                    AppController.sharedInstance().tripViewedAsShared = true;
                } else {
                    AppController.sharedInstance().tripViewedAsShared = false;
                }

                if (selectedTab == BOOKED) {
                    AppController.sharedInstance().tripViewedAsBooker = true;
                } else {
                    AppController.sharedInstance().tripViewedAsBooker = false;
                }


                theIntent.putExtra("tripId", selectedTripId);

                startActivityForResult(theIntent, 201);

            } else if (msg.what == 6) {

                stopProgress("ActivityTripList2");

                String error = msg.getData().getString("error");
                Utils.displayErrorMessage(ActivityTripList2.this, error);

            } else {

                stopProgress("ActivityTripList2");

                Utils.displayMessage(ActivityTripList2.this, getString(R.string.alert_title_Sorry), "We are currently unable to display this trip");

            }

        }

    };


    /**
     * On success (what 1) reloads the four arrays and rebuilds rows and adapters through
     * configureElements, which resets the screen to the Current tab. It then calls handleTabClick
     * with the button for selectedTab so the user stays on the tab they deleted from. Any other
     * code only stops the progress and leaves the list as it was.
     */
    private final Handler deleteHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                tripsListCurrent = AppController.sharedInstance().tripsListCurrent();
                tripsListPast = AppController.sharedInstance().tripsListPast();
                tripsListShared = AppController.sharedInstance().tripsListShared();
                tripsListBooked = AppController.sharedInstance().tripsListBooked();

                configureElements();

                stopProgress("ActivityTripList2");
                if (selectedTab == BOOKED)
                    handleTabClick(tab3);
                else if (selectedTab == PAST)
                    handleTabClick(tab1);
                else if (selectedTab == SHARED)
                    handleTabClick(tab2);
                else
                    handleTabClick(tab0);


            } else {
                stopProgress("ActivityTripList2");
            }

        }

    };


    // Instantiate a Handler object.
    private final Handler signinHandler = new Handler() {


        // Stops the progress for every reply; on success reloads the arrays, rebuilds through
        // configureElements and returns to the Current tab whatever tab was open before.
        @Override
        public void handleMessage(Message msg)

        {

            stopProgress("ActivityTripList2");

            if (msg.what == 1)

            {
                tripsListCurrent = AppController.sharedInstance().tripsListCurrent();
                tripsListPast = AppController.sharedInstance().tripsListPast();
                tripsListShared = AppController.sharedInstance().tripsListShared();
                tripsListBooked = AppController.sharedInstance().tripsListBooked();

                configureElements();
                handleTabClick(tab0);
            }

        }

    };


    /**
     * In app-in-app themes the icon of item 0 is tinted with the nav bar title colour, so the
     * first entry in trip_list_menu needs an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.trip_list_menu, menu);

        if (theme != null && theme.isAppInApp()) {

            Drawable addIcon = menu.getItem(0).getIcon();

            addIcon.setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);

        }

        restoreActionBar();

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Add, refresh and help are handled here; other ids go to the base class.
        if (id == R.id.action_add) {

            addTrip();

            return true;

        } else if (id == R.id.action_refresh) {

            refresh();

            return true;

        } else if (id == R.id.action_help) {

            help();

            return true;
        }

        return super.onOptionsItemSelected(item);

    }


    /**
     * Opens the add-trip flow with request code 201; its result goes through onActivityResult like
     * the summary's.
     */
    private void addTrip() {

        Intent intent = new Intent(this, ActivityAddATrip1.class);
        startActivityForResult(intent, 201);

    }

    /**
     * Starts DataManagerSignIn with null for its last two arguments; signinHandler reloads the
     * lists and stops the progress.
     */
    private void refresh() {

        startProgress("ActivityTripList2");
        new DataManagerSignIn(this, signinHandler, getApplicationContext(), null, null).start();

    }

    private void help() {

        Utils.displayMessage(this, null, getString(R.string.trip_list_help));

    }


    /**
     * Switches on the result code, not the request code, so replies from ActivityTripSummary and
     * ActivityAddATrip1 are handled alike. 901, 902, 909, 910 and 911 are passed up to the caller
     * and this screen closes, with 901 also carrying an empty Intent. 912 is passed up but the
     * screen stays open and refreshes. Any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (resultCode) {

            case 901:

                setResult(901, new Intent());
                finish();

                break;

            case 902:

                setResult(902);
                finish();

                break;

            case 909:

                setResult(909);
                finish();

                break;

            case 910:

                setResult(910);
                finish();

                break;

            case 911:

                setResult(911);
                finish();

                break;

            case 912:

                setResult(912);
                refresh();

                break;

            default:

                break;

        }

    }

}
