/*
 * Shows the current trip's itinerary as a vertical timeline list and lets the user copy segments
 * into the device calendar. onCreate loads the trip JSON, takes itinerary.segments and asks for
 * calendar permission. configureElements then calls populateList, which builds two parallel lists:
 * list, with string maps bound to the row views, and list2, with typed values for calendar writes.
 * populateList also queries the calendar around each segment's time to pick a plus, tick or
 * refresh button and to decide whether the add-all menu item is enabled. Tapping a row or choosing
 * View goes through showIt to a web page, a named page, a flight screen or an HTML detail screen.
 * Delete removes the row and, for itinerary items, starts a background delete.
 */
package com.valnozo.shared;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTimeline extends ManticActivity {

    /**
     * Log tag, also the key passed to stopProgress.
     */
    private static final String TAG = "ActivityTimeline";
    /**
     * The itinerary's segments array. It is null when there is no trip JSON or no itinerary
     * object. populateList builds rows from it, and showIt searches it again by id to find the
     * full segment for a row.
     */
    JSONArray segments;
    /**
     * Calendar that new events are inserted into. populateList overwrites this with the result of
     * getCalendarId, which is null when calendar permissions are missing or no visible calendar
     * exists.
     */
    private String calendar_id = "1";
    /**
     * Time zone written with inserted events. populateList overwrites it together with
     * calendar_id.
     */
    private String calendar_tz = TimeZone.getDefault().getID();
    /**
     * One string map per visible row, in display order. Its index is the ListView position used by
     * the click listener, the context menu and calendarButtonPressed.
     */
    private ArrayList<HashMap<String, String>> list;
    /**
     * Parallel to list, with the same index per row. It holds Long, Boolean and String values for
     * addOrUpdateCalendar, and a null entry for each trip-gap row. Entries must be added and
     * removed together with list, or positions would point at the wrong calendar data.
     */
    private ArrayList<HashMap<String, Object>> list2;
    private ManticListView listView;
    private JSONObject json;
    /**
     * The calendar-add menu item. It stays null until onCreateOptionsMenu runs, so each use checks
     * it first.
     */
    private MenuItem addItem;
    /**
     * Set to true by populateList when any itinerary row shows a plus or refresh button, meaning
     * at least one calendar write is pending.
     */
    private boolean canAddToCalendar = false;
    private boolean hasCalendarPermission = false;
    /**
     * True only once configureElements has seen both a pending calendar write and granted
     * permission. setStateOfAddItem uses it to enable and tint the menu item.
     */
    private boolean addItemEnabled = false;
    /**
     * A click anywhere on a row except its calendar button opens that row through showIt. The
     * position indexes list directly.
     */
    private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            if (view.getId() != R.id.calendarButton) {
                HashMap<String, String> data = list.get(position);
                if (data != null) {
                    showIt(data);
                }
            }
        }
    };
    /**
     * Receives the result of DataManagerDeleteItineraryItem. what 1 shows the optional "msg" text
     * and reloads the trip; 6 shows the "error" text; 2 shows the can't-connect message; 3 shows
     * the no-results message. Any other code is ignored.
     */
    private final Handler deleteHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                String text = msg.getData().getString("msg");
                if (text != null) {
                    Utils.displayQuickMessage(ActivityTimeline.this, text);
                }
                // Fetches the trip again after a successful delete. The row was already removed
                // locally in onContextItemSelected.
                refresh();
            } else if (msg.what == 6) {
                String text = msg.getData().getString("error");
                Utils.displayErrorMessage(ActivityTimeline.this, text);
            } else if (msg.what == 2) {
                Utils.displayCantConnectMessage(ActivityTimeline.this);
            } else if (msg.what == 3) {
                Utils.displayMessage(ActivityTimeline.this, getString(R.string.alert_title_Sorry), getString(R.string.alert_No_results));
            }
        }
    };
    /**
     * Receives the DataManagerGetTrip result started by refresh. It only stops the progress
     * indicator keyed by TAG, whatever the result code.
     */
    private final Handler tripHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            stopProgress(TAG);

            if (msg.what != 1) {
                stopProgress(TAG);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.title_Timeline);

        theme = VersionTheme.currentTheme(getApplicationContext());

        setContentView(R.layout.activity_timeline);

        instantiateNavElements();

        // An optional message passed in by the caller is shown once, on arrival.
        String myMessage = getIntent().getStringExtra("msg");
        if (myMessage != null) {
            Utils.displayMessage(ActivityTimeline.this, null, myMessage);
        }

        // In offline mode the trip JSON is handed over through AppController's temp store under
        // the key in the intent. The entry is removed as soon as it is read, so it can be taken
        // only once. With no key, json stays null and the timeline is empty.
        if (AppController.sharedInstance().offlineMode()) {
            String jsonKey = getIntent().getStringExtra("jsonKey");
            if (jsonKey != null) {
                json = AppController.sharedInstance().getTempJSON(jsonKey);
                AppController.sharedInstance().removeTempJSON(jsonKey);
            }
        } else {
            // Online, the trip comes from AppController for its current trip id.
            json = AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false);
        }

        // If json or its itinerary is missing, segments stays null and populateList returns an
        // empty list.
        if (json != null) {
            JSONObject itinerary = Utils.getObjectFromJSON(json, "itinerary");
            if (itinerary != null) {
                segments = Utils.getArrayFromJSON(itinerary, "segments");
            }
        }

        // findElements must run before configureElements, which uses listView straight away.
        findElements();
        applyTheme();

        // Only WRITE_CALENDAR is checked, but read and write are requested together. Code 103 is
        // matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 103);
        } else {
            hasCalendarPermission = true;
        }

        // The list is built now even without permission. The calendar query is then skipped, so
        // every itinerary row shows a plus button, but addItemEnabled stays false.
        configureElements(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 103: { // request code used when in onCreate
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasCalendarPermission = true;
                } else {
                    hasCalendarPermission = false;
                }

                configureElements(false);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Dismisses a progress indicator still showing when the screen stops, such as one left by a
     * refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressIndicator != null) {
            stopProgress(TAG);
        }
    }

    @Override
    protected void findElements() {
        // listView is looked up before the superclass finds its own elements.
        listView = (ManticListView) findViewById(R.id.listView);
        super.findElements();
    }

    @Override
    protected void configureElements(boolean loadImages) {

        super.configureElements(loadImages);

        listView.setDividerColor(VersionTheme.nullColor);
        listView.setDividerHeight(0);
        listView.setBGColor(getResources().getColor(R.color.transparent));
        listView.setTheme(theme, true);
        listView.setResizeToFullHeight(false);

        // populateList also sets canAddToCalendar, so it must run before the enable check below.
        list = populateList();
        // These two brand and sub-brand pairs use the listrow_timeline2 layout. Every other pair
        // uses listrow_timeline.
        if ((VersionConstants.sharedinstance().brand() == 20 && VersionConstants.sharedinstance().subBrand() == 0) || (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6)) {
            ManticAdapterForTimeline adapter2 = new ManticAdapterForTimeline(getApplicationContext(), list, R.layout.listrow_timeline2,
                    new String[]{"image", "line", "titleText", "detailText", "dateText", "changableBackground", "calendarButton"},
                    new int[]{R.id.iconView, R.id.line, R.id.titleText, R.id.detailText, R.id.dateText, R.id.fakeForBackground, R.id.calendarButton}, this, listView, theme);

            if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6) {
                adapter2.setIconTintColor(1);
            }

            adapter2.setIconTintColorFaded(3);

            listView.setAdapter(adapter2);
        } else {
            ManticAdapterForTimeline adapter2 = new ManticAdapterForTimeline(getApplicationContext(), list, R.layout.listrow_timeline,
                    new String[]{"image", "line", "titleText", "detailText", "dateText", "changableBackground", "calendarButton"},
                    new int[]{R.id.iconView, R.id.line, R.id.titleText, R.id.detailText, R.id.dateText, R.id.fakeForBackground, R.id.calendarButton}, this, listView, theme);

            // Brand 5 with sub-brand 0 keeps untinted icons. Every other pair on this layout gets
            // setIconTintColor(1).
            if (VersionConstants.sharedinstance().brand() == 5 && VersionConstants.sharedinstance().subBrand() == 0) {
                // do nothing
            } else {
                adapter2.setIconTintColor(1);
            }

            adapter2.setIconTintColorFaded(3);
            listView.setAdapter(adapter2);
        }
        listView.setOnItemClickListener(listViewListener);

        // Registering the list enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // The flag is only ever raised here, never cleared, so once enabled it stays enabled on
        // later rebuilds.
        if (canAddToCalendar && hasCalendarPermission) {
            addItemEnabled = true;
        }

        // Before the options menu exists, addItem is null. onCreateOptionsMenu applies the state
        // itself once it creates the item.
        if (addItem != null) {
            setStateOfAddItem();
        }
    }

    private void applyTheme() {

        VersionTheme theme = this.theme;
    }

    /**
     * Chooses where to go from the first key present in the row map. A url opens ActivityURL, with
     * the row title when there is one. A page is passed to navigateTo. An itineraryItemId opens
     * the matching segment. A row with none of the three, such as a trip gap whose url was null,
     * does nothing.
     */
    private void showIt(HashMap<String, String> data) {
        String myURL = data.get("url");
        String page = data.get("page");
        String type = data.get("type");
        String id = data.get("itineraryItemId");

        if (myURL != null) {
            Intent i1 = new Intent(this, ActivityURL.class);
            i1.putExtra("url", myURL);
            String titleText = data.get("titleText");
            if (titleText != null) {
                i1.putExtra("title", titleText);
            }
            // Every screen opened from here uses request code 201.
            startActivityForResult(i1, 201);
        } else if (page != null) {
            navigateTo(page);
        } else if (id != null) {

            // id2 stays -1 if the id is not a whole number. Segments without an id read back as
            // -2, so such a row can never match a segment that has no id.
            long id2 = -1;
            try {
                id2 = Long.parseLong(id);
            } catch (NumberFormatException nfe2) { /* not an integer */ }

            JSONObject foundSegment = null;
            // Linear search through segments; the first segment whose numeric id equals id2 wins.
            for (int a = 0; a < segments.length(); a++) {
                JSONObject segment = null;
                try {
                    segment = segments.getJSONObject(a);
                } catch (JSONException e) {
                }

                if (segment != null) {
                    long segmentId = Utils.getLongFromJSON(segment, "id", -2);
                    if (segmentId == id2) {
                        foundSegment = segment;
                        break;
                    }
                }
            }

            // When no segment matches, nothing is opened.
            if (foundSegment != null) {

                // The row's type is the segment's own type string, stored by populateList.
                if (type.equals("flight")) {
                    // Go to the flight activity with the segment JSON object
                    String flightId = data.get("flightId");

                    Intent intent = new Intent(this, ActivityFlight.class);

                    // The key is a random whole number from 0 to 10,000,000 as text; for example,
                    // a random value of 0.1234567 gives "1234567". The segment is parked in
                    // AppController's temp store under that key, and the flight screen gets only
                    // the key.
                    String jsonKey = "" + (Math.round(Math.random() * 10000000));
                    AppController.sharedInstance().setTempJSON(jsonKey, foundSegment);

                    intent.putExtra("jsonKey", jsonKey);
                    startActivityForResult(intent, 201);
                } else {
                    // Any type other than flight opens an HTML page built from the segment. Its
                    // title is the sentence-cased display name of the type.
                    Intent myIntent = new Intent(this, ActivityHTML.class);
                    String presentableType = AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
                    myIntent.putExtra("title", Utils.toSentenceCase(presentableType));

                    myIntent.putExtra("html", Utils.buildItineraryItemHTML(foundSegment, theme, Utils.toSentenceCase(presentableType)));

                    // Scans sub-items for coordinates and a place name. These are passed as map
                    // extras only if both coordinates parse.
                    Double latitude = null;
                    Double longitude = null;
                    String mapName = null;
                    JSONArray itinerarySubItemsArray = Utils.getArrayFromJSON(foundSegment, "itinerarySubItems");
                    if (itinerarySubItemsArray != null) {
                        for (int a = 0; a < itinerarySubItemsArray.length(); a++) {
                            JSONObject subItemJSON = null;
                            try {
                                subItemJSON = itinerarySubItemsArray.getJSONObject(a);
                            } catch (JSONException e) {
                            }
                            if (subItemJSON != null) {
                                // subType is compared without regard to case. A value that does
                                // not parse as a Double is logged and left null.
                                if (Utils.getStringFromJSON(subItemJSON, "subType", "").equalsIgnoreCase("Latitude")) {
                                    String latitudeString = Utils.getStringFromJSON(subItemJSON, "value", null);
                                    if (latitudeString != null) {
                                        try {
                                            latitude = new Double(latitudeString);
                                        } catch (NumberFormatException e) {
                                            Utils.error(TAG, "can't get Double from " + latitudeString, e);
                                        }
                                    }
                                } else if (Utils.getStringFromJSON(subItemJSON, "subType", "").equalsIgnoreCase("Longitude")) {
                                    String longitudeString = Utils.getStringFromJSON(subItemJSON, "value", null);
                                    if (longitudeString != null) {
                                        try {
                                            longitude = new Double(longitudeString);
                                        } catch (NumberFormatException e) {
                                            Utils.error(TAG, "can't get Double from " + longitudeString, e);
                                        }
                                    }
                                } else if (Utils.getStringFromJSON(subItemJSON, "subType", "").equalsIgnoreCase("name")) {
                                    mapName = Utils.getStringFromJSON(subItemJSON, "value", null);
                                }
                                // The scan stops once latitude, longitude and name are all found.
                                // Until then, a later sub-item with the same subType replaces the
                                // earlier value.
                                if (latitude != null && longitude != null && mapName != null) {
                                    break;
                                }
                            }
                        }
                    }

                    // mapName may still be null here. Only the two coordinates are required before
                    // the map extras are added.
                    if (latitude != null && longitude != null) {
                        myIntent.putExtra("latitude", latitude);
                        myIntent.putExtra("longitude", longitude);
                        myIntent.putExtra("mapName", mapName);
                        myIntent.putExtra("type", type);
                    }

                    startActivityForResult(myIntent, 201);
                }
            }
        }
    }

    /**
     * Builds both lists from scratch on every call and returns list. It also refreshes calendar_id
     * and calendar_tz, and raises canAddToCalendar when any segment needs a calendar write.
     */
    private ArrayList<HashMap<String, String>> populateList() {

        // Both returned values may be null when permission is missing or no usable calendar is
        // found.
        String[] myValues = getCalendarId(getApplicationContext());
        calendar_id = myValues[0];
        calendar_tz = myValues[1];

        // Both lists are replaced rather than cleared, so positions restart at 0 and always match
        // the new adapter.
        list = new ArrayList<>();
        list2 = new ArrayList<>();

        if (segments != null) {

            // An empty segments array gives an empty list.
            if (segments.length() > 0) {

                // number of rows added so far; the first one gets the top line
                int count = 0;

                // Each segment becomes at most one row. A non-TripGap type gives an itinerary row
                // with list2 data. A TripGap type gives a trip-gap row with a null list2 entry,
                // but only online and when the trip-gap setting is above zero. A segment that
                // fails to parse or has no type is skipped.
                for (int a = 0; a < segments.length(); a++) {

                    JSONObject segment = null;
                    try {
                        segment = segments.getJSONObject(a);
                    } catch (JSONException e) {
                    }

                    if (segment != null) {

                        String type = Utils.getStringFromJSON(segment, "type", null);
                        // The prefix test means any type starting with "TripGap" goes to the
                        // trip-gap branch.
                        if (type != null && !type.startsWith("TripGap")) {

                            HashMap<String, String> map = new HashMap<>();

                            // build map up with values retrieved from JSON
                            String imageID = "icon_" + type;

                            map.put("image", imageID);

                            HashMap<String, Object> map2 = new HashMap<>();

                            // A missing createdBy counts as SYSTEM, so only segments explicitly
                            // created by USER (in any case) offer Delete.
                            String createdBy = Utils.getStringFromJSON(segment, "createdBy", "SYSTEM");
                            if (createdBy.equalsIgnoreCase("USER")) {
                                map.put("canDelete", "true");
                            } else {
                                map.put("canDelete", "false");
                            }

                            // The id is read through getIntFromJSON and widened to long; a missing
                            // id gives -1. It is kept as a Long in list2 and as text in list for
                            // the background delete.
                            long id = Utils.getIntFromJSON(segment, "id", -1);
                            map2.put("id", new Long(id));
                            map.put("id", "" + new Long(id));

                            // flightId is text, and is "-1" when the flight object has no id.
                            if (type.equals("flight")) {
                                JSONObject flight = Utils.getObjectFromJSON(segment, "flight");
                                if (flight != null) {
                                    map.put("flightId", "" + Utils.getLongFromJSON(flight, "id", -1));
                                }
                            }

                            // The title defaults to empty and the timestamp to -1. Both feed the
                            // calendar lookup below.
                            String title = Utils.getStringFromJSON(segment, "value", "");
                            long timestamp = Utils.getLongFromJSON(segment, "timestamp", -1);

                            ContentResolver contentResolver = getContentResolver();
                            ContentValues values = new ContentValues();
                            Cursor cursor = null;

                            // first, check to see if it's already in the calendar
                            String[] projection_Events = new String[]{
                                    CalendarContract.Events._ID,
                                    CalendarContract.Events.TITLE,
                                    CalendarContract.Events.DTSTART,
                                    CalendarContract.Events.DTEND,
                                    CalendarContract.Events.DELETED
                            };
                            // The lookup covers events whose DTSTART lies strictly within 24 hours
                            // either side of the segment's timestamp. A day is 86,400,000 ms, so a
                            // timestamp of 1,000,000,000 searches 913,600,000 < DTSTART <
                            // 1,086,400,000.
                            Uri calendarURI_Events = CalendarContract.Events.CONTENT_URI;
                            long dayBefore = timestamp - 24 * 60 * 60 * 1000;
                            long dayAfter = timestamp + 24 * 60 * 60 * 1000;
                            String selection_Events = CalendarContract.Events.DTSTART + " > " + dayBefore + " AND " + CalendarContract.Events.DTSTART + " < " + dayAfter;
                            try {
                                // The query runs only with write permission. Any exception is
                                // printed and leaves cursor null, so the segment is treated as not
                                // yet in the calendar.
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                                    cursor = contentResolver.query(calendarURI_Events, projection_Events, selection_Events, null, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            boolean createIt = true;
                            boolean foundThisOne = false;
                            boolean needToUpdate = false;
                            // The first non-deleted event in the window whose title contains the
                            // segment title is taken as this segment's event. An empty segment
                            // title is contained in every title, so it matches the first
                            // non-deleted event found.
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                while (!foundThisOne && !cursor.isAfterLast()) {
                                    int aiCalendar_Index_Events_ID = cursor.getColumnIndex(CalendarContract.Events._ID);
                                    int aiCalendar_Index_Events_TITLE = cursor.getColumnIndex(CalendarContract.Events.TITLE);
                                    int aiCalendar_Index_Events_DTSTART = cursor.getColumnIndex(CalendarContract.Events.DTSTART);
                                    int aiCalendar_Index_Events_DTEND = cursor.getColumnIndex(CalendarContract.Events.DTEND);
                                    int aiCalendar_Index_Events_DELETED = cursor.getColumnIndex(CalendarContract.Events.DELETED);
                                    // A row is only read when the _ID column was found in the
                                    // cursor.
                                    if (aiCalendar_Index_Events_ID > -1 && aiCalendar_Index_Events_ID < cursor.getColumnCount()) {
                                        long l = cursor.getLong(aiCalendar_Index_Events_ID);
                                        Utils.info(TAG, "l (Events._ID) = " + l);
                                        long l3 = cursor.getLong(aiCalendar_Index_Events_DTSTART);
                                        Utils.info(TAG, "l3 (Events.DTSTART) = " + l3);
                                        long l4 = cursor.getLong(aiCalendar_Index_Events_DTEND);
                                        int deleted = cursor.getInt(aiCalendar_Index_Events_DELETED);
                                        Utils.debug(TAG, "deleted = " + deleted);
                                        String aTitle = cursor.getString(aiCalendar_Index_Events_TITLE);
                                        Utils.info(TAG, "aTitle (Events.TITLE) = " + aTitle);

                                        if (deleted == 0 && aTitle != null && aTitle.indexOf(title) > -1) {
                                            Utils.debug(TAG, "calendar entry exists for " + id + " " + l + " aTitle = " + aTitle + " and title = " + title + " and dtstart = " + l3 + " and timestamp = " + timestamp);
                                            // A matching event with a different start time marks
                                            // the row for update. The event's id is kept either
                                            // way, so addOrUpdateCalendar can update it.
                                            if (l3 != timestamp) {
                                                Utils.debug(TAG, "timestamp has changed");
                                                needToUpdate = true;
                                            }
                                            createIt = false;
                                            map2.put("cal_Events_ID", new Long(l));
                                            foundThisOne = true;
                                        }
                                    }
                                    cursor.moveToNext();
                                }
                            }
                            // The cursor is closed on every path that opened one, including an
                            // empty result.
                            if (cursor != null) {
                                cursor.close();
                            }

                            // exists tells addOrUpdateCalendar whether to update the recorded
                            // event or insert a new one.
                            map2.put("exists", new Boolean(!createIt));
                            // There are three button states: tick when the event exists with the
                            // same start, refresh when its start moved, and plus when none was
                            // found. Refresh and plus both mean a write is pending.
                            if (!createIt) {
                                if (needToUpdate) {
                                    map.put("calendarButton", "refresh");
                                    canAddToCalendar = true;
                                } else {
                                    map.put("calendarButton", "tick");
                                }
                            } else {
                                map.put("calendarButton", "plus");
                                canAddToCalendar = true;
                            }

                            map.put("titleText", title);
                            map2.put("title", title);
                            map2.put("start", new Long(timestamp));
                            // A missing end gives -1, which addOrUpdateCalendar turns into an
                            // all-day event.
                            long end_timestamp = Utils.getLongFromJSON(segment, "end_timestamp", -1);
                            map2.put("end", new Long(end_timestamp));
                            String cityName = Utils.getStringFromJSON(segment, "cityName", "");
                            map2.put("cityName", cityName);
                            String dateUni = Utils.getStringFromJSON(segment, "dateUni", "");
                            String bookingRef = Utils.getStringFromJSON(segment, "bookingRef", "");
                            // When the segment has no bookingRef, flights fall back to the flight
                            // object's bookingRef. Other types take the value of a sub-item whose
                            // subType_plain is exactly "reference". That loop does not stop early,
                            // so the last matching sub-item wins.
                            if (bookingRef.length() == 0 && type.equals("flight")) {
                                JSONObject flight = Utils.getObjectFromJSON(segment, "flight");
                                if (flight != null) {
                                    bookingRef = Utils.getStringFromJSON(flight, "bookingRef", "");
                                }
                            } else if (bookingRef.length() == 0) {
                                JSONArray itinerarySubItemsArray = Utils.getArrayFromJSON(segment, "itinerarySubItems");
                                if (itinerarySubItemsArray != null && itinerarySubItemsArray.length() > 0) {
                                    for (int p = 0; p < itinerarySubItemsArray.length(); p++) {
                                        try {
                                            JSONObject itinerarySubItem = itinerarySubItemsArray.getJSONObject(p);
                                            if (itinerarySubItem != null) {
                                                if (Utils.getStringFromJSON(itinerarySubItem, "subType_plain", "").equals("reference")) {
                                                    bookingRef = Utils.getStringFromJSON(itinerarySubItem, "value", "");
                                                }
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            }

                            map.put("detailText", bookingRef);
                            // Missing hr or min are passed as -1. Formatting follows the user's
                            // AM/PM setting.
                            String timeString = Utils.timeString(Utils.getIntFromJSON(segment, "hr", -1), Utils.getIntFromJSON(segment, "min", -1), true, true, VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM());
                            // The same date-and-time text is shown on the row and reused in the
                            // calendar event's title and description.
                            map2.put("localTime", dateUni + " " + timeString);
                            map.put("dateText", dateUni + " " + timeString);
                            // This placeholder is replaced by the segment's real type before the
                            // map is added.
                            map.put("type", "type");

                            // The first row gets the top timeline line and the rest the full line.
                            // The last row is changed to the bottom line after the loop.
                            if (count == 0) {
                                map.put("line", "timeline_line_top");
                            } else {
                                map.put("line", "timeline_line_full");
                            }

                            // Only ids of 0 or more are stored under this key, which showIt uses
                            // to find the segment again.
                            long itineraryItemId = Utils.getLongFromJSON(segment, "id", -1);
                            if (itineraryItemId > -1) {
                                map.put("itineraryItemId", "" + itineraryItemId);
                            }

                            map.put("changableBackground", "timeline_block");

                            map.put("type", type);
                            // Appending to both lists together keeps their indexes aligned.
                            list.add(map);
                            list2.add(map2);

                            count++;
                        } else if (type != null && !AppController.sharedInstance().offlineMode()
                                && VersionSettings.sharedInstance(getApplicationContext()).getShowTripGaps() > 0) {

                            // show the first trip gap type that hasn't been ignored
                            JSONArray types = Utils.getArrayFromJSON(segment, "types");
                            // Only the first trip-gap type whose name is not in AppController's
                            // ignored list becomes a row. Deleting a trip-gap row adds its type to
                            // that list, so the next rebuild moves on to the following type.
                            if (types != null) {
                                for (int b = 0; b < types.length(); b++) {
                                    JSONObject tripGap = null;
                                    try {
                                        tripGap = types.getJSONObject(b);
                                    } catch (JSONException e) {
                                    }
                                    if (tripGap != null) {
                                        String aType = Utils.getStringFromJSON(tripGap, "type", null);
                                        if (aType != null && AppController.sharedInstance().ignoreTGs().indexOf(aType) == -1) {
                                            HashMap<String, String> map = new HashMap<>();
                                            // Trip-gap rows can always be deleted and have no
                                            // calendar button. Their url may be null, in which
                                            // case tapping the row does nothing.
                                            map.put("canDelete", "true");
                                            map.put("calendarButton", "none");
                                            map.put("image", "tripgap_" + aType);
                                            map.put("type", type);
                                            map.put("aType", aType);
                                            map.put("titleText", Utils.getStringFromJSON(tripGap, "longString", ""));
                                            map.put("detailText", Utils.getStringFromJSON(tripGap, "extraString", ""));
                                            map.put("dateText", "Still to do?");
                                            if (count == 0) {
                                                map.put("line", "timeline_line_top");
                                            } else {
                                                map.put("line", "timeline_line_full");
                                            }
                                            map.put("changableBackground", "timeline_block_tripgap");
                                            map.put("url", Utils.getStringFromJSON(tripGap, "url", null));
                                            list.add(map);
                                            // The null placeholder keeps list2 aligned with list.
                                            // calendarButtonPressed and addOrUpdateCalendar both
                                            // skip null entries.
                                            list2.add(null);

                                            count++;
                                            // At most one row is shown per trip-gap segment.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The bottom line is set only when there is more than one row; a single row keeps
                // the top line. With three rows the lines are top, full, bottom.
                if (list.size() > 1) {
                    list.get(list.size() - 1).put("line", "timeline_line_bottom");
                }
            }
        }

        return list;
    }

    /**
     * Handles the calendar button for the row at position. On a write it swaps iv to the tick icon
     * and confirms. On failure the message depends on whether write permission is granted.
     * Trip-gap rows, which have null list2 entries, are ignored.
     */
    public void calendarButtonPressed(int position, ImageView iv) {

        Drawable lightsmalltransparentblackicon = null;

        if (list2.get(position) != null) {
            int numberOfRowsUpdated = addOrUpdateCalendar(position);
            if (numberOfRowsUpdated > 0) {
                lightsmalltransparentblackicon = getResources().getDrawable(R.drawable.button_calendartick);
                iv.setImageDrawable(lightsmalltransparentblackicon);

                Utils.displayMessage(this, getString(R.string.alert_title_Success), getString(R.string.calendar_Added_single));
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    Utils.displayMessage(this, getString(R.string.alert_title_Error), getString(R.string.calendar_Failed));
                } else {
                    Utils.displayMessage(this, getString(R.string.alert_title_Error), getString(R.string.alert_permissionDenied_Calender));
                }
            }
        }
    }

    /**
     * Returns the number of calendar rows written. It is 0 without write permission, for a
     * trip-gap position, on an exception, or when the insert returns no URI. An update returns the
     * count from ContentResolver.update. A successful insert returns 1 and marks the entry as
     * existing, so a second press updates that event instead of inserting another.
     */
    public int addOrUpdateCalendar(int position) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            if (list2.get(position) != null) {
                HashMap<String, Object> ht = list2.get(position);
                // start, end and id were stored as Long by populateList. end is -1 when the
                // segment had no end time.
                Long start = (Long) ht.get("start");
                Long end = (Long) ht.get("end");
                Long id = (Long) ht.get("id");
                Long ec_id = (Long) ht.get("cal_Events_ID");
                String title = (String) ht.get("title");
                String cityName = (String) ht.get("cityName");
                String localTime = (String) ht.get("localTime");
                Boolean exists = (Boolean) ht.get("exists");
                if (exists == null) {
                    exists = new Boolean(false);
                }

                // Update path. It rewrites the time, title, description, location and availability
                // of the event found earlier, but not its calendar or time zone.
                if (exists) {
                    // Update calendar entry
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.DTSTART, start.longValue());
                    // With no end time, the event is marked all-day and DTEND is not set.
                    if (end > -1) {
                        values.put(CalendarContract.Events.DTEND, end);
                    } else {
                        values.put(CalendarContract.Events.ALL_DAY, true);
                    }

                    // The title keeps the segment title as a prefix and appends " updated".
                    // Because it still contains the segment title, populateList's substring match
                    // finds this event again on the next build.
                    values.put(CalendarContract.Events.TITLE, title + " " + localTime + " (" + getString(R.string.brackets_local_time) + ") updated");

                    if (localTime != null) {
                        values.put(CalendarContract.Events.DESCRIPTION, localTime + "(" + getString(R.string.brackets_local_time) + ")");
                    } else {
                        values.put(CalendarContract.Events.DESCRIPTION, "");
                    }

                    values.put(CalendarContract.Events.EVENT_LOCATION, cityName);
                    values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                    Utils.debug(TAG, values.toString());

                    Utils.debug(TAG, "Updating event with id " + ec_id);
                    Uri updateUri = null;

                    // ec_id is the event id recorded by populateList's match or by an earlier
                    // insert from this screen.
                    updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, ec_id);
                    Utils.debug(TAG, updateUri.toString());
                    int rows = contentResolver.update(updateUri, values, null, null);
                    Utils.debug(TAG, "Rows updated: " + rows);

                    return rows;
                } else {
                    // Then this is a new event
                    try {
                        ContentResolver contentResolver = getContentResolver();
                        ContentValues values = new ContentValues();
                        // Insert path. It uses the calendar and time zone chosen by the most
                        // recent populateList run.
                        values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, calendar_tz);
                        values.put(CalendarContract.Events.DTSTART, start.longValue());
                        if (end > -1) {
                            values.put(CalendarContract.Events.DTEND, end);
                        } else {
                            values.put(CalendarContract.Events.ALL_DAY, true);
                        }
                        values.put(CalendarContract.Events.TITLE, title + " " + localTime + " (" + getString(R.string.brackets_local_time) + ")");

                        if (localTime != null) {
                            values.put(CalendarContract.Events.DESCRIPTION, localTime + "(" + getString(R.string.brackets_local_time) + ")");
                        } else {
                            values.put(CalendarContract.Events.DESCRIPTION, "");
                        }

                        values.put(CalendarContract.Events.EVENT_LOCATION, cityName);
                        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                        // The event id is parsed from the returned URI and stored in the list2
                        // entry, so later presses take the update path.
                        Uri uri2 = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
                        if (uri2 != null) {
                            ht.put("exists", Boolean.TRUE);
                            ht.put("cal_Events_ID", Long.valueOf(ContentUris.parseId(uri2)));
                            return 1;
                        }
                    } catch (Exception e) {
                        // Any failure during the insert is logged, and the method falls through to
                        // return 0.
                        Utils.error(TAG, "failed to add to calendar", e);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns {id, timeZone} of the calendar to insert into; both are null unless read and write
     * permission are both granted. It prefers visible primary calendars and falls back to any
     * visible calendar, lowest _id first. It stops at the first row where both values are
     * non-null; otherwise it returns the last row read.
     */
    public String[] getCalendarId(Context c) {
        // Run query
        String calendar_id = null;
        String calendar_tz = null;
        Cursor cur = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID, // 0
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 1
                    CalendarContract.Calendars.CALENDAR_TIME_ZONE // 2
            };

            // "visible" is the Calendars VISIBLE column, written here as a literal.
            String selection = "visible = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1"; // we want the primary calendar
            String sortOrder = "_id ASC";

            cur = c.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, selection, null, sortOrder);

            // if primary doesn't exist there will be no results, so use the first one you find
            if (cur.getCount() <= 0) {
                // No visible primary calendar was found, so the query is repeated without the
                // primary condition.
                cur.close();
                selection = "visible = 1"; // we now want ANY calendar
                cur = c.getContentResolver()
                        .query(CalendarContract.Calendars.CONTENT_URI, projection, selection, null, sortOrder);
            }

            // moveToFirst is false for an empty result, which leaves both values null.
            if (cur != null && cur.moveToFirst()) {
                int nameCol = cur.getColumnIndex(projection[1]);
                int idCol = cur.getColumnIndex(projection[0]);
                int timezoneCol = cur.getColumnIndex(projection[2]);

                do {
                    calendar_tz = cur.getString(timezoneCol);
                    calendar_id = cur.getString(idCol);
                    if (calendar_id != null && calendar_tz != null) {
                        break;
                    }
                } while (cur.moveToNext());
            }

            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return new String[]{calendar_id, calendar_tz};
    }

    /**
     * Enables or disables the calendar-add item from addItemEnabled and gives it a fresh icon. The
     * icon is tinted gray when disabled or with the nav-bar tint when enabled, except for brand 6
     * with sub-brand 3 or 5, which keep it untinted. mutate() makes the tint apply only to this
     * drawable instance.
     */
    public void setStateOfAddItem() {

        if (addItem != null) {
            Drawable item = getResources().getDrawable(R.drawable.nav_calendar_add);

            if (!((VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 3))) {
                if (!(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5)) {
                    if (!addItemEnabled) {
                        item.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    } else {
                        item.mutate().setColorFilter(theme.getNavBarTintColor(), PorterDuff.Mode.SRC_IN);
                    }
                }
            }
            addItem.setEnabled(addItemEnabled);
            addItem.setIcon(item);
        }
    }

    /**
     * Assumes the first item in timeline_menu is the calendar-add action. The item is kept in
     * addItem and its enabled state applied straight away.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.timeline_menu, menu);

        if (theme != null) {
            if (theme.isAppInApp()) {
                menu.getItem(0).getIcon().setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
            }
        }

        addItem = menu.getItem(0);

        setStateOfAddItem();

        super.onCreateOptionsMenu(menu);

        return true;
    }

    /**
     * Re-applies the enabled state each time the menu is prepared. It returns true without calling
     * the superclass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (addItem != null) {
            setStateOfAddItem();
        }

        return true;
    }

    /**
     * Add-all writes every row through addOrUpdateCalendar and sums the rows written; trip-gap
     * entries add 0. The count replaces ~REPLACE1~ in the success text, so 3 writes give "3".
     * Nothing is shown when the sum is 0, and row icons are not changed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_calendar_add) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                if (list2 != null && !list2.isEmpty()) {
                    int changeCount = 0;
                    for (int a = 0; a < list2.size(); a++) {
                        int numChanges = addOrUpdateCalendar(a);
                        changeCount += numChanges;
                    }
                    if (changeCount > 0) {
                        String message = getString(R.string.calendar_Added).replace("~REPLACE1~", changeCount + "");
                        Utils.displayMessage(this, getString(R.string.alert_title_Success), message);
                    }
                }
            } else {
                Utils.displayMessage(this, getString(R.string.alert_title_Error), getString(R.string.alert_permissionDenied_Calender));
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each context item's id is the row position, and its title doubles as the action key read in
     * onContextItemSelected. View is always offered. Delete and the header title appear only when
     * the row's canDelete is "true".
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = aInfo.position;

        menu.add(0, index, 0, "View");
        HashMap<String, String> h = list.get(index);
        if (h != null) {
            String canDelete = h.get("canDelete");
            if (canDelete != null && canDelete.equals("true")) {
                menu.setHeaderTitle("Select an option");
                menu.add(0, index, 0, "Delete");
            }
        }
    }

    /**
     * Dispatches on the item title, which must match the strings added in onCreateContextMenu. The
     * item id is the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().toString().equals("Delete")) {
            HashMap<String, String> h = list.get(item.getItemId());
            if (h != null) {
                String type = h.get("type");
                String aType = h.get("aType");

                String id = null;
                if (type != null) {
                    // A trip-gap row, which carries aType, is only added to the local ignore list.
                    // An itinerary row is deleted by id in the background, and deleteHandler
                    // reports the result.
                    if (aType != null) {
                        AppController.sharedInstance().addIgnoreTG(aType);
                    } else {
                        id = h.get("id");
                        DataManagerDeleteItineraryItem deleteItineraryItem = new DataManagerDeleteItineraryItem(ActivityTimeline.this, deleteHandler, getApplicationContext(), id);
                        deleteItineraryItem.start();
                    }
                }
                // The row is removed at once, before the server answers. The first and last
                // remaining rows then get the top and bottom lines. Bottom is written last, so a
                // single remaining row shows the bottom line.
                list.remove(h);
                if (!list.isEmpty()) {
                    HashMap<String, String> x = list.get(0);
                    if (x != null) {
                        x.put("line", "timeline_line_top");
                    }

                    x = list.get(list.size() - 1);
                    if (x != null) {
                        x.put("line", "timeline_line_bottom");
                    }
                }

                // remove(int) removes by index, keeping list2 aligned with the list entry just
                // removed.
                list2.remove(item.getItemId());

                // A new adapter is bound with the same brand rules as configureElements.
                // canAddToCalendar and the menu state are not recomputed here.
                if ((VersionConstants.sharedinstance().brand() == 20 && VersionConstants.sharedinstance().subBrand() == 0) || (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6)) {
                    ManticAdapterForTimeline adapter2 = new ManticAdapterForTimeline(getApplicationContext(), list, R.layout.listrow_timeline2,
                            new String[]{"image", "line", "titleText", "detailText", "dateText", "changableBackground", "calendarButton"},
                            new int[]{R.id.iconView, R.id.line, R.id.titleText, R.id.detailText, R.id.dateText, R.id.fakeForBackground, R.id.calendarButton}, this, listView, theme);

                    if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6) {
                        adapter2.setIconTintColor(1);
                    }

                    adapter2.setIconTintColorFaded(3);
                    listView.setAdapter(adapter2);
                } else {
                    ManticAdapterForTimeline adapter2 = new ManticAdapterForTimeline(getApplicationContext(), list, R.layout.listrow_timeline,
                            new String[]{"image", "line", "titleText", "detailText", "dateText", "changableBackground", "calendarButton"},
                            new int[]{R.id.iconView, R.id.line, R.id.titleText, R.id.detailText, R.id.dateText, R.id.fakeForBackground, R.id.calendarButton}, this, listView, theme);

                    if (!(VersionConstants.sharedinstance().brand() == 5 && VersionConstants.sharedinstance().subBrand() == 0)) {
                        adapter2.setIconTintColor(1);
                    }

                    adapter2.setIconTintColorFaded(3);
                    listView.setAdapter(adapter2);
                }
                listView.setOnItemClickListener(listViewListener);

                registerForContextMenu(listView);
            }
        } else if (item.getTitle().toString().equals("View")) {
            // View behaves like tapping the row.
            HashMap<String, String> h = list.get(item.getItemId());
            if (h != null) {
                showIt(h);
            }
        } else {
            // Other items are reported as unhandled.
            return false;
        }
        return true;
    }

    /**
     * Fetches the trip again by the current trip id. tripHandler only stops the progress indicator
     * when the fetch ends; this code does not rebuild the list itself.
     */
    private void refresh() {

        new DataManagerGetTrip(ActivityTimeline.this, tripHandler, getApplicationContext(), "" + AppController.sharedInstance().tripID()).start();
    }
}
