/*
 * Shows a home screen of four buttons whose titles and actions come from the quadrats JSON array
 * held by AppController, index 0 to 3 matching button0 to button3. A click resolves the action for
 * its index, and commitAction opens the trip list, the agency guide, an external URL, a web page,
 * or hands anything else to navigateTo. The agency guide is downloaded through
 * DataManagerLoadAgencyGuide and agencyGuideHandler when it is not cached. onCreate also requests
 * a Firebase instance token when needed and marks the app as not in a trip, which onRestart
 * repeats. A clicked button takes the pressed text colour until onRestart restores the normal one.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFourSquares extends ManticActivity {

    private static String TAG = "ActivityFourSquares";

    private Button button0, button1, button2, button3;
    private Bundle passedBundle;
    /**
     * Read once in onCreate; if the array has fewer than four entries, the extra buttons get an
     * empty title and an empty action.
     */
    private JSONArray quadrats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.title_Welcome);
        setContentView(R.layout.activity_foursquares);
        quadrats = AppController.sharedInstance().quadrats();
        theme = VersionTheme.currentIntroTheme(getApplicationContext());
        instantiateNavElements();
        findElements();
        // The menu is hidden only for brand 6 with sub-brand 2.
        configureElements((VersionConstants.sharedinstance().brand() != 6 || VersionConstants.sharedinstance().subBrand() != 2));
        // An extra "msg" of 402 shows the saved-data connection alert; a missing extra reads as -1
        // and shows nothing.
        if (getIntent().getIntExtra("msg", -1) == 402) {
            Utils.displayCantConnectSavedDataMessage(this);
        }

        String firstUse = Utils.getStringPreference("ST_FIRST_USE1", this);
        String registrationId = AppController.sharedInstance().getMC2dmKey();
        // The token is requested when the first-use preference was never written or no key is
        // stored, so a lost key triggers a new request even after first use.
        if (firstUse == null || registrationId == null) {

            boolean checkPlayServices = Utils.checkPlayServices(this);
            if (checkPlayServices) {
                // The success listener is tied to this activity, so it is dropped when the
                // activity stops; on success the token is stored and the flag is turned on.
                FirebaseInstanceId.getInstance()
                        .getInstanceId()
                        .addOnSuccessListener(this,
                                next -> {
                                    String token = next.getToken();
                                    AppController.sharedInstance().setMC2dmKey(token);
                                    AppController.sharedInstance().setC2DMOn(true);
                                });
            }

            // Written immediately rather than on token arrival, and also when Play services are
            // unavailable.
            Utils.setStringPreference("ST_FIRST_USE1", this, "true");
        }

        AppController.sharedInstance().setInTrip(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressIndicator != null) {
            stopProgress(TAG);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning here from any opened screen clears the in-trip state again and undoes the
        // pressed text colour left by the last click.
        AppController.sharedInstance().setInTrip(false);
        instantiateNavElements();
        button0.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
        button1.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
        button2.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
        button3.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
    }

    @Override
    protected void findElements() {

        button0 = (Button) findViewById(R.id.button0);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        button3 = (Button) findViewById(R.id.button3);

        super.findElements();

    }

    @Override
    protected void configureElements(boolean hasMenu) {

        super.configureElements(hasMenu);

        // Each button takes half the screen in dp minus 30; for example a 360 x 640 dp screen
        // gives 150 x 290.
        float width = (Measurements.sharedInstance(this.getApplicationContext()).getScreenWidthDP() / 2.0f) - 30;
        float height = (Measurements.sharedInstance(this.getApplicationContext()).getScreenHeightDP() / 2.0f) - 30;

        button0.setClickable(true);
        // Each button gets its own ButtonHandler, but all delegate to handleButtonClick, which
        // tells them apart by view.
        button0.setOnClickListener(new ButtonHandler());
        button0.setWidth((int) width);
        button0.setHeight((int) height);
        button1.setClickable(true);
        button1.setOnClickListener(new ButtonHandler());
        button1.setWidth((int) width);
        button1.setHeight((int) height);
        button2.setClickable(true);
        button2.setOnClickListener(new ButtonHandler());
        button2.setWidth((int) width);
        button2.setHeight((int) height);
        button3.setClickable(true);
        button3.setOnClickListener(new ButtonHandler());
        button3.setWidth((int) width);
        button3.setHeight((int) height);

        // Brand 9 with sub-brand 0 or 1 shows the titles in upper case.
        if (VersionConstants.sharedinstance().brand() == 9 && VersionConstants.sharedinstance().subBrand() == 0 ||
        VersionConstants.sharedinstance().brand() == 9 && VersionConstants.sharedinstance().subBrand() == 1 ) {
            button0.setText(getTitleFromQuadrat(0).toUpperCase());
            button1.setText(getTitleFromQuadrat(1).toUpperCase());
            button2.setText(getTitleFromQuadrat(2).toUpperCase());
            button3.setText(getTitleFromQuadrat(3).toUpperCase());
        } else {
            button0.setText(getTitleFromQuadrat(0));
            button1.setText(getTitleFromQuadrat(1));
            button2.setText(getTitleFromQuadrat(2));
            button3.setText(getTitleFromQuadrat(3));
        }

        // Only app-in-app themes replace the backgrounds, and one StateListDrawable instance is
        // shared by all four buttons.
        if (theme.isAppInApp()) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_enabled},
                    new ColorDrawable(theme.getBackgroundColorForButtonTranslucent()));
            states.addState(new int[] {android.R.attr.state_pressed},
                    new ColorDrawable(theme.getBackgroundColorForButtonPressedTranslucent()));
            button0.setBackground(states);
            button1.setBackground(states);
            button2.setBackground(states);
            button3.setBackground(states);
        }


    }

    private String getTitleFromQuadrat(int idx) {
        // Stays "" when the index is out of range or the entry lacks "title" or "action"; the
        // JSONException is logged.
        String title = "";
        try {
            if (quadrats.length() > idx) {
                JSONObject quad = quadrats.getJSONObject(idx);
                String t = quad.getString("title");
                String action = quad.getString("action");
                // A LAST_TRIP entry with no last viewed trip (-1) shows the terms title.
                // getActionFromQuadrat makes the matching swap to "TERMS", so the label and the
                // action stay consistent.
                if (action.equals("LAST_TRIP") && AppController.sharedInstance().getLastViewedTripId() == -1) {
                    t = getString(R.string.title_Terms);
                }
                title = t;
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
        }
        return title;
    }

    private String getActionFromQuadrat(int idx) {
        // Mirrors getTitleFromQuadrat: "" for a missing index or key, and "TERMS" in place of
        // LAST_TRIP when there is no last viewed trip.
        String action = "";
        try {
            if (quadrats.length() > idx) {
                JSONObject quad = quadrats.getJSONObject(idx);
                String a = quad.getString("action");
                if (a.equals("LAST_TRIP") && AppController.sharedInstance().getLastViewedTripId() == -1) {
                    a = "TERMS";
                }
                action = a;
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
        }
        return action;
    }


    private class ButtonHandler implements View.OnClickListener {
        public void onClick(View view) {
            handleButtonClick(view);
        }
    }

    private void handleButtonClick(View view) {
        // The action is dispatched before the text colour changes; the colour persists until
        // onRestart.
        if (view.equals(button0)) {
            commitAction(0, getActionFromQuadrat(0));
            button0.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
        } else if (view.equals(button1)) {
            commitAction(1, getActionFromQuadrat(1));
            button1.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
        } else if (view.equals(button2)) {
            commitAction(2, getActionFromQuadrat(2));
            button2.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
        } else if (view.equals(button3)) {
            commitAction(3, getActionFromQuadrat(3));
            button3.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
        }
    }

    private void commitAction(int idx, String action) {

        // Stays null when the index is out of range or parsing failed; only the CustomUrl and Url
        // branches read it, inside try blocks.
        JSONObject quad = null;
        if (quadrats.length() > idx) {
            try {
                quad = quadrats.getJSONObject(idx);
            } catch (JSONException e) {
                Utils.error(TAG, "", e);
            }
        }

        // Actions are matched against Enums.Page raw values; the version flag chooses which trip
        // list screen opens.
        if (action.equals(Enums.Page.Trips.rawValue())) {
            startProgress(TAG);
            if (VersionConstants.sharedinstance().isUseNewTripList()) {
                startActivityForResult(new Intent(this, ActivityTripList2.class), 201);
            } else {
                startActivityForResult(new Intent(this, ActivityTripList.class), 201);
            }
        }
        else if (action.equals(Enums.Page.TravelAgentGuide.rawValue())) {
            String agencyCode = getString(R.string.defaultAgencyCode);
            if (agencyCode != null) {
                // A cached guide opens directly; otherwise it is loaded first and opened by
                // agencyGuideHandler with the code it returns.
                if (AppController.sharedInstance().agencyGuideJSON(agencyCode, true) == null) {
                    DataManagerLoadAgencyGuide dataManager = new DataManagerLoadAgencyGuide(ActivityFourSquares.this, agencyGuideHandler, getApplicationContext(), agencyCode);
                    startProgress(TAG);
                    dataManager.start();
                } else {
                    Intent intent = new Intent(ActivityFourSquares.this, ActivityAgencyGuide1.class);
                    intent.putExtra("code", agencyCode);
                    startActivityForResult(intent, 201);
                }
            }
        }
        else if (action.equals(Enums.Page.CustomUrl.rawValue())) {
            try {
                String customUrlName = quad.getString("url2");
                String customFailureText = quad.getString("failureText");
                startExternalActivity(this.getApplicationContext(), customUrlName, customFailureText);
            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
        }
        else if (action.equals(Enums.Page.Url.rawValue())) {
            try {
                String url = quad.getString("url");
                String title = quad.getString("title");
                // A URL containing "NEW_WINDOW" opens in an outside app through ACTION_VIEW; any
                // other URL loads in ActivityURL with the entry's title.
                if (url != null && url.indexOf("NEW_WINDOW") > -1) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
                    Intent intent = new Intent(ActivityFourSquares.this, ActivityURL.class);
                    intent.putExtra("url", url);
                    if (title != null) {
                        intent.putExtra("title", title);
                    }
                    startActivityForResult(intent, 201);
                }
            } catch (JSONException e) {
                Utils.error(TAG, "", e);
            }
        }
        else {
            // Every other action string goes to navigateTo, including the "TERMS" substitute and
            // an empty action from a missing entry.
            navigateTo(action);
        }
    }

    private final Handler agencyGuideHandler = new Handler() {

        public void handleMessage(Message msg) {
            stopProgress(TAG);
            // Code 6 shows the bundle's "error" text, and codes 2 and 3 both show the connection
            // alert. Any other code is taken as success and opens the guide for the "code" value
            // in the bundle.
            if (msg.what == 6) {
                Utils.displayErrorMessage(ActivityFourSquares.this, msg.getData().getString("error"));
            } else if (msg.what == 2) {
                Utils.displayCantConnectMessage(ActivityFourSquares.this);
            } else if (msg.what == 3) {
                Utils.displayCantConnectMessage(ActivityFourSquares.this);
            } else {
                String code = msg.getData().getString("code");
                Intent intent = new Intent(ActivityFourSquares.this, ActivityAgencyGuide1.class);
                intent.putExtra("code", code);
                startActivityForResult(intent, 201);
            }
        }
    };

}
