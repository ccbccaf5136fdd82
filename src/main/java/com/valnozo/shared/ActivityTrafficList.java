/*
 * Lists traffic events handed over as a JSON object stored under a key in AppController's
 * temporary store, and opens ActivityMap for the tapped event. onCreate takes the object, removes
 * it from the store and pulls out its "trafficEvents" array. populateList turns that array into
 * one row per readable event, and the click listener reads the array again by position. Events
 * typed "UNPLANNED_EVENT" show as accidents and all others as roadworks, both for the list icons
 * and for the map pin.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTrafficList extends ManticActivity {
    private static final String TAG = "ActivityTrafficList";

//  Data

    private JSONObject              json;
    JSONArray trafficEvents;

//  UI
    private ManticListView listView;
    private ArrayList<HashMap<String, String>> list;

    private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The tapped position is used directly as an index into trafficEvents; with no
                // rows there is nothing to tap.
                JSONObject json = trafficEvents.getJSONObject(position);
                if (json != null) {
                    // An absent coordinate becomes 181, outside the valid range of both latitude
                    // and longitude.
                    double longitude  = Utils.getDoubleFromJSON(json, "longitude", 181);
                    double latitude   = Utils.getDoubleFromJSON(json, "latitude", 181);
                    String type       = Utils.getStringFromJSON(json, "type", "");
                    String trafficDetails = Utils.getStringFromJSON(json, "detail", "");

                    Intent i = new Intent(ActivityTrafficList.this, ActivityMap.class);
                    i.putExtra("latitude", latitude);
                    i.putExtra("longitude", longitude);
                    if (type.equals("UNPLANNED_EVENT")) {
                        i.putExtra("markerTitle", "Accident");
                        i.putExtra("pin", "accident_pin");
                    }
                    else {
                        i.putExtra("markerTitle", "Roadworks");
                        i.putExtra("pin", "roadworks_pin");
                    }
                    // The plain detail text is wrapped in a themed standard HTML page before being
                    // passed to the map.
                    i.putExtra("trafficDetails", Utils.buildStandardHTMLPage(ActivityTrafficList.this, theme, trafficDetails));
                    i.putExtra("zoom", Enums.MapZoom.City.floatValue());
                    ActivityTrafficList.this.startActivityForResult(i, 201);
                }
            }
            catch (JSONException e) {
                // A failed read is logged and the tap does nothing else.
                Utils.error(TAG, "traffic problems", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Traffic);
        theme = VersionTheme.currentTheme(getApplicationContext());
        setContentView(R.layout.activity_traffic_list);
        instantiateNavElements();

    //  Get the traffic events in JSON form
        Intent i = getIntent();
        String jsonKey = i.getStringExtra("jsonKey");
        // The entry is removed as soon as it is read, so the key is consumed by this one read.
        json = AppController.sharedInstance().getTempJSON(jsonKey);
        AppController.sharedInstance().removeTempJSON(jsonKey);
        // Without a JSON object, trafficEvents stays null and the list is built empty.
        if (json != null)
            trafficEvents = Utils.getArrayFromJSON(json, "trafficEvents");

        findElements();
        configureElements(false);
        applyTheme();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (progressIndicator != null)
            stopProgress("ActivityTrafficList");
    }


    @Override
    protected void findElements() {
        listView = (ManticListView)findViewById(R.id.listView);

        super.findElements();
    }


    @Override
    protected void configureElements(boolean isNew) {
        super.configureElements(isNew);

        listView.setDividerColor(theme.getSeparatorColor());
        listView.setTheme(theme, true);

    //  Fill the list view
        list = populateList();
        // Only the "image" and "titleText" keys of each row are bound to views; "type" is stored
        // in the row but not displayed.
        ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), list, R.layout.listrow_traffic, new String[] { "image", "titleText" }, new int[] {R.id.iconView, R.id.titleText}, this, theme);
        // Brand 12 with sub-brand 0 tints the row icons.
        if (VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0)
            adapter.setIconTintColor(1);
        listView.setAdapter(adapter);
        // The header style changes when the theme has a background image for standard screens.
        if (theme.getBackgroundImageNameForStandardScreen() != null)
            adapter.setHeaderStyle(1);

        listView.setOnItemClickListener(listViewListener);
        listView.setBackgroundColor(Color.TRANSPARENT);

    }


    private void applyTheme() {
        if (theme != null) {

        }
    }

/*
   ---------------------------------------------------------------------------------------------------------- list management
*/

    private ArrayList<HashMap<String, String>> populateList()
    {
        ArrayList<HashMap<String, String>> listContent = new ArrayList<HashMap<String, String>>();
        if (trafficEvents != null && trafficEvents.length() > 0) {
            for (int i = 0; i < trafficEvents.length(); i++) {
                // An entry that cannot be read as a JSON object leaves zoneJson null and gets no
                // row.
                JSONObject zoneJson = null;
                try {
                    zoneJson = trafficEvents.getJSONObject(i);
                }
                catch (JSONException e) {  }
                if (zoneJson != null) {
                    HashMap<String, String> listItem = new HashMap<String, String>();
                    // A missing "comment" gives a null title.
                    listItem.put("titleText", Utils.getStringFromJSON(zoneJson, "comment", null));

                    // A missing type defaults to "" and so is shown as roadworks.
                    String type = Utils.getStringFromJSON(zoneJson, "type", "");
                    if (type.equals("UNPLANNED_EVENT"))
                        listItem.put("image", "traffic_accident");
                    else
                        listItem.put("image", "traffic_roadworks");
                    listItem.put("type", type);

                    listContent.add(listItem);
                }
            }
        }
        return listContent;
    }



}
