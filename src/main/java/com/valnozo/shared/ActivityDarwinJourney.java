/*
 * Shows the live calling pattern of one chosen train between two stations, with a status line, a
 * warning banner and controls to plan the return leg or add the service to the current trip.
 * onCreate copies intent extras into the label fields, then insertData queries a GraphQL endpoint:
 * first the departure board at the origin, keeping each service whose scheduled departure equals
 * the "std" extra, then a status query per kept service until one reaches the destination CRS.
 * insertData fills four parallel lists and several label fields, and configureElements reads them,
 * with haveFoundTrain and goodTimeToSearch, to build the adapter and header views, so insertData
 * must run first. Pull-to-refresh resets that state and runs both again, and the add control posts
 * a CreateTrip request whose reply arrives in addHandler.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDarwinJourney extends ManticActivity
{
    /**
     * Used as the log tag in insertData and the add listener.
     */
    private static final String TAG = "ActivityDarwinJourney";
    private LinearLayout mainLayout;
    private ListView lvStations;
    private TextView tvFromStationName;
    private TextView tvToStationName;
    private TextView tvDate;
    private TextView tvUpdated;
    private TextView tvDuration;
    private TextView tvWarning;
    private TextView tvClass;
    private TextView tvRoute;
    private TextView tvType;
    private LinearLayout llWarning;
    private LinearLayout llAddToItinerary;
    private ImageView ivAdd;

    /**
     * The label fields default to "" and are overwritten from intent extras in onCreate.
     * insertData then clears and refills them from service data, and configureElements copies them
     * into the views.
     */
    private String label_toStationName = "";
    private String label_toStationCode = "";
    private String label_fromStationName = "";
    private String label_fromStationCode = "";
    private String label_journeyDate = "";
    private String label_journeyDuration = "";
    private String label_lastUpdated = "";
    private String label_warning = "";
    private String label_class = "";
    private String label_type = "";
    private String label_route = "";
    /**
     * Stays "0" only until onCreate reads the "addToItinerary" extra, which may be null;
     * configureElements shows the add control only for the exact string "1".
     */
    private String addToItinerary = "0";
    /**
     * Platform of the last service whose status was read, "TBC" when the reply has none; read
     * through getPlatform.
     */
    private String platform = "TBC";
    private String APIString;
    /**
     * Values for goodTimeToSearch. The negative ones mean the search time is over three hours
     * away, and the positive ones mean it is within three hours before or after now.
     */
    private static int TOO_EARLY = -1;
    private static int TOO_LATE = -2;
    private static int JUST_BEFORE = 1;
    private static int JUST_AFTER = 2;

    /**
     * Starts at 1, the same value as JUST_BEFORE. When the "dateTime" extra can't be parsed it
     * keeps that value, so the departure board is still queried. On refresh it keeps whatever the
     * previous run set, unless a new parse succeeds.
     */
    int goodTimeToSearch = 1;

    /**
     * This is set once the destination is reached in insertData. A refresh clears it with the lists.
     */
    Boolean haveFoundTrain = false;

    /**
     * Four parallel lists, one entry per station row: name, CRS code, status text and time. Every
     * path in insertData adds to all four together, so the same index refers to one station in
     * each, and the adapter and openDarwinStation rely on that.
     */
    ArrayList<String> stationList = new ArrayList<String>();
    ArrayList<String> stationCRSList = new ArrayList<String>();
    ArrayList<String> statusList = new ArrayList<String>();
    ArrayList<String> arrTimeList = new ArrayList<String>();

    /**
     * Holds the trip JSON fetched by the add listener; it is read there only for the trip name.
     */
    JSONObject json;
    JSONObject resultsObj;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.darwin_journey);
        this.label_type = getIntent().getStringExtra("ticketType");
        this.label_class = getIntent().getStringExtra("trainClass");
        this.label_route = getIntent().getStringExtra("route");
        this.addToItinerary = getIntent().getStringExtra("addToItinerary");
        this.label_journeyDate = getIntent().getStringExtra("dateString");
        this.label_fromStationName = getIntent().getStringExtra("fromStation");
        this.label_toStationName = getIntent().getStringExtra("toStation");

        // insertData runs before setContentView because it only fills fields and lists.
        // configureElements, called after the views are found, needs those values to pick its
        // branch.
        insertData();

        theme = VersionTheme.currentIntroTheme(getApplicationContext());

        setContentView(R.layout.activity_darwin_journey);
        instantiateNavElements();
        findElements();
        // Passing true registers the click and refresh listeners; the refresh listener calls this
        // again with true.
        configureElements(true);

        applyTheme();

        setUpWebView();

    }

    /**
     * Stops any progress indicator still shown, for example one started by openDarwinStation
     * before the station screen opened.
     */
    protected void onStop()
    {
        super.onStop();
        if (progressIndicator != null)
        {
            stopProgress("ActivityDarwinJourney");
        }
    }


    /**
     * Shows a one-shot message left under this screen's key in AppController's temporary JSON
     * store. The entry is removed after it is read, so each message appears only once.
     */
    protected void onRestart()
    {
        super.onRestart();
        JSONObject o = AppController.sharedInstance().getTempJSON("ActivityDarwinJourney");

        if (o != null)
        {
            // A missing "message" key gives null, and then nothing is shown, but the entry is
            // still removed.
            String s = Utils.getStringFromJSON(o, "message", null);
            if (s != null)
            {
                Utils.displayQuickMessage(ActivityDarwinJourney.this, s);
            }

            AppController.sharedInstance().removeTempJSON("ActivityDarwinJourney");
        }
    }

    /**
     * All views are looked up before the base class runs its own lookups. configureElements and
     * the listeners use these fields, so this must be called first.
     */
    protected void findElements()
    {

        mainLayout = findViewById(R.id.mainLayout);
        lvStations = findViewById(R.id.lvStations);
        tvFromStationName = findViewById(R.id.tvFromStationName);
        tvToStationName = findViewById(R.id.tvToStationName);
        tvDate = findViewById(R.id.tvDate);
        tvUpdated = findViewById(R.id.tvUpdated);
        tvDuration = findViewById(R.id.tvDuration);
        tvClass = findViewById(R.id.tvClass);
        tvWarning = findViewById(R.id.tvWarning);
        tvRoute = findViewById(R.id.tvRoute);
        tvType = findViewById(R.id.tvType);
        llWarning = findViewById(R.id.llWarning);
        llAddToItinerary = findViewById(R.id.llAddToItinerary);
        ivAdd = findViewById(R.id.ivAdd);

        super.findElements();
    }

    /**
     * Builds the list and header from the state insertData left. A found train shows the full
     * calling pattern and its real warning, if any. Otherwise the adapter is built with the extra
     * flag, the "updated" line is hidden and the warning text is chosen from goodTimeToSearch.
     */
    protected void configureElements(boolean firstTime)
    {
        super.configureElements(firstTime);


        if (haveFoundTrain)
        {

            ManticAdapterDarwinJourney adapter = new ManticAdapterDarwinJourney(this.getApplicationContext(), stationList, statusList, arrTimeList, stationCRSList, this);

            lvStations.setAdapter(adapter);

            tvUpdated.setText(getString(R.string.label_updated) + " " + label_lastUpdated);

            // A warning is hidden when it is null, empty, or the literal text "null", which a JSON
            // reply can carry for a missing reason.
            if (label_warning == null || label_warning.length() == 0 || label_warning.equals("null"))
            {
                llWarning.setVisibility(View.GONE);
            } else
            {
                tvWarning.setText(label_warning);

                tvWarning.setTextColor(getResources().getColor(R.color.textColorForStatusBad));

                llWarning.setVisibility(View.VISIBLE);
            }

        } else
        {

            ManticAdapterDarwinJourney adapter = new ManticAdapterDarwinJourney(this.getApplicationContext(), stationList, statusList, arrTimeList, stationCRSList, this, true);

            lvStations.setAdapter(adapter);

            tvUpdated.setVisibility(View.GONE);

            // TOO_EARLY and JUST_BEFORE both mean the train may not be on the board yet, so the
            // user is asked to try again. The two "after" values mean it has probably left. Any
            // other value falls through to the plain not-found text.
            if (goodTimeToSearch == TOO_EARLY || goodTimeToSearch == JUST_BEFORE)
            {
                label_warning = getString(R.string.darwin_warning_train_not_found_try_again);
            } else if (goodTimeToSearch == TOO_LATE || goodTimeToSearch == JUST_AFTER)
            {
                label_warning = getString(R.string.darwin_warning_train_gone);
            } else
            {
                label_warning = getString(R.string.darwin_warning_train_not_found);
            }

            if (label_warning == null || label_warning.length() == 0 || label_warning.equals("null"))
            {
                llWarning.setVisibility(View.GONE);
            } else
            {
                tvWarning.setText(label_warning);

                tvWarning.setTextColor(getResources().getColor(R.color.textColorForStatusBad));

                llWarning.setVisibility(View.VISIBLE);
            }

        }

        // The origin is followed by the lower-cased "To" string, so together with the next view
        // the header reads as "<origin> to <destination>".
        tvFromStationName.setText(label_fromStationName + " " + getString(R.string.label_To).toLowerCase());
        tvToStationName.setText(label_toStationName);
        tvDate.setText(label_journeyDate);
        tvDuration.setText(label_journeyDuration);
        tvToStationName.setText(label_toStationName);

        // Only null gives "(not specified)". An empty extra is shown as an empty line.
        if (label_route == null)
        {
            tvRoute.setText("(not specified)");
        } else
        {
            tvRoute.setText(label_route);
        }

        if (label_type == null)
        {
            tvType.setText("(not specified)");
        } else
        {
            tvType.setText(label_type);
        }


        if (label_class == null)
        {
            tvClass.setText("(not specified)");
        } else
        {
            tvClass.setText(label_class);
        }

        // The add control is hidden first, so it is visible only when the check below passes.
        llAddToItinerary.setVisibility(View.GONE);

        // Only the exact string "1" (a chosen return service) shows the add control. Otherwise
        // the screen offers to plan a return train.
        if (addToItinerary != null && addToItinerary.equals("1"))
        {
            llAddToItinerary.setVisibility(View.VISIBLE);
            ivAdd.setOnClickListener(ivAddListener);
            llAddToItinerary.setOnClickListener(ivAddListener);
        } else
        {
            // The plan-return button is made visible here on every call without the add option.
            // Its listener swaps origin and destination.
            View planReturn = findViewById(R.id.btnPlanReturn);
            planReturn.setVisibility(View.VISIBLE);
            planReturn.setOnClickListener(buttonListener);
        }


        // Lookup the swipe container view
        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
        // Setup refresh listener which triggers new data loading
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // haveFoundTrain must be reset, because insertData skips every status query while
                // it is true. The lists are cleared because the fallback path in insertData
                // appends rows without clearing, and without this each refresh would duplicate
                // them.
                haveFoundTrain = false;
                stationList.clear();
                stationCRSList.clear();
                statusList.clear();
                arrTimeList.clear();
                insertData();
                configureElements(true);
                // Hides the refresh spinner once the synchronous reload and rebind have finished.
                pullToRefresh.setRefreshing(false);
            }
        });


    }

    private void applyTheme()
    {

        // Only these brand and sub-brand combinations get a white background. All other builds
        // keep the layout's own background.
        if ((VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 1)
                || (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4)
                || (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() < 2)
                || (VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 0)
        )
        {
            mainLayout.setBackgroundColor(Color.WHITE);
        }

    }

    /**
     * Rebuilds the four lists and the labels from live data, using the "fromCRS", "toCRS", "std",
     * "sta" and "dateTime" extras. Whatever happens, it leaves at least two rows: when no service
     * row was added, the intent's stations and scheduled times are used.
     */
    private void insertData()
    {

        String fromCRS;
        String toCRS;
        String sTD;
        String sTA;
        String journeyDate;

        fromCRS = getIntent().getStringExtra("fromCRS");
        toCRS = getIntent().getStringExtra("toCRS");
        sTD = getIntent().getStringExtra("std");
        sTA = getIntent().getStringExtra("sta");
        journeyDate = getIntent().getStringExtra("dateTime");

        // The "dateTime" extra must look like "dd/MM/yyyy HH:mm". A null or malformed value is
        // swallowed, and goodTimeToSearch keeps its current value.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Date darwinSearchDate = null;
        try
        {
            darwinSearchDate = sdf.parse(journeyDate);
        } catch (Exception e)
        {
        }


        if (darwinSearchDate != null)
        {
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/London"));
            // The window is 3 * 60 * 60 * 1000 = 10,800,000 ms either side of now. For example,
            // with the search time at 14:00, at 15:30 the difference is +5,400,000, which is
            // positive and inside the window, giving JUST_AFTER. At 10:00 it is -14,400,000, below
            // -10,800,000, giving TOO_EARLY. getTimeInMillis is the current instant whatever the
            // calendar's zone.
            if ((cal.getTimeInMillis() - darwinSearchDate.getTime()) > (3 * 60 * 60 * 1000))
            {
                goodTimeToSearch = TOO_LATE;
            } else if (cal.getTimeInMillis() - darwinSearchDate.getTime() < (3 * 60 * 60 * 1000 * -1))
            {
                goodTimeToSearch = TOO_EARLY;
            } else if (cal.getTimeInMillis() - darwinSearchDate.getTime() > 0)
            {
                goodTimeToSearch = JUST_AFTER;
            } else
            {
                goodTimeToSearch = JUST_BEFORE;
            }
        }


        JSONObject trainBoardDataJSON = null;


        // The board is fetched only inside the three-hour window. Outside it, trainBoardDataJSON
        // stays null, no service is found and the fallback rows are shown.
        if (goodTimeToSearch == JUST_AFTER || goodTimeToSearch == JUST_BEFORE)
        {

            // The GraphQL query goes in the URL, with %22 as the URL-encoded double quote around
            // the origin CRS. Each service on the board returns its destination, platform, delay
            // reason and scheduled and estimated departures.
            String url = VersionConstants.sharedinstance().getGraphQLURL() + "?query={getDepartureBoard(crs:%22"
                    + fromCRS + "%22) {"
                    + "generatedAt,"
                    + "crs,"
                    + "locationName,"
                    + "trainServices {"
                    + "destination {locationName,crs,"
                    + "}delayReason,platform,std,etd"
                    + "}}}";

            // A null result skips parsing below and leads to the fallback rows.
            trainBoardDataJSON = Utils.getJSONFromUrl(url);
        }

        String serviceDestinationName = "";
        String serviceDestinationCRS = "";
        ArrayList<String> serviceDestinationCRSList = new ArrayList<String>();
        ArrayList<String> serviceSTDList = new ArrayList<String>();

        if (trainBoardDataJSON != null)
        {
            Log.i(TAG, trainBoardDataJSON.toString());

            try
            {
                JSONObject dataJSON = new JSONObject();
                // Any missing key or wrong type throws JSONException, which shows a toast.
                // Services collected before the failure stay in the candidate lists and are still
                // queried.
                dataJSON = trainBoardDataJSON.getJSONObject("data");

                JSONObject getDepartureBoardJSON = new JSONObject();
                JSONArray trainServicesJSONArray = new JSONArray();

                getDepartureBoardJSON = dataJSON.getJSONObject("getDepartureBoard");

                trainServicesJSONArray = getDepartureBoardJSON.getJSONArray("trainServices");

                for (int i = 0; i < trainServicesJSONArray.length(); ++i)
                {

                    JSONObject trainServiceJSON = trainServicesJSONArray.getJSONObject(i);

                    // Services are matched by exact string equality of the scheduled departure,
                    // for example "14:05". Several services can match, such as two trains leaving
                    // at the same time for different destinations, and each becomes a candidate.
                    if (trainServiceJSON.getString("std").equals(sTD))
                    {

                        JSONArray destinationJSONArray = trainServiceJSON.getJSONArray("destination");
                        // Only the first destination entry of a service is used. The name and CRS
                        // variables keep the values of the last matching service, while the two
                        // lists keep one entry per match in board order.
                        JSONObject destinationObject = destinationJSONArray.getJSONObject(0);
                        serviceDestinationName = destinationObject.getString("locationName");
                        serviceDestinationCRS = destinationObject.getString("crs");
                        serviceDestinationCRSList.add(destinationObject.getString("crs"));
                        serviceSTDList.add(trainServiceJSON.getString("std"));

                    }
                }

            } catch (JSONException e)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.darwin_error_loading_darwin_api), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        if (serviceDestinationCRSList.size() > 0)
        {
            for (int i = 0; i < serviceDestinationCRSList.size(); i++)
            {

                // Once a candidate reaches the destination, later candidates are skipped. A
                // candidate that doesn't reach it is discarded when the next one clears the lists
                // and labels, but the last candidate's rows stay even when it never reaches the
                // destination.
                if (!haveFoundTrain)
                {
                    stationList.clear();
                    stationCRSList.clear();
                    statusList.clear();
                    arrTimeList.clear();

                    label_toStationName = "";
                    label_toStationCode = "";
                    label_fromStationName = "";
                    label_fromStationCode = "";
                    label_journeyDuration = "";
                    label_lastUpdated = "";
                    label_warning = "";


                    // Asks for the status of the candidate from the origin to its own destination
                    // at its scheduled departure. The reply includes the origin's service details
                    // and the calling points after it.
                    String url = VersionConstants.sharedinstance().getGraphQLURL() + "?query={"
                            + "getTrainStatusFromCRSCodes(fromCrs:%22" + fromCRS + "%22 "
                            + ", toCrs: %22" + serviceDestinationCRSList.get(i) + "%22, std: %22" + serviceSTDList.get(i) + "%22) {serviceID,std,etd,destination {locationName}"
                            + "serviceDetails"
                            + "{"
                            + "generatedAt,crs,locationName,serviceType,operator,"
                            + "platform,isCancelled,cancelReason,delayReason,adhocAlerts {AdhocAlertTextType},"
                            + "subsequentCallingPoints {locationName,crs,st,et,at,isCancelled,length,detachFront,}"
                            + "}}}";


                    // Each candidate starts the progress indicator. The single stopProgress at the
                    // end of this method, or the one in the catch below, closes it.
                    startProgress("ActivityDarwinJourney");

                    JSONObject json = Utils.getJSONFromUrl(url);

                    try
                    {

                        // The "updated" time is taken when the reply is read, formatted with the
                        // device's default date-time style.
                        label_lastUpdated = DateFormat.getDateTimeInstance().format(new Date());

                        JSONObject dataJSON = Utils.getObjectFromJSON(json, "data");

                        if (dataJSON != null)
                        {
                            JSONObject getTrainStatusFromCRSCodes = Utils.getObjectFromJSON(dataJSON, "getTrainStatusFromCRSCodes");
                            JSONObject serviceDetailsJSON = Utils.getObjectFromJSON(getTrainStatusFromCRSCodes, "serviceDetails");
                            String etd = "";
                            String arrivalTime = "";

                            // Without both objects, no row is added for this candidate. If no
                            // candidate adds rows, the fallback rows are used.
                            if (getTrainStatusFromCRSCodes != null && serviceDetailsJSON != null)
                            {
                                Boolean keepGoing = true;

                                boolean foundDest = false;

                                JSONArray subsequentCallsJSONArray = new JSONArray();

                                try
                                {
                                    subsequentCallsJSONArray = serviceDetailsJSON.getJSONArray("subsequentCallingPoints");
                                } catch (JSONException e)
                                {
                                    // A missing calling-points array sends this candidate to the
                                    // else branch below, which counts it as found.
                                    keepGoing = false;
                                }

                                // The first row is always the origin as named in serviceDetails,
                                // timed with the service's scheduled departure, which later
                                // becomes the start time for the duration.
                                label_fromStationName = Utils.getStringFromJSON(serviceDetailsJSON, "locationName","");
                                String serviceSTD = Utils.getStringFromJSON(getTrainStatusFromCRSCodes, "std","");
                                stationList.add(label_fromStationName);
                                arrTimeList.add(serviceSTD);
                                String atCRS = Utils.getStringFromJSON(serviceDetailsJSON, "crs", "");
                                stationCRSList.add(atCRS);
                                String delayReason = Utils.getStringFromJSON(serviceDetailsJSON, "delayReason",null);
                                if (delayReason != null)
                                {
                                    label_warning = delayReason;
                                }

                                // A cancel reason is read after the delay reason, so when both are
                                // present the cancellation is the warning shown.
                                String cancelReason = Utils.getStringFromJSON(serviceDetailsJSON, "cancelReason",null);
                                if (cancelReason != null)
                                {
                                    label_warning = cancelReason;
                                }

                                platform = Utils.getStringFromJSON(serviceDetailsJSON, "platform", "TBC");

                                etd = Utils.getStringFromJSON(getTrainStatusFromCRSCodes, "etd","");

                                // Any estimate containing "on time", in any case, becomes "On
                                // time". Other values are shown after a prefix, for example
                                // "14:07" becomes "ETA :14:07".
                                if (etd.toLowerCase().contains("on time"))
                                {
                                    statusList.add("On time");
                                } else
                                {
                                    statusList.add("ETA :" + etd);
                                }

                                if (keepGoing)
                                {
                                    // Calling points are walked in order, and each adds one row to
                                    // all four lists. label_toStationName tracks the last added
                                    // station, so it ends as the destination once that is reached.
                                    // arrivalTime ends as the last row's estimate, or its
                                    // scheduled time when it runs on time.
                                    for (int ii = 0; ii < subsequentCallsJSONArray.length(); ++ii)
                                    {
                                        // calling points after the destination are skipped
                                        if (foundDest)
                                        {
                                            continue;
                                        }

                                        try
                                        {
                                            JSONObject subsequentCallJSON = subsequentCallsJSONArray.getJSONObject(ii);
                                            String atName = Utils.getStringFromJSON(subsequentCallJSON, "locationName","");
                                            stationList.add(atName);
                                            String aTEtd = Utils.getStringFromJSON(subsequentCallJSON, "st","");
                                            arrivalTime = aTEtd;
                                            arrTimeList.add(aTEtd);
                                            atCRS = Utils.getStringFromJSON(subsequentCallJSON, "crs","");
                                            stationCRSList.add(atCRS);
                                            label_toStationName = atName;
                                            etd = Utils.getStringFromJSON(subsequentCallJSON, "et","");

                                            if (etd.toLowerCase().contains("on time"))
                                            {
                                                statusList.add("On time");
                                            } else
                                            {
                                                statusList.add("ETA :" + etd);
                                                arrivalTime = etd;
                                            }

                                            // Matching the destination by CRS sets both flags.
                                            // foundDest stops further rows for this candidate, and
                                            // haveFoundTrain stops further candidates.
                                            if (toCRS.equals(atCRS))
                                            {
                                                foundDest = true;
                                                haveFoundTrain = true;
                                            }

                                        } catch (JSONException e)
                                        {
                                            // A calling point that can't be read is logged and
                                            // skipped, and the loop goes on to the next one.
                                            Utils.error(TAG, e.getMessage());
                                        }
                                    }


                                } else
                                {
                                    // Without calling points, a second row is built from the
                                    // board's destination name and CRS, with empty time and
                                    // status, and the service counts as found.
                                    stationList.add(serviceDestinationName);
                                    arrTimeList.add("");
                                    stationCRSList.add(serviceDestinationCRS);
                                    label_toStationName = serviceDestinationName;
                                    statusList.add("");

                                    foundDest = true;
                                    haveFoundTrain = true;
                                }

                                // Uses calcJourneyLength from the service's departure to
                                // arrivalTime. When no calling point was read, arrivalTime is ""
                                // and the duration reads "n/a".
                                label_journeyDuration = getString(R.string.darwin_label_duration) + ": " + calcJourneyLength(serviceSTD, arrivalTime);

                            }
                        }

                    } catch (Exception e)
                    {
                        // Any other failure in this candidate leaves a not-found message under the
                        // "ActivityTripSummary" temporary key, stops progress and finishes this
                        // screen.
                        Utils.error(TAG, e.getMessage());
                        try
                        {
                            JSONObject o = new JSONObject();
                            o.put("message", getString(R.string.darwin_warning_train_not_found));
                            AppController.sharedInstance().setTempJSON("ActivityTripSummary", o);
                        } catch (JSONException e1)
                        {
                        }

                        ActivityDarwinJourney.this.stopProgress("ActivityDarwinJourney");
                        finish();
                    }

                }
            }
        }

        if (stationList.isEmpty())
        {
            // When no service matched, or no service's status could be read, the screen falls back
            // to the stations and scheduled times passed in the intent, two rows only.
            if ("".equals(label_fromStationName))
            {
                label_fromStationName = getIntent().getStringExtra("fromStation");
            }
            if ("".equals(label_toStationName))
            {
                label_toStationName = getIntent().getStringExtra("toStation");
            }
            // Names already in mixed case pass through Utils.toTitleCaseIfAllUpper as they are;
            // only all-capital names are changed.
            label_fromStationName = Utils.toTitleCaseIfAllUpper((label_fromStationName));
            label_toStationName = Utils.toTitleCaseIfAllUpper((label_toStationName));
            stationList.add(label_fromStationName);
            stationList.add(label_toStationName);
            statusList.add("");
            statusList.add("");
            // The fallback rows use the intent's scheduled departure and arrival, with empty
            // status text.
            arrTimeList.add(sTD);
            arrTimeList.add(sTA);
            stationCRSList.add(fromCRS);
            stationCRSList.add(toCRS);
        }

        // Closes the indicator started for any status query. When none was started, the call is
        // still made, so a stopProgress for this key must be harmless without a start.
        ActivityDarwinJourney.this.stopProgress("ActivityDarwinJourney");
    }


    /**
     * Opens the station information screen for a row, passing that row's CRS code. index must be a
     * valid position in the lists, since it indexes stationCRSList directly. Progress is shown
     * until onStop runs.
     */
    public void openDarwinStation(int index)
    {
        Integer i;
        i = Integer.valueOf(index);
        startProgress("ActivityDarwinJourney");
        Intent inf = new Intent(ActivityDarwinJourney.this, ActivityDarwinStationInfo.class);
        inf.putExtra("CRS", stationCRSList.get(index));
        ActivityDarwinJourney.this.startActivityForResult(inf, 201);
    }

    /**
     * Turns a "year-month-day" string into words. For the parts year, "03" and "22" it gives "22nd
     * March " followed by the year part. An empty string is returned unchanged, and a non-numeric
     * day or month returns "Dur: n/a".
     */
    private String getJourneyDate(String journeyDate)
    {
        String jd = journeyDate;

        if (!journeyDate.equals(""))
        {
            jd = "Dur: n/a";

            String[] splits = journeyDate.split("-");

            try
            {
                Integer dd = Integer.parseInt(splits[2]);
                Integer mm = Integer.parseInt(splits[1]);
                String suffix = "th";

                // Days 1, 21 and 31 take "st", 2 and 22 take "nd", 3 and 23 take "rd", and every
                // other day, including 11, 12 and 13, keeps "th".
                if (dd == 1 || dd == 21 || dd == 31)
                {
                    suffix = "st";
                } else
                {
                    if (dd == 2 || dd == 22)
                    {
                        suffix = "nd";
                    } else
                    {
                        if (dd == 3 || dd == 23)
                        {
                            suffix = "rd";
                        }
                    }
                }
                String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

                jd = splits[2] + suffix + " " + months[mm - 1] + " " + splits[0];
            } catch (NumberFormatException nFE)
            {
                // Do nothing
            }
        }

        return jd;
    }

    /**
     * Works out hours and minutes between two "HH:mm" times on a 24-hour clock, so the result is
     * always between 0h 0m and 23h 59m. Either time empty or non-numeric gives "n/a".
     */
    private String calcJourneyLength(String fromTime, String toTime)
    {
        String duration = "n/a";

        if (!toTime.equals("") && !fromTime.equals(""))
        {
            String[] from = fromTime.split(":");
            String[] to = toTime.split(":");

            try
            {
                Integer fromHH = Integer.parseInt(from[0]);
                Integer fromMM = Integer.parseInt(from[1]);
                Integer toHH = Integer.parseInt(to[0]);
                Integer toMM = Integer.parseInt(to[1]);

                Integer hh = toHH - fromHH;
                Integer mm = toMM - fromMM;

                // Borrowing an hour when the minutes go negative, and then wrapping a negative
                // hour count by 24, handles trains that run past midnight. For example, "23:50" to
                // "00:15" gives hh -23 and mm -35, then -24 and 25, then 0, so "0h 25m". "10:45"
                // to "12:10" gives "1h 25m".
                if (mm < 0)
                {
                    --hh;
                    mm += 60;
                }

                if (hh < 0)
                {
                    hh += 24;
                }

                duration = hh.toString() + "h " + mm.toString() + "m";
            } catch (NumberFormatException nFE)
            {
                // Do nothing
            }
        }

        return duration;
    }

    /**
     * Returns the platform of the last service read by insertData, or "TBC".
     */
    public String getPlatform()
    {
        return this.platform;
    }

    /**
     * Opens the return-time screen with origin and destination swapped. The CRS codes come from
     * the intent, while the names come from the labels, which insertData may have replaced with
     * names from the live reply.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(ActivityDarwinJourney.this, ActivityDarwinSetReturnTime.class);
            intent.putExtra("fromCRS", getIntent().getStringExtra("toCRS"));
            intent.putExtra("toCRS", getIntent().getStringExtra("fromCRS"));
            intent.putExtra("fromStation", label_toStationName);
            intent.putExtra("toStation", label_fromStationName);
            startActivityForResult(intent, 201);
        }
    };

    private View.OnClickListener ivAddListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The current trip id comes from AppController. Its stored JSON supplies the trip
            // name, and "" is used when the name is missing.
            Long aTripID = AppController.sharedInstance().tripID();

            json = AppController.sharedInstance().tripJSON(aTripID, false);

            String tripName = Utils.getStringFromJSON(json, "userTripName", "");

            // This builds {tripId, tripName, items:[item]} for the current trip and posts it as
            // CreateTrip. A JSON failure is logged and shown as the API loading error.
            JSONObject wrapperObject = new JSONObject();
            JSONArray tripItems = new JSONArray();

            try
            {

                wrapperObject.put("tripId", aTripID.toString());
                wrapperObject.put("tripName", tripName);


                // The service runs today: its first and last rows give the times.
                String day = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer() + "_").format(new Date());
                JSONObject tripItem = new JSONObject();
                // The name joins the origin header, which already ends in " to", with the
                // destination, so it reads "<origin> to <destination>". The reference comes from
                // the "ticketNumber" extra.
                tripItem.put("name", tvFromStationName.getText() + " " + label_toStationName);
                tripItem.put("reference", getIntent().getStringExtra("ticketNumber"));
                tripItem.put("to", label_toStationName);
                tripItem.put("from", label_fromStationName);
                tripItem.put("details", label_journeyDuration);
                tripItem.put("startDateServer", day + arrTimeList.get(0));
                tripItem.put("endDateServer", day + arrTimeList.get(arrTimeList.size() - 1));
                tripItem.put("type", "trainEvolvi");
                tripItems.put(tripItem);
                wrapperObject.put("items", tripItems);
                startProgress("ActivityDarwinJourney");
                // DataManagerPost is started as a separate thread, and its result reaches
                // addHandler, which stops the progress started just above.
                new DataManagerPost(wrapperObject, Enums.JSONAction.CreateTrip.rawValue(), addHandler).start();
            } catch (JSONException e)
            {
                Utils.error(TAG, e.getMessage(), e);
                Utils.displayErrorMessage(ActivityDarwinJourney.this, AppStrings.getStringResourceByName("darwin_error_loading_darwin_api", getApplicationContext()));
            }

        }
    };

    /**
     * Handles the CreateTrip reply. what == 1 means success: the trip's last-updated value is
     * cleared through AppController and the server's "message" is shown. Any other value shows the
     * can't-connect message.
     */
    private final Handler addHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            stopProgress("ActivityDarwinJourney");
            if (msg.what == 1)
            {
                AppController.sharedInstance().nullTripLastUpdated(AppController.sharedInstance().tripID(), ActivityDarwinJourney.this);
                Utils.displayMessage(ActivityDarwinJourney.this, getString(R.string.alert_title_Success), msg.getData().getString("message"));
            } else
            {
                Utils.displayCantConnectMessage(ActivityDarwinJourney.this);
            }
        }
    };

    private void setUpWebView()
    {
    }


}
