package com.valnozo.shared2;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import com.valnozo.shared.ActivityAirport1;
import com.valnozo.shared.ActivityHTML;
import com.valnozo.shared.AppStrings;
import com.valnozo.shared.DataManagerGetTrip;
import com.valnozo.shared.ManticTile;
import com.valnozo.shared.ManticTile1x;
import com.valnozo.shared.ManticTile2x;
import com.valnozo.shared.R;
import com.valnozo.shared.Utils;
import com.valnozo.shared.VersionConstants;
import com.valnozo.shared.VersionSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTripSummary extends ManticActivity {

    private long tripId=-1L;
    private JSONArray currentPromos=null;
    private JSONObject memoJSON=null;

	private long selectedTerminalId=-1L;
    private String selectedDirection;

    private int currentItem=0;

    private ArrayList<GridLayout> gridLayouts;
    private LinearLayout verticalScrollInner;

    public View.OnClickListener getOnClickListenerForAction(String action) {
        // Matching here ignores case, but embedTiles compares actions case-sensitively, so special
        // handling needs the exact upper-case spelling. Unknown or null actions get no listener.
        if (action!=null) {
            if (action.equalsIgnoreCase("AGENCY_GUIDE")) {
                return agencyGuideListener;
            } else if (action.equalsIgnoreCase("REPORT_LOCATION")) {
                return reportLocationListener;
            } else if (action.equalsIgnoreCase("TRAVEL_GUIDE")) {
                return travelGuideListener;
            } else if (action.equalsIgnoreCase("TRAVEL_ADVISORY")) {
                return travelAdvisoryListener;
            } else if (action.equalsIgnoreCase("CONTACT_US")) {
                return contactUsListener;
            } else if (action.equalsIgnoreCase("WEATHER")) {
                return weatherListener;
            } else if (action.equalsIgnoreCase("EVENTS")) {
                return eventListener;
            } else if (action.equalsIgnoreCase("CURRENCY")) {
                return currencyListener;
            } else if (action.equalsIgnoreCase("PARKING_REMINDER")) {
                return parkingListener;
            } else if (action.equalsIgnoreCase("AIRPORT_GUIDE")) {
                return airportListener;
            } else if (action.equalsIgnoreCase("CHECK_IN")) {
                return checkInListener;
            } else if (action.equalsIgnoreCase("PROMO")) {
                return promoListener;
            } else if (action.equalsIgnoreCase("TRAFFIC")) {
                return trafficListener;
            } else if (action.equalsIgnoreCase("URL")) {
                return urlListener;
            } else if (action.equalsIgnoreCase("CUSTOM_URL")) {
                return customUrlListener;
            } else if (action.equalsIgnoreCase("MEMO")) {
                return memoListener;
            }
        }
        return null;
    }

    View.OnClickListener contactUsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            navigateTo(Enums.Page.ContactUs.rawValue());

        }
    };

    View.OnClickListener currencyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            navigateTo(Enums.Page.Currency.rawValue());

        }
    };

    View.OnClickListener weatherListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            goToWeather();
        }
    };

    private void embedTiles(int itemNum, JSONArray items) {
        /*
         * Embed the items (tiles) for this tab
         */
        GridLayout gridLayout = null;

        ArrayList<ManticTile> tiles=new ArrayList<ManticTile>();
        JSONArray allItems=new JSONArray();
        // Promos are shown only on the current tab and always come before that tab's own items.
        if (itemNum==currentItem && currentPromos!=null && currentPromos.length()>0) {
            for (int j = 0; j < currentPromos.length(); j++) {
                try {
                    allItems.put(currentPromos.get(j));
                } catch (JSONException e) {
                    Utils.error("ActivityTripSummary", "", e);
                }
            }
        }
        if (items!=null && items.length()>0) {
            for (int j = 0; j < items.length(); j++) {
                try {
                    allItems.put(items.get(j));
                } catch (JSONException e) {
                    Utils.error("ActivityTripSummary", "", e);
                }
            }
        }

        if (allItems.length()>0) {
            for (int j = 0; j < allItems.length(); j++) {

                JSONObject item = null;
                try {
                    // Entries that are not JSON objects are skipped without logging.
                    item = allItems.getJSONObject( j );
                } catch ( JSONException e ) {
                }
                if ( item != null ) {

                    Utils.debug("ActivityTripSummary", item.toString());

                    String title=null;
                    try {
                        title = item.getString("title");
                    } catch (JSONException e) {
                        // Item does not have title
                        title=null;
                    }
                    String pTag1=null;
                    try {
                        pTag1 = item.getString("pTag");
                    } catch (JSONException e) {
                        // Item does not have pTag1
                        pTag1=null;
                    }
                    String pTag2=null;
                    try {
                        pTag2 = item.getString("pTag2");
                    } catch (JSONException e) {
                        // Item does not have pTag2
                        pTag2=null;
                    }
                    String pTag3=null;
                    try {
                        pTag3 = item.getString("pTag3");
                    } catch (JSONException e) {
                        // Item does not have pTag3
                        pTag3=null;
                    }

                    String action=null;
                    try {
                        action = item.getString("action");
                    } catch (JSONException e) {
                        action=null;
                    }

                    if (action!=null && action.equals("WEATHER")) {

                        Enums.Temperature temperatureScale=VersionSettings.sharedInstance( getApplicationContext()).getPreferredTemperatureScale();
                        if (temperatureScale.equals(Enums.Temperature.Celcius)) {
                            // -99 marks a missing "maxC"; pTag2 then keeps its value from the
                            // item.
                            int temp=Utils.getIntFromJSON(item,"maxC",-99);
                            if (temp>-99) {
                                pTag2=""+temp+"\u00b0C";
                            }
                        } else {
                            int temp=Utils.getIntFromJSON(item,"maxC",-99);
                            if (temp>-99) {
                                // Integer arithmetic truncates: 21 °C gives 189 / 5 = 37, plus 32
                                // = 69 °F.
                                temp=((temp*9)/5)+32;
                                pTag2=""+temp+"\u00b0F";
                            }
                        }
                        pTag1=Utils.getStringFromJSON(item, "cityName", "");
                        pTag3=Utils.getStringFromJSON(item,"displayDesc","");
                        // An empty displayDesc falls back to windDesc.
                        if (pTag3.length()==0) {
                            pTag3=Utils.getStringFromJSON(item,"windDesc","");
                        }
                    }

                    String resourceId=null;
                    try {
                        resourceId = item.getString("image");
                    } catch (JSONException e) {
                        resourceId=null;
                    }
                    // Without an explicit "image", the icon key depends on the image idiom: pIcon,
                    // pIcon_2x or pIcon_3x.
                    if (resourceId==null) {
                        String idiom=Utils.getIdiomForImages();
                        String screenSize="pIcon";
                        if (idiom.equals("@2x")) {
                            screenSize="pIcon_2x";
                        } else if (idiom.equals(("@3x"))) {
                            screenSize="pIcon_3x";
                        }
                        resourceId=null;
                        try {
                            resourceId = item.getString(screenSize);
                        } catch (JSONException e) {
                            resourceId=null;
                        }
                    }
                    // Images default to shared when the item does not say otherwise.
                    boolean shared=Utils.getBoolFromJSON(item,"imageIsShared",true);

                    // Images starting with "city_" are always treated as shared, whatever
                    // imageIsShared says.
                    if (resourceId != null && resourceId.indexOf("city_") == 0) shared = true;

                    boolean isFullPath=Utils.getBoolFromJSON(item,"imageIsFullPath",false);
                    boolean isLocalOnly=Utils.getBoolFromJSON(item,"imageIsLocalOnly",true);
                    boolean okToTint=Utils.getBoolFromJSON(item,"okToTintIcon",true);
                    if (action.equals("CHECK_IN") ) {
                        if (VersionSettings.sharedInstance( getApplicationContext()).isUseStaticCheckinImage()) {
                            resourceId="check_in_tile";
                            shared=false;
                            isFullPath=false;
                            isLocalOnly=true;
                        }
                    }
                    // Images for these actions are never local-only; they are also never tinted
                    // below.
                    if (action.equals("AGENCY_GUIDE") || action.equals("TRAVEL_GUIDE") || action.equals("PROMO")) {
                        isLocalOnly=false;
                    }

                    int singleColumn=1;
                    // Size defaults to 1; any value below 2 gives a single-width tile.
                    try {
                        singleColumn = item.getInt("size");
                    } catch (JSONException e) {
                        // Item does not have size
                    }
                    // For this brand and sub-brand every tile is double width, whatever "size"
                    // says.
                    if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() < 2) {
                        singleColumn = 2;
                    }

                    // Items without any text field produce no tile.
                    if (title!=null || pTag1!=null || pTag2!=null || pTag3!=null) {

                        ManticTile tile;

                        if (singleColumn<2) {
                            tile = new ManticTile1x(getApplicationContext());
                        } else {
                            tile = new ManticTile2x(getApplicationContext());
                        }
                        tile.setActivity(this);
                        tile.setType(action);
                        tile.setJson(item);

                        tile.setSingleText(title);
                        tile.setText1(pTag1);
                        tile.setText2(pTag2);
                        tile.setText3(pTag3);
                        if (action.equals("MEMO")) {
                            boolean ownMemo=false;
                            if (memoJSON!=null) {
                                long createdById=-1L;
                                try {
                                    createdById=memoJSON.getLong("createdById");
                                } catch (JSONException e) {

                                }
                                // createdById stays -1 when missing, so the label switches to edit
                                // only for a memo whose creator matches the member id.
                                ownMemo=(createdById==AppController.sharedInstance().memberId());
                                if (ownMemo) tile.setSingleText(getString(R.string.tile_memo_edit));
                            }
                            // Memo tiles always use this image, overriding any icon from the item.
                            resourceId="memo_tile";
                        }
                        if (resourceId != null) {
                            tile.setImageName(resourceId,
                                    shared,
                                    isFullPath,
                                    isLocalOnly
                            );
                            // Check-in icons are tinted only when the static check-in image is in
                            // use.
                            if (okToTint && !action.equals("AGENCY_GUIDE") && !action.equals("TRAVEL_GUIDE") && !action.equals("PROMO") && (!action.equals("CHECK_IN") || VersionSettings.sharedInstance( getApplicationContext()).isUseStaticCheckinImage()) ) {
                                if (VersionConstants.sharedinstance().brand() == 12 && !theme.isAppInApp()) {
                                    tile.setUseTintColor(0);
                                } else {
                                    // Weather icons stay untinted when the theme's weather tint
                                    // equals its ignore colour.
                                    if (theme.getWeatherTintColor()==theme.getIgnoreColor() && resourceId.indexOf("weather")==0) {
                                        tile.setUseTintColor(0);
                                    } else {
                                        tile.setUseTintColor(2);
                                    }
                                }
                            } else {
                                tile.setUseTintColor(0);
                            }
                        }
                        if (VersionConstants.sharedinstance().brand() == 12 && !theme.isAppInApp()) {
                            tile.setStyle(1);
                        } else {
                            tile.setStyle(2);
                        }

                        // Tiles with no matching listener keep whatever listener the tile already
                        // has.
                        View.OnClickListener listener=getOnClickListenerForAction(action);
                        if (listener!=null) {
                            tile.setListener(listener);
                        }

                        tile.applyValues();
                        // These tiles are built but dropped when Google Maps cannot be used.
                        if ((action.equals("REPORT_LOCATION") || action.equals("CUSTOM_URL")) && !VersionSettings.canUseGooglemaps()) {
                            // dont add
                        } else {
                            tiles.add(tile);
                        }
                    }
                }
            }
        }

        if (!tiles.isEmpty()) {

            gridLayout=new GridLayout(getApplicationContext());
            gridLayout.setUseDefaultMargins(false);
            gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            gridLayout.setColumnCount(2);
            ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            GridLayout.LayoutParams glpam=new GridLayout.LayoutParams(layoutParams);
            glpam.setMargins(0,0,0,0);
            gridLayout.setLayoutParams(glpam);

            int column=0;
            int row=0;
            for (ManticTile tile : tiles) {
                // A double-width tile never starts in column 1; it moves to a new row and leaves
                // that cell empty. Sizes 1,2,1,1 land at (row 0, col 0), (row 1, cols 0-1), (row
                // 2, col 0), (row 2, col 1).
                if (tile.getSize()>1 && column > 0) {
                    column=0;
                    row++;
                }
                GridLayout.Spec rowSpec=GridLayout.spec(row);
                GridLayout.Spec colSpec=GridLayout.spec(column,tile.getSize());
                GridLayout.LayoutParams glp=new GridLayout.LayoutParams(rowSpec,colSpec);
                gridLayout.addView(tile, glp);
                if (tile.getSize()>1) {
                    // Once any double-width tile is placed, the grid's right margin stays 20 for
                    // the rest of the tab.
                    glpam.setMargins(0,0,20,0);
                }
                gridLayout.setLayoutParams(glpam);
                if (tile.getSize()==1) {
                    column++;
                } else {
                    column=column+2;
                }
                if (column>1) {
                    column=0;
                    row++;
                }
            }

            if ( gridLayouts == null )
                gridLayouts = new ArrayList<GridLayout>();

            // Index-based insert keeps gridLayouts aligned with tab numbers, so tabs must be
            // embedded in order 0, 1, 2…; an index beyond the current size throws. Only the first
            // tab starts visible.
            gridLayouts.add(itemNum, gridLayout);
            if (itemNum>0) gridLayouts.get(itemNum).setVisibility(View.GONE);
            verticalScrollInner.addView(gridLayouts.get(itemNum));
        } else {
            // A null placeholder keeps later tabs at their own index when this tab has no tiles.
            gridLayouts.add(itemNum, null);
        }
    }

    private void revealTiles(int itemNum) {
        // An out-of-range tab index changes no visibility.
        if (itemNum>=0 && itemNum < gridLayouts.size()){
            boolean makeFirstVisible=false;
            for (int i=0;i<gridLayouts.size();i++) {
                GridLayout grid=null;
                try {
                    grid=gridLayouts.get(i);
                } catch (Exception e) {
                    grid=null;
                }
                if (grid!=null) {
                    if (i==itemNum) {
                        grid.setVisibility(View.VISIBLE);
                    } else {
                        grid.setVisibility(View.GONE);
                    }
                } else {
                    if (i==itemNum) makeFirstVisible=true;
                }
            }
            // When the selected tab has no grid, the first tab's grid is shown instead; every
            // other grid was hidden above.
            if (makeFirstVisible) {
                GridLayout grid=null;
                try {
                    grid=gridLayouts.get(0);
                } catch (Exception e) {
                    grid=null;
                }
                if (grid!=null) grid.setVisibility(View.VISIBLE);
            }
        }
    }

    private void goToAirportGuide(String title) {
        /*
         *
         * Go to the Airport Guide page
         */

        Intent intent = new Intent(this, ActivityAirport1.class);
        // -1 is sent when no terminal has been selected.
        intent.putExtra("terminalId",selectedTerminalId);
        intent.putExtra("direction", selectedDirection);
        if (title!=null) intent.putExtra("msg", title);

        // Request code 201 is shared with goToDetails, so a result cannot tell the two pages
        // apart.
        startActivityForResult(intent, 201);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trip_summary_menu, menu);
        /*
         * Tint the first menu icon when running app-in-app
         */
        if (theme!=null && theme.isAppInApp()) {
            // Assumes the menu's first item has an icon.
            menu.getItem(0).getIcon().setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {

        Utils.displayQuickMessage( this, "refreshing");
        startProgress("ActivityTripSummary");
        // The reloaded trip is delivered to tripHandler; progress starts first so it shows during
        // the fetch.
        new DataManagerGetTrip( this, tripHandler, getApplicationContext(), ""+tripId).start();

    }

    /**
     * Returns true only from 2 hours before to 2 hours after the parsed departure. For a 10:00
     * departure that is 08:00 to 12:00. Every false result also shows a message: past the window
     * means "gone"; before it, or an unparseable string, means "not found".
     */
    public boolean isWithin24Hours(String stringDate) {
        /*
         * "dd/MM/yyyy HH:mm"
         */

        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Date date=null;
        try {
            date=sdf.parse(stringDate);
        } catch (Exception e) {
            date=null;
        }
        if (date!=null) {
            // The parser reads the string in the device's default time zone; this calendar holds
            // that same instant, so all comparisons below are on absolute time.
            GregorianCalendar departingDate=new GregorianCalendar(TimeZone.getTimeZone("Europe/London"));
            departingDate.setTimeInMillis(date.getTime());
            // Can check available from 2 hours before departing
            GregorianCalendar then=new GregorianCalendar();
            then.setTimeInMillis(departingDate.getTimeInMillis());
            then.add( Calendar.HOUR_OF_DAY, -2);
            // Fails if more than 2 hours later
            GregorianCalendar fail=new GregorianCalendar();
            fail.setTimeInMillis(departingDate.getTimeInMillis());
            fail.add( Calendar.HOUR_OF_DAY, 2);
            // Now
            GregorianCalendar now=new GregorianCalendar();
            if (now.after(fail)) {
                Utils.displayQuickMessage( this, getString(R.string.darwin_warning_train_gone));
                return false;
            }
            if (now.after(then)) {
                return true;
            }
            Utils.displayQuickMessage( this, getString(R.string.darwin_warning_train_not_found));
            return false;
        }
        Utils.displayQuickMessage( this, getString(R.string.darwin_warning_train_not_found));
        return false;
    }

    private void goToDetails(Double latitude, Double longitude, String mapName, String type, String html) {
		/*
		 * Show the details page for an itinerary item
		 */

        Intent intent = new Intent(this, ActivityHTML.class);
        // Coordinates are sent only when both are present and Google Maps can be used.
        if (latitude!=null && longitude!=null && VersionSettings.canUseGooglemaps()) {
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
        }
        intent.putExtra("mapName", mapName);
        intent.putExtra("type", type);
        String typeName=AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
        // Only names longer than one character get their first letter upper-cased.
        if (typeName!=null && typeName.length()>1) typeName=Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1);
        intent.putExtra("title", typeName);
        intent.putExtra("html", html);

        startActivityForResult(intent, 201);

    }

    private boolean showDarwin(JSONObject item) {
        boolean showDarwin=false;
        showDarwin=Utils.getBoolFromJSON(item,"darwinEligible",false);
        if (showDarwin) {
            Integer departMonth=0;
            int calendarMonth=0;
            String sday="";
            try {
                sday=Utils.getStringFromJSON(item,"day", "1");
            } catch (NumberFormatException ex) {
                sday="";
            }
            String smonth="";
            try {
                calendarMonth=(Integer.parseInt(Utils.getStringFromJSON(item, "month", "1")));
                // The stored month is zero-based and is shifted for the "MM" pattern, so day "5",
                // month "2" formats as "05/03/…". A non-numeric month leaves smonth empty, parsing
                // fails, and the item keeps its darwinEligible value.
                departMonth=calendarMonth+1;
                smonth=String.valueOf(departMonth);
            } catch (NumberFormatException ex) {
                smonth="";
            }
            String syear="";
            try {
                syear=Utils.getStringFromJSON(item,"year", "1");
            } catch (NumberFormatException ex) {
                syear="";
            }
            String shour="";
            try {
                shour=Utils.getStringFromJSON(item, "hr", "1");
            } catch (NumberFormatException ex) {
                shour="";
            }
            String smin="";
            try {
                smin=Utils.getStringFromJSON(item, "min", "1");
            } catch (NumberFormatException ex) {
                smin="";
            }
            if (sday.length()==1) sday="0"+sday;
            if (smonth.length()==1) smonth="0"+smonth;
            String stringDate = sday+"/"+smonth+"/"+syear+" "+shour+":"+smin;
            SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date date=null;
            try {
                date=sdf.parse(stringDate);
            } catch (ParseException e) {
                Utils.error("ActivityTripSummary", e.getMessage(),e);
                date=null;
            }
            if (date!=null) {
                GregorianCalendar departingDate=new GregorianCalendar(TimeZone.getTimeZone("Europe/London"));
                // This is the current time; the zone does not affect the millisecond value.
                long nowMillis=departingDate.getTimeInMillis();
                long departMillis=date.getTime();
                long diffMillis=nowMillis-departMillis;
                // Hidden only when departure was more than 3 hours ago, e.g. 4 hours ago gives a
                // difference above 10,800,000 ms; any future departure stays shown.
                if (diffMillis>(3L*60L*60L*1000L)) { // 3 hours
                    showDarwin=false;
                }
            }
        }
        return showDarwin;
    }
}
