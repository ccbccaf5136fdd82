package com.valnozo.shared2;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import com.valnozo.shared.ActivityAgencyGuide1;
import com.valnozo.shared.ActivityFlight;
import com.valnozo.shared.ActivityHTML;
import com.valnozo.shared.ActivityMap;
import com.valnozo.shared.ActivityURL;
import com.valnozo.shared.AppStrings;
import com.valnozo.shared.DataManagerLoadAgencyGuide;
import com.valnozo.shared.DataManagerLoadAirport;
import com.valnozo.shared.GoogleDataProviderGetLatLng;
import com.valnozo.shared.ManticClickableLayout;
import com.valnozo.shared.ManticFragmentSegment;
import com.valnozo.shared.ManticHorizontalScrollViewObservable;
import com.valnozo.shared.ManticPageIndicator;
import com.valnozo.shared.ManticSegmentButton;
import com.valnozo.shared.Measurements;
import com.valnozo.shared.R;
import com.valnozo.shared.Utils;
import com.valnozo.shared.VersionConstants;
import com.valnozo.shared.VersionSettings;
import com.valnozo.shared.VersionTheme;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTripSummary extends ManticActivity {
    /**
     * This is 600,000 ms. It serves both as the auto-refresh period and as the absence threshold
     * checked in onRestart.
     */
    private static long TEN_MINUTES = 10 * 60 * 1000;

    private LinearLayout scrollInner;
    private LinearLayout verticalScrollInner;
    private ManticHorizontalScrollViewObservable horizontalScrollView;
    private ManticPageIndicator pageIndicator;
    public JSONObject json;
    int scrollTo = 0;

    private int scrollX;
    private int scrollY;

    private Measurements measurements;
    private String selectedDirection;
    private long selectedTerminalId = -1;



    private int currentItem = 0;

    boolean intro = false;



    /**
     * This is a per-instance geocoding cache keyed by address, with "latitude" and "longitude"
     * entries. It is lost when the activity is recreated.
     */
    private HashMap<String, HashMap<String, Double>> latlngCache = new HashMap<>();

    private boolean firstTime = true;

    private long tripId = -1;

    private long initTimeStamp = -1L;


    /*
    set in onStart() and onRestart(),
    unset in onPause() and onStop()
     */
    boolean isShowing = false;

    private long lastRefreshed = -1L;
    private final Handler autoRefreshHandler = new Handler();
    Runnable autoRefreshRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = VersionTheme.currentTheme(this.getApplicationContext());

        mTitle = getString(R.string.title_Trip_summary);

        tripId = getIntent().getLongExtra("tripId", -1);

        json = AppController.sharedInstance().tripJSON(tripId, false);

        setContentView(R.layout.activity_tripsummary);
        findElements();


        if (VersionConstants.sharedinstance().brand() == 20) {
            intro = true;
        }

        configureElements(intro);
        AppController.sharedInstance().setInTrip(true);

        instantiateNavElements();

        Utils.debug("ActivityTripSummary", "currentItem at end of onCreate = "+currentItem);
        revealTiles(currentItem);

        initTimeStamp = System.currentTimeMillis();



        doTheAutoRefresh();
    }

    /**
     * Starts a repeating ten-minute cycle on the main thread. The runnable is created once and
     * reused, which lets removeCallbacks cancel it. refresh() runs only while isShowing is true,
     * but the cycle keeps rescheduling itself either way.
     */
    private void doTheAutoRefresh(){
        if (autoRefreshRunnable == null) {

            autoRefreshRunnable = new Runnable() {

                @Override
                public void run() {
                    if (isShowing) {
                        refresh();
                    }
                    // Removing the pending copy of this runnable before posting it again keeps at
                    // most one refresh queued, so the ten-minute chain never doubles.
                    autoRefreshHandler.removeCallbacks(this);
                    doTheAutoRefresh();
                }
            };
        }

        // Every call queues one more run. Anyone calling this must first remove any pending
        // runnable, as onRestart does, or a second cycle will run alongside the first.
        autoRefreshHandler.postDelayed(autoRefreshRunnable,TEN_MINUTES);
    }

    @Override
    protected void onStart() {
        super.onStart();

        isShowing = true;

        // firstTime is cleared only in onFinish. If onStart runs again within the one-second
        // delay, a second timer starts and the page move happens twice.
        if (firstTime) {
            // moves to the current page after a short delay
            new CountDownTimer(1000, 500) {

                public void onTick(long millisUntilFinished) {
                    Utils.debug("ActivityTripSummary", "" + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    movePage(currentItem);
                    firstTime = false;
                }
            }.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopProgress is called only when a progress indicator exists.
        if (progressIndicator !=  null) {
            stopProgress("ActivityTripSummary");
        }
        isShowing = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the trip on return, since other screens may have changed it.
        json = AppController.sharedInstance().tripJSON(tripId, false);
        // This local shadows the json field. It holds a one-off message left under this screen's
        // name, which is removed after display so it shows only once.
        JSONObject json = AppController.sharedInstance().getTempJSON("ActivityTripSummary");
        if (json != null) {
            String message = Utils.getStringFromJSON(json, "message", null);
            if (message != null) {
                Utils.displayQuickMessage(this, message);
            }
            AppController.sharedInstance().removeTempJSON("ActivityTripSummary");
        }
        isShowing = true;

        // check how long we've been away for
        if (lastRefreshed > -1 && (System.currentTimeMillis() - lastRefreshed) > TEN_MINUTES){
            if (autoRefreshRunnable != null) {
                autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
            }
            refresh();
            doTheAutoRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    protected void findElements() {
        scrollInner = (LinearLayout) findViewById(R.id.scrollInner);
        verticalScrollInner = (LinearLayout) findViewById(R.id.verticalScrollInner);
        horizontalScrollView = (ManticHorizontalScrollViewObservable)findViewById(R.id.horizontalScroll);
        pageIndicator = (ManticPageIndicator) findViewById(R.id.pageIndicator);
        super.findElements();

    }


    /*
    Called when user stops scrolling. This way pages don't end up "between" segment x's, ensuring the appropriate tiles are rendered.
     */
    private void settleScroll() {
        // Nothing happens until measurements is set, because segment width is needed to snap.
        if (measurements != null) {

            float segmentWidth = measurements.getSegmentWidth();
            // Snaps to the nearest whole segment. With a segment width of 360, scrollX 500 gives
            // 500/360 = 1.39, which rounds to 1, so scrollTo is 360. scrollX 560 gives 1.56, which
            // rounds to 2, so scrollTo is 720.
            long position = Math.round(scrollX / segmentWidth);
            // An overscrolled negative x would give a negative page, so it is clamped to the first
            // page.
            if (position < 0) position = 0;
            scrollTo = (int)(position*segmentWidth);
            horizontalScrollView.smoothScrollTo(scrollTo, scrollY);
            pageIndicator.highlightPage((int)position);

            revealTiles((int)position);
        }

    }

    /**
     * Only scrolls and highlights the indicator and does not render tiles. Callers that need the
     * tiles shown must also call revealTiles, as pageListener does.
     */
    private void movePage(int position) {
        scrollTo = (int)(position*measurements.getSegmentWidth());
        pageIndicator.highlightPage(position);
        horizontalScrollView.smoothScrollTo(scrollTo, scrollY);
    }


    View.OnClickListener detailsListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            JSONObject json = null;
            String type = null;
            String segmentType = null;

            boolean gone = false;


            // The class check is exact, so subclasses of these views are ignored. Flight items are
            // excluded here because flightDetailsListener handles them.
            if (v.getClass().equals(ManticSegmentButton.class)) {
                ManticFragmentSegment segment = ((ManticSegmentButton) v).getSegment();
                if (segment != null) {
                    segmentType = segment.getSegmentType();
                    json = segment.getJson();

                }
            } else if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout layout =  (ManticClickableLayout) v;
                json = layout.getJson();
                segmentType = layout.getType();

            }

            if (json != null && segmentType != null && !segmentType.equals("flight")) {

                Intent intent = new Intent(ActivityTripSummary.this, ActivityHTML.class);

                type = AppStrings.presentablenameForItineraryItemType(segmentType, getApplicationContext());
                intent.putExtra("title", Utils.toSentenceCase(type));
                String html = null;
                // The train and ferry/cruise HTML builders are both used only when isNewTrainSeg
                // is on. Otherwise every type falls through to the generic builder.
                if (segmentType.startsWith("train") && VersionSettings.sharedInstance(getApplicationContext()).isNewTrainSeg()) {

                    html = Utils.buildItineraryTrainItemHTML(json, theme);
                }

                else if ((segmentType.equals("ferry") || segmentType.equals("cruise")) && VersionSettings.sharedInstance(getApplicationContext()).isNewTrainSeg()) {

                    html = Utils.buildItineraryFerryItemHTML(json, theme);
                }
                else {
                    html = Utils.buildItineraryItemHTML(json, theme, Utils.toSentenceCase(type));
                }
                intent.putExtra("html", html);


                JSONArray subItems = Utils.getArrayFromJSON(json, "itinerarySubItems");

                String countryCode = Utils.getStringFromJSON(json, "countryCode", null);

                String place = null;

                if (subItems != null) {
                    JSONObject subItem;
                    Double lat = null;
                    Double lng = null;
                    String addr = null;
                    if (subItems != null) {
                        for (int i = 0; i < subItems.length(); i++) {
                            subItem = null;
                            try {
                                subItem = subItems.getJSONObject(i);
                            } catch (JSONException e) {}
                            if (subItem != null) {
                                // subType is matched case-insensitively. Coordinates that can't be
                                // parsed are logged and stay null, which leaves the address route
                                // open.
                                if (Utils.getStringFromJSON(subItem, "subType", "").equalsIgnoreCase("Latitude")) {
                                    String latStr =  Utils.getStringFromJSON(subItem, "value", null);
                                    if (latStr != null) {
                                        try {
                                            lat = new Double(latStr);
                                        } catch (NumberFormatException nf) {
                                            Utils.error("ActivityTripSummary", "can't get Double from "+latStr, nf);
                                        }
                                    }
                                } else if (Utils.getStringFromJSON(subItem, "subType", "").equalsIgnoreCase("Longitude")) {
                                    String lngStr =  Utils.getStringFromJSON(subItem, "value", null);
                                    if (lngStr != null) {
                                        try {
                                            lng = new Double(lngStr);
                                        } catch (NumberFormatException nf) {
                                            Utils.error("ActivityTripSummary", "can't get Double from "+lngStr, nf);
                                        }
                                    }

                                } else if (Utils.getStringFromJSON(subItem, "subType", "").equalsIgnoreCase("name")) {
                                    place =  Utils.getStringFromJSON(subItem, "value", null);

                                } else if (Utils.getStringFromJSON(subItem, "subType", "").equalsIgnoreCase("address")) {
                                    addr = Utils.getStringFromJSON(subItem, "value", null);
                                }
                            }
                            // The scan stops once latitude, longitude and name are all found. Any
                            // address sub-item after that point is never read.
                            if (lat != null && lng != null&& place != null) {
                                break;
                            }
                        }
                    }


                    // When coordinates exist but Google Maps can't be used, gone stays false, so
                    // the details open below without coordinates.
                    if (lat != null && lng != null) {
                        if (lat != null && lng != null  && VersionSettings.canUseGooglemaps()) {
                            goToDetails(lat, lng, place, segmentType, html);
                        }
                    }

                    else if (addr != null && addr.length() > 10) {

                        // do we have the lat lng cached
                        if (latlngCache.containsKey(addr)) {
                            HashMap<String, Double> latlngHash = latlngCache.get(addr);
                            if (latlngHash != null) {

                                Double latObj;
                                Double lngObj;

                                latObj = latlngHash.get("latitude");
                                lngObj = latlngHash.get("longitude");
                                if (latObj != null && lngObj != null) {
                                    gone = true;
                                    goToDetails(latObj, lngObj, place, segmentType, html);
                                }
                            }
                        }


                        if (!gone) {
                            String finalAddr = addr;
                            if (countryCode != null) {
                                // The country code is appended only if it doesn't already appear
                                // anywhere in the address.
                                if (addr.indexOf(countryCode) == -1) {
                                    finalAddr += ", " +countryCode;
                                }
                            }
                            (new GoogleDataProviderGetLatLng(finalAddr, latLngHandler, place, segmentType, html)).run();
                            gone = true;
                        }

                    }

                }


                if (!gone) {
                    goToDetails(null, null, place, segmentType, html);
                }

            }


        }
    };

    /*
    Handles results from the Google geocoding lookup
     */
    private final Handler latLngHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            stopProgress("ActivityTripSummary");

            String place = null;
            try {
                place = msg.getData().getString("mapName");

            } catch (Exception e) {

            }

            String itemType = null;
            try {
                itemType = msg.getData().getString("type");

            } catch (Exception e) {

            }
            String html = null;
            try {
                html = msg.getData().getString("html");
            } catch (Exception e){}

            String addr = null;
            try {
                addr = msg.getData().getString("address");
            } catch (Exception e){}




            double lat = 0.0;
            double lng = 0.0;

            // A message with what == 6 skips parsing and falls through to opening the details
            // without coordinates. The temp JSON is removed right after it is read, so each result
            // is consumed once.
            if (msg.what != 6) {
                String token = msg.getData().getString("jsonKey");
                if (token != null) {
                    JSONObject json = AppController.sharedInstance().getTempJSON(token);
                    AppController.sharedInstance().removeTempJSON(token);

                    if (json != null) {
                        JSONArray results = Utils.getArrayFromJSON(json, "results");
                        JSONObject geometry;
                        JSONObject location;
                        if (results != null &&  results.length() > 0)  try {

                            // Only the first geocoding result is used.
                            geometry = results.getJSONObject(0).getJSONObject("geometry");
                            if (geometry != null) {
                                location = geometry.getJSONObject("location");
                                if (location != null) try {
                                    lat = location.getDouble("lat");
                                    lng = location.getDouble("lng");

                                    // cache the latitude and longitude
                                    HashMap<String, Double> hash = new HashMap<>();
                                    hash.put("latitude", new Double(lat));
                                    hash.put("longitude", new Double(lng));

                                    // The cache key is the "address" value carried in the message,
                                    // and it may be null if that value is absent.
                                    latlngCache.put(addr, hash);

                                } catch (JSONException e) {
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

            }

            // (0, 0) doubles as "no result", so a real location at exactly 0,0 opens without
            // coordinates.
            if (lat == 0.0 && lng == 0.0) {
                // no address data
                goToDetails(null, null, place, itemType, html);
            } else {
                goToDetails(new Double(lat), new Double(lng), place, itemType, html);
            }


        }
    };

    View.OnClickListener flightDetailsListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            if (v.getClass().equals(ManticSegmentButton.class)) {
                ManticFragmentSegment segment = ((ManticSegmentButton) v).getSegment();
                if (segment != null) {
                    segment.getSegmentType();

                    JSONObject json = segment.getJson();
                    if (json != null) {
                        Intent intent = new Intent(ActivityTripSummary.this, ActivityFlight.class);
                        // The item JSON is passed through the shared temp store under a random
                        // numeric key from 0 to 10,000,000 rather than as an extra. ActivityFlight
                        // reads it back by "jsonKey".
                        String tempKey = ""+ Math.round(Math.random() * 10000000);
                        AppController.sharedInstance().setTempJSON(tempKey, json);
                        intent.putExtra("jsonKey", tempKey);

                        startActivityForResult(intent,  201);

                    }

                }
            } else if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout layout =  (ManticClickableLayout) v;

                JSONObject json = layout.getJson();
                if (json != null) {
                    Intent intent = new Intent(ActivityTripSummary.this, ActivityFlight.class);
                    String tempKey = ""+ Math.round(Math.random() * 10000000);
                    AppController.sharedInstance().setTempJSON(tempKey, json);
                    intent.putExtra("jsonKey", tempKey);

                    startActivityForResult(intent,  201);

                }

            }

        }
    };

    View.OnClickListener currencyListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            navigateTo(Enums.Page.Currency.rawValue());
        }
    };

    View.OnClickListener eventListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout details =  (ManticClickableLayout) v;
                JSONObject json = details.getJson();
                if (json != null) {
                    String eventsURLString = Utils.getStringFromJSON(json, "eventsURL", null);
                    if (eventsURLString != null) {
                        Intent intent = new Intent(ActivityTripSummary.this, ActivityURL.class);
                        intent.putExtra("url", eventsURLString);
                        intent.putExtra("title", getString(R.string.title_Events));
                        startActivityForResult(intent,  201);
                    }
                }
            }

        }
    };

    View.OnClickListener mapListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (v.getClass().equals(ManticSegmentButton.class)) {
                ManticFragmentSegment segment = ((ManticSegmentButton) v).getSegment();
                if (segment != null) {
                    String segType = segment.getSegmentType();

                    if (segment.getLatitude() != null && segment.getLongitude() != null)  {
                        Intent intent = new Intent(ActivityTripSummary.this, ActivityMap.class);
                        intent.putExtra("latitude", segment.getLatitude().doubleValue());
                        intent.putExtra("longitude", segment.getLongitude().doubleValue());
                        intent.putExtra("markerTitle", segment.getMapMarkerTitle());
                        // Only flight and hotel get zoom and pin extras, and both use the Airport
                        // zoom level. Other types open the map with neither.
                        if (segType.equals("flight")) {
                            intent.putExtra("zoom", Enums.MapZoom.Airport.floatValue());
                            intent.putExtra("pin", "airport_pin");
                        } else if (segType.equals("hotel")) {
                            intent.putExtra("zoom", Enums.MapZoom.Airport.floatValue());
                            intent.putExtra("pin", "hotel_pin");
                        }
                        startActivityForResult(intent, 201);
                    }
                }
            }
        }
    };



    View.OnClickListener agencyGuideListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout details =  (ManticClickableLayout) v;

                JSONObject json = details.getJson();
                if (json != null) {
                    String code = Utils.getStringFromJSON(json, "code", null);
                    if (code != null) {
                        // is the data downloaded?
                        if (AppController.sharedInstance().agencyGuideJSON(code, true) == null) {
                            DataManagerLoadAgencyGuide dataManager = new DataManagerLoadAgencyGuide(ActivityTripSummary.this, agencyGuideHandler, getApplicationContext(), code);
                            startProgress("ActivityTripSummary");
                            dataManager.start();
                        } else {
                            Intent intent = new Intent(ActivityTripSummary.this, ActivityAgencyGuide1.class);
                            intent.putExtra("code", code);
                            startActivityForResult(intent, 201);
                        }
                    }
                }
            }

        }
    };

    View.OnClickListener weatherListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            goToWeather();
        }
    };

    public View.OnClickListener pageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getTag() != null) {
                int position = -1;
                try {
                    // The tag must be an Integer page index. Any other tag leaves position at -1
                    // and the click is ignored.
                    position = (int)((Integer) view.getTag());
                } catch (Exception e) {
                }
                if (position > -1) {
                    movePage(position);
                    revealTiles(position);

                }
            }
        }
    };

    ManticHorizontalScrollViewObservable.OnScrollListener horizScrollListener = new ManticHorizontalScrollViewObservable.OnScrollListener() {
        @Override
        public void onScrollChanged(ManticHorizontalScrollViewObservable whatObservable, int x, int y, int oldX, int oldY) {
            // Keeps the latest offsets for settleScroll and movePage, which reuses scrollY.
            scrollX = x;
            scrollY = y;
        }

        @Override
        public void onEndScroll(ManticHorizontalScrollViewObservable whatObservable) {

            // Posting defers the snap until the scroll view has finished its current pass, so
            // settleScroll reads the final scrollX and scrollY.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {

                    settleScroll();
                }
            });

        }
    };

    private final Handler airportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            stopProgress("ActivityTripSummary");

            // 6 shows the error text from the message and 2 shows a can't-connect message. For 3,
            // saved data for the last-selected terminal and direction is used if any exists. Every
            // other code opens the guide.
            if (msg.what == 6) {
                Utils.displayErrorMessage(ActivityTripSummary.this, msg.getData().getString("error"));
            } else if (msg.what == 2) {
                Utils.displayCantConnectMessage(ActivityTripSummary.this);
            } else if (msg.what == 3) {
                // fall back to saved data if there is any
                if (AppController.sharedInstance().airportJSON(selectedTerminalId, selectedDirection, false) == null) {
                    Utils.displayCantConnectMessage(ActivityTripSummary.this);
                } else {
                    String message = getString(R.string.alert_Cant_connect_saved_data);
                    goToAirportGuide(message);
                }
            } else {
                goToAirportGuide(null);
            }
        }
    };

    View.OnClickListener airportListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout details =  (ManticClickableLayout) v;

                JSONObject json = details.getJson();
                if (json != null) {
                    String direction = Utils.getStringFromJSON(json, "direction", "departures");
                    // These are stored in fields so airportHandler can look up saved data for the
                    // same terminal and direction after the load. Direction defaults to
                    // "departures" and the terminal id to -1.
                    selectedDirection = direction;
                    long terminalId = Utils.getLongFromJSON(json, "ti", -1L);
                    selectedTerminalId = terminalId;
                    // is the data downloaded?
                    if (AppController.sharedInstance().airportJSON(terminalId, direction, true) == null) {
                        new DataManagerLoadAirport(ActivityTripSummary.this, airportHandler, getApplicationContext(), terminalId, direction).start();
                    } else {
                        goToAirportGuide(null);
                    }
                }
            }
        }
    };

}
