package com.valnozo.shared2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.valnozo.shared.ActivityAddATrip1;
import com.valnozo.shared.ActivityAgencyGuide1;
import com.valnozo.shared.ActivityHTML;
import com.valnozo.shared.ActivityInvoice;
import com.valnozo.shared.ActivityPromo;
import com.valnozo.shared.ActivityReportLocation;
import com.valnozo.shared.ActivityShare;
import com.valnozo.shared.ActivityTimeline;
import com.valnozo.shared.ActivityTrafficList;
import com.valnozo.shared.ActivityTravelGuideChoice;
import com.valnozo.shared.ActivityTravelGuideChoice2;
import com.valnozo.shared.ActivityTravelGuideChoice3;
import com.valnozo.shared.ActivityURL;
import com.valnozo.shared.DataManagerRequestTravelAdvisory;
import com.valnozo.shared.ManticClickableLayout;
import com.valnozo.shared.ManticFragmentSegment;
import com.valnozo.shared.ManticFragmentSegmentFlight;
import com.valnozo.shared.ManticFragmentSegmentItinerary;
import com.valnozo.shared.ManticFragmentSegmentTrain;
import com.valnozo.shared.ManticHorizontalScrollViewObservable;
import com.valnozo.shared.ManticPageIndicator;
import com.valnozo.shared.ManticSegmentButton;
import com.valnozo.shared.Measurements;
import com.valnozo.shared.R;
import com.valnozo.shared.Utils;
import com.valnozo.shared.VersionConstants;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen showing the summary of one trip.
 */
public class ActivityTripSummary extends ManticActivity {

    private static final String   TAG           = "ActivityTripSummary";

    //possible data
    public JSONObject json;
    private String tripName = null;
    private String selectedDirection = null;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static long TEN_MINUTES = 600000;
    Runnable autoRefreshRunnable;
    private Measurements measurements;
    private int scrollY, scrollX;
    int scrollTo = 0;
    private long tripId = -1;


    private LinearLayout scrollInner, verticalScrollInner;

    private ManticHorizontalScrollViewObservable horizontalScrollView;

    private ManticPageIndicator pageIndicator;
    private float paddingLeft = (float)0.0;
    private JSONArray currentPromos = null;

    private ArrayList<GridLayout> gridLayouts;
    private JSONObject memoJSON = null;
    private long selectedTerminalId = -1;
    private int currentItem = 0;
    private String invoice = null;
    private JSONObject invoiceJSON = null;
    private boolean firstTime = true;
    private HashMap<String, HashMap<String, Double>> latlngCache = new HashMap<String, HashMap<String, Double>>();

    private long initTimeStamp = -1;
    boolean intro = false;
    boolean isShowing = false;

    final private Handler autoRefreshHandler = new Handler();

    /**
     * Handles taps on guide tiles, whether they are segment buttons or clickable layouts. Both
     * kinds read the same JSON keys: a non-empty "url" opens a web page, otherwise "page"
     * navigates in-app. Any exception while reading the tile is swallowed, so a tap on a malformed
     * tile does nothing.
     */
    private View.OnClickListener tgBigButtonListener = new View.OnClickListener(){
        public void onClick(View v) {
            Intent i;
            try {
                // Exact class match, so a subclass of ManticSegmentButton or ManticClickableLayout
                // matches neither branch and the tap does nothing.
                if (v.getClass().equals(ManticSegmentButton.class)){
                    ManticSegmentButton b = (ManticSegmentButton) v;
                    ManticFragmentSegment msf1 = b.getSegment();
                    if (msf1 != null ) {
                        JSONObject json = msf1.getJson();
                        if (json != null) {
                            // The title prefers "longString", then "buttonString", then an empty
                            // string.
                            String longClick = Utils.getStringFromJSON(json,"longString", null);
                            if (longClick == null) longClick = Utils.getStringFromJSON(json,"buttonString", "");
                            String url = Utils.getStringFromJSON(json,"url", null);
                            String page = Utils.getStringFromJSON(json,"page", null);
                            // An empty url counts as absent, so a tile with url "" and a page
                            // still navigates to that page.
                            if (url != null && url.length() > 0) {
                                i = new Intent(ActivityTripSummary.this, ActivityURL.class);
                                i.putExtra("url", url);
                                i.putExtra("title", longClick );
                                startActivityForResult(i, 201);
                            } else if (page != null){
                                navigateTo(page);
                            }
                        }
                    }

                } else if (v.getClass().equals(ManticClickableLayout.class)){
                    ManticClickableLayout cl = (ManticClickableLayout) v;
                    JSONObject json = cl.getJson();
                    if (json != null) {
                        // Same title fallback as the segment-button branch: "longString", then
                        // "buttonString", then empty.
                        String longClick = Utils.getStringFromJSON(json, "longString", null);
                        if (longClick == null)
                            longClick = Utils.getStringFromJSON(json, "buttonString", "");
                        String url = Utils.getStringFromJSON(json, "url", null);
                        String page = Utils.getStringFromJSON(json, "page", null);
                        if (url != null && url.length() > 0) {
                            i = new Intent(ActivityTripSummary.this, ActivityURL.class);
                            i.putExtra("url", url);
                            i.putExtra("title", longClick);
                            startActivityForResult(i, 201);
                        } else if (page != null) {
                            navigateTo(page);
                        }
                    }
                }
            }catch (Exception ignored){

            }
        }
    };

    /**
     * Closing a tile records its "type" with AppController as ignored, then removes its fragment.
     * A tile without a type is left in place, and gridLayouts is only touched when the fragment is
     * found by its tag id.
     */
    private View.OnClickListener tgCloseListener = new View.OnClickListener(){
        public void onClick(View v) {
            try{
                ManticSegmentButton b = (ManticSegmentButton)v;
                ManticFragmentSegment msf1 = b.getSegment();
                if (msf1 != null ) {
                    JSONObject json = msf1.getJson();
                    if (json != null){
                        String type = Utils.getStringFromJSON(json,"type", null);
                        if (type != null){
                            AppController.sharedInstance().addIgnoreTG(type);
                            FragmentManager fm = getFragmentManager();
                            Fragment f = fm.findFragmentByTag(msf1.getTagid());
                            if (f != null){
                                fm.beginTransaction().remove(f).commit();
                                // The carousel number is bounds-checked, so a negative or
                                // out-of-range value removes nothing. ArrayList.remove shifts
                                // every later grid down by one index.
                                if (msf1.getCarouselNum() >-1 && msf1.getCarouselNum()<gridLayouts.size()) {
                                    gridLayouts.remove(msf1.getCarouselNum());
                                }
                            }
                        }
                    }
                }
            }catch (Exception ignored){

            }
        }
    };


    private long lastRefreshed = -1;
    /**
     * Code 1 means the trip is ready: the layout is rebuilt, the app is marked as in a trip, and
     * tiles are revealed from currentItem. Any other code only stops progress, so the screen keeps
     * what it already shows.
     */
    private final Handler tripHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1)  {
                configureElements(intro);
                AppController.sharedInstance().setInTrip(true);
                revealTiles(currentItem);
                stopProgress(TAG);
            } else {
                stopProgress(TAG);
            }
        }
    };




    /**
     * Result codes: 6 carries an error key under "error", and 2 and 3 both show the cannot-connect
     * message. Any other code is success, with the advice JSON parked in AppController under
     * "jsonKey". Progress stops first for every outcome.
     */
    private final Handler advisoryHandler = new Handler() {
        public void handleMessage(Message msg) {
            stopProgress(TAG);
            if (msg.what == 6) {
                String key = msg.getData().getString("error");
                Utils.displayErrorMessage(ActivityTripSummary.this, key);
            } else if (msg.what == 2) {
                Utils.displayCantConnectMessage(ActivityTripSummary.this);

            } else if (msg.what == 3) {
                Utils.displayCantConnectMessage(ActivityTripSummary.this);
            } else {
                String key = msg.getData().getString("jsonKey");
                Intent i = new Intent(ActivityTripSummary.this, ActivityHTML.class);
                i.putExtra("title", getString(R.string.title_Travel_advice));
                // The parked JSON is removed as soon as the HTML is built, so each advisory result
                // is consumed once.
                JSONObject json = AppController.sharedInstance().getTempJSON(key);
                String html = Utils.buildHTMLForFCOTravelAdvisory(json, theme);
                i.putExtra("html", html);
                AppController.sharedInstance().removeTempJSON(key);
                startActivityForResult(i, 201);
            }
        }
    };

     /**
      * Uses the same result codes as advisoryHandler. On success the "code" string is forwarded to
      * the agency guide screen.
      */
     private final Handler agencyGuideHandler = new Handler() {
         public void handleMessage(Message msg) {
             stopProgress(TAG);
             if (msg.what == 6) {
                 String key = msg.getData().getString("error");
                 Utils.displayErrorMessage(ActivityTripSummary.this, key);
             } else if (msg.what == 2) {
                 Utils.displayCantConnectMessage(ActivityTripSummary.this);
             } else if (msg.what == 3) {
                 Utils.displayCantConnectMessage(ActivityTripSummary.this);
             } else {
                 String key = msg.getData().getString("code");
                 Intent i = new Intent(ActivityTripSummary.this, ActivityAgencyGuide1.class);
                 i.putExtra("code", key);
                 startActivityForResult(i, 201);
             }
         }
     };


    View.OnClickListener promoListener = new View.OnClickListener(){
        public void onClick(View v) {
            if (v.getClass().equals(ManticClickableLayout.class)){
                ManticClickableLayout cl = (ManticClickableLayout)v;
                JSONObject json = cl.getJson();
                if (json != null){
                    // Only pAccept "DIRECT_TO_URL" opens a URL. Any other non-null value opens the
                    // promo screen, and a missing pAccept does nothing.
                    String pAccept = Utils.getStringFromJSON(json,"pAccept",null);
                    if (pAccept != null){
                        if (pAccept.equals("DIRECT_TO_URL")){
                            String pDUrl = Utils.getStringFromJSON(json,"pDUrl",null);
                            String title = Utils.getStringFromJSON(json,"title","");
                            // The title falls back to "pTag" when "title" is missing or empty.
                            if (title.length()==0) title = Utils.getStringFromJSON(json,"pTag","");
                            if (pDUrl != null){
                                startProgress(TAG);
                                // A relative path is made absolute against serverWebDomain, e.g.
                                // "/offers/7" becomes that domain followed by "/offers/7".
                                if (pDUrl.startsWith("/")){
                                    pDUrl = VersionConstants.sharedinstance().serverWebDomain() + pDUrl;
                                }
                                Intent i = new Intent(ActivityTripSummary.this, ActivityURL.class);
                                i.putExtra("url", pDUrl);
                                i.putExtra("title", title);
                                startActivityForResult(i, 201);
                            }
                        } else {
                            // The promo JSON is passed through AppController under a random key
                            // from 0 to 10,000,000 inclusive, and only the key travels in the
                            // Intent. The key is not checked against keys already in use.
                            String jsonKey = "" + Math.round(Math.random() * 10000000);
                            AppController.sharedInstance().setTempJSON(jsonKey, json);
                            Intent i = new Intent(ActivityTripSummary.this, ActivityPromo.class);
                            i.putExtra("jsonKey", jsonKey);
                            startActivityForResult(i, 201);
                        }
                    }
                }
            }
        }
    };

    /**
     * A shared viewer gets the not-owner message instead of check-in. For the owner, nothing opens
     * unless a URL is found, and "info" is added only when present.
     */
    View.OnClickListener checkInListener = new View.OnClickListener(){
        public void onClick(View v) {
            if (!AppController.sharedInstance().tripViewedAsShared) {
                String url = null;
                String info = null;
                String title = getString(R.string.title_Check_in);
                if (v.getClass().equals(ManticSegmentButton.class)) {
                    ManticSegmentButton b = (ManticSegmentButton) v;
                    // The cast is unchecked, so buttons wired to this listener must carry a
                    // ManticFragmentSegmentFlight.
                    ManticFragmentSegmentFlight msf1 = (ManticFragmentSegmentFlight) b.getSegment();
                    if (msf1 != null) {
                        url = msf1.getCheckInURL();
                        info = msf1.getCheckInInfo();
                    }

                } else if (v.getClass().equals(ManticClickableLayout.class)) {
                    ManticClickableLayout cl = (ManticClickableLayout) v;
                    JSONObject json = cl.getJson();
                    if (json != null) {
                        url = Utils.getStringFromJSON(json, "url", null);
                        info = Utils.getStringFromJSON(json, "info", null);

                    }
                }
                if (url != null) {
                    Intent i = new Intent(ActivityTripSummary.this, ActivityURL.class);
                    i.putExtra("url", url);
                    if (info != null) {
                        i.putExtra("info", info);
                    }
                    if (title != null) {
                        i.putExtra("title", title);
                    }
                    startActivityForResult(i, 201);
                }
            }else{
                Utils.displayMessage(ActivityTripSummary.this, null, getString(R.string.alert_Share_not_owner));
            }
        }
    };

    View.OnClickListener checkInTrainListener = new View.OnClickListener(){
        public void onClick(View v) {
            if (!AppController.sharedInstance().tripViewedAsShared) {
                String url = null;
                String info = null;
                String title = getString(R.string.title_Check_in);
                if (v.getClass().equals(ManticSegmentButton.class)) {
                    ManticSegmentButton b = (ManticSegmentButton) v;
                    // The cast is unchecked, so buttons wired to this listener must carry a
                    // ManticFragmentSegmentTrain.
                    ManticFragmentSegmentTrain msf1 = (ManticFragmentSegmentTrain) b.getSegment();
                    if (msf1 != null) {
                        String checkInURL = msf1.getCheckInURL();
                        info = msf1.getCheckInInfo();
                        if (checkInURL.contains("\"")) {
                            // The link may come wrapped in quotation marks: take the text between the first pair of them.
                            String[] splitString = checkInURL.split("\"");
                            url = splitString[1];
                        }else{
                            url = checkInURL;
                        }
                    }

                } else if (v.getClass().equals(ManticClickableLayout.class)) {
                    ManticClickableLayout cl = (ManticClickableLayout) v;
                    JSONObject json = cl.getJson();
                    if (json != null) {
                        url = Utils.getStringFromJSON(json, "url", null);
                        info = Utils.getStringFromJSON(json, "info", null);

                    }
                }
                if (url != null) {
                    Intent i = new Intent(ActivityTripSummary.this, ActivityURL.class);
                    i.putExtra("url", url);
                    if (info != null) {
                        i.putExtra("info", info);
                    }
                    if (title != null) {
                        i.putExtra("title", title);
                    }
                    startActivityForResult(i, 201);
                }
            }else{
                Utils.displayMessage(ActivityTripSummary.this, null, getString(R.string.alert_Share_not_owner));
            }
        }
    };

    View.OnClickListener timelineListener = new View.OnClickListener(){
        public void onClick(View v) {
            Intent i = new Intent(ActivityTripSummary.this, ActivityTimeline.class);
            startActivityForResult(i, 201);
        }
    };

    /**
     * Shared viewers cannot edit. The owner opens the trip editor in edit mode with this tripId,
     * which stays -1 until it is set, and the current trip name.
     */
    View.OnClickListener editListener = new View.OnClickListener(){
        public void onClick(View v){
            if (!AppController.sharedInstance().tripViewedAsShared) {
                Intent i = new Intent(ActivityTripSummary.this, ActivityAddATrip1.class);
                i.putExtra("isEditNotAdd", true);
                i.putExtra("tripId", tripId);
                i.putExtra("isFirstGo", true);
                i.putExtra("tripName", tripName);
                startActivityForResult(i, 201);
            }else{
                Utils.displayMessage(ActivityTripSummary.this, null, getString(R.string.alert_Share_not_owner));
            }
        }
    };

    /**
     * Only the trip owner may share; a shared viewer gets the not-owner message.
     */
    View.OnClickListener shareListener = new View.OnClickListener(){
        public void onClick(View v) {
            if (!AppController.sharedInstance().tripViewedAsShared) {
                Intent i = new Intent(ActivityTripSummary.this, ActivityShare.class);
                startActivityForResult(i, 201);
            } else {
                Utils.displayMessage(ActivityTripSummary.this, null, getString(R.string.alert_Share_not_owner));
            }
         }
    };



    View.OnClickListener travelGuideListener = new View.OnClickListener(){
        // A segment button supplies the itinerary location name, and a clickable layout supplies
        // its "title".
        public void onClick(View v) {
            String cityName = null;
            if (v.getClass().equals(ManticSegmentButton.class)){
                try {
                    ManticSegmentButton b = (ManticSegmentButton) v;
                    // The cast sits inside the try, so a button holding a non-itinerary segment
                    // just leaves cityName null.
                    ManticFragmentSegmentItinerary msf1 = (ManticFragmentSegmentItinerary) b.getSegment();
                    if (msf1 != null) {
                        cityName = msf1.getLocName();
                    }
                }catch (Exception ignored){}
            }else if (v.getClass().equals(ManticClickableLayout.class)){
                ManticClickableLayout cl = (ManticClickableLayout)v;
                JSONObject json = cl.getJson();
                if (json != null) {
                    cityName = Utils.getStringFromJSON(json, "title", null);
                }
            }
            // Every path passes a non-null "theCity", because a missing name is replaced by the
            // fixed value "xyz".
            if (VersionConstants.sharedinstance().isUseNewTravelGuideChoice()){
                Intent i;
                if (cityName == null) cityName="xyz";
                // Only brand 20 with sub-brand 0 uses the third chooser; every other brand uses
                // the second.
                if (VersionConstants.sharedinstance().brand() == 20 && VersionConstants.sharedinstance().subBrand() == 0){
                    i = new Intent(ActivityTripSummary.this, ActivityTravelGuideChoice3.class);
                    i.putExtra("theCity", cityName);
                    startActivityForResult(i, 201);
                }else{
                    i = new Intent(ActivityTripSummary.this, ActivityTravelGuideChoice2.class);
                    i.putExtra("theCity", cityName);
                    startActivityForResult(i, 201);
                }
            }else {
                if (cityName == null) cityName="xyz";
                Intent i = new Intent(ActivityTripSummary.this, ActivityTravelGuideChoice.class);
                i.putExtra("theCity", cityName);
                startActivityForResult(i, 201);
            }

        }

    };


    View.OnClickListener invoiceListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!AppController.sharedInstance().tripViewedAsShared) {
                // The structured invoiceJSON takes precedence over the raw invoice text. With
                // neither available, the cannot-connect message is shown.
                if (invoiceJSON != null) {
                    Intent i = new Intent(ActivityTripSummary.this, ActivityInvoice.class);
                    Utils.debug(TAG, invoice);
                    i.putExtra("html", Utils.buildInvoiceHTMLPageFromJSON(ActivityTripSummary.this, theme, invoiceJSON));
                    i.putExtra("invoiceJSON", invoiceJSON.toString());
                    i.putExtra("title", getString(R.string.button_Invoice));
                    startActivityForResult(i, 201);
                } else if (invoice != null) {
                    Intent i = new Intent(ActivityTripSummary.this, ActivityHTML.class);
                    Utils.debug(TAG, invoice);
                    i.putExtra("html", Utils.buildStandardHTMLPage(ActivityTripSummary.this, theme, invoice));
                    i.putExtra("title", getString(R.string.button_Invoice));
                    startActivityForResult(i, 201);
                } else {
                    Utils.displayCantConnectMessage(ActivityTripSummary.this);
                }
            } else {
                Utils.displayMessage(ActivityTripSummary.this, null, getString(R.string.alert_Share_not_owner));
            }
        }
    };

    View.OnClickListener travelAdvisoryListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout cl = (ManticClickableLayout) v;
                JSONObject json = cl.getJson();
                if (json != null) {
                    // A missing "cityID" sends -1 to the request. The reply arrives through
                    // advisoryHandler.
                    long cityId = Utils.getLongFromJSON(json, "cityID", -1L);
                    new DataManagerRequestTravelAdvisory(ActivityTripSummary.this, advisoryHandler, getApplicationContext(), cityId).start();
                }
            }
        }
    };

    View.OnClickListener contactUsListener = new View.OnClickListener() {
        public void onClick(View v) {
            navigateTo(Enums.Page.ContactUs.rawValue());
        }
    };

    /**
     * Progress starts before the report screen opens. Shared viewers get the not-owner message
     * instead.
     */
    View.OnClickListener reportLocationListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!AppController.sharedInstance().tripViewedAsShared) {
                ActivityTripSummary.this.startProgress(TAG);
                Intent i = new Intent(ActivityTripSummary.this, ActivityReportLocation.class);
                startActivityForResult(i, 201);
            }else{
                Utils.displayMessage(ActivityTripSummary.this, null, getString(R.string.alert_Share_not_owner));
            }
        }
    };

    View.OnClickListener trafficListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout cl = (ManticClickableLayout) v;
                JSONObject json = cl.getJson();
                if (json != null) {
                    Intent i = new Intent(ActivityTripSummary.this, ActivityTrafficList.class);
                    // Same hand-off as for promos: only the random key goes in the Intent, and the
                    // receiving screen looks the JSON up in AppController.
                    String jsonKey = "" + Math.round(Math.random() * 10000000);
                    i.putExtra("jsonKey", jsonKey);
                    AppController.sharedInstance().setTempJSON(jsonKey, json);
                    startActivityForResult(i, 201);
                }
            }
        }
    };




}
