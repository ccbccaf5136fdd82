/*
 * Shows the facilities and accessibility details of one station as an expandable list, for the
 * station whose CRS code arrives in the launching intent. onCreate builds a GraphQL query URL and
 * fetches the response. If the fetch fails, it leaves a message in AppController's temporary JSON
 * and finishes. Otherwise it inflates the layout and runs findElements, configureElements and
 * applyTheme in that order. configureElements turns the response's getStationDetails object into a
 * map from a tick or cross header to detail lines, which feeds the list adapter. The departures
 * and arrivals buttons open ActivityDarwinDepartureArrival for the same CRS, with the progress
 * indicator running.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDarwinStationInfo extends ManticActivity {

    private static final String TAG = "ActivityDarwinStationInfo";

    private TextView tvStationName;
    private Button buttonDepartures;
    private Button buttonArrivals;

    private TextView lvStations;

    private LinearLayout mainLayout;

    /**
     * Parsed response of the station query; set in onCreate and read by configureElements, which
     * expects it to be non-null.
     */
    JSONObject jo = null;
    /**
     * CRS code from the "CRS" intent extra, used both in the query URL and in the extras sent by
     * the two button listeners.
     */
    String stationCRS = "";

    /**
     * Local date and time of the successful fetch, formatted with the default date-time style.
     */
    String apiCallTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActivityBarTitle(R.string.darwin_label_station_information);

        // Stored in the inherited theme field; applyTheme in this class picks its colour from
        // brand values instead of reading it.
        theme = VersionTheme.currentIntroTheme(getApplicationContext());

        Intent myIntent = getIntent(); // gets the previously created intent
        // getStringExtra returns null when the extra is absent, and string concatenation in the
        // URL below would then insert the text null.
        stationCRS = myIntent.getStringExtra("CRS");

        // The %22 sequences are URL-encoded double quotes around the CRS, so once decoded the
        // query reads getStationDetails(crs:"XYZ"). The selection set asks for the name, seven
        // accessibility flags and the station facilities, including the nested first class lounge
        // opening periods. configureElements reads these field names by string, so a field renamed
        // here must be renamed there too.
        String url = VersionConstants.sharedinstance().getGraphQLURL()
                + "?query={getStationDetails(crs:%22" + stationCRS
                + "%22) {" + "name," + "sixteenCharacterName," + "accessibility {accessibleTicketMachines,heightAdjustedTicketOfficeCounter,impairedMobilitySetDown,inductionLoop,nationalKeyToilets,rampForTrainAccess,wheelchairsAvailable},"
                + "stationFacilities {"
                + "atmMachine,babyChange,bureauDeChange,"
                + "firstClassLounge {available,note,open {dayTypes {mondayToFriday,saturday,sunday},openingHours {openPeriod {startTime {hour,minute,nano,second}endTime {hour,minute,nano,second}}}}}"
                + "postBox,seatedArea,"
                + "shops {available,note}"
                + "showers,stationBuffet,touristInformation,trolleys,waitingRoom,webKiosk,"
                + "telephones {exists,usageType}"
                + "toilets {available,location}"
                + "wiFi {available,note}}"
                + "}}";

        Utils.info(TAG, url);
        // A null result is treated as failure in the branch below.
        jo = Utils.getJSONFromUrl(url);

        // The message is stored under the key "ActivityDarwinJourney" in the app-wide
        // AppController. The return is needed because setContentView has not run yet, so the view
        // lookups in findElements and configureElements would find nothing.
        if (jo == null) {
            try {
                JSONObject joe = new JSONObject();
                joe.put("message",
                        getString(R.string.darwin_warning_train_not_found));
                AppController.sharedInstance().setTempJSON(
                        "ActivityDarwinJourney", joe);

            } catch (JSONException e) {
                Utils.error(TAG, e.getMessage(), e);
            }
            this.finish();
            return;
        }

        apiCallTime = DateFormat.getDateTimeInstance().format(new Date());

        // The layout must be set before findElements, since each findViewById there resolves
        // against it.
        setContentView(R.layout.activity_darwin_station_info);

        instantiateNavElements();

        findElements();
        // true is passed on to the superclass's configureElements; this class's own code does not
        // branch on it.
        configureElements(true);
        applyTheme();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the indicator that either button listener starts before opening the next screen,
        // so it does not keep running once this screen stops.
        if (progressIndicator != null)
            stopProgress(TAG);
    }

    // -----------------------------------------
    // ---- SETUP -----------------------------
    // -----------------------------------------

    @Override
    protected void findElements() {
        mainLayout = findViewById(R.id.mainLayout);
        tvStationName = findViewById(R.id.tvStationName);
        buttonArrivals = findViewById(R.id.btnArrivals);
        buttonDepartures = findViewById(R.id.btnDepartures);

        // The superclass does its own lookups after this class has cached its views.
        super.findElements();
    }

    @Override
    protected void configureElements(boolean firstTime) {

        super.configureElements(firstTime);

        HashMap<String, List<String>> listDataChild = new HashMap<>();

        try {

            // If data or getStationDetails is missing, control jumps to the outermost catch, which
            // reports a loading error. Each section below has its own try, so one malformed
            // section does not hide the others.
            JSONObject joDetails = jo.getJSONObject("data").
                    getJSONObject("getStationDetails");

            try {
                // The name is set first, so it still shows when the accessibility block fails
                // part-way.
                tvStationName.setText(joDetails.getString("name"));

                JSONObject joAccessibility = joDetails.getJSONObject("accessibility");
                List<String> list2 = new ArrayList<>();
                // Becomes true when any of the seven flags is set, and then picks the tick for the
                // whole Accessibility group. Its children list only the flags that are true.
                // Example: with only inductionLoop and wheelchairsAvailable true, the header is
                // ticked and has those two lines.
                Boolean available = false;

                // getBoolean throws when a flag is absent or null. That skips the remaining flags
                // and leaves the Accessibility group out entirely, because the put below is never
                // reached.
                if (joAccessibility.getBoolean("accessibleTicketMachines")) {
                    list2.add("Accessible ticket machines");
                    available = true;
                }

                if (joAccessibility.getBoolean("heightAdjustedTicketOfficeCounter")) {
                    list2.add("Height adjusted ticket office counter");
                    available = true;
                }
                if (joAccessibility.getBoolean("impairedMobilitySetDown")) {
                    list2.add("Impared mobility set down");
                    available = true;
                }
                if (joAccessibility.getBoolean("inductionLoop")) {
                    list2.add("Induction loop");
                    available = true;
                }
                if (joAccessibility.getBoolean("nationalKeyToilets")) {
                    list2.add("National key toilets");
                    available = true;
                }
                if (joAccessibility.getBoolean("rampForTrainAccess")) {
                    list2.add("Ramp for train access");
                    available = true;
                }
                if (joAccessibility.getBoolean("wheelchairsAvailable")) {
                    list2.add("Wheelchairs available");
                    available = true;
                }

                if (available) {
                    listDataChild.put("\u2714  Accessibility", list2);
                } else {
                    listDataChild.put("\u2716  Accessibility", list2);
                }

            } catch (JSONException e) {
                Utils.error(TAG, e.getMessage(), e);
            }

            try {

                JSONObject joStationFacilities = joDetails.
                        getJSONObject("stationFacilities");

                // One empty child list is shared by all the single-flag groups that follow, none
                // of which adds children to it.
                List<String> list2 = new ArrayList<>();

                // These ten flags share one try. A missing or null flag jumps to the facilities
                // catch and drops every facility group not yet added, including telephones, shops,
                // toilets, WiFi and the lounge.
                if (joStationFacilities.getBoolean("atmMachine")) {
                    listDataChild.put("\u2714  ATM Machine", list2);
                } else {
                    listDataChild.put("\u2716  ATM Machine", list2);
                }

                if (joStationFacilities.getBoolean("babyChange")) {
                    listDataChild.put("\u2714  Baby Change", list2);
                } else {
                    listDataChild.put("\u2716  Baby Change", list2);
                }

                if (joStationFacilities.getBoolean("bureauDeChange")) {
                    listDataChild.put("\u2714  Bureau de Change", list2);
                } else {
                    listDataChild.put("\u2716  Bureau de Change", list2);
                }

                if (joStationFacilities.getBoolean("postBox")) {
                    listDataChild.put("\u2714  Post box", list2);
                } else {
                    listDataChild.put("\u2716  Post box", list2);
                }

                if (joStationFacilities.getBoolean("seatedArea")) {
                    listDataChild.put("\u2714  Seated Area", list2);
                } else {
                    listDataChild.put("\u2716  Seated Area", list2);
                }

                if (joStationFacilities.getBoolean("showers")) {
                    listDataChild.put("\u2714  Showers", list2);
                } else {
                    listDataChild.put("\u2716  Showers", list2);
                }

                if (joStationFacilities.getBoolean("stationBuffet")) {
                    listDataChild.put("\u2714  Station Buffet", list2);
                } else {
                    listDataChild.put("\u2716  Station Buffet", list2);
                }

                if (joStationFacilities.getBoolean("touristInformation")) {
                    listDataChild.put("\u2714  Tourist Information", list2);
                } else {
                    listDataChild.put("\u2716  Tourist Information", list2);
                }
                if (joStationFacilities.getBoolean("trolleys")) {
                    listDataChild.put("\u2714  Trolleys", list2);
                } else {
                    listDataChild.put("\u2716  Trolleys", list2);
                }

                if (joStationFacilities.getBoolean("waitingRoom")) {
                    listDataChild.put("\u2714  Waiting Room", list2);
                } else {
                    listDataChild.put("\u2716  Waiting Room", list2);
                }


                // Web Kiosk alone falls back to a cross header when its flag cannot be read,
                // instead of being left out.
                try {
                    if (joStationFacilities.getBoolean("webKiosk")) {
                        listDataChild.put("\u2714  Web Kiosk", list2);
                    } else {
                        listDataChild.put("\u2716  Web Kiosk", list2);
                    }
                } catch (JSONException ex2) {
                    listDataChild.put("\u2716  Web Kiosk", list2);
                    Utils.error(TAG, ex2.getMessage(), ex2);
                }

                // Telephones, shops, toilets and WiFi each have their own try, so a failure leaves
                // out only that group and processing continues with the next.
                try {
                    JSONObject joTelephones = joStationFacilities.getJSONObject("telephones");

                    List<String> list3 = new ArrayList<>();

                    // usageType is read only when telephones exist. CARDS_AND_COINS is rewritten
                    // as readable text; any other value is shown as received after "Usage: ".
                    if (joTelephones.getBoolean("exists")) {

                        String usageType = joTelephones.getString("usageType");

                        if (usageType.equals("CARDS_AND_COINS")) usageType = "Cards and coins";

                        list3.add("Usage: " + usageType);
                        listDataChild.put("\u2714  Telephones", list3);

                    } else {
                        listDataChild.put("\u2716  Telephones", list3);
                    }
                } catch (JSONException ex2) {
                    Utils.error(TAG, ex2.getMessage(), ex2);
                }

                try {

                    JSONObject joShops = joStationFacilities.getJSONObject("shops");

                    List<String> list4 = new ArrayList<>();

                    if (joShops.getBoolean("available")) {

                        // Android's org.json getString returns the text "null" for a JSON null.
                        // This comparison therefore skips a missing note rather than showing the
                        // word null, and the header is still ticked with no children.
                        if (!joShops.getString("note").equals("null")) {
                            list4.add(joShops.getString("note"));
                        }

                        listDataChild.put("\u2714  Shops", list4);

                    } else {
                        listDataChild.put("\u2716  Shops", list4);
                    }
                } catch (JSONException ex2) {
                    Utils.error(TAG, ex2.getMessage(), ex2);
                }

                try {
                    JSONObject joToilets = joStationFacilities.getJSONObject("toilets");

                    List<String> listToilets = new ArrayList<>();

                    if (joToilets.getBoolean("available")) {

                        // Same null check for the location; a real value is prefixed with
                        // "Location: ".
                        if (!joToilets.getString("location").equals("null")) {
                            listToilets.add("Location: " + joToilets.getString("location"));
                        }

                        listDataChild.put("\u2714  Toilets", listToilets);

                    } else {
                        listDataChild.put("\u2716  Toilets", listToilets);
                    }
                } catch (JSONException ex2) {
                    Utils.error(TAG, ex2.getMessage(), ex2);
                }

                try {

                    JSONObject joWIFI = joStationFacilities.getJSONObject("wiFi");

                    List<String> listWIFI = new ArrayList<>();

                    if (joWIFI.getBoolean("available")) {

                        if (!joWIFI.getString("note").equals("null")) {
                            listWIFI.add(joWIFI.getString("note"));
                        }

                        listDataChild.put("\u2714  WiFi", listWIFI);

                    } else {
                        listDataChild.put("\u2716  WiFi", listWIFI);
                    }
                } catch (JSONException ex2) {
                    Utils.error(TAG, ex2.getMessage(), ex2);
                }


                // The lounge is not wrapped in its own try. A failure reading it falls to the
                // facilities catch, and because it is the last group nothing else is lost.
                JSONObject joFCL = joStationFacilities.getJSONObject("firstClassLounge");

                List<String> listFCL = new ArrayList<>();

                if (joFCL.getBoolean("available")) {

                    // When open is JSON null, the lounge is ticked with no opening-hours lines.
                    // Otherwise getJSONArray requires open to be an array and throws to the
                    // facilities catch if it is not.
                    if (!joFCL.getString("open").equals("null")) {

                        JSONArray jsonArrayOpen = joFCL.getJSONArray("open");

                        JSONObject jsonObjectNow = new JSONObject();
                        JSONObject jsonOpeningHoursNow = new JSONObject();
                        JSONObject jsonDayTypesNow = new JSONObject();
                        JSONObject jsonOpeningHoursNowOpenPeriod = new JSONObject();
                        JSONObject jsonOpeningHoursNowOpenPeriodNowStartTime = new JSONObject();
                        JSONObject jsonOpeningHoursNowOpenPeriodnowEndtime = new JSONObject();

                        // Each open entry pairs a set of day types with opening hours, and each
                        // day type flagged true adds one line. An entry covering both Saturday and
                        // Sunday therefore yields two lines with the same times. Only the first
                        // open period of each entry is read.
                        for (int i = 0; i < jsonArrayOpen.length(); ++i) {

                            jsonObjectNow = jsonArrayOpen.getJSONObject(i);
                            // Read outside the per-day try blocks, so a missing dayTypes jumps to
                            // the facilities catch and the lounge group is not added at all.
                            jsonDayTypesNow = jsonObjectNow.getJSONObject("dayTypes");

                            // Each day type has its own try, so an unreadable flag or time for one
                            // day does not stop the other days from being listed.
                            try {

                                if (jsonDayTypesNow.getBoolean("mondayToFriday")) {

                                    JSONObject jsonOpeningHours = jsonObjectNow.getJSONObject("openingHours");
                                    JSONArray jsonOpenPeriodArray = jsonOpeningHours.getJSONArray("openPeriod");
                                    JSONObject jsonOpenPeriod = jsonOpenPeriodArray.getJSONObject(0);

                                    JSONObject joStartTime = jsonOpenPeriod.getJSONObject("startTime");
                                    JSONObject joEndTime = jsonOpenPeriod.getJSONObject("endTime");

                                    String temp;
                                    // Times are read as strings and padded on the left to two
                                    // characters: "9" becomes "09" and "12" is unchanged. The
                                    // padding expects no value longer than two characters.
                                    temp = joStartTime.getString("hour");
                                    temp = "00".substring(temp.length()) + temp;
                                    String text = "Monday to Friday" + "\n" + temp + ":";
                                    temp = joStartTime.getString("minute");
                                    // Left-pads the minute to two digits: "0" becomes "00". With start
                                    // 7:0 and end 19:30 the line reads "Monday to Friday\n07:00 -
                                    // 19:30".
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp + " - ";
                                    temp = joEndTime.getString("hour");
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp + ":";
                                    temp = joEndTime.getString("minute");
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp;

                                    listFCL.add(text);
                                }

                            } catch (JSONException ex2) {
                                Utils.error(TAG, ex2.getMessage(), ex2);
                            }

                            try {

                                // Builds a Saturday line in the same format as the weekday line
                                // above.
                                if (jsonDayTypesNow.getBoolean("saturday")) {

                                    JSONObject jsonOpeningHours = jsonObjectNow.getJSONObject("openingHours");
                                    JSONArray jsonOpenPeriodArray = jsonOpeningHours.getJSONArray("openPeriod");
                                    JSONObject jsonOpenPeriod = jsonOpenPeriodArray.getJSONObject(0);

                                    JSONObject joStartTime = jsonOpenPeriod.getJSONObject("startTime");
                                    JSONObject joEndTime = jsonOpenPeriod.getJSONObject("endTime");

                                    String temp;
                                    temp = joStartTime.getString("hour");
                                    temp = "00".substring(temp.length()) + temp;
                                    String text = "Saturday" + "\n" + temp + ":";
                                    temp = joStartTime.getString("minute");
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp + " - ";
                                    temp = joEndTime.getString("hour");
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp + ":";
                                    temp = joEndTime.getString("minute");
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp;

                                    listFCL.add(text);
                                }

                            } catch (JSONException ex2) {
                                Utils.error(TAG, ex2.getMessage(), ex2);
                            }

                            try {

                                // Same format again for Sunday.
                                if (jsonDayTypesNow.getBoolean("sunday")) {

                                    JSONObject jsonOpeningHours = jsonObjectNow.getJSONObject("openingHours");
                                    JSONArray jsonOpenPeriodArray = jsonOpeningHours.getJSONArray("openPeriod");
                                    JSONObject jsonOpenPeriod = jsonOpenPeriodArray.getJSONObject(0);

                                    JSONObject joStartTime = jsonOpenPeriod.getJSONObject("startTime");
                                    JSONObject joEndTime = jsonOpenPeriod.getJSONObject("endTime");

                                    String temp;
                                    temp = joStartTime.getString("hour");
                                    temp = "00".substring(temp.length()) + temp;
                                    String text = "Sunday" + "\n" + temp + ":";
                                    temp = joStartTime.getString("minute");
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp + " - ";
                                    temp = joEndTime.getString("hour");
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp + ":";
                                    temp = joEndTime.getString("minute");
                                    temp = "00".substring(temp.length()) + temp;
                                    text = text + temp;

                                    listFCL.add(text);
                                }

                            } catch (JSONException ex2) {
                                Utils.error(TAG, ex2.getMessage(), ex2);
                            }

                        }
                    }

                    // Lines keep the order they were built in: entries in array order, and within
                    // each entry Monday to Friday, then Saturday, then Sunday.
                    listDataChild.put("\u2714  First Class Lounge", listFCL);

                } else {
                    listDataChild.put("\u2716  First Class Lounge", listFCL);
                }

            } catch (JSONException e) {
                Utils.error(TAG, e.getMessage(), e);
            }

        } catch (JSONException e) {

            // Reached only when data or getStationDetails is absent or not an object. It uses the
            // same temporary-JSON key as the fetch failure, with a loading-error message. finish
            // does not return from this method, so the buttons and an empty list are still set up
            // below.
            Utils.error(TAG, e.getMessage(), e);

            try {
                JSONObject joe = new JSONObject();
                joe.put("message", getString(R.string.darwin_error_loading_darwin_api));
                AppController.sharedInstance().setTempJSON(
                        "ActivityDarwinJourney", joe);

            } catch (JSONException jsone) {
                Utils.error(TAG, jsone.getMessage(), jsone);
            }
            this.finish();
        }

        buttonDepartures.setOnClickListener(departuresListener);
        buttonArrivals.setOnClickListener(arrivalsListener);

        expandableListView = findViewById(R.id.expandableListView);
        // Group order follows the HashMap's key iteration order, which is unspecified, not the
        // order in which the groups were added above.
        expandableListTitle = new ArrayList<>(listDataChild.keySet());
        expandableListAdapter = new ManticAdapterDarwinStationInfo(this, expandableListTitle, listDataChild);
        expandableListView.setAdapter(expandableListAdapter);
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Returning false reports the click as not handled, so the list's default
                // child-click handling still applies.
                return false;
            }
        });

    }

    /**
     * Fields for the list view, its adapter and its header list; configureElements reassigns the
     * last three each time it runs.
     */
    HashMap<String, List<String>> expandableListDetail;
    List<String> expandableListTitle;
    ExpandableListAdapter expandableListAdapter;
    ExpandableListView expandableListView;

    private void setUpWebView() {

    }

    // Create an anonymous implementation of OnClickListener
    private View.OnClickListener departuresListener = new View.OnClickListener() {
        // Opens the departures board for this station, with showArrivals false, the current CRS
        // under the lowercase "crs" key, and request code 201.
        public void onClick(View v) {

            Intent intentPlatform = new Intent(ActivityDarwinStationInfo.this, ActivityDarwinDepartureArrival.class);
            intentPlatform.putExtra("showArrivals", false);
            intentPlatform.putExtra("crs", stationCRS);

            // The indicator started here is stopped in onStop when this screen stops.
            startProgress(TAG);
            startActivityForResult(intentPlatform, 201);
        }
    };

    private View.OnClickListener arrivalsListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intentPlatform = new Intent(ActivityDarwinStationInfo.this, ActivityDarwinDepartureArrival.class);
            // Same as the departures listener, but with showArrivals true.
            intentPlatform.putExtra("showArrivals", true);
            intentPlatform.putExtra("crs", stationCRS);

            startProgress(TAG);
            startActivityForResult(intentPlatform, 201);

        }
    };

    private void applyTheme() {

        // Only these brand and sub-brand combinations get a white main background; for every other
        // combination the layout's own background stays.
        if ((VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 1)
                || (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4)
                || (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() < 2)
                || (VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 0)) {
            mainLayout.setBackgroundColor(Color.WHITE);

        }

    }

    /**
     * Shows the About page.
     */
    public void openDarwinStation(int page) {

        // Loads the About HTML text through Utils and passes it to ActivityAbout in the "html"
        // extra, under request code 201.
        String text = "";
        text = Utils.getStringFromLocalOrRemoteFile(this, "About", "html", true,
                30000L);

        Intent intent = new Intent(this, ActivityAbout.class);
        intent.putExtra("html", text);
        startActivityForResult(intent, 201);
    }

}
