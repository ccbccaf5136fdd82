/*
 * Builds a welcome screen of up to four tappable tiles, each driven by one entry of the JSON
 * "quadrats" array taken from AppController. onCreate picks a layout by brand, loads quadrats and
 * theme, binds views in findElements, then configureElements fills each tile's title, icon and
 * colours and hides tiles that have no entry; it also shows a logo on tall screens and requests a
 * push token when none is stored. TouchListener switches a tile between pressed and normal looks,
 * and ButtonHandler passes clicks to handleButtonClick, which resolves the tile's action string.
 * commitAction then opens another screen or a URL, loads the agency guide in the background with
 * the result delivered to agencyGuideHandler, or hands the action to navigateTo. Every helper
 * reads the shared quadrats and theme fields, so both must be set before findElements and
 * configureElements run.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFourSquaresWithIcons extends ManticActivity {

    /**
     * Serves both as the log tag and as the key passed to startProgress and stopProgress.
     */
    private static String TAG = "ActivityFourSquaresWithIcons";

    private LinearLayout logoSection;
    private LinearLayout quadHolder;
    private LinearLayout button0;
    private LinearLayout button1;
    private LinearLayout button2;
    private LinearLayout button3;

    private TextView button0text;
    private TextView button1text;
    private TextView button2text;
    private TextView button3text;

    private ImageView button0icon;
    private ImageView button1icon;
    private ImageView button2icon;
    private ImageView button3icon;

    private ImageView imageView;
    private ImageView imageView2;

    private Bundle passedBundle;

    /**
     * Entry i configures tile i for i from 0 to 3; every reader checks the index against length()
     * first, so a short array leaves later tiles empty rather than throwing.
     */
    private JSONArray quadrats;
    private String welcomeLogoPath;
    /**
     * Master switch for icon tinting; getTintIconFromQuadrat also returns it as the default when
     * an entry cannot decide.
     */
    private boolean okToTintIcons = true;

    /**
     * Bounds, in the parent's coordinates, of whichever tile last received ACTION_DOWN; all four
     * TouchListener instances share this one field.
     */
    private Rect rect;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.title_Welcome);

        // Brand 11 uses its own layout; both layouts must provide the same view ids, since
        // findElements looks each one up by id.
        int brand = VersionConstants.sharedinstance().brand();
        if (brand  == 11) {
            setContentView(R.layout.activity_foursquares_withicons_dt);
        } else {
            setContentView(R.layout.activity_foursquares_withicons);
        }

        // quadrats and theme must be loaded here, before findElements reads theme.isAppInApp() and
        // configureElements reads quadrats.length().
        quadrats = AppController.sharedInstance().quadrats();
        theme = VersionTheme.currentIntroTheme(getApplicationContext());

        instantiateNavElements();

        findElements();
        // The flag passed to configureElements is false only for brand 6 with sub-brand 2 and true
        // for every other combination.
        configureElements(!(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 2));

        // The saved-data connection message appears only when the launching intent carries a msg
        // extra of 402; with no extra, the default of -1 skips it.
        if (getIntent().getIntExtra("msg", -1) == 402) {
            Utils.displayCantConnectSavedDataMessage(this);
        }

        // Only brand 6 with sub-brand 6 replaces the main background; if no bitmap comes back, the
        // layout's own background stays.
        if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6) {
            Bitmap sf = Utils.getImageFromLocalOrRemote(this, "cityscape_bottom_fade", "png", true, true, 60000, false, true);
            if (sf != null) {
                mainBackgroundImage.setImageBitmap(sf);
            }
        }

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        // Converts the screen height to density-independent pixels, e.g. 1920 px at density 3.0
        // gives 640 dp, which passes the 500 dp check below.
        float dpHeight = metrics.heightPixels / metrics.density;
        Utils.debug(TAG, "dpHeight = " + dpHeight);

        // the welcome logo is only shown on tall enough screens
        boolean oktodisplayloguimage = false;
        // imageView2 is checked for null because findElements leaves it null when the current
        // layout has no such view.
        if (dpHeight >= 500 && imageView2 != null) {
            welcomeLogoPath = AppController.sharedInstance().getWelcomeLogoPath();
            if (welcomeLogoPath != null) {
                Bitmap logoImage = Utils.getImageFromLocalOrRemote(this, welcomeLogoPath, "png", false, true, 2000, true, false);
                if (logoImage != null && imageView2 != null) {
                    try {
                        imageView2.setImageBitmap(logoImage);
                        imageView2.setVisibility(View.VISIBLE);
                        // The flag is set only after the bitmap is actually placed, so an
                        // exception falls through to the hiding step below.
                        oktodisplayloguimage = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Hides the logo view whenever it was not filled: short screen, no logo path, failed load
        // or exception.
        if (!oktodisplayloguimage && imageView2 != null) {
          imageView2.setVisibility(View.GONE);
        }

        // register for a push token on first use or when none is stored
        String googleC2dmRegistered = Utils.getStringPreference("ST_FIRST_USE1", this);
        String mc2dm = AppController.sharedInstance().getMC2dmKey();
        // Registration runs if either value is missing, so a cleared key triggers it again even
        // when the first-use preference is already set.
        if (googleC2dmRegistered == null || mc2dm == null) {
            // The token arrives asynchronously; because the listener is bound to this activity, it
            // is dropped if the activity stops first.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String gcmregid = instanceIdResult.getToken();
                            AppController.sharedInstance().setMC2dmKey(gcmregid);
                            AppController.sharedInstance().setC2DMOn(true);
                        }
                    });

            // The preference is written at once, before the token arrives; if the fetch fails, the
            // stored key stays null and the check above runs again on the next launch.
            Utils.setStringPreference("ST_FIRST_USE1", this, "true");
        }

        // The trip flag is cleared on every creation, and again in onRestart, so returning to this
        // screen always counts as being outside a trip.
        AppController.sharedInstance().setInTrip(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // commitAction starts the progress indicator before it launches most screens; stopping it
        // here clears it once this screen is no longer visible.
        if (progressIndicator != null)
            stopProgress(TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        AppController.sharedInstance().setInTrip(false);

        // Navigation elements are rebuilt each time the activity comes back from being stopped.
        instantiateNavElements();
    }

    @Override
    protected void findElements() {
        button0 = (LinearLayout)findViewById(R.id.button0);
        button1 = (LinearLayout)findViewById(R.id.button1);
        button2 = (LinearLayout)findViewById(R.id.button2);
        button3 = (LinearLayout)findViewById(R.id.button3);

        logoSection = (LinearLayout)findViewById(R.id.logoSection);
        quadHolder = (LinearLayout)findViewById(R.id.QuadHolder);

        button0icon = (ImageView)findViewById(R.id.button0icon);
        button1icon = (ImageView)findViewById(R.id.button1icon);
        button2icon = (ImageView)findViewById(R.id.button2icon);
        button3icon = (ImageView)findViewById(R.id.button3icon);

        button0text = (TextView)findViewById(R.id.button0text);
        button1text = (TextView)findViewById(R.id.button1text);
        button2text = (TextView)findViewById(R.id.button2text);
        button3text = (TextView)findViewById(R.id.button3text);

        imageView = (ImageView)findViewById(R.id.imageView);

        // If the lookup throws, imageView2 is set to null; every later use checks for null.
        try {
            imageView2 = (ImageView)findViewById(R.id.imageView2);
        } catch (Exception e) {
            imageView2 = null;
        }

        if (theme.isAppInApp()) {
            // INVISIBLE rather than GONE, so the hidden image still keeps its space in the layout.
            imageView.setVisibility(View.INVISIBLE);
        }

        // The superclass lookup runs only after this class's own fields are bound.
        super.findElements();
    }

    @Override
    protected void configureElements(boolean vscenterblock) {
        super.configureElements(vscenterblock);

        Measurements measurements = Measurements.sharedInstance(getApplicationContext());
        float hp = measurements.getScreenHeightDP();
        // Screens under 580 dp, or app-in-app mode, drop the logo section and the holder's padding
        // so the tiles get the room; this threshold is separate from the 500 dp logo check in
        // onCreate.
        if (theme.isAppInApp() || hp < 580) {
            logoSection.setVisibility(View.GONE);

            quadHolder.setPadding(0, 0, 0, 0);
        }

        button0.setClickable(true);
        // Each tile gets its own listener instances; because the touch listener returns false, the
        // click listener still receives the tap.
        button0.setOnClickListener(new ActivityFourSquaresWithIcons.ButtonHandler());
        button0.setOnTouchListener(new TouchListener());

        button1.setClickable(true);
        button1.setOnClickListener(new ActivityFourSquaresWithIcons.ButtonHandler());
        button1.setOnTouchListener(new TouchListener());

        button2.setClickable(true);
        button2.setOnClickListener(new ActivityFourSquaresWithIcons.ButtonHandler());
        button2.setOnTouchListener(new TouchListener());

        button3.setClickable(true);
        button3.setOnClickListener(new ActivityFourSquaresWithIcons.ButtonHandler());
        button3.setOnTouchListener(new TouchListener());

        // Brand 9 with sub-brand 0 or 1, and brand 11 with sub-brand below 2, show titles in upper
        // case; since && binds tighter than ||, the last clause groups as written.
        if ((VersionConstants.sharedinstance().brand() == 9 && VersionConstants.sharedinstance().subBrand() == 0) ||
            (VersionConstants.sharedinstance().brand() == 9 && VersionConstants.sharedinstance().subBrand() == 1) ||
             VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() < 2) {
            button0text.setText(getTitleFromQuadrat(0).toUpperCase());
            button1text.setText(getTitleFromQuadrat(1).toUpperCase());
            button2text.setText(getTitleFromQuadrat(2).toUpperCase());
            button3text.setText(getTitleFromQuadrat(3).toUpperCase());
        } else {
            button0text.setText(getTitleFromQuadrat(0));
            button1text.setText(getTitleFromQuadrat(1));
            button2text.setText(getTitleFromQuadrat(2));
            button3text.setText(getTitleFromQuadrat(3));
        }

        // shrink long titles so they fit
        if (button0text.getText() != null && button0text.getText().length() > 20) {
            button0text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 400 / button0text.getText().length());
        }
        if (button1text.getText() != null && button1text.getText().length() > 20) {
            button1text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 400 / button1text.getText().length());
        }
        if (button2text.getText() != null && button2text.getText().length() > 20) {
            button2text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 400 / button2text.getText().length());
        }
        if (button3text.getText() != null && button3text.getText().length() > 20) {
            button3text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 400 / button3text.getText().length());
        }

        // These calls also load each tile's icon bitmap, because setIconColor fetches and places
        // the image as well as tinting it.
        setIconColor(button0, false);
        setIconColor(button1, false);
        setIconColor(button2, false);
        setIconColor(button3, false);

        setTextColor(button0, false);
        setTextColor(button1, false);
        setTextColor(button2, false);
        setTextColor(button3, false);

        if (theme.isAppInApp()) {
            // A single state list serves all four tiles, and its pressed state comes first so it
            // matches before the enabled state. It is set after the setIconColor calls above, so
            // it replaces the plain colours those calls assigned in app-in-app mode until the next
            // touch sets a plain colour again.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(theme.getBackgroundColorForButtonPressedTranslucent()));
            drawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(theme.getBackgroundColorForButtonTranslucent()));

            button0.setBackground(drawable);
            button1.setBackground(drawable);
            button2.setBackground(drawable);
            button3.setBackground(drawable);
        }

        // Hides tiles past the end of the array, e.g. two entries hide button2 and button3, and an
        // empty array hides all four.
        if (quadrats.length() < 4) {
            button3.setVisibility(View.GONE);
        }

        if (quadrats.length() < 3) {
            button2.setVisibility(View.GONE);
        }

        if (quadrats.length() < 2) {
            button1.setVisibility(View.GONE);
        }

        if (quadrats.length() < 1) {
            button0.setVisibility(View.GONE);
        }
    }

    /**
     * Handles only the visual feedback for a touch; navigation is left to ButtonHandler.
     */
    private class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }
            // Lifting the finger, cancelling or hover exit all restore the normal look.
            if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_UP){
                setIconColor(v, false);
                setTextColor(v, false);
            } else if(event.getAction() == MotionEvent.ACTION_MOVE){
                // reset the pressed look once the touch leaves the button
                if(rect != null && !rect.contains(Math.round(v.getX() + event.getX()), Math.round(v.getY()+ event.getY()))){
                    setIconColor(v, false);
                    setTextColor(v, false);
                }
            } else {
                // Every other action, ACTION_DOWN included, shows the pressed look.
                setIconColor(v, true);
                setTextColor(v, true);
            }

            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false;
        }
    }

    private class ButtonHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            handleButtonClick(v);
        }
    }

    /**
     * Maps a tile to its label and sets the normal or pressed text colour; null and any other view
     * are ignored.
     */
    private void setTextColor(View v, boolean pressed) {
        if (v == null) return;

        if (v.equals(button0)) {
            if (!pressed) {
                button0text.setTextColor(theme.getTextColorForButtonTranslucent());
            } else {
                button0text.setTextColor(theme.getTextColorForButtonPressedTranslucent());
            }
        } else if (v.equals(button1)) {
            if (!pressed) {
                button1text.setTextColor(theme.getTextColorForButtonTranslucent());
            } else {
                button1text.setTextColor(theme.getTextColorForButtonPressedTranslucent());
            }
        } else if (v.equals(button2)) {
            if (!pressed) {
                button2text.setTextColor(theme.getTextColorForButtonTranslucent());
            } else {
                button2text.setTextColor(theme.getTextColorForButtonPressedTranslucent());
            }
        } else if (v.equals(button3)) {
            if (!pressed) {
                button3text.setTextColor(theme.getTextColorForButtonTranslucent());
            } else {
                button3text.setTextColor(theme.getTextColorForButtonPressedTranslucent());
            }
        }
    }

    /**
     * Besides icon tint, this sets tile background colours in app-in-app mode and for brand 20
     * with sub-brand 0, then fetches the tile's bitmap again and tints it; null and any other view
     * are ignored.
     */
    private void setIconColor(View v, boolean pressed) {
        if (v == null) return;

        if (theme.isAppInApp()) {
            if (v.equals(button0) || v.equals(button1) || v.equals(button2) || v.equals(button3)) {
                if (pressed) {
                    v.setBackgroundColor(theme.getBackgroundColorForButtonPressedTranslucent());
                } else {
                    v.setBackgroundColor(theme.getBackgroundColorForButtonTranslucent());
                }
            }
        }

        // For brand 20 with sub-brand 0 the first three tiles get fixed colours, the same whether
        // pressed or not, and these override the app-in-app colours above; button3 is left
        // unchanged.
        if (VersionConstants.sharedinstance().brand() == 20 && VersionConstants.sharedinstance().subBrand() == 0) {
            if (v.equals(button0)) {
                v.setBackgroundColor(Color.parseColor("#1C5B82"));
            } else if (v.equals(button1)) {
                v.setBackgroundColor(Color.parseColor("#7ab700"));
            } else if (v.equals(button2)) {
                v.setBackgroundColor(Color.parseColor("#34a2c1"));
            }
        }

        if (v.equals(button0)) {
            // The bitmap is fetched again on every call, which includes every touch event on the
            // tile.
            Bitmap scaled = getImageFromQuadrat(0);
            if (scaled != null) {
                button0icon.setImageBitmap(scaled);

                // A tint is applied only when the master switch is on, the theme tint is not the
                // null sentinel and the entry allows tinting; otherwise the ImageView keeps
                // whatever colour filter it already had.
                if (okToTintIcons) {
                    if (!pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor && getTintIconFromQuadrat(0)) {
                        changeBitmapColor(scaled, button0icon, theme.getQuadratIconTintColor());
                    } else if (pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor && getTintIconFromQuadrat(0)) {
                        changeBitmapColor(scaled, button0icon, theme.getQuadratIconTintColorPressed());
                    }
                }
            }
        } else if (v.equals(button1)) {
            Bitmap scaled = getImageFromQuadrat(1);
            if (scaled != null) {
                button1icon.setImageBitmap(scaled);

                if (okToTintIcons) {
                    if (!pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor && getTintIconFromQuadrat(1)) {
                        changeBitmapColor(scaled, button1icon, theme.getQuadratIconTintColor());
                    } else if (pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor && getTintIconFromQuadrat(1)) {
                        changeBitmapColor(scaled, button1icon, theme.getQuadratIconTintColorPressed());
                    }
                }
            }
        } else if (v.equals(button2)) {
            Bitmap scaled = getImageFromQuadrat(2);
            if (scaled != null) {
                button2icon.setImageBitmap(scaled);

                if (okToTintIcons) {
                    if (!pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor && getTintIconFromQuadrat(2)) {
                        changeBitmapColor(scaled, button2icon, theme.getQuadratIconTintColor());
                    } else if (pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor && getTintIconFromQuadrat(2)) {
                        changeBitmapColor(scaled, button2icon, theme.getQuadratIconTintColorPressed());
                    }
                }
            }
        } else if (v.equals(button3)) {
            Bitmap scaled = getImageFromQuadrat(3);
            if (scaled != null) {
                button3icon.setImageBitmap(scaled);

                if (okToTintIcons) {
                    if (!pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor && getTintIconFromQuadrat(3)) {
                        changeBitmapColor(scaled, button3icon, theme.getQuadratIconTintColor());
                    } else if (pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor && getTintIconFromQuadrat(3)) {
                        changeBitmapColor(scaled, button3icon, theme.getQuadratIconTintColorPressed());
                    }
                }
            }
        }
    }

    /**
     * Tints through the ImageView's colour filter in SRC_ATOP mode, which keeps the icon's alpha
     * and replaces its colour; the bitmap argument itself is never changed.
     */
    private void changeBitmapColor(Bitmap scaled, ImageView imageview, int color) {
        imageview.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns "" when the index is out of range or a read fails. Since result is assigned only
     * after both reads succeed, an entry with a title but no "action" still yields "". A LAST_TRIP
     * entry with no last viewed trip (id -1) shows the terms title instead.
     */
    private String getTitleFromQuadrat(int index) {
        String result = "";
        try {
            if (quadrats.length() > index) {
                JSONObject q = quadrats.getJSONObject(index);
                String title = q.getString("title");
                String action = q.getString("action");
                if (action.equals("LAST_TRIP") && AppController.sharedInstance().getLastViewedTripId() == -1) {
                    title = getString(R.string.title_Terms);
                }

                result = title;
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
        }

        return result;
    }

    /**
     * Makes the same LAST_TRIP substitution, to "TERMS", as getTitleFromQuadrat, so a tile's label
     * and its action stay consistent. On failure it returns "", which commitAction passes on to
     * navigateTo.
     */
    private String getActionFromQuadrat(int index) {
        String result = "";
        try {
            if (quadrats.length() > index) {
                JSONObject q = quadrats.getJSONObject(index);

                try {
                    Utils.debug(TAG, q.toString());
                } catch (Exception e) {
                    Utils.error(TAG, "", e);
                }

                String action = q.getString("action");
                if (action.equals("LAST_TRIP") && AppController.sharedInstance().getLastViewedTripId() == -1) {
                    action = "TERMS";
                }

                result = action;
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
        }

        return result;
    }

    private boolean getTintIconFromQuadrat(int index) {
        // The default is the master switch; it is kept when the index is out of range, for the
        // LAST_TRIP substitution, or when "action" or "okToTintIcon" is missing and the JSON read
        // throws.
        boolean result = okToTintIcons;
        try {
            if (quadrats.length() > index) {
                JSONObject q = quadrats.getJSONObject(index);

                String action = q.getString("action");

                if (action.equals("LAST_TRIP") && AppController.sharedInstance().getLastViewedTripId() == -1) {
                    result = okToTintIcons;
                } else {
                    result = q.getBoolean("okToTintIcon");
                }
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
        }

        return result;
    }

    /**
     * Resolves an icon name in order: the entry's "image", then a default for its action, then
     * "quadrat_generic". It returns null if the image lookup yields nothing, and callers check for
     * that.
     */
    private Bitmap getImageFromQuadrat(int index) {
        Bitmap result = null;
        String image = null;
        boolean imageIsShared = true;
        String action = null;
        try {
            if (quadrats.length() > index) {
                JSONObject q = quadrats.getJSONObject(index);

                try {
                    Utils.debug(TAG, q.toString());
                } catch (Exception e) {
                    Utils.error(TAG, "", e);
                }

                // "action" is read in its own try, so a missing action still lets the image fields
                // be read.
                try {
                    action = q.getString("action");
                } catch (Exception e) {
                    action = null;
                }
                image = q.getString("image");
                // If "imageIsShared" is missing, the catch below also resets an image that was
                // already read to "", so the icon falls back to the action default.
                imageIsShared = q.getBoolean("imageIsShared");
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
            image = "";
        }

        if (image == null) image = "";

        // fall back to a default icon for the quadrat's action
        if (image.length() == 0 && action != null) {
            if (action.equals("TRIP_LIST")) image = "quadrat_trip_list";
            else if (action.equals("LAST_TRIP")) image = "quadrat_last_trip";
            else if (action.equals("AGENCY_GUIDE")) image = "quadrat_guide";
            else if (action.equals("CONTACT_US")) image = "quadrat_contact";
            else if (action.equals("CURRENCY")) image = "quadrat_currency";
            else image = "quadrat_generic";
        }

        // Covers entries that have neither image nor action, so the name is never empty by the
        // time the lookup below runs.
        if (image.length() == 0) image = "quadrat_generic";

        Boolean encrypt = false;

        if (VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0) {
            encrypt = true;
        }

        if (image.length() > 0) {
            // The inverse of imageIsShared is passed through as the fourth argument, so shared
            // entries and entry-specific ones are looked up differently.
            result = Utils.getImageFromLocalOrRemote(this, image, "png", !imageIsShared, true, 30000, false, false);
        }

        return result;
    }

    private void handleButtonClick(View v) {
        // The normal look is restored first, since the touch sequence may have left the tile
        // showing its pressed state.
        setIconColor(v, false);
        setTextColor(v, false);

        if (v.equals(button0)) {
            commitAction(0, getActionFromQuadrat(0));
        } else if (v.equals(button1)) {
            commitAction(1, getActionFromQuadrat(1));
        } else if (v.equals(button2)) {
            commitAction(2, getActionFromQuadrat(2));
        } else if (v.equals(button3)) {
            commitAction(3, getActionFromQuadrat(3));
        }
    }

    /**
     * q stays null if the index is out of range or the read fails; only the CustomUrl and Url
     * branches read it. Every screen launched for a result uses request code 201.
     */
    private void commitAction(int index, String action) {
        JSONObject q = null;
        if (quadrats.length() > index) {
            try {
                q = quadrats.getJSONObject(index);
            } catch (JSONException e) {
                Utils.error(TAG, "", e);
            }
        }

        if (action.equals(Enums.Page.Trips.rawValue())) {
            startProgress(TAG);

            // A version flag chooses between the two trip list screens.
            if (VersionConstants.sharedinstance().isUseNewTripList()) {
                Intent intent = new Intent(this, ActivityTripList2.class);
                startActivityForResult(intent, 201);

            } else {
                Intent intent = new Intent(this, ActivityTripList.class);
                startActivityForResult(intent, 201);
            }
        } else if (action.equals(Enums.Page.TravelAgentGuide.rawValue())) {
            String code = getString(R.string.defaultAgencyCode);
            if (code != null) {
                // A cached guide opens straight away; otherwise a background load starts, and
                // agencyGuideHandler stops the progress indicator when the result arrives.
                JSONObject agencyguide = AppController.sharedInstance().agencyGuideJSON(code, true);
                if (agencyguide == null) {
                    DataManagerLoadAgencyGuide mDataManger = new DataManagerLoadAgencyGuide(this, agencyGuideHandler, getApplicationContext(), code);

                    startProgress(TAG);

                    mDataManger.start();
                } else {
                    Intent intent = new Intent(this, ActivityAgencyGuide1.class);
                    intent.putExtra("code", code);
                    startActivityForResult(intent, 201);
                }
            }
        } else if (action.equals(Enums.Page.CustomUrl.rawValue())) {
            try {
                // Custom URLs read "url2" and "failureText" from the entry and pass them to
                // startExternalActivity; any failure, including a null q, is logged.
                String title2 = q.getString("url2");
                String title = q.getString("failureText");
                startExternalActivity(getApplicationContext(), title2, title);
            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
        } else if (action.equals(Enums.Page.Url.rawValue())) {
            try {
                String title2 = q.getString("url");
                String title = q.getString("title");
                // A URL containing "NEW_WINDOW" anywhere opens in an external viewer through
                // ACTION_VIEW; otherwise it opens in the in-app ActivityURL with the entry's
                // title.
                if (title2 != null && title2.indexOf("NEW_WINDOW") > -1) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(title2));
                    startActivity(i);
                } else {
                    Intent intent = new Intent(this, ActivityURL.class);
                    intent.putExtra("url", title2);

                    if (title != null) {
                        intent.putExtra("title", title);
                    }

                    startActivityForResult(intent, 201);
                }
            } catch (JSONException e) {
                Utils.error(TAG, "", e);
            }
        } else {
            // Every other action, including the substituted "TERMS" and the empty string, goes to
            // navigateTo after the progress indicator is shown.
            startProgress(TAG);
            navigateTo(action);
        }
    }

    /**
     * Receives the result of the background agency guide load; progress is stopped first whatever
     * the outcome. Code 6 shows the error text from the message data, 2 and 3 show the
     * can't-connect message, and any other code counts as success and opens the guide for the code
     * in the data.
     */
    private final Handler agencyGuideHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            stopProgress(TAG);

            if (msg.what == 6) {
                Bundle bundle = msg.getData();
                String errorMessage = bundle.getString("error");
                Utils.displayErrorMessage(ActivityFourSquaresWithIcons.this, errorMessage);
            } else if (msg.what == 2) {
                Utils.displayCantConnectMessage(ActivityFourSquaresWithIcons.this);
            } else if (msg.what == 3) {
                Utils.displayCantConnectMessage(ActivityFourSquaresWithIcons.this);
            } else {
                Bundle bundle = msg.getData();
                String code = bundle.getString("code");

                Intent intent = new Intent(ActivityFourSquaresWithIcons.this, ActivityAgencyGuide1.class);
                intent.putExtra("code", code);
                startActivityForResult(intent, 201);
            }
        }
    };

}
