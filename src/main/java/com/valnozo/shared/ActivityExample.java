/*
 * Demo screen that shows today's date in a themed text view and offers an options menu. The menu
 * items start or stop the inherited progress indicator or show a message. onCreate sets the title
 * and theme, inflates the layout, then runs findElements, configureElements and applyTheme in that
 * order, because the later steps use the views the earlier ones look up.
 */
package com.valnozo.shared;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityExample extends ManticActivity{

    private static final String TAG = "ActivityExample";

    private TextView helloTextView;

    private LinearLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.title_Example);

        // Both applyTheme and onCreateOptionsMenu check this field for null before using it.
        theme = VersionTheme.currentTheme(getApplicationContext());

        setContentView(R.layout.activity_example);

        instantiateNavElements();

        findElements();
        configureElements(false);
        applyTheme();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops an indicator left running by the start menu item once the screen stops.
        if (progressIndicator != null) stopProgress(TAG);
    }

    //-----------------------------------------
    //---- SETUP ------------------------------
    //-----------------------------------------

    @Override
    protected void findElements() {
        helloTextView = (TextView) findViewById(R.id.helloTextView);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        super.findElements();
    }

    @Override
    protected void configureElements(boolean firstTime) {

        super.configureElements(firstTime);

        // The text reflects the time at which this runs.
        helloTextView.setText(getDateAsText());

    }

    //-----------------------------------------
    //---- APPLY THEME -------------------------
    //-----------------------------------------

    private void applyTheme() {

        if(theme != null) {

            helloTextView.setTextColor(theme.getTextColorForStandardScreen());
        }
    }

    //-----------------------------------------
    //---- MISC -------------------------------
    //-----------------------------------------

    private String getDateAsText() {
        final String weekday = "EEEE";
        final String month = "MMMM";
        final String day = "dd";
        final String year = "yyyy";
        // Pattern "EEEE MMMM dd yyyy" gives the full weekday and month names in the default
        // locale, the day padded to two digits and a four-digit year, separated by single spaces.
        SimpleDateFormat sdf = new SimpleDateFormat(weekday + ' ' + month + ' ' + day + ' ' + year);
        Date date = new Date();
        String todaysDateAsText = sdf.format(date);
        return todaysDateAsText;
    }

    //-----------------------------------------
    //---- MENU -------------------------------
    //-----------------------------------------

    @Override public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.example_menu, menu);

        if (theme  != null) {

            if(theme.isAppInApp()) {

                // Only the first menu item's icon is tinted. SRC_ATOP keeps the icon's shape and
                // transparency and replaces its colour with the nav bar title colour.
                MenuItem item = menu.getItem(0);
                item.getIcon().setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);

            }
        }

        super.onCreateOptionsMenu(menu);
        // Returning true makes the inflated menu show.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        // Start and stop drive the inherited progress indicator directly, and refresh only shows a
        // message. Any other item id falls through to the superclass.
        if (id == R.id.action_start) {

            startProgress(TAG);

            return true;

        } else if (id == R.id.action_stop) {

            stopProgress(TAG);

            return true;

        } else if (id == R.id.action_refresh) {

            Utils.displayMessage(this, "Menu", "You chose refresh");

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

}
