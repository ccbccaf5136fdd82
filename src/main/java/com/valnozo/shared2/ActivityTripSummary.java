/*
 * Builds and runs a trip summary screen: a horizontally paged carousel of cards, one for the trip
 * abstract and one per itinerary segment, each paired with a grid of tiles below it.
 * configureElements reads the trip JSON held in json and creates a fragment card per segment. For
 * each card it calls embedTiles with the same carousel number, so gridLayouts is indexed like the
 * cards, and revealTiles and the scroll and page listeners keep only the grid for the chosen card
 * visible. Card buttons and tiles are wired to the click listeners declared as fields, and most of
 * these open another screen with request code 201 or refuse with a message when the trip is viewed
 * as shared. Background loaders report back through Handler fields that branch on msg.what, and a
 * ten-minute timer and onRestart call refresh, which reloads the trip and rebuilds the screen
 * through tripHandler.
 */
package com.valnozo.shared2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.valnozo.shared.ActivityAddATrip1;
import com.valnozo.shared.ActivityAgencyGuide1;
import com.valnozo.shared.ActivityAirport1;
import com.valnozo.shared.ActivityDarwinJourney;
import com.valnozo.shared.ActivityFlight;
import com.valnozo.shared.ActivityHTML;
import com.valnozo.shared.ActivityInvoice;
import com.valnozo.shared.ActivityMap;
import com.valnozo.shared.ActivityMemo;
import com.valnozo.shared.ActivityParking;
import com.valnozo.shared.ActivityPromo;
import com.valnozo.shared.ActivityReportLocation;
import com.valnozo.shared.ActivityShare;
import com.valnozo.shared.ActivityTimeline;
import com.valnozo.shared.ActivityTrafficList;
import com.valnozo.shared.ActivityTravelGuideChoice;
import com.valnozo.shared.ActivityTravelGuideChoice2;
import com.valnozo.shared.ActivityTravelGuideChoice3;
import com.valnozo.shared.ActivityURL;
import com.valnozo.shared.AppStrings;
import com.valnozo.shared.DataManagerGetTrip;
import com.valnozo.shared.DataManagerLoadAgencyGuide;
import com.valnozo.shared.DataManagerLoadAirport;
import com.valnozo.shared.DataManagerRequestTravelAdvisory;
import com.valnozo.shared.GoogleDataProviderGetLatLng;
import com.valnozo.shared.ManticClickableLayout;
import com.valnozo.shared.ManticFragmentSegment;
import com.valnozo.shared.ManticFragmentSegmentAbstract;
import com.valnozo.shared.ManticFragmentSegmentFerry;
import com.valnozo.shared.ManticFragmentSegmentFlight;
import com.valnozo.shared.ManticFragmentSegmentItinerary;
import com.valnozo.shared.ManticFragmentSegmentTrain;
import com.valnozo.shared.ManticFragmentSegmentTripGap;
import com.valnozo.shared.ManticHorizontalScrollViewObservable;
import com.valnozo.shared.ManticPageIndicator;
import com.valnozo.shared.ManticSegmentButton;
import com.valnozo.shared.ManticTile;
import com.valnozo.shared.ManticTile1x;
import com.valnozo.shared.ManticTile2x;
import com.valnozo.shared.Measurements;
import com.valnozo.shared.R;
import com.valnozo.shared.Utils;
import com.valnozo.shared.VersionConstants;
import com.valnozo.shared.VersionSettings;
import com.valnozo.shared.VersionTheme;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen showing the summary of one trip.
 */
public class ActivityTripSummary extends ManticActivity {

    /**
     * Tag passed to startProgress, stopProgress and logging. The literal "ActivityTripSummary"
     * used elsewhere in this class is the same text.
     */
    private static final String   TAG           = "ActivityTripSummary";

    //possible data
    public JSONObject json;
    /**
     * Set from the abstract's "userTripName" in configureElements, or the empty string when
     * absent, and passed on to the edit screen by editListener.
     */
    private String tripName = null;
    /**
     * Remembered by airportListener because airportHandler and goToAirportGuide run later and need
     * to know which direction was requested.
     */
    private String selectedDirection = null;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000. It serves both as the auto-refresh
     * period and as the absence threshold checked in onRestart.
     */
    private static long TEN_MINUTES = 600000;
    /**
     * Created once in doTheAutoRefresh and then reused, so removeCallbacks with this same
     * reference cancels a pending run.
     */
    Runnable autoRefreshRunnable;
    /**
     * Assigned only in configureElements when json is non-null. settleScroll checks it for null
     * but movePage does not, so movePage needs a carousel that has already been built.
     */
    private Measurements measurements;
    /**
     * Latest offsets reported by horizScrollListener. settleScroll rounds scrollX to the nearest
     * page and keeps scrollY as it is.
     */
    private int scrollY, scrollX;
    /**
     * Pixel offset of the page last snapped to, equal to the page number times the segment width.
     */
    int scrollTo = 0;
    /**
     * Read from the launching intent's "tripId" extra, or -1 when absent. It is used both to read
     * the cached trip and to request a fresh copy in refresh.
     */
    private long tripId = -1;


    /**
     * scrollInner holds the card fragments side by side. verticalScrollInner holds the tile grids,
     * and after embedTiles or revealTiles only one grid is left visible.
     */
    private LinearLayout scrollInner, verticalScrollInner;

    /**
     * Scroll view around scrollInner. Its listener records offsets while moving and snaps to a
     * whole page when scrolling ends.
     */
    private ManticHorizontalScrollViewObservable horizontalScrollView;

    /**
     * Shows one dot per card, set in configureElements. A tap on a dot is handled by pageListener.
     */
    private ManticPageIndicator pageIndicator;
    /**
     * Side padding in pixels that lets the first and last card sit in the centre of the screen. It
     * is computed in configureElements.
     */
    private float paddingLeft = (float)0.0;
    /**
     * Promo tiles taken from the trip JSON's "currentPromos". embedTiles places them ahead of the
     * tiles of the current card only.
     */
    private JSONArray currentPromos = null;

    /**
     * One entry per carousel card, in card order, holding that card's tile grid or null when the
     * card has no tiles. embedTiles inserts at the card's number, so cards must be embedded in
     * order 0, 1, 2 and so on. tgCloseListener removes an entry together with its card so the two
     * lists stay aligned.
     */
    private ArrayList<GridLayout> gridLayouts;
    /**
     * The trip's "memo" object, extended in configureElements with the tile fields that embedTiles
     * reads (action, pTag, pTag2, pTag3, size, image). It is null when the trip has no memo or the
     * memo can't be read.
     */
    private JSONObject memoJSON = null;
    /**
     * Set by airportListener from the tile's "ti" value, or -1 when absent, for use by
     * airportHandler and goToAirportGuide.
     */
    private long selectedTerminalId = -1;
    /**
     * Carousel number of the card for the segment that is under way or starts within a day. It
     * starts at 0 and is replaced only when some segment qualifies, so a rebuild with no
     * qualifying segment keeps the earlier value. It decides which card gets the promos and the
     * memo, which grid is shown and where onStart first scrolls.
     */
    private int currentItem = 0;
    /**
     * The abstract's "ticketing" text, or empty when absent. invoiceListener wraps it in a
     * standard HTML page only when invoiceJSON is null.
     */
    private String invoice = null;
    /**
     * The abstract's "ticketingJSON" object. When present, invoiceListener uses it in preference
     * to the plain invoice text.
     */
    private JSONObject invoiceJSON = null;
    /**
     * Makes onStart schedule the delayed move to currentItem. It is cleared only when that move
     * has run.
     */
    private boolean firstTime = true;
    /**
     * Maps an address to a map of "latitude" and "longitude". latLngHandler fills it after a
     * geocoding reply, so detailsListener can skip a repeat lookup for the same address while this
     * activity lives.
     */
    private HashMap<String, HashMap<String, Double>> latlngCache = new HashMap<String, HashMap<String, Double>>();

    /**
     * Wall-clock time in milliseconds at which onCreate finished building the screen, or -1 before
     * that.
     */
    private long initTimeStamp = -1;
    /**
     * True only when brand() is 20. It is passed to configureElements as its stripListeners
     * argument, both in onCreate and when tripHandler rebuilds the screen.
     */
    boolean intro = false;
    /*
    set in onStart() and onRestart(),
    unset in onPause() and onStop()
     */
    boolean isShowing = false;

    /**
     * Created during construction on the main thread, so the auto-refresh runnable posted to it
     * also runs on the main thread.
     */
    final private Handler autoRefreshHandler = new Handler();

    /**
     * Handles the big button and the whole area of a trip-gap card, reading the same keys
     * whichever view was tapped. A non-empty "url" opens in ActivityURL, titled with "longString",
     * or with "buttonString" when that is absent. Failing that, a "page" value goes to navigateTo.
     * Any exception is swallowed and the tap does nothing.
     */
    private View.OnClickListener tgBigButtonListener = new View.OnClickListener(){
        public void onClick(View v) {
            Intent i;
            try {
                // The test compares exact classes rather than using instanceof, so a subclass of
                // either view type matches neither branch and is ignored.
                if (v.getClass().equals(ManticSegmentButton.class)){
                    ManticSegmentButton b = (ManticSegmentButton) v;
                    ManticFragmentSegment msf1 = b.getSegment();
                    if (msf1 != null ) {
                        JSONObject json = msf1.getJson();
                        if (json != null) {
                            String longClick = Utils.getStringFromJSON(json,"longString", null);
                            if (longClick == null) longClick = Utils.getStringFromJSON(json,"buttonString", "");
                            String url = Utils.getStringFromJSON(json,"url", null);
                            String page = Utils.getStringFromJSON(json,"page", null);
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
     * Dismisses a trip-gap card. The card's type is added to AppController's ignore list, which
     * configureElements consults, so that type is not offered again on later builds. The fragment
     * is found by the tag it was added with and removed together with its grid.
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
                            // The type is recorded before anything is removed, so the choice is
                            // kept even when the fragment can no longer be found.
                            AppController.sharedInstance().addIgnoreTG(type);
                            FragmentManager fm = getFragmentManager();
                            // This is the tag given to ft.add for trip-gap cards, the type
                            // followed by a random number, so it picks out exactly this card.
                            Fragment f = fm.findFragmentByTag(msf1.getTagid());
                            if (f != null){
                                // The card's place now: an earlier close moves later cards down,
                                // while their carousel numbers stay as they were built.
                                int carouselNum = scrollInner.indexOfChild(msf1.getView());
                                fm.beginTransaction().remove(f).commit();
                                // The place is bounds-checked, so a negative or out-of-range
                                // value removes nothing. ArrayList.remove shifts every later grid
                                // down by one index, as the cards shift by one page.
                                if (carouselNum >-1 && carouselNum<gridLayouts.size()) {
                                    GridLayout closedGrid = gridLayouts.remove(carouselNum);
                                    if (closedGrid != null) verticalScrollInner.removeView(closedGrid);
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
     * Receives the result of the DataManagerGetTrip started by refresh. On what 1 it rereads the
     * trip from AppController, rebuilds every card and grid and shows the grid for currentItem.
     * Any other code only ends the progress indicator and leaves the old screen as it was.
     */
    private final Handler tripHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1)  {
                json = AppController.sharedInstance().tripJSON(tripId, false);
                // configureElements may change currentItem, so revealTiles has to run after it to
                // show the right grid.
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
     * Gets the result of the DataManagerRequestTravelAdvisory started by travelAdvisoryListener.
     * Code 6 shows the error named by "error", and codes 2 and 3 show the can't-connect message.
     * Any other code takes the advisory JSON from the temp store by the message's "jsonKey",
     * builds HTML from it and shows it in ActivityHTML.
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
                JSONObject json = AppController.sharedInstance().getTempJSON(key);
                String html = Utils.buildHTMLForFCOTravelAdvisory(json, theme);
                i.putExtra("html", html);
                // The temp entry is dropped once its HTML has been built, so each key is used only
                // once.
                AppController.sharedInstance().removeTempJSON(key);
                startActivityForResult(i, 201);
            }
        }
    };

     /**
      * Gets the result of the DataManagerLoadAgencyGuide started by agencyGuideListener. Errors
      * are shown as in advisoryHandler, and success opens the guide for the "code" sent back in
      * the message.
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


    /**
     * Handles promo tiles. A pAccept of "DIRECT_TO_URL" with a "pDUrl" opens that address in
     * ActivityURL, titled by "title" or, when that is empty, by "pTag". Any other non-null pAccept
     * hands the whole tile JSON to ActivityPromo through the temp store. A tile with no pAccept
     * does nothing.
     */
    View.OnClickListener promoListener = new View.OnClickListener(){
        public void onClick(View v) {
            if (v.getClass().equals(ManticClickableLayout.class)){
                ManticClickableLayout cl = (ManticClickableLayout)v;
                JSONObject json = cl.getJson();
                if (json != null){
                    String pAccept = Utils.getStringFromJSON(json,"pAccept",null);
                    if (pAccept != null){
                        if (pAccept.equals("DIRECT_TO_URL")){
                            String pDUrl = Utils.getStringFromJSON(json,"pDUrl",null);
                            String title = Utils.getStringFromJSON(json,"title","");
                            if (title.length()==0) title = Utils.getStringFromJSON(json,"pTag","");
                            if (pDUrl != null){
                                // The progress started here is ended in onStop, which runs once
                                // this screen is covered by the new one.
                                startProgress(TAG);
                                // A relative path gets the server web domain put in front of it,
                                // so "/x" becomes the domain followed by "/x".
                                if (pDUrl.startsWith("/")){
                                    pDUrl = VersionConstants.sharedinstance().serverWebDomain() + pDUrl;
                                }
                                Intent i = new Intent(ActivityTripSummary.this, ActivityURL.class);
                                i.putExtra("url", pDUrl);
                                i.putExtra("title", title);
                                startActivityForResult(i, 201);
                            }
                        } else {
                            // The key is a random whole number from 0 to 10,000,000, turned into
                            // text. The JSON travels through AppController under that key rather
                            // than inside the intent.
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
     * Opens the flight check-in page. From a card button, the URL and info come from the flight
     * fragment; from a tile, they come from the tile JSON's "url" and "info". Nothing opens when
     * no URL is found. When the trip is viewed as shared, a not-owner message is shown instead.
     */
    View.OnClickListener checkInListener = new View.OnClickListener(){
        public void onClick(View v) {
            if (!AppController.sharedInstance().tripViewedAsShared) {
                String url = null;
                String info = null;
                String title = getString(R.string.title_Check_in);
                if (v.getClass().equals(ManticSegmentButton.class)) {
                    ManticSegmentButton b = (ManticSegmentButton) v;
                    // configureElements gives card buttons this listener only on flight cards, so
                    // the cast matches the fragments it meets there.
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

    /**
     * Works like checkInListener for train cards, except that the fragment's check-in value may
     * hold the link inside quotation marks.
     */
    View.OnClickListener checkInTrainListener = new View.OnClickListener(){
        public void onClick(View v) {
            if (!AppController.sharedInstance().tripViewedAsShared) {
                String url = null;
                String info = null;
                String title = getString(R.string.title_Check_in);
                if (v.getClass().equals(ManticSegmentButton.class)) {
                    ManticSegmentButton b = (ManticSegmentButton) v;
                    ManticFragmentSegmentTrain msf1 = (ManticFragmentSegmentTrain) b.getSegment();
                    if (msf1 != null) {
                        String checkInURL = msf1.getCheckInURL();
                        info = msf1.getCheckInInfo();
                        if (checkInURL.contains("\"")) {
                            // The link may come wrapped in quotation marks: take the text between the first pair of them.
                            String[] splitString = checkInURL.split("\"");
                            // For the text a"X"b, splitting on the quote gives ["a", "X", "b"], so
                            // index 1 is X.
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

    /**
     * Opens ActivityAddATrip1 for this trip with the edit flags and the current trip name. When
     * the trip is viewed as shared, a not-owner message is shown instead.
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
     * Opens ActivityShare. When the trip is viewed as shared, a not-owner message is shown
     * instead.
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



    /**
     * Finds the city for the travel guide, from an itinerary card's location name or from a tile's
     * "title". With the new-choice setting, brand 20 sub-brand 0 gets ActivityTravelGuideChoice3
     * and every other brand gets ActivityTravelGuideChoice2. Without that setting,
     * ActivityTravelGuideChoice is used.
     */
    View.OnClickListener travelGuideListener = new View.OnClickListener(){
        public void onClick(View v) {
            String cityName = null;
            if (v.getClass().equals(ManticSegmentButton.class)){
                // Any exception while reading the card, such as a cast that does not match, leaves
                // cityName null.
                try {
                    ManticSegmentButton b = (ManticSegmentButton) v;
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
            if (VersionConstants.sharedinstance().isUseNewTravelGuideChoice()){
                Intent i;
                // A missing city is sent as the literal "xyz".
                if (cityName == null) cityName="xyz";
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


    /**
     * When invoiceJSON is present, it is built into an invoice page and also passed on as raw
     * JSON. Otherwise the plain invoice text is wrapped in a standard page. With neither, the
     * can't-connect message is shown. When the trip is viewed as shared, a not-owner message is
     * shown instead.
     */
    View.OnClickListener invoiceListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!AppController.sharedInstance().tripViewedAsShared) {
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

    /**
     * Starts a background advisory request for the tile's "cityID", or -1 when absent. The answer
     * arrives in advisoryHandler.
     */
    View.OnClickListener travelAdvisoryListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout cl = (ManticClickableLayout) v;
                JSONObject json = cl.getJson();
                if (json != null) {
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
     * Opens ActivityReportLocation with a progress indicator, which onStop ends. When the trip is
     * viewed as shared, a not-owner message is shown instead.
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

    /**
     * Hands the tile JSON to ActivityTrafficList through the temp store, under a random key like
     * the one promoListener uses.
     */
    View.OnClickListener trafficListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getClass().equals(ManticClickableLayout.class)) {
                ManticClickableLayout cl = (ManticClickableLayout) v;
                JSONObject json = cl.getJson();
                if (json != null) {
                    Intent i = new Intent(ActivityTripSummary.this, ActivityTrafficList.class);
                    String jsonKey = "" + Math.round(Math.random() * 10000000);
                    i.putExtra("jsonKey", jsonKey);
                    AppController.sharedInstance().setTempJSON(jsonKey, json);
                    startActivityForResult(i, 201);
                }
            }
        }
    };

	/**
	 * The tile needs both "url" and "title": getString throws on a missing key, and the catch only
	 * logs, so nothing opens. A URL containing "NEW_WINDOW" goes to an outside app through
	 * ACTION_VIEW. Any other URL opens in ActivityURL.
	 */
	View.OnClickListener urlListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view.getClass().equals(ManticClickableLayout.class)) {
				JSONObject json = ((ManticClickableLayout)view).getJson();
				if (json != null) {
					try {
						
						String url = null;
						String title = null;
						
						url = json.getString("url");
						title = json.getString("title");
						if (url != null && url.indexOf("NEW_WINDOW") > -1) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						} else {
							Intent actIntent = new Intent(ActivityTripSummary.this, ActivityURL.class);
							actIntent.putExtra("url", url);
							if (title != null) {
								actIntent.putExtra("title", title);
							}
							startActivityForResult(actIntent, 201);
						}
					} catch (JSONException e) {
						Utils.error("ActivityTripSummary", "", e);
					}
				}
			}
		};
	};
	
	/**
	 * A booker gets the memo editor, with memoJSON passed as text when there is one. Anyone else
	 * gets the memo content as a read-only HTML page, headed by its author when "createdBy" is
	 * present, and the memo is marked as shown.
	 */
	View.OnClickListener memoListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view.getClass().equals(ManticClickableLayout.class)) {
				JSONObject json = ((ManticClickableLayout)view).getJson();
				if (AppController.sharedInstance().tripViewedAsBooker) {
					Intent actIntent = new Intent(ActivityTripSummary.this, ActivityMemo.class);
					if (memoJSON != null) {
						actIntent.putExtra("jsonString", memoJSON.toString());
					}
					startActivityForResult(actIntent, 201);
				} else {
					if (json != null) {
						String content = null;
						String from = null;
						try {
							// Each field is read in its own try, so a missing "createdBy" still
							// lets the content be shown.
							content = json.getString("content");
						} catch (JSONException e) {
						}
						try {
							from = json.getString("createdBy");
						} catch (JSONException e) {
						}
						
						if (content != null) {
							long id = -1;
							try {
								id = memoJSON.getLong("id");
							} catch (JSONException e) {
							}
							long lastEdited = -1;
							try {
								lastEdited = memoJSON.getLong("lastEdited");
							} catch (JSONException e) {
							}
							if (id > -1) {
								// The key joins id and lastEdited, so memo 12 edited at 500
								// becomes "12_500". configureElements checks the same key, so an
								// edited memo counts as unseen again.
								AppController.sharedInstance().addShownMemo(id + "_" + lastEdited, ActivityTripSummary.this);
							}
							
							// The content is HTML-escaped before newlines become <br/>, so the
							// inserted tags are the only markup in the page.
							String htmlContent = "<div class=\"desc\" style=\"margin-top:10px\">" + TextUtils.htmlEncode(content).replace("\n","<br/>") + "</div>";
							if (from != null) {
								htmlContent = "<div class=\"desc\" style=\"margin-top:10px\">" + getString(R.string.label_From) + ": " + TextUtils.htmlEncode(from) + "</div>" + htmlContent;
							}
							
							Intent actIntent = new Intent(ActivityTripSummary.this, ActivityHTML.class);
							actIntent.putExtra("html", Utils.buildStandardHTMLPage(ActivityTripSummary.this, theme, htmlContent));
							actIntent.putExtra("title", "Memo");
							startActivityForResult(actIntent, 201);
						}
					}
				}
			}
		};
	};
	
	/**
	 * Passes the tile's "url2" and "failureText" to startExternalActivity. When either key is
	 * missing, the error is only logged.
	 */
	View.OnClickListener customUrlListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view.getClass().equals(ManticClickableLayout.class)) {
				JSONObject json = ((ManticClickableLayout)view).getJson();
				if (json != null) {
					try {
						
						String url = json.getString("url2");
						String failureText = json.getString("failureText");
						startExternalActivity(getApplicationContext(), url, failureText);
					} catch (Exception e) {
						Utils.error("ActivityTripSummary", "", e);
					}
				}
			}
		};
	};
	
	/**
	 * With reminders present, a dialog is built and shown for each reminder in array order, so two
	 * reminders stack two dialogs. With no reminders, ActivityParking opens directly to create
	 * one. When the trip is viewed as shared, a not-owner message is shown instead.
	 */
	View.OnClickListener parkingListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (!AppController.sharedInstance().tripViewedAsShared) {
				
				if (view.getClass().equals(ManticClickableLayout.class)) {
					JSONObject json = ((ManticClickableLayout)view).getJson();
					if (json != null) {
						final JSONArray reminders = Utils.getArrayFromJSON(json, "reminders");
						if (reminders != null && reminders.length() != 0) {
							
							String[] references = new String[reminders.length()];
							final JSONObject[] parkingReminders = new JSONObject[reminders.length()];
							for (int i = 0; i < references.length; i++) {
								
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTripSummary.this);
								
								String title = getString(R.string.title_Parking_reminder);
								Spannable spannableTitle = new SpannableString(title);
								ForegroundColorSpan fgColorSpan = new ForegroundColorSpan(theme.getAppTintColor());
								spannableTitle.setSpan(fgColorSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								//Set the spannable as the title.
								builder.setTitle(spannableTitle);
								
								StringBuilder message = new StringBuilder();
								JSONObject reminder = null;
								try {
									reminder = reminders.getJSONObject(i);
								} catch (JSONException e) {
								}
								if (reminder != null) {
									parkingReminders[i] = reminder;
									String name = Utils.getStringFromJSON(reminder, "name", "");
									message.append(name);
									message.append("\n");
									String bay = Utils.getStringFromJSON(reminder, "bay", "");
									message.append(bay);
									
									// The default 181 lies outside both coordinate ranges and so
									// stands for "missing". The Map button is added only when both
									// values are below 180 and maps can be used.
									final double latitude = Utils.getDoubleFromJSON(reminder, "latitude", 181.0);
									final double longitude = Utils.getDoubleFromJSON(reminder, "longitude", 181.0);
									if (latitude < 180 && longitude < 180 && VersionSettings.canUseGooglemaps()) {
										builder.setPositiveButton(getString(R.string.button_Map), new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int which) {
								    			if (parkingReminders != null && latitude < 180 && longitude < 180) {
									    			Intent actIntent = new Intent(ActivityTripSummary.this, ActivityMap.class);
									    			actIntent.putExtra("latitude", latitude);
									    			actIntent.putExtra("longitude", longitude);
									    			// The marker title joins the reminder's name and bay
									    			// with a space.
									    			actIntent.putExtra("markerTitle", name + " " + bay);
									    			actIntent.putExtra("zoom", Enums.MapZoom.Venue.floatValue());
									    			actIntent.putExtra("pin", "parking_pin");
													startActivityForResult(actIntent, 201);
									    		}
								    			dialog.dismiss();
								    		}
							    		});
									}
									references[i] = message.toString();
								}
								
								builder.setMessage(message.toString());
								builder.setNegativeButton(getString(R.string.button_Close), new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int which) {
						    			dialog.dismiss();
						    		}
					    		});
								// The neutral button closes this dialog and opens ActivityParking
								// to add another reminder.
								builder.setNeutralButton("New reminder", new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int which) {
						    			dialog.dismiss();
						    			Intent actIntent = new Intent(ActivityTripSummary.this, ActivityParking.class);
										startActivityForResult(actIntent, 201);
						    		}
					    		});
								
								AlertDialog dialog = builder.show();
								// getIdentifier returns 0 when the platform has no such id.
								// findViewById then finds nothing, and the null check skips the
								// tint.
								int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
								View divider = dialog.findViewById(dividerId);
								if (divider != null) {
									divider.setBackgroundColor(theme.getAppTintColor());
								}
							}
						} else {
							Intent actIntent = new Intent(ActivityTripSummary.this, ActivityParking.class);
			        		startActivityForResult(actIntent, 201);
						}
					}
				}
			} else {
				Utils.displayMessage(ActivityTripSummary.this, null, getString(R.string.alert_Share_not_owner));
			}
		};
	};
	
	/**
	 * Looks through the card's sub-items and opens every "eTicket_pdf" value with ACTION_VIEW, so
	 * a card with two such items starts two viewers.
	 */
	View.OnClickListener ticketListener = new View.OnClickListener() {
		public void onClick(View view) {
			JSONObject data = null;
			String type = null;
			if (view.getClass().equals(ManticSegmentButton.class)) {
				ManticFragmentSegment segment = ((ManticSegmentButton)view).getSegment();
				if (segment != null) {
					data = segment.getJson();
					type = segment.getSegmentType();
				}
			} else if (view.getClass().equals(ManticClickableLayout.class)) {
				ManticClickableLayout twoLineLayout = (ManticClickableLayout)view;
				data = twoLineLayout.getJson();
				type = twoLineLayout.getType();
			}
			if (data != null && type != null) {
				JSONArray subItems = Utils.getArrayFromJSON(data, "itinerarySubItems");
				if (subItems != null) {
					for (int i = 0; i < subItems.length(); i++) {
						JSONObject itineraryItem = null;
						try {
							itineraryItem = subItems.getJSONObject(i);
						} catch (JSONException e) {
						}
						if (itineraryItem != null) {
							String plainType = Utils.getStringFromJSON(itineraryItem, "subType_plain", "");
							if (plainType.equals("eTicket_pdf")) {
								String url = Utils.getStringFromJSON(itineraryItem, "value", null);
								if (url != null) {
									// The value may be an HTML link; take the target of its href
									if (url.indexOf("href=\"") > -1) {
										// For a value like <a href="X">, the substring starts at
										// href=", splitting it on the quote gives ["href=", "X",
										// ">"], and element 1 is X.
										url = url.substring(url.indexOf("href=\""));
										String[] components = url.split("\"");
										if (components != null && components.length > 1) {
											url = components[1];
										}
									}
									try {
										Intent viewIntent = new Intent(Intent.ACTION_VIEW);
										viewIntent.setData(Uri.parse(url));
										startActivity(viewIntent);
									} catch (Exception e) {
										Utils.error("ActivityTripSummary", "PDF url invalid", e);
										Utils.displayErrorMessage(ActivityTripSummary.this, "The ticket URL is invalid " + url);
									}
								}
							}
						}
					}
				}
			}
		};
	};
	
	/**
	 * Collects what ActivityDarwinJourney needs from a train card: the date fields of the segment
	 * JSON, plus station codes, times, ticket type, route, class and station names from the
	 * sub-items. It formats the departure as dd/MM/yyyy HH:mm text and as the short display
	 * format.
	 */
	View.OnClickListener darwinListener = new View.OnClickListener() {
		public void onClick(View view) {
			JSONObject data = null;
			String type = null;
			if (view.getClass().equals(ManticSegmentButton.class)) {
				ManticFragmentSegment segment = ((ManticSegmentButton)view).getSegment();
				if (segment != null) {
					data = segment.getJson();
					type = segment.getSegmentType();
				}
			} else if (view.getClass().equals(ManticClickableLayout.class)) {
				ManticClickableLayout twoLineLayout = (ManticClickableLayout)view;
				data = twoLineLayout.getJson();
				type = twoLineLayout.getType();
			}
			if (data != null && type != null) {
				
				String fromCRS = null;
				String toCRS = null;
				String std = null;
				String sta = null;
				String ticketType = null;
				String route = null;
				String trainClass = null;
				String dateString = "";
				
				String fromStation = "";
				String toStation = "";
				
				Integer minutes = 0;
				String day = "";
				try {
					day = Utils.getStringFromJSON(data, "day", "1");
				} catch (NumberFormatException e) {
				}
				// Stored month is zero-based
				String month = "";
				try {
					// Example: a stored month of "0" becomes "1", which is padded to "01" below. A
					// non-number leaves month empty, the parse below fails, and dateString stays
					// empty.
					month = String.valueOf(Integer.valueOf(Integer.parseInt(Utils.getStringFromJSON(data, "month", "1")))+1);
				} catch (NumberFormatException e) {
				}
				String year = "";
				try {
					year = Utils.getStringFromJSON(data, "year", "1");
				} catch (NumberFormatException e) {
				}
				String hr = "";
				try {
					hr = Utils.getStringFromJSON(data, "hr", "1");
				} catch (NumberFormatException e) {
				}
				String min = "";
				try {
					min = Utils.getStringFromJSON(data, "min", "1");
				} catch (NumberFormatException e) {
				}
				
				JSONArray subItems = Utils.getArrayFromJSON(data, "itinerarySubItems");
				if (subItems != null) {
					for (int i = 0; i < subItems.length(); i++) {
						JSONObject itineraryItem = null;
						try {
							itineraryItem = subItems.getJSONObject(i);
						} catch (JSONException e) {
						}
						// Sub-item types are compared ignoring case. "fromIATA" and "fromCRS" fill
						// the same value, as do "toIATA" and "toCRS", and a later match replaces
						// an earlier one.
						if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("fromCRS")) {
							fromCRS = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("fromIATA")) {
							fromCRS = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("departureDate")) {
							String dateStr = Utils.getStringFromJSON(itineraryItem, "value", null);
							if (dateStr != null && dateStr.indexOf(" ") > -1) {
								// A value ending in " 14:05" yields "14:05". A value with no space
								// but at least five characters yields its last five.
								std = dateStr.substring(dateStr.lastIndexOf(" ")).trim();
							} else if (dateStr != null && dateStr.length() >= 5) {
								std = dateStr.substring(dateStr.length()-5);
							}
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("arrivalDate")) {
							String dateStr = Utils.getStringFromJSON(itineraryItem, "value", null);
							if (dateStr != null && dateStr.indexOf(" ") > -1) {
								sta = dateStr.substring(dateStr.lastIndexOf(" ")).trim();
							} else if (dateStr != null && dateStr.length() >= 5) {
								sta = dateStr.substring(dateStr.length()-5);
							}
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("toCRS")) {
							toCRS = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("toIATA")) {
							toCRS = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("route")) {
							route = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("ticketType")) {
							ticketType = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("classOfService")) {
							trainClass = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("from")) {
							fromStation = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("to")) {
							toStation = Utils.getStringFromJSON(itineraryItem, "value", null);
						}
					}
				}
				
				// Day and month are padded to two digits; hour and minute are not. A day of "5"
				// and a month of "3" give "05/03/" followed by the year, the hour and the minute.
				String dateTime = (day.length() == 1 ? "0" + day : day) + "/" + (month.length() == 1 ? "0" + month : month) + "/" + year + " " + hr + ":" + min;
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				SimpleDateFormat dateFormat2 = new  SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShort());
				try {
					Date dateObj = dateFormat.parse(dateTime);
					if (dateObj != null) {
						// dateString is set only when the parse succeeds. Otherwise it stays empty
						// while dateTime is still sent.
						dateString = dateFormat2.format(dateObj);
					}
				} catch (Exception e) {
				}
				
				Intent actIntent = new Intent(ActivityTripSummary.this, ActivityDarwinJourney.class);
	    		actIntent.putExtra("fromCRS", fromCRS);
	    		actIntent.putExtra("toCRS", toCRS);
	    		actIntent.putExtra("std", std);
	    		actIntent.putExtra("sta", sta);
	    		
	    		actIntent.putExtra("ticketType", ticketType);
	    		actIntent.putExtra("route", route);
	    		actIntent.putExtra("trainClass", trainClass);
	    		
	    		actIntent.putExtra("dateString", dateString);
	    		actIntent.putExtra("dateTime", dateTime);
	    		
	    		actIntent.putExtra("fromStation", fromStation);
	    		actIntent.putExtra("toStation", toStation);
	    		
				startActivityForResult(actIntent, 201);
				
			}
		};
	};

    /**
     * Order matters here: the views are found before configureElements uses them, and
     * configureElements picks currentItem before revealTiles shows its grid. The carousel is not
     * scrolled to that card here; onStart does that after a delay. The ten-minute refresh timer
     * starts last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = VersionTheme.currentTheme(this.getApplicationContext());

        mTitle = getString(R.string.title_Trip_summary);

        tripId = getIntent().getLongExtra("tripId", -1);

        // If this is null, configureElements leaves the carousel empty and lastRefreshed at -1.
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
     * Schedules the auto-refresh ten minutes ahead. When it runs, the runnable refreshes only
     * while the screen is showing, then schedules itself again, so the timer keeps going in the
     * background until onDestroy removes it.
     */
    private void doTheAutoRefresh(){
        if (autoRefreshRunnable == null) {

            autoRefreshRunnable = new Runnable() {

                @Override
                public void run() {
                    if (isShowing) {
                        refresh();
                    }
                    // Clears any other queued copy before posting again, so only one run stays
                    // pending.
                    autoRefreshHandler.removeCallbacks(this);
                    doTheAutoRefresh();
                }
            };
        }

        // Each call adds one delayed run. onRestart removes the pending run before calling this
        // again so that the schedule does not double.
        autoRefreshHandler.postDelayed(autoRefreshRunnable,TEN_MINUTES);
    }

    /**
     * Marks the screen as showing for the auto-refresh. On the first start, it schedules the move
     * to currentItem.
     */
    @Override
    protected void onStart() {
        super.onStart();

        isShowing = true;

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

    /**
     * Ends any progress indicator left running, such as the ones started before opening another
     * screen, and stops the auto-refresh from refreshing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressIndicator !=  null) {
            stopProgress("ActivityTripSummary");
        }
        isShowing = false;
    }

    /**
     * Rereads the cached trip into json, shows a one-off message that another screen may have left
     * under the key "ActivityTripSummary", and refreshes when the last build is more than ten
     * minutes old. Rereading json alone does not rebuild the cards.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        json = AppController.sharedInstance().tripJSON(tripId, false);
        // This local json is the temporary message object and hides the field; it is not the trip.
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
                // The pending run is removed before refresh and doTheAutoRefresh, so the
                // ten-minute count starts again from now.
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

    /**
     * Removes the pending auto-refresh so the handler no longer calls refresh after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        if (autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        }
        super.onDestroy();
    }

    /**
     * Looks up the carousel views that configureElements needs, then lets the superclass find its
     * own.
     */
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
        if (measurements != null) {

            float segmentWidth = measurements.getSegmentWidth();
            // Example: with a segment width of 300 and scrollX of 470, 470 / 300 = 1.57 rounds to
            // 2, so the view snaps to 600, dot 2 lights and grid 2 is shown. A negative offset
            // from overscroll is clamped to page 0.
            long position = Math.round(scrollX / segmentWidth);
            if (position < 0) position = 0;
            scrollTo = (int)(position*segmentWidth);
            horizontalScrollView.smoothScrollTo(scrollTo, scrollY);
            pageIndicator.highlightPage((int)position);

            revealTiles((int)position);
        }

    }

    /**
     * Scrolls to a page and lights its dot but leaves the grids as they are. pageListener calls
     * revealTiles itself, and onCreate has already shown the grid for currentItem before onStart's
     * move.
     */
    private void movePage(int position) {
        scrollTo = (int)(position*measurements.getSegmentWidth());
        pageIndicator.highlightPage(position);
        horizontalScrollView.smoothScrollTo(scrollTo, scrollY);
    }


    /**
     * Opens the details page for a non-flight card or tile. It builds the HTML, then looks for a
     * position in the sub-items. Coordinates go straight to goToDetails. An address longer than
     * ten characters uses the cache or a geocoding lookup answered in latLngHandler. Anything else
     * opens without a map.
     */
    View.OnClickListener detailsListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            JSONObject json = null;
            String type = null;
            String segmentType = null;

            boolean gone = false;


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

            // Flight cards are excluded because flightDetailsListener handles them with their own
            // screen.
            if (json != null && segmentType != null && !segmentType.equals("flight")) {

                Intent intent = new Intent(ActivityTripSummary.this, ActivityHTML.class);

                type = AppStrings.presentablenameForItineraryItemType(segmentType, getApplicationContext());
                intent.putExtra("title", Utils.toSentenceCase(type));
                String html = null;
                // The train and ferry builders apply only under the new train segment setting, the
                // same condition configureElements uses when choosing the card fragment.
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
                            // The scan stops once latitude, longitude and name are all found, so
                            // an address listed after them is not read.
                            if (lat != null && lng != null&& place != null) {
                                break;
                            }
                        }
                    }


                    // When coordinates exist but maps can't be used, neither branch navigates and
                    // gone stays false. The page then opens without a map from the fallback below.
                    if (lat != null && lng != null) {
                        if (lat != null && lng != null  && VersionSettings.canUseGooglemaps()) {
                            gone = true;
                            goToDetails(lat, lng, place, segmentType, html);
                        }
                    }

                    else if (addr != null && addr.length() > 10) {

                        // do we have the lat lng cached
                        if (latlngCache.containsKey(addr)) {
                            // Cache hits skip the network lookup. An entry missing either value
                            // falls through to a new lookup.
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
                            // An address that does not already contain the country code gets ", "
                            // and the code added before the lookup.
                            String finalAddr = addr;
                            if (countryCode != null) {
                                if (addr.indexOf(countryCode) == -1) {
                                    finalAddr += ", " +countryCode;
                                }
                            }
                            (new GoogleDataProviderGetLatLng(finalAddr, latLngHandler, place, segmentType, html)).run();
                            // Marks the request as handled: the details page now comes from
                            // latLngHandler when the lookup replies, not from the fallback below.
                            gone = true;
                        }

                    }

                }


                // Reached when there are no usable coordinates and no address longer than ten
                // characters, or when the coordinates can't be used.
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
        // Ends the progress and reads the name, type, HTML and address sent back with the lookup.
        // Unless the code is 6, it takes the first result's geometry location from the temp JSON,
        // caches it under the address and opens the details page with or without coordinates.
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

            if (msg.what != 6) {
                String token = msg.getData().getString("jsonKey");
                if (token != null) {
                    JSONObject json = AppController.sharedInstance().getTempJSON(token);
                    // The temp entry is removed right after it is read, so each key is used only
                    // once.
                    AppController.sharedInstance().removeTempJSON(token);

                    if (json != null) {
                        JSONArray results = Utils.getArrayFromJSON(json, "results");
                        JSONObject geometry;
                        JSONObject location;
                        if (results != null &&  results.length() > 0)  try {

                            // Only the first geocoding result is used; any others are ignored.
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

                                    // The cache key is the "address" that came back with the
                                    // message. detailsListener looks up by the address before any
                                    // country code is added.
                                    latlngCache.put(addr, hash);

                                } catch (JSONException e) {
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

            }

            // 0.0, 0.0 stands for "no result", so a result at exactly that point opens without
            // coordinates as well.
            if (lat == 0.0 && lng == 0.0) {
                // no address data
                goToDetails(null, null, place, itemType, html);
            } else {
                goToDetails(new Double(lat), new Double(lng), place, itemType, html);
            }


        }
    };

    /**
     * Hands the card or tile JSON to ActivityFlight through the temp store under a random key.
     */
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

    /**
     * Opens the tile's "eventsURL" in ActivityURL under the events title. A tile without that key
     * does nothing.
     */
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

    /**
     * Opens ActivityMap at the card's stored coordinates with its marker title. Flight and hotel
     * cards get the airport zoom level and their own pin; other card types send neither extra.
     */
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



    /**
     * Opens the agency guide for the tile's "code" when AppController already holds it. Otherwise
     * it loads the guide in the background with a progress indicator, and agencyGuideHandler opens
     * it on success.
     */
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

    /**
     * The dot's tag holds its page number as an Integer. A missing or non-Integer tag leaves
     * position at -1 and nothing happens.
     */
    public View.OnClickListener pageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getTag() != null) {
                int position = -1;
                try {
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
            // These offsets are only stored; the snap to a page happens when scrolling ends.
            scrollX = x;
            scrollY = y;
        }

        @Override
        public void onEndScroll(ManticHorizontalScrollViewObservable whatObservable) {

            // settleScroll is posted rather than called, so it runs after the current message has
            // finished.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {

                    settleScroll();
                }
            });

        }
    };

    /**
     * Gets the result of DataManagerLoadAirport. Code 6 shows the error and code 2 shows the
     * can't-connect message. Code 3 opens the guide from saved data with a warning when
     * AppController has any, and otherwise shows the can't-connect message. Any other code opens
     * the guide.
     */
    private final Handler airportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            stopProgress("ActivityTripSummary");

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
                    // A tile without "direction" is treated as departures.
                    String direction = Utils.getStringFromJSON(json, "direction", "departures");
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

	/**
	 * Rebuilds the whole screen from json. The old cards and grids are cleared, currentItem is
	 * chosen, and the memo tile is prepared. An abstract card and then one card per segment are
	 * added, each followed by its tile grid under the same carousel number. Finally the page
	 * indicator is set and an unseen trip alert is shown. With json null, only the scroll listener
	 * and dot colour are set and the existing cards stay.
	 */
	@Override
	protected void configureElements(boolean stripListeners) {
		super.configureElements(stripListeners);
		
		horizontalScrollView.setOnScrollListener(horizScrollListener);
		// The highlight colour depends on the brand and sub-brand pair; every other pair falls
		// back to the nav bar tint.
		if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 9) {
			pageIndicator.setHighlightedCircleColor(theme.getNavBarBarTintColor());
		} else if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() == 0) {
			pageIndicator.setHighlightedCircleColor(theme.getTableCellLabel3Color());
		} else if (VersionConstants.sharedinstance().brand() == 25 && VersionConstants.sharedinstance().subBrand() == 2) {
			pageIndicator.setHighlightedCircleColor(Color.WHITE);
		} else {
			pageIndicator.setHighlightedCircleColor(theme.getNavBarBarTintColor());
		}
		
		if (json != null) {
			lastRefreshed = System.currentTimeMillis();
			ManticFragmentSegmentAbstract mfs1;
			ManticFragmentSegmentFlight mfs2 = null;
			ManticFragmentSegmentTrain mfs3 = null;
			ManticFragmentSegmentTripGap mfs5 = null;
			// Old cards and grids are removed and gridLayouts is emptied, so the new cards can be
			// embedded again from index 0.
			scrollInner.removeAllViews();
			if (gridLayouts != null) {
				for (GridLayout oldGrid : gridLayouts) {
					if (oldGrid != null) verticalScrollInner.removeView(oldGrid);
				}
				gridLayouts.clear();
			}
			FragmentManager fm = getFragmentManager();
			measurements = Measurements.sharedInstance(getApplicationContext());
			// Example: a 360 dp screen and a 300 dp segment give round(60) / 2 = 30 dp, which at
			// density 3 is 90 px on each side. The division is on whole numbers, so an odd
			// difference of 61 also gives 30.
			paddingLeft = Math.round(measurements.getScreenWidthDP() - measurements.getSegmentWidthDP()) / 2;
			paddingLeft = paddingLeft * measurements.getDensity();
			scrollInner.setPadding(Math.round(paddingLeft), 0, Math.round(paddingLeft), 0);
			
	        
	        try {
	        	long now = System.currentTimeMillis();
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
				long nowPlus24 = now + 86400000;
	        	
	        	JSONArray segments = null;
	        	JSONObject itinerary = null;
	        	JSONObject abstractJSON = null;
	        	JSONObject segment = null;
	        	JSONArray tiles = null;
	        	JSONArray links = null;
	        	
	        	try {
	        		itinerary = json.getJSONObject("itinerary");
	        	} catch (JSONException ex) {
	        		
	        	}
	        
				if (itinerary != null) {
					try {
						segments = itinerary.getJSONArray("segments");
					} catch (JSONException ex) {
						
					}
					if (segments != null) {
						
						long firstTs = (long) -1;
						
						for (int i = 0; i < segments.length(); i++) {
							
							segment = null;
							
							try {
								segment = segments.getJSONObject(i);
							} catch (JSONException ex) {
								
							}
							
							if (segment != null) {
								
								String type = Utils.getStringFromJSON(segment, "type", "");
								
								Utils.debug("ActivityTripSummary", "segments["+i+"] = "+type);
								
								
								// These are compared with System.currentTimeMillis, so they are
								// read as milliseconds since the epoch. A missing value is -1.
								long timestamp = (long) Utils.getLongFromJSON(segment, "timestamp", -1);
								long end_timeStamp = (long) Utils.getLongFromJSON(segment, "end_timestamp", -1);
							
								if (firstTs == (long) -1 || timestamp < firstTs) {
									firstTs = timestamp;
								}
								
								// the first non-gap segment that starts within the next 24h and hasn't ended yet
								if (timestamp < nowPlus24 && type.indexOf("TripGap") == -1 && end_timeStamp > now) {
									// One is added because the abstract card takes carousel number
									// 0.
									currentItem = i + 1;
									Utils.debug("ActivityTripSummary", "currentItem = "+currentItem+" - "+type);
									break;
								}
							}
							
						}
					
					}
					
				}
				
				try {
					abstractJSON = json.getJSONObject("abstract");
				} catch (JSONException ex) {
					
				}
				
				try {
					// A trip without "memo" throws here, and the catch sets memoJSON to null, so
					// no memo tile is built.
					this.memoJSON = json.getJSONObject("memo");
					this.memoJSON.put("action", "MEMO");
					String defaultTag = AppStrings.getStringResourceByName("title_memo", getApplicationContext());
					long memoId = -1, memoEdited = -1;
					try {memoId = memoJSON.getLong("id");} catch (JSONException ex) {}
					try {memoEdited = memoJSON.getLong("lastEdited");} catch (JSONException ex) {}
					String memoTag = defaultTag;
					if (memoId > -1) {
						// An id of -1 keeps the default title. A memo whose id_lastEdited key has
						// not been shown gets the new-memo title.
						if (!AppController.sharedInstance().hasMemoBeenShown(memoId+"_"+memoEdited, this)) {
							memoTag = getString(R.string.title_new_memo);
						}
					}
					this.memoJSON.put("pTag", memoTag);
					String memoTxt = null;
					try {memoTxt = memoJSON.getString("content");} catch (JSONException ex) {}
					if (memoTxt != null) {
						this.memoJSON.put("pTag2", memoTxt);
					}
					
					String moreTxt = AppStrings.getStringResourceByName("button_Show_more", getApplicationContext());
					this.memoJSON.put("pTag3", moreTxt);
					// A size of 2 makes embedTiles build a double-width tile.
					this.memoJSON.put("size", 2);
					this.memoJSON.put("image", "memo_tile");
				} catch (JSONException ex) {
					this.memoJSON = null;
				} 
				
				currentPromos = Utils.getArrayFromJSON(json, "currentPromos");
				
				
				int carouselNum = 0;
				
				if (abstractJSON != null) {
					mfs1 = new ManticFragmentSegmentAbstract();
					
			        mfs1.setTheme(theme);
					mfs1.setJson(abstractJSON);
					mfs1.setSegmentType("abstract");
					
					String image = null;
					try {image = abstractJSON.getString("image");} catch (JSONException ex) {}
					if (image != null) {
						mfs1.setMainImageFileName(image+"_large");						
					}
					
					// 9999 is used when the abstract has no "daysToGo".
					int daysToGo = 9999;
					try { daysToGo = abstractJSON.getInt("daysToGo");} catch (JSONException ex) {}
					tripName = Utils.getStringFromJSON(abstractJSON, "userTripName", "");
					if (tripName.length() > 0) {
						mTitle = tripName;
						setTitle(tripName);
					}
					invoice = Utils.getStringFromJSON(abstractJSON, "ticketing", "");
					invoiceJSON = Utils.getObjectFromJSON(abstractJSON, "ticketingJSON");
					
					mfs1.setNumDaysToGo(daysToGo);
					
					links = null;
					try {
						links = abstractJSON.getJSONArray("links");
					} catch (JSONException ex) {
						
					}
					if (links != null) {
						// At most four links are read, and they fill button slots 1 to 4 in link
						// order. A link of unknown type, or one not allowed when viewed as shared,
						// leaves its slot unset.
						for (int l = 0; l < links.length() && l < 4; l++) {
							
							Enums.SegmentButtonType buttonType = Enums.SegmentButtonType.BLANK;
							View.OnClickListener buttonListener = null;
							// A link entry that is not an object throws here. The outer catch then
							// ends the whole build.
							JSONObject link = links.getJSONObject(l);
							if (link != null) {
								String type = link.getString("type");
								if (type.equalsIgnoreCase("TIMELINE")) {
									buttonType = Enums.SegmentButtonType.TIMELINE;
									buttonListener = timelineListener;
								} else if (type.equalsIgnoreCase("SHARE") && !AppController.sharedInstance().tripViewedAsShared) {
									buttonType = Enums.SegmentButtonType.SHARE;
									buttonListener = shareListener;
								} else if (type.equalsIgnoreCase("EDIT") && !AppController.sharedInstance().tripViewedAsShared) {
									buttonType = Enums.SegmentButtonType.EDIT;
									buttonListener = editListener;
								} else if (type.equalsIgnoreCase("WEATHER")) {
									buttonType = Enums.SegmentButtonType.WEATHER;
									buttonListener = weatherListener;
								} else if (type.equalsIgnoreCase("TRAVEL_GUIDE")) {
									buttonType = Enums.SegmentButtonType.GUIDE;
									buttonListener = travelGuideListener;
								} else if (type.equalsIgnoreCase("TICKETING") && ((invoice != null && invoice.length() > 0) || invoiceJSON != null) && !AppController.sharedInstance().tripViewedAsShared) {
									buttonType = Enums.SegmentButtonType.INVOICE;
									buttonListener = invoiceListener;
								}
							
								if (buttonListener != null) {
									mfs1.setButtonType(l+1, buttonType);
									mfs1.setButtonListener(l+1, buttonListener);									
								}
							}
							mfs1.setWholeListener(timelineListener);
							
						}
					}
					
					tiles = null;
					try {
						// The tiles are parsed again from text, giving a fresh array, so inserting
						// the memo does not change the "tiles" array inside json.
						tiles = new JSONArray(json.getJSONArray("tiles").toString());
					} catch (JSONException ex) {
						
					}
					if (tiles != null) {
						if (memoJSON != null) {
							long memoCreatedBy = -1;
							try {memoCreatedBy = memoJSON.getLong("createdById");} catch (JSONException ex) {}
							// The memo is shown as a tile only to members other than its author.
							boolean assigneeMode = memoCreatedBy != AppController.sharedInstance().memberId();
							if (assigneeMode) {
								long memoId = -1;
								try {memoId = memoJSON.getLong("id");} catch (JSONException ex) {}
								long memoEdited = -1;
								try {memoEdited = memoJSON.getLong("lastEdited");} catch (JSONException ex) {}
								if (memoId > -1) {
									if (AppController.sharedInstance().hasMemoBeenShown(memoId+"_"+memoEdited, this)) {
										tiles.put(memoJSON);
									} else {
										try {
											// Shifts every tile up one place to make room at the
											// front. For [A, B]: k=2 gives [A, B, B], k=1 gives
											// [A, A, B], then index 0 becomes the memo, giving
											// [memo, A, B]. An unseen memo goes first; a seen one
											// goes last.
											for (int k = tiles.length(); k > 0; k--) tiles.put(k, tiles.get(k - 1));
											tiles.put(0, memoJSON);
										} catch (JSONException ex) {
											
										}
									}
								}
								
							}
						}
						// The abstract's grid takes index 0, matching its card's carousel number.
						embedTiles(0, tiles);
					} else {
						embedTiles(0, null);
					}
	        		
					mfs1.setCarouselNum(0);
					
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.scrollInner, mfs1);
					ft.commit();
				
			
					carouselNum++;
					
				}
				
				if (segments != null) {
					
		        
					for (int s = 0; s < segments.length(); s++) {
						
						// A non-object entry throws here. The outer catch then returns, so the
						// later segments get no cards.
						segment = segments.getJSONObject(s);
						
						if (segment != null) {
							
							String type = Utils.getStringFromJSON(segment, "type", "");
							
							if (type.equals("flight")) {
								JSONObject flightJSON = null;
								try {
									flightJSON = segment.getJSONObject("flight");
								} catch(JSONException ex) {
								}
								
								// A flight segment without a "flight" object makes no card and no
								// grid, and carouselNum does not advance, so the numbering stays
								// gap-free.
								if (flightJSON != null) {
									mfs2 = new ManticFragmentSegmentFlight();
									
									mfs2.setTheme(theme); 
									mfs2.setSegmentType(type);
									mfs2.setIconTintColorPlane(1);
									
									long id = -1;
									
									try {
										id = flightJSON.getLong("id");
									} catch (JSONException ex) {
										
									}
									
									// The flight is cached under its id, or -1 when the id is
									// missing.
									AppController.sharedInstance().setFlightJSON(id, flightJSON);
									
									// Slot 1 is always details. Map and check-in take the next
									// free slots in that order, so check-in is slot 2 without
									// coordinates and slot 3 with them.
									mfs2.setButtonType(1, Enums.SegmentButtonType.FLIGHT_DETAILS);
									mfs2.setButtonListener(1, flightDetailsListener);
									 
									try {
										mfs2.setWholeListener(flightDetailsListener);																				
									} catch (Exception ex) {
										Utils.error("ActivityTripSummary", "", ex);
									}
									 
									String image1 = Utils.getStringFromJSON(flightJSON, "carrierIcon", null);
									if (image1 != null) {
										 Bitmap b = Utils.getImageFromLocalOrRemote(
												 				ActivityTripSummary.this, image1, "png", false, true, 30*1000L);
										 if (b != null) {
											 mfs2.setCarrierImage(b);
										 }
									} 
									mfs2.setDateString(Utils.getStringFromJSON(flightJSON, "depDate", ""));
									mfs2.setServiceNo(Utils.getStringFromJSON(flightJSON, "serviceNo", ""));
									
									String from = Utils.getStringFromJSON(flightJSON, "from", "");
									mfs2.setFromString(from);
									mfs2.setMapMarkerTitle(from);
									
									mfs2.setToString(Utils.getStringFromJSON(flightJSON, "to", ""));
									mfs2.setRefString(Utils.getStringFromJSON(flightJSON, "bookingRef", ""));
									mfs2.setStatusString(Utils.getStringFromJSON(flightJSON, "status", ""));
									mfs2.setStatusColorString(Utils.getStringFromJSON(flightJSON, "statusColor", "#999999"));
									mfs2.setFromIATAString(Utils.getStringFromJSON(flightJSON, "fromIATA", ""));
									mfs2.setToIATAString(Utils.getStringFromJSON(flightJSON, "toIATA", ""));
									mfs2.setGateString(Utils.getStringFromJSON(flightJSON, "departureGate", ""));
									String depTime = Utils.getStringFromJSON(flightJSON, "scheduledDeparture", "");
									// Times are converted to match the AM/PM setting, and a time
									// is treated as AM/PM when it contains "M". An empty time is
									// left empty.
									if (depTime.length() > 0) {
										if (VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && depTime.indexOf("M") == -1) {
											depTime = Utils.convert24HourToAMPM(depTime);
										} else if (!VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && depTime.indexOf("M") > -1) {
											depTime = Utils.convertAMPMTo24Hour(depTime);
										}
									}
									String estimatedDep = Utils.getStringFromJSON(flightJSON, "estimatedDep", "");
									if (estimatedDep.length() > 0) {
										if (VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && estimatedDep.indexOf("M") == -1) {
											estimatedDep = Utils.convert24HourToAMPM(estimatedDep);
										} else if (!VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && estimatedDep.indexOf("M") > -1) {
											estimatedDep = Utils.convertAMPMTo24Hour(estimatedDep);
										}
										// A differing estimate is shown after the scheduled time,
										// so "10:00" with an estimate of "10:20" reads "10:00
										// (10:20)".
										if (!estimatedDep.equals(depTime)) {
											depTime += " (" + estimatedDep+")";
										}
									}
									mfs2.setDepTimeString(depTime);

									String arrTime = Utils.getStringFromJSON(flightJSON, "scheduledArr", "");
									if (arrTime.length() > 0) {
										if (VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && arrTime.indexOf("M") == -1) {
											arrTime = Utils.convert24HourToAMPM(arrTime);
										} else if (!VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && arrTime.indexOf("M") > -1) {
											arrTime = Utils.convertAMPMTo24Hour(arrTime);
										}
									}
									String estimatedArr = Utils.getStringFromJSON(flightJSON, "estimatedArr", "");
									if (estimatedArr.length() > 0) {
										if (VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && estimatedArr.indexOf("M") == -1) {
											estimatedArr = Utils.convert24HourToAMPM(estimatedArr);
										} else if (!VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && estimatedArr.indexOf("M") > -1) {
											estimatedArr = Utils.convertAMPMTo24Hour(estimatedArr);
										}
										if (!estimatedArr.equals(arrTime)) {
											arrTime += " ("+estimatedArr+")";
										}
									}
									mfs2.setArrTimeString(arrTime);
									
									String terminal = Utils.getStringFromJSON(flightJSON, "arrivalTerminalName", "");
									// An empty terminal name shows the main terminal label;
									// otherwise the label is "Terminal " followed by the name.
									mfs2.setArrTerminalString(terminal.length() > 0 ? getString(R.string.text_Terminal) + " "+terminal : getString(R.string.text_Main_terminal));
									terminal = Utils.getStringFromJSON(flightJSON, "departureTerminalName", "");
									mfs2.setDepTerminalString(terminal.length() > 0 ? getString(R.string.text_Terminal) + " "+terminal : getString(R.string.text_Main_terminal));
									
									int btixNum = 1;
									Double latitude = null, longitude = null;
									String checkInURL = null;
									String checkInInfo = null;
									
									JSONArray segmentSubItems = null;
									try {
										segmentSubItems = segment.getJSONArray("itinerarySubItems");
									} catch (JSONException ex) {
										
									}
									if (segmentSubItems != null) {
										// The scan stops as soon as both coordinates are found.
										// Sub-item types here are matched ignoring case.
										for (int m = 0; m < segmentSubItems.length() && (latitude == null || longitude == null); m++) {
											JSONObject subItem = segmentSubItems.getJSONObject(m);
											if (subItem != null) {
												
												String str = Utils.getStringFromJSON(subItem, "subType", "");
												if (str.equalsIgnoreCase("Latitude")) {
													str = Utils.getStringFromJSON(subItem, "value", null);
													if (str != null) {
														try {
															latitude = new Double(str);
														} catch (NumberFormatException ex) {
															Utils.error("ActivityTripSummary", "can't get Double from "+str, ex);
														}
													}
												} else if (str.equalsIgnoreCase("Longitude")) {
													str = Utils.getStringFromJSON(subItem, "value", null);
													if (str != null) {
														try {
															longitude = new Double(str);
														} catch (NumberFormatException ex) {
															Utils.error("ActivityTripSummary", "can't get Double from "+str, ex);
														}
													}
												}
												
											}
										}
									}
									
									if (latitude != null && longitude != null && VersionSettings.canUseGooglemaps()) {
										mfs2.setLatitude(latitude);
										mfs2.setLongitude(longitude);
										mfs2.setButtonType(btixNum+1, Enums.SegmentButtonType.MAP);
										mfs2.setButtonListener(btixNum+1, mapListener);
										btixNum++;
									}
									
									checkInURL = Utils.getStringFromJSON(flightJSON, "checkInURL", null);
									
									if (checkInURL != null) {
										mfs2.setCheckInURL(checkInURL);
										checkInInfo = Utils.getStringFromJSON(flightJSON, "checkInInfo", null);
										if (checkInInfo != null) {
											mfs2.setCheckInInfo(checkInInfo);
										}
										mfs2.setButtonType(btixNum+1, Enums.SegmentButtonType.CHECKIN);
										mfs2.setButtonListener(btixNum+1, checkInListener);
										btixNum++;
									}
									
									tiles = null;
									try {
										tiles = new JSONArray(segment.getJSONArray("tiles").toString());
									} catch (JSONException ex) { }
									if (tiles != null) {
										// The memo goes only on the flight whose segment index is
										// currentItem - 1, which is the segment that set
										// currentItem.
										if (memoJSON != null && s == currentItem-1) {
											long memoCreatedBy = -1;
											try {memoCreatedBy = memoJSON.getLong("createdById");} catch (JSONException ex) {}
											boolean assigneeMode = memoCreatedBy != AppController.sharedInstance().memberId();
											if (assigneeMode) {
												long memoId = -1;
												try {memoId = memoJSON.getLong("id");} catch (JSONException ex) {}
												long memoEdited = -1;
												try {memoEdited = memoJSON.getLong("lastEdited");} catch (JSONException ex) {}
												if (memoId > -1) {
													if (AppController.sharedInstance().hasMemoBeenShown(memoId+"_"+memoEdited, this)) {
														tiles.put(memoJSON);
													} else {
														try {
															for (int k = tiles.length(); k > 0; k--) tiles.put(k, tiles.get(k - 1));
															tiles.put(0, memoJSON);
														} catch (JSONException ex) {
															ex.printStackTrace();
														}
													}
												}
												
											}
										}
										embedTiles(carouselNum, tiles);
									} else {
										embedTiles(carouselNum, null);
									}
									
									mfs2.setJson(segment);
									mfs2.setCarouselNum(carouselNum);
									
									FragmentTransaction ft = fm.beginTransaction();
									ft.add(R.id.scrollInner, mfs2);
									ft.commit();
									
									carouselNum++;
									
								}
								
							} else if (type.startsWith("train") && VersionSettings.sharedInstance(getApplicationContext()).isNewTrainSeg()) {
								
								mfs3 = new ManticFragmentSegmentTrain();
							
								mfs3.setTheme(theme);
								mfs3.setSegmentType(type);
								int btixNum = 1;
								
								// The GraphQL address is switched to https and stored in
								// VersionConstants for use beyond this screen.
								String graphQLURL = Utils.getStringFromJSON(segment, "graphQLURL", null);
								if (graphQLURL != null) {
									if (graphQLURL.indexOf("http:") > -1) {
										graphQLURL = graphQLURL.replace("http:", "https:");
									}
									VersionConstants.sharedinstance().setGraphQLURL(graphQLURL);
								}
								
								// Train card slots: details first, guide second, then rail status
								// when showDarwin allows, then the ticket PDF. Map and check-in
								// use the next slot after those.
								mfs3.setButtonType(btixNum, Enums.SegmentButtonType.DETAILS);
								mfs3.setButtonListener(btixNum, detailsListener);
								btixNum++;
								mfs3.setWholeListener(detailsListener);
								mfs3.setWholeClickType(type);
								mfs3.setButtonType(btixNum, Enums.SegmentButtonType.GUIDE);
								mfs3.setButtonListener(btixNum, travelGuideListener);
								btixNum++;
								if (showDarwin(segment)) {
									mfs3.setButtonType(btixNum, Enums.SegmentButtonType.STATUS_RAIL);
									mfs3.setButtonListener(btixNum, darwinListener);
									btixNum++;
								}
								
								String warning = null;
								JSONArray warnings = null;
								try { warnings = segment.getJSONArray("warnings"); } catch (JSONException ex) {}
								// Only the first warning's "value" is shown.
								if (warnings != null && warnings.length() > 0) {
									JSONObject warnObj = warnings.getJSONObject(0);
									if (warnObj != null) {
										warning = Utils.getStringFromJSON(warnObj, "value", null);
									}
								}	
								mfs3.setWarning(warning);

								String departureTime = null;
								String arrivalTime = null;
								String duration = null;
								String seat = null;
								String classOfService = null;
								String carrier = null;
								String number = null;
								String from = null;
								String to = null;
								String checkInURL = null;
								String ref = null;
								Double latitude = null;
								Double longitude = null;
								String eTicketURL = null;

								JSONArray segmentSubItems = null;
								try { segmentSubItems = segment.getJSONArray("itinerarySubItems"); } catch (JSONException ex) {}
								if (segmentSubItems != null) {
									for (int m = 0; m < segmentSubItems.length(); m++) {
										
										JSONObject jo = null;
										try { jo = segmentSubItems.getJSONObject(m); } catch (JSONException ex) {}
										
										if (jo != null) {
											String subType = Utils.getStringFromJSON(jo, "subType_plain", "");
											Utils.debug("SUBITEM", subType);
											// These sub-item types are matched exactly in lower
											// case. Text that is not a number makes Double.valueOf
											// throw, and the outer catch then ends the build.
											if (subType.equals("latitude")) {
												String sLat = Utils.getStringFromJSON(jo, "value", null);
												if (sLat != null) {
													Double lat = Double.valueOf(sLat);
													if (lat != null && lat.doubleValue() != Double.NaN) {
														mfs3.setLatitude(lat);
														latitude = lat;
													}
												}
											} else if (subType.equals("longitude")) {
												String sLong = Utils.getStringFromJSON(jo, "value", null);
												if (sLong != null) {
													Double lon = Double.valueOf(sLong);
													if (lon != null && lon.doubleValue() != Double.NaN) {
														mfs3.setLongitude(lon);
														longitude = lon;
													}
												}
											} else if (subType.equals("checkInLink")) {
												checkInURL = Utils.getStringFromJSON(jo, "value_plain", null);
												if (checkInURL == null) {
													checkInURL = Utils.getStringFromJSON(jo, "value", null);
												}
											} else if (subType.equals("segmentRemark")) {
												Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("duration")) {
												duration = Utils.getStringFromJSON(jo, "value", null);
												
											} else if (subType.equals("classOfService")) {
												classOfService = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("reference")) {
												ref = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("arrivalDate")) {
												arrivalTime = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("to")) {
												to = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("arrivalDate")) {
												arrivalTime = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("departureDate")) {
												departureTime = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("from")) {
												from = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("trainNo")) {
												number = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("company")) {
												carrier = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("seat")) {
												seat = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("eTicket_pdf")) {
												eTicketURL = Utils.getStringFromJSON(jo, "value", null);
											}
										}
									}
								}
								
								if (eTicketURL != null) {
									mfs3.setButtonType(btixNum, Enums.SegmentButtonType.TICKET_PDF);
									mfs3.setButtonListener(btixNum, ticketListener);
									btixNum++;
								}
							
								mfs3.setIconViewImage(getResources().getDrawable(R.drawable.train));
								// The location name prefers "guideCity", then the destination,
								// then the origin.
								String city = Utils.getStringFromJSON(segment, "guideCity", null);
								if (city != null) {
									mfs3.setLocName(city);
								} else if (to != null) {
									mfs3.setLocName(to);
								} else if (from != null) {
									mfs3.setLocName(from);
								}
								// The service number is the carrier and then the train number,
								// with either part left out when missing.
								String sno = "";
								if (carrier != null) {
									sno += carrier + " ";
								}
								if (number != null) {
									sno += number;
								}
								mfs3.setServiceNo(sno);
								// A seat takes the seat slot when present; otherwise the duration
								// is shown there with its own title.
								if (seat != null) {
									mfs3.setSeatString(seat);
									mfs3.setSeatTitleString("seat");
								} else if (duration != null) {
									mfs3.setSeatString(duration);
									mfs3.setSeatTitleString("duration");
								}
								if (departureTime != null) {
									// The last space-separated word is the time and the rest is
									// the date, so "A B C 14:05" gives time "14:05" and date "A B
									// C".
									String[] parts = departureTime.trim().split(" ");
									if (parts != null && parts.length > 0) {
										mfs3.setDepTimeString(parts[parts.length-1]);
									}
									String dateTime = parts[0];
									for (int z = 0; z < parts.length; z++) {
										if (z > 0 && z < parts.length-1) {
											dateTime += " " + parts[z];
										}
										mfs3.setDateString(dateTime);
									}
								} else {
									mfs3.setDepTimeString("");
								}
								if (arrivalTime != null) {
									String arrTimeString = arrivalTime;
									String[] parts = arrTimeString.trim().split(" ");
									if (parts != null && parts.length > 0) {
										mfs3.setArrTimeString(parts[parts.length-1]);
									}
								}
								if (classOfService != null) {
									mfs3.setClassString(classOfService);
								}
								if (ref != null) {
									mfs3.setRefString(ref);
								}
								if (to != null) {
									mfs3.setToString(Utils.toTitleCaseIfAllUpper(to));
								}
								if (from != null) {
									mfs3.setFromString(Utils.toTitleCaseIfAllUpper(from));
								}
								if (latitude != null && longitude != null && VersionSettings.canUseGooglemaps()) {
									mfs3.setButtonType(btixNum, Enums.SegmentButtonType.MAP);
									mfs3.setButtonListener(btixNum, mapListener);
								}
								if (checkInURL != null) {
									boolean gotURL = false;
									// the link may arrive as markup; the URL is then the first quoted part
									if (checkInURL.indexOf("\"") > 0) {
										String[] parts = checkInURL.split("\"");
										if (parts != null && parts.length > 1) {
											checkInURL = parts[1];
											gotURL = true;
										}
									} else {
										gotURL = true;
									}
									if (gotURL) {
										mfs3.setCheckInURL(checkInURL);
										mfs3.setButtonType(btixNum, Enums.SegmentButtonType.CHECKIN);
										mfs3.setButtonListener(btixNum, checkInTrainListener);
									}
								}

								// Unlike flight cards, train cards never get the memo inserted
								// into their tiles.
								tiles = null;
								try {
									tiles = segment.getJSONArray("tiles");
								} catch (JSONException ex) { }
								if (tiles != null) {
									embedTiles(carouselNum, tiles);
								} else {
									embedTiles(carouselNum, null);
								}
							
								
								mfs3.setJson(segment);
								mfs3.setCarouselNum(carouselNum);
								FragmentTransaction ft = fm.beginTransaction();
								ft.add(R.id.scrollInner, mfs3);
								ft.commit();
								
								carouselNum++;
								
							} else if ((type.equals("ferry") || type.equals("cruise")) && VersionSettings.sharedInstance(getApplicationContext()).isNewTrainSeg()) {
								
								ManticFragmentSegmentFerry ferry = new ManticFragmentSegmentFerry();
								
								ferry.setTheme(theme);
								ferry.setSegmentType(type);
								
								if (type.equals("ferry")) {
									ferry.setIconViewImage(getResources().getDrawable(R.drawable.ferry));
								} else if (type.equals("cruise")) {
									ferry.setIconViewImage(getResources().getDrawable(R.drawable.cruise));
								}

								// Ferry and cruise cards use fixed slots: details in 1, guide in
								// 2, and map in 3 when coordinates exist.
								ferry.setButtonType(1, Enums.SegmentButtonType.DETAILS);
								ferry.setButtonListener(1, detailsListener);
								ferry.setWholeListener(detailsListener);
								ferry.setWholeClickType(type);
								ferry.setButtonType(2, Enums.SegmentButtonType.GUIDE);
								ferry.setButtonListener(2, travelGuideListener);
								
								String deptime = Utils.getStringFromJSON(segment, "depDateTime", null);
								String arrtime = Utils.getStringFromJSON(segment, "arrDateTime", null);
								String depTime = Utils.getStringFromJSON(segment, "depTime", null);
								String arrTime = Utils.getStringFromJSON(segment, "arrTime", null);
								
								String origin = Utils.getStringFromJSON(segment, "origin", null);
								String destination = Utils.getStringFromJSON(segment, "destination", null);
								
								JSONArray ferrySubItems = null;
								try { 
									ferrySubItems = segment.getJSONArray("itinerarySubItems");
								} catch (JSONException ex) {}
							
								String company = null;
								String service = null;
								String cabinOrSeatType = null;
								String toCity = null;
								String fromCity = null;
								String reference = null;
								
								Double latitude = null;
								Double longitude = null;
								
								if (ferrySubItems != null) {
									for (int f = 0; f < ferrySubItems.length(); f++) {
										
										JSONObject jo = null;
										try { jo = ferrySubItems.getJSONObject(f); } catch (JSONException ex) {}
									
										if (jo != null) {
											
											String type2 = Utils.getStringFromJSON(jo, "subType_plain", "");
											
											if (type2.equals("latitude")) {
												String sLat = Utils.getStringFromJSON(jo, "value", null);
												if (sLat != null) {
													Double lat = Double.valueOf(sLat);
													if (lat != null && lat.doubleValue() != Double.NaN) {
														ferry.setLatitude(lat);
														latitude = lat;
													}
												}
											} else if (type2.equals("longitude")) {
												String sLong = Utils.getStringFromJSON(jo, "value", null);
												if (sLong != null) {
													Double lon = Double.valueOf(sLong);
													if (lon != null && lon.doubleValue() != Double.NaN) {
														ferry.setLongitude(lon);
														longitude = lon;
													}
												}
											} else if (type2.equals("classOfService")) {
												service = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("reference")) {
												reference = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("toCity")) {
												toCity = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("fromCity")) {
												fromCity = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("company")) {
												company = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("cabinOrSeatType")) {
												cabinOrSeatType = Utils.getStringFromJSON(jo, "value", null);														
											}
											
										}
									}																	
								}
								
								String city = Utils.getStringFromJSON(segment, "guideCity", null);
								if (city != null) {
									ferry.setLocName(city);
								} else if (toCity != null) {
									ferry.setLocName(toCity);
								} else if (fromCity != null) {
									ferry.setLocName(fromCity);
								}

								if (company != null) {
									ferry.setServiceNo(company);
								} else {
									ferry.setServiceNo("");
								}
								if (cabinOrSeatType != null) {
									ferry.setCabinString(cabinOrSeatType);
								} else {
									ferry.setCabinString("");
								}
								if (deptime != null) {
									// The last word is the departure time and the words before it
									// form the date, as on train cards. The explicit "depTime"
									// below, when present, replaces that time.
									String[] parts = deptime.trim().split(" ");
									if (parts != null && parts.length > 0) {
										ferry.setDepTimeString(parts[parts.length-1]);
										String dateTime = parts[0];
										for (int z = 0; z < parts.length; z++) {
											if (z > 0 && z < parts.length-1) {
												dateTime += " " + parts[z];
											}
										}
										ferry.setDateString(dateTime);
									}
								} else {
									ferry.setDepTimeString("");
								}
								if (depTime != null) {
									ferry.setDepTimeString(depTime);
								}
								if (arrtime != null) {
									String arrTimeString = arrtime;
									String[] parts = arrTimeString.trim().split(" ");
									if (parts != null && parts.length > 0) {
										String part = parts[parts.length-1];
										// The last word is taken as the arrival time only if it
										// contains ":" or ".". The explicit "arrTime" below, when
										// present, wins.
										if (part.contains(":") || part.contains(".")) {
											ferry.setArrTimeString(part);
										} else if (parts.length > 2) {
											part = parts[parts.length-1];
											if (part.contains(":") || part.contains(".")) {
												ferry.setArrTimeString(part);
											}
										}
									}
								} else {
									ferry.setArrTimeString("");
								}
								if (arrTime != null) {
									ferry.setArrTimeString(arrTime);
								}
								if (service != null) {
									ferry.setClassString(service);
								}
								if (reference != null) {
									ferry.setRefString(reference);
								}
								if (toCity != null) {
									ferry.setToString(Utils.toTitleCaseIfAllUpper(toCity));
								}
								if (fromCity != null) {
									ferry.setFromString(Utils.toTitleCaseIfAllUpper(fromCity));
								}
								if (destination != null) {
									ferry.setDestinationString(Utils.toTitleCaseIfAllUpper(destination));
								}
								if (origin != null) {
									ferry.setOriginString(Utils.toTitleCaseIfAllUpper(origin));
								}
								if (latitude != null && longitude != null && VersionSettings.canUseGooglemaps()) {
									ferry.setButtonType(3, Enums.SegmentButtonType.MAP);
									ferry.setButtonListener(3, mapListener);
								}
								
								tiles = null;
								try {
									tiles = segment.getJSONArray("tiles");
								} catch (JSONException ex) { }
								if (tiles != null) {
									embedTiles(carouselNum, tiles);
								} else {
									embedTiles(carouselNum, null);
								}									
								
								ferry.setJson(segment);
								ferry.setCarouselNum(carouselNum);
								FragmentTransaction ft = fm.beginTransaction();
								ft.add(R.id.scrollInner, ferry);
								ft.commit();
								
								carouselNum++;
								
							} else if (type.startsWith("TripGap")) {
								
								// Trip-gap cards are built only when the show-trip-gaps setting is
								// above 1. Otherwise these segments add no card and no grid.
								if (VersionSettings.sharedInstance(getApplicationContext()).getShowTripGaps() > 1) {
									
									mfs5 = new ManticFragmentSegmentTripGap();
									
									mfs5.setTheme(theme); 
									mfs5.setTgDrawable(getResources().getDrawable(R.drawable.tripgap_taxi_large));
									
									JSONArray tgTypes = Utils.getArrayFromJSON(segment, "types");
									String ignoreTGs = AppController.sharedInstance().ignoreTGs();
									ArrayList<String> candidates = new ArrayList<>();
									JSONObject tgJSON = null;
									
									if (tgTypes != null) {
										for (int t = 0; t < tgTypes.length(); t++) {
											try {
												String tgType = Utils.getStringFromJSON(tgTypes.getJSONObject(t), "type", null);
												// A type is skipped when it appears anywhere inside
												// the ignore string, because a substring match is
												// used.
												if (tgType != null && ignoreTGs.indexOf(tgType) == -1) {
													candidates.add(tgType);
												}
											} catch (JSONException ex) {}
										}
										
										// pick one of the types that the user hasn't chosen to ignore
										String chosen = null;
										if (candidates.size() > 1) {
											// Among several candidates one is picked at random, so
											// successive builds may show different types; three
											// candidates give an index from 0 to 2.
											int pick = new Random().nextInt(candidates.size());
											try {
												chosen = candidates.get(pick);
											} catch (Exception ex) {
												chosen = null;
											}
										} else if (!candidates.isEmpty()) {
											chosen = candidates.get(0);
										}
										
										if (chosen != null) {
											for (int t = 0; t < tgTypes.length(); t++) {
												try {
													JSONObject jo = tgTypes.getJSONObject(t);
													String tgType = Utils.getStringFromJSON(jo, "type", null);
													// When several entries share the chosen type, the
													// last one wins.
													if (tgType != null && tgType.equals(chosen)) {
														tgJSON = jo;
													}
												} catch (JSONException ex) {}
											}
										}
									}
									
									if (tgJSON != null) {
										String tgType = Utils.getStringFromJSON(tgJSON, "type", "");
										mfs5.setSegmentType(tgType);
										// A random number is appended to the type, so
										// tgCloseListener can find this exact fragment by its tag.
										mfs5.setTagid(tgType + Math.round(Math.random() * 1E08));
										mfs5.setJson(tgJSON);
										// The drawable is looked up by the name "tripgap_"
										// followed by the type and "_large", so each offered type
										// needs a matching drawable.
										mfs5.setTgDrawable(getResources().getDrawable(getResources().getIdentifier("tripgap_" + tgType + "_large", "drawable", getPackageName())));
										
										String buttonString = Utils.getStringFromJSON(tgJSON, "buttonString", null);
										if (buttonString != null) {
											mfs5.setButtonText(buttonString);
											mfs5.setButtonListener(tgBigButtonListener);
										} else {
											mfs5.bigButton.setVisibility(View.GONE);
										}
										mfs5.setWholeListener(tgBigButtonListener);
										mfs5.setCloseListener(tgCloseListener);
										
										tiles = null;
										try {
											tiles = tgJSON.getJSONArray("tiles");
										} catch (JSONException ex) { }
										if (tiles != null) {
											embedTiles(carouselNum, tiles);
										} else {
											embedTiles(carouselNum, null);
										}
										
										mfs5.setCarouselNum(carouselNum);
										FragmentTransaction ft = fm.beginTransaction();
										ft.add(R.id.scrollInner, mfs5, mfs5.getTagid());
										ft.commit();
										
										carouselNum++;
									}
								}
								
							} else {
								
								// Covers every segment type not handled above, including train,
								// ferry and cruise segments when the new train segment setting is
								// off.
								ManticFragmentSegmentItinerary mfs4 = new ManticFragmentSegmentItinerary();
								
								mfs4.setTheme(theme);
								mfs4.setIconTintColor(1);
								mfs4.setSegmentType(type);
								
								String value = Utils.getStringFromJSON(segment, "value", "");
								mfs4.setDetailString(value);
								String cityName = Utils.getStringFromJSON(segment, "cityName", null);
								if (cityName != null) {
									mfs4.setLocName(cityName);
								} else {
									mfs4.setLocName(value);
								}
								mfs4.setMapMarkerTitle(value);
								mfs4.setIconDrawable(Utils.drawableForItineraryType(type, getApplicationContext()));
								mfs4.setDateString(Utils.getStringFromJSON(segment, "dateUni", ""));
								
								int hr = -1;
								try { hr = segment.getInt("hr"); } catch (JSONException ex) {}
								int min = -1;
								try { min = segment.getInt("min"); } catch (JSONException ex) {}
								// hr and min are -1 when absent and are passed to Utils.timeString
								// unchanged.
								mfs4.setTimeString(Utils.timeString(hr, min, true, true, VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM()));
								
								int btixNum = 1;
								// parking that isn't automatic gets no details button
								if (!(type.equals("parking") && !Utils.getBoolFromJSON(segment, "auto", true))) {
									mfs4.setButtonType(btixNum, Enums.SegmentButtonType.DETAILS);
									mfs4.setButtonListener(btixNum, detailsListener);
									mfs4.setWholeListener(detailsListener);
									mfs4.setWholeClickType(type);
									btixNum++;
								}
								mfs4.setButtonType(btixNum, Enums.SegmentButtonType.GUIDE);
								mfs4.setButtonListener(btixNum, travelGuideListener);
								btixNum++;
								
								JSONArray segmentSubItems = null;
								try { segmentSubItems = segment.getJSONArray("itinerarySubItems"); } catch (JSONException ex) {}
								if (segmentSubItems != null) {
									Double latitude = null;
									Double longitude = null;
									for (int m = 0; m < segmentSubItems.length(); m++) {
										JSONObject jo = segmentSubItems.getJSONObject(m);
										if (jo != null) {
											String subType = Utils.getStringFromJSON(jo, "subType_plain", "");
											if (subType.equals("latitude")) {
												String sLat = Utils.getStringFromJSON(jo, "value", null);
												if (sLat != null) {
													Double lat = Double.valueOf(sLat);
													if (lat != null && lat.doubleValue() != Double.NaN) {
														mfs4.setLatitude(lat);
														latitude = lat;
													}
												}
											} else if (subType.equals("longitude")) {
												String sLong = Utils.getStringFromJSON(jo, "value", null);
												if (sLong != null) {
													Double lon = Double.valueOf(sLong);
													if (lon != null && lon.doubleValue() != Double.NaN) {
														mfs4.setLongitude(lon);
														longitude = lon;
													}
												}
											} else if (subType.equals("address")) {
												mfs4.setAddressString(Utils.getStringFromJSON(jo, "value", ""));
											} else if (subType.equals("telephone")) {
												mfs4.setPhoneString(Utils.getStringFromJSON(jo, "value", ""));
											}
										}
									}
									// The map button goes in the next free slot after details and
									// guide.
									if (latitude != null && longitude != null && VersionSettings.canUseGooglemaps()) {
										mfs4.setButtonType(btixNum, Enums.SegmentButtonType.MAP);
										mfs4.setButtonListener(btixNum, mapListener);
									}
								}
								
								tiles = null;
								try {
									tiles = segment.getJSONArray("tiles");
								} catch (JSONException ex) { }
								if (tiles != null) {
									embedTiles(carouselNum, tiles);
								} else {
									embedTiles(carouselNum, null);
								}
								
								mfs4.setJson(segment);
								mfs4.setCarouselNum(carouselNum);
								FragmentTransaction ft = fm.beginTransaction();
								ft.add(R.id.scrollInner, mfs4);
								ft.commit();
								
								carouselNum++;
								
							}
							
						}
						
					}
				
					// One dot per card built, covering the abstract and the segments, and the
					// first dot is lit. This runs only when the trip has segments.
					pageIndicator.setColumnCount(carouselNum, pageListener);		
					pageIndicator.highlightPage(0);
					
				}
				
			} catch (Exception ex) {
				// Any exception ends the build here. Cards already committed stay, but later
				// segments, the page indicator and the alert are skipped.
				Utils.error("ActivityTripSummary", "", ex);
				return;
			}
			
			try{
				// An alert is shown once per id and recorded as shown. A priority of "NONE" is
				// shown like no priority at all, and an alert without an id is never shown.
				JSONObject alert = Utils.getObjectFromJSON(json, "alert");
				if (alert != null) {
					String message = Utils.getStringFromJSON(alert, "message", null);
					if (message != null) {
						long id = Utils.getLongFromJSON(alert, "id", -1);
						String priority = Utils.getStringFromJSON(alert, "priority", null);
						if (priority != null && priority.equalsIgnoreCase("NONE")) {
							priority = null;
						}
						if (id > -1 && !AppController.sharedInstance().hasMessageAlertBeenShown(id, this)) {
							Utils.displayMessage(this, priority, message);
							AppController.sharedInstance().addShownMessageAlert(id, this);
						}
					}
				}
 			} catch (Exception ex) {
				Utils.error("ActivityTripSummary", "", ex);
			}
	        
		}
		
	}	
    
    /**
     * Opens ActivityTimeline. It serves the abstract's timeline button and the whole abstract
     * card.
     */
    View.OnClickListener timelineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityTripSummary.this, ActivityTimeline.class);
			startActivityForResult(intent, 201);
		}    	
    };

    /**
     * Maps a tile's action name, ignoring case, to its click listener. null or an unknown action
     * returns null, and embedTiles then gives the tile no listener.
     */
    public View.OnClickListener getOnClickListenerForAction(String action) {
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

    /**
     * Builds the tile grid for one carousel card. Promos come first, on the current card only,
     * followed by the given items. Each item with some text becomes a single or double tile with
     * its image, tint, style and listener, and the tiles are laid out in a two-column GridLayout.
     * Only grid 0 starts visible. A card with no tiles gets a null entry, so gridLayouts stays
     * indexed like the cards.
     */
    private void embedTiles(int itemNum, JSONArray items) {
        /*
         * Embed the items (tiles) for this tab
         */
        GridLayout gridLayout = null;

        ArrayList<ManticTile> tiles=new ArrayList<ManticTile>();
        JSONArray allItems=new JSONArray();
        // itemNum is a carousel number, so promos go only on the card chosen as currentItem.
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

                    // Weather tiles replace their text: the city name, the maximum temperature in
                    // the preferred scale, and the display description, falling back to the wind
                    // description.
                    if (action!=null && action.equals("WEATHER")) {

                        Enums.Temperature temperatureScale=VersionSettings.sharedInstance( getApplicationContext()).getPreferredTemperatureScale();
                        if (temperatureScale.equals(Enums.Temperature.Celcius)) {
                            int temp=Utils.getIntFromJSON(item,"maxC",-99);
                            if (temp>-99) {
                                pTag2=""+temp+"\u00b0C";
                            }
                        } else {
                            int temp=Utils.getIntFromJSON(item,"maxC",-99);
                            if (temp>-99) {
                                // Integer arithmetic: 21 °C gives 189 / 5 = 37, plus 32, shown as
                                // 69°F. A missing "maxC" stays at the -99 default, and pTag2 is
                                // then left as it was.
                                temp=((temp*9)/5)+32;
                                pTag2=""+temp+"\u00b0F";
                            }
                        }
                        pTag1=Utils.getStringFromJSON(item, "cityName", "");
                        pTag3=Utils.getStringFromJSON(item,"displayDesc","");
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
                    // Without "image", the icon key is picked by screen idiom: "pIcon", "pIcon_2x"
                    // or "pIcon_3x".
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
                    boolean shared=Utils.getBoolFromJSON(item,"imageIsShared",true);

                    // Image names starting with "city_" are always treated as shared.
                    if (resourceId != null && resourceId.indexOf("city_") == 0) shared = true;

                    boolean isFullPath=Utils.getBoolFromJSON(item,"imageIsFullPath",false);
                    boolean isLocalOnly=Utils.getBoolFromJSON(item,"imageIsLocalOnly",true);
                    boolean okToTint=Utils.getBoolFromJSON(item,"okToTintIcon",true);
                    // With the static check-in image setting, every check-in tile uses the same
                    // local image, whatever the item says.
                    if ("CHECK_IN".equals(action) ) {
                        if (VersionSettings.sharedInstance( getApplicationContext()).isUseStaticCheckinImage()) {
                            resourceId="check_in_tile";
                            shared=false;
                            isFullPath=false;
                            isLocalOnly=true;
                        }
                    }
                    // Guide and promo images may be fetched remotely.
                    if ("AGENCY_GUIDE".equals(action) || "TRAVEL_GUIDE".equals(action) || "PROMO".equals(action)) {
                        isLocalOnly=false;
                    }

                    int singleColumn=1;
                    try {
                        singleColumn = item.getInt("size");
                    } catch (JSONException e) {
                        // Item does not have size
                    }
                    // Brand 11 with sub-brand 0 or 1 makes every tile double width.
                    if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() < 2) {
                        singleColumn = 2;
                    }

                    // Items with no title and no pTag text make no tile.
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
                        // Memo tiles always use the memo image. The author sees the edit label in
                        // place of the title.
                        if ("MEMO".equals(action)) {
                            boolean ownMemo=false;
                            if (memoJSON!=null) {
                                long createdById=-1L;
                                try {
                                    createdById=memoJSON.getLong("createdById");
                                } catch (JSONException e) {

                                }
                                ownMemo=(createdById==AppController.sharedInstance().memberId());
                                if (ownMemo) tile.setSingleText(getString(R.string.tile_memo_edit));
                            }
                            resourceId="memo_tile";
                        }
                        if (resourceId != null) {
                            tile.setImageName(resourceId,
                                    shared,
                                    isFullPath,
                                    isLocalOnly
                            );
                            // Guide and promo images are never tinted, nor are check-in images
                            // unless the static image setting is on. Brand 12 outside app-in-app
                            // is never tinted, and weather images are not tinted when the weather
                            // tint equals the ignore colour.
                            if (okToTint && !"AGENCY_GUIDE".equals(action) && !"TRAVEL_GUIDE".equals(action) && !"PROMO".equals(action) && (!"CHECK_IN".equals(action) || VersionSettings.sharedInstance( getApplicationContext()).isUseStaticCheckinImage()) ) {
                                if (VersionConstants.sharedinstance().brand() == 12 && !theme.isAppInApp()) {
                                    tile.setUseTintColor(0);
                                } else {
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

                        View.OnClickListener listener=getOnClickListenerForAction(action);
                        if (listener!=null) {
                            tile.setListener(listener);
                        }

                        tile.applyValues();
                        // Report-location and custom-URL tiles are built but left out when maps
                        // can't be used.
                        if (("REPORT_LOCATION".equals(action) || "CUSTOM_URL".equals(action)) && !VersionSettings.canUseGooglemaps()) {
                            // dont add
                        } else {
                            tiles.add(tile);
                        }
                    }
                }
            }
        }

        if ( gridLayouts == null )
            gridLayouts = new ArrayList<GridLayout>();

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
                // Layout: a double tile starts a new row when the current row has a tile. Sizes 1,
                // 2, 1 place tile one at row 0 column 0, tile two at row 1 spanning both columns,
                // and tile three at row 2 column 0.
                if (tile.getSize()>1 && column > 0) {
                    column=0;
                    row++;
                }
                GridLayout.Spec rowSpec=GridLayout.spec(row);
                GridLayout.Spec colSpec=GridLayout.spec(column,tile.getSize());
                GridLayout.LayoutParams glp=new GridLayout.LayoutParams(rowSpec,colSpec);
                gridLayout.addView(tile, glp);
                if (tile.getSize()>1) {
                    // glpam is the grid's own layout params, so once a double tile is placed the
                    // whole grid gets a right margin of 20.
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

            // ArrayList.add with an index throws when itemNum is greater than the current size.
            // configureElements calls this with card numbers rising from 0.
            gridLayouts.add(itemNum, gridLayout);
            // Only the grid for card 0 starts visible; revealTiles chooses later.
            if (itemNum>0) gridLayouts.get(itemNum).setVisibility(View.GONE);
            verticalScrollInner.addView(gridLayouts.get(itemNum));
        } else {
            // A null entry keeps later grids at the same index as their cards.
            gridLayouts.add(itemNum, null);
        }
    }

    /**
     * Shows the grid at itemNum and hides all others. When that card has no grid, grid 0 is shown
     * instead. An out-of-range itemNum changes nothing.
     */
    private void revealTiles(int itemNum) {
        if (gridLayouts != null && itemNum>=0 && itemNum < gridLayouts.size()){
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

    /**
     * Opens the airport guide for the terminal and direction stored by airportListener. A non-null
     * title is sent as the "msg" extra, which airportHandler uses for its saved-data warning.
     */
    private void goToAirportGuide(String title) {
        /*
         *
         * Go to the Airport Guide page
         */

        Intent intent = new Intent(this, ActivityAirport1.class);
        intent.putExtra("terminalId",selectedTerminalId);
        intent.putExtra("direction", selectedDirection);
        if (title!=null) intent.putExtra("msg", title);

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
            // Only the first menu item's icon is tinted.
            menu.getItem(0).getIcon().setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The refresh action forces the same reload as the ten-minute timer, whether or not that
        // is due.
        if (id == R.id.action_refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a short notice, starts the progress indicator and reloads the trip in the background.
     * tripHandler rebuilds the screen when it succeeds and only ends the progress when it fails.
     */
    private void refresh() {

        Utils.displayQuickMessage( this, "refreshing");
        startProgress("ActivityTripSummary");
        new DataManagerGetTrip( this, tripHandler, getApplicationContext(), ""+tripId).start();

    }

    /**
     * Parses "dd/MM/yyyy HH:mm" text and returns true only while now lies between two hours before
     * and two hours after that time. A 14:00 departure is true from 12:00 to 16:00. After the
     * window it shows the train-gone notice; before it, or when the text doesn't parse, it shows
     * the not-found notice and returns false. The comparisons use absolute milliseconds.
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

    /**
     * Opens ActivityHTML with the item's HTML, map name and type. Coordinates are sent only when
     * both are present and maps can be used.
     */
    private void goToDetails(Double latitude, Double longitude, String mapName, String type, String html) {
		/*
		 * Show the details page for an itinerary item
		 */

        Intent intent = new Intent(this, ActivityHTML.class);
        if (latitude!=null && longitude!=null && VersionSettings.canUseGooglemaps()) {
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
        }
        intent.putExtra("mapName", mapName);
        intent.putExtra("type", type);
        String typeName=AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
        // The first letter is capitalised, so "hotel" becomes "Hotel". A one-letter name is left
        // as it is.
        if (typeName!=null && typeName.length()>1) typeName=Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1);
        intent.putExtra("title", typeName);
        intent.putExtra("html", html);

        startActivityForResult(intent, 201);

    }

    /**
     * Returns the item's "darwinEligible" flag, but turns it off when the departure built from
     * day, zero-based month, year, hour and minute is more than three hours in the past. Example:
     * a 10:00 departure checked at 13:30 differs by 3.5 hours, so it is hidden. If the date
     * doesn't parse, the flag stands.
     */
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
                // The stored month is zero-based, so 0 becomes 1 and is padded to "01" below.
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
                // This calendar is made now, so nowMillis is the current time; the time zone does
                // not affect the millisecond value.
                long nowMillis=departingDate.getTimeInMillis();
                long departMillis=date.getTime();
                long diffMillis=nowMillis-departMillis;
                // 3 × 60 × 60 × 1000 = 10,800,000 ms.
                if (diffMillis>(3L*60L*60L*1000L)) { // 3 hours
                    showDarwin=false;
                }
            }
        }
        return showDarwin;
    }
}
