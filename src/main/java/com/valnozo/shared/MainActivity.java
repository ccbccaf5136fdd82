/*
 * Runs the entry screen, showing either a sign-in form (topLayout) or a progress view while a
 * stored member is signed in again (bottomLayout). onCreate prepares the intro theme and views,
 * and then doIt picks the offline trip list, an automatic sign-in or the plain form. Sign-in and
 * activation resends run on DataManager objects that post result codes to signinHandler or
 * resendHandler. fromRefresh tells the handler whether a failure came from an automatic or a typed
 * sign-in, and onActivityResult signs out or signs in again depending on the result code.
 */
package com.valnozo.shared;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ManticActivity {

    private static String TAG = "MainActivity";

    private RelativeLayout topLayout;    // the sign in / sign up screen
    private RelativeLayout bottomLayout;  // the refresh screen

    // used to track if the sign in is from startup or from refresh.  If it's from refresh it might not
    // be successful, and in that case we need to keep the top layout enabled.
    private boolean fromRefresh = false;

    /**
     * Email entered at the last typed sign-in, kept so the activation-resend button sends that
     * address even if the field has changed since.
     */
    private String tempEmail;
    private LinearLayout signInBox;
    private LinearLayout logoSection;
    private EditText emailField;
    private EditText passwordField;
    private Button signInButton;
    private Button registerButton;
    private TextView emailLabel;
    private TextView passwordLabel;
    private Button forgotPasswordButton;
    private TextView refreshLabel;
    private ProgressBar refreshActivity;

    
    // Used to get responses from sign in.
    private final Handler signinHandler = new Handler() {
        /**
         * Handle messages for the app.
         * <p>
         * Possible messages are:
         * <p>
         * 1 - Sign in was successful<br>
         * 2 - No Internet or Connection issues caused failure<br>
         * 3 - Sign in was not successful<br>
         * 6 - Sign in returned an error message
         */
        @Override
        public void handleMessage(Message msg) {

            stopProgress(TAG);  // OK if wasn't active
            // These resets run for every result code. They re-enable the button disabled by a
            // typed sign-in and hide a spinner left by an automatic one.
            signInButton.setEnabled(true);
            refreshActivity.setVisibility(View.INVISIBLE);  // may have been left on

            stopProgress(TAG);

            // Success is handled first. Any failure of an automatic sign-in is then caught by the
            // fromRefresh branch before codes 6, 2 and 3 are checked, so it only brings back the
            // form with no message. For example, an automatic attempt ending in code 3 shows the
            // form and clears fromRefresh, while a typed attempt ending in 3 shows the
            // can't-log-in alert.
            if (msg.what == 1) {

                // sign in was successful

                if (VersionSettings.sharedInstance(getApplicationContext()).isHasIconsOnFourSquares()) {
                    startActivityForResult(new Intent(MainActivity.this, ActivityFourSquaresWithIcons.class), 201);
                } else {
                    startActivityForResult(new Intent(MainActivity.this, ActivityFourSquares.class), 201);
                }

            } else if (fromRefresh) {

                // we've failed to sign in from refresh
                bottomLayout.setVisibility(View.GONE);
                topLayout.setVisibility(View.VISIBLE);
                // Cleared so that a later failure of a typed sign-in gets its own message.
                fromRefresh = false;

            } else if (msg.what == 6) {

                // we've failed to sign in at startup

                String error = msg.getData().getString("error");

                // Matching the stems activate, aktivier and activer catches an activation request
                // worded in English, German or French. Any other error text goes to the plain
                // error display below.
                if (error.indexOf("activate") > -1 || error.indexOf("aktivier") > -1 || error.indexOf("activer") > -1) {

                    try {
                        AlertDialog.Builder dialogBox = new AlertDialog.Builder(MainActivity.this);

                        String localizedTitle = MainActivity.this.getString(R.string.alert_title_Activation_needed);

                        // Create the string

                        Spannable spannableTitle = new SpannableString(localizedTitle);

                        // Get the color

                        int titleColor = MainActivity.this.theme.getAppTintColor();

                        // Color it

                        spannableTitle.setSpan(

                                // This is the span affecting title color

                                new ForegroundColorSpan(titleColor),

                                // this is the start of the span

                                0,

                                // this is the end of the span

                                localizedTitle.length(),

                                // this is the type of span

                                Spanned.SPAN_INCLUSIVE_INCLUSIVE

                        );

                        // assign the title

                        dialogBox.setTitle(spannableTitle);

                        dialogBox.setMessage(error);

                        dialogBox.setPositiveButton(MainActivity.this.getString(R.string.button_OK), null);

                        // The neutral button resends the activation email to tempEmail, and its
                        // outcome arrives at resendHandler. This branch is reached after a typed
                        // sign-in, which stores tempEmail before starting.
                        dialogBox.setNeutralButton(MainActivity.this.getString(R.string.button_Resend_email), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Utils.debug(TAG, "activation button clicked");

                                DataManagerResendActivation signIn = new DataManagerResendActivation(MainActivity.this, resendHandler, tempEmail);
                                signIn.start();

                            }
                        });
                        AlertDialog alert = dialogBox.show();
                        // The title divider is looked up by name in the android package and
                        // recoloured to match the title. When the dialog has no such view, nothing
                        // is coloured.
                        View dividerView = alert.findViewById(MainActivity.this.getResources().getIdentifier("titleDivider", "id", "android"));
                        if(dividerView != null ) {
                            dividerView.setBackgroundColor(MainActivity.this.theme.getAppTintColor());
                        }
                    } catch (Exception e) {
                        // A failure while building or showing the dialog is only logged, so the
                        // member sees no alert in that case.
                        Utils.error(TAG, e.toString());
                    }
                } else {
                    Utils.displayErrorMessage(MainActivity.this, msg.getData().getString("error"));
                }

            } else if (msg.what == 2) {  // first sign in attempt

                // we've failed to sign in at startup, and there was a connection error

                if (AppController.sharedInstance().homeJSON() == null) {  // we have no JSON from a previous sign-in started from Main

                    // Without home JSON kept from an earlier sign-in, the member stays on the form
                    // with a can't-connect message. With it, the next screen is opened anyway.
                    Utils.displayCantConnectMessage(MainActivity.this);

                } else {

                    if (VersionSettings.sharedInstance(getApplicationContext()).isHasIconsOnFourSquares()) {

                        Intent i2 = new Intent(MainActivity.this, ActivityFourSquaresWithIcons.class);

                        // The success path sends no extra, so msg 402 is what lets the opened
                        // screen tell this connection-failure case apart.
                        i2.putExtra("msg", 402);

                        startActivityForResult(i2, 201);

                    } else {

                        Intent i2 = new Intent(MainActivity.this, ActivityFourSquares.class);

                        i2.putExtra("msg", 402);

                        startActivityForResult(i2, 201);

                    }

                }

            } else if (msg.what == 3) {  // first sign in attempt

                // we've failed to sign in at startup, but not because we can't connect, it's because of an authentication error

                Utils.displayMessage(MainActivity.this, MainActivity.this.getString(R.string.alert_title_Error), MainActivity.this.getString(R.string.alert_Cant_log_in));

            }

        }
    };

    /**
     * Receives the outcome of an activation resend. Code 1 shows the returned message with no
     * title, 6 shows the returned error, and 2 shows the can't-connect message. Any other code
     * only resets the form.
     */
    private final Handler resendHandler = new Handler() { // used for resending the activation email

        @Override
        public void handleMessage(Message msg) {

            stopProgress(TAG);  // OK if wasn't active
            signInButton.setEnabled(true);
            refreshActivity.setVisibility(View.INVISIBLE);  // may have been left on

            stopProgress(TAG);

            if (msg.what == 1) {

                // resend was successful

                final String message = msg.getData().getString("message");

                Utils.displayMessage(MainActivity.this, null, message);

            } else if (msg.what == 6) {

                String error = msg.getData().getString("error");

                Utils.displayErrorMessage(MainActivity.this, msg.getData().getString("error"));


            } else if (msg.what == 2) {

                Utils.displayCantConnectMessage(MainActivity.this);

            }

        }
    };

    /**
     * One listener serves the sign-in, register and forgot-password buttons, and handleButtonClick
     * tells them apart by comparing the clicked view.
     */
    private View.OnClickListener buttonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            System.out.println("button clicked");
            handleButtonClick(v);
        }
    };

    /**
     * Handle process for creation of this app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.version_app_name);

        // Brand 11 uses its own layout. Both layouts must provide every view id that findElements
        // looks up, because configureElements uses those fields directly.
        if (VersionConstants.sharedinstance().brand() == 11) {

            setContentView(R.layout.activity_main_dt);

        } else {

            setContentView(R.layout.activity_main);

        }

        // Home JSON is there only when an earlier sign-in left it in the app controller. Without
        // it the intro theme is not rebuilt here, and currentIntroTheme is read as it stands.
        JSONObject homeJSONObj = AppController.sharedInstance().homeJSON();  // try to get the home JSON in case this is autologin

        if (homeJSONObj != null) {

            JSONObject appInAppJSONObj = null;

            try {
                appInAppJSONObj = homeJSONObj.getJSONObject("appInApp");
            } catch (JSONException e) {
            }

            // An appInApp object in the home JSON shapes the intro theme, and otherwise the
            // default form is built. A lookup failure simply leaves appInAppJSONObj null.
            if (appInAppJSONObj != null) {

                VersionTheme.createCurrentIntroTheme(getApplicationContext(), appInAppJSONObj);

            } else {

                VersionTheme.createCurrentIntroTheme(getApplicationContext());

            }

        }

        theme = VersionTheme.currentIntroTheme(getApplicationContext());

        // findElements must run before configureElements, which uses the fields it fills.
        // configureElements(true) may call doIt and so start an automatic sign-in at once.
        findElements();
        configureElements(true);

        AppController.sharedInstance().sharedOfflineDictionary(MainActivity.this);  // make sure the instance is loaded, in case this is offline mode

        AppController.sharedInstance().setInTrip(false);

        // NotificationChannel exists only from Android O. Creating a channel whose id already
        // exists does not add a second one, so this can run on every launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerNotificationChannel("default", this.getString(R.string.default_notification_channel_name), this.getString(R.string.default_notification_channel_name));
            registerNotificationChannel("channel1", this.getString(R.string.channel1_notification_channel_name), this.getString(R.string.channel1_notification_channel_name));
        }

    }

    /**
     * Channels are created with high importance, and the callers pass the channel name again as
     * its description.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void registerNotificationChannel(String id, String name, String description) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // The form is reset for a fresh sign-in; onActivityResult signs the member out.
        bottomLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.VISIBLE);
        refreshActivity.setVisibility(View.INVISIBLE);
        signInButton.setEnabled(true);
        AppController.sharedInstance().setInTrip(false);

    }

    @Override
    public void onStop() {
        // The offline dictionary is saved each time the screen stops, before the base class does
        // its own stop handling.
        AppController.sharedInstance().saveOfflineDictionary(MainActivity.this);

        super.onStop();
    }


    @Override
    protected void findElements() {

        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        signInBox = (LinearLayout) findViewById(R.id.signInBox);
        emailLabel = (TextView) findViewById(R.id.email_address_label);
        emailField = (EditText) findViewById(R.id.email_address_field);
        passwordLabel = (TextView) findViewById(R.id.password_label);
        passwordField = (EditText) findViewById(R.id.password_field);
        signInButton = (Button) findViewById(R.id.signin_button);
        registerButton = (Button) findViewById(R.id.register_button);
        forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
        refreshLabel = (TextView) findViewById(R.id.refresh_label);
        refreshActivity = (ProgressBar) findViewById(R.id.refresh_activity);
        logoSection = (LinearLayout) findViewById(R.id.logoSection);

        super.findElements();

    }

    @Override
    protected void configureElements(boolean firstPass) {

        // The base class is configured first. mainBackgroundImage and waitForDialogToBeClosed,
        // used below, are not declared in this class.
        super.configureElements(firstPass);

        refreshActivity.setVisibility(View.INVISIBLE);

        signInButton.setClickable(true);
        signInButton.setOnClickListener(buttonHandler);

        registerButton.setClickable(true);
        registerButton.setOnClickListener(buttonHandler);

        forgotPasswordButton.setClickable(true);
        forgotPasswordButton.setOnClickListener(buttonHandler);

        if (VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 0) {

            emailLabel.setTextColor(theme.getNavBarTitleColor());
            passwordLabel.setTextColor(theme.getNavBarTitleColor());
            refreshLabel.setTextColor(theme.getNavBarTitleColor());

        }

        // Skipping doIt means neither the offline trip list nor an automatic sign-in starts while
        // a dialog is up, and the stored email is not pre-filled yet.
        if (!waitForDialogToBeClosed) {  // true if there is some kind of dialog up
            doIt();
        }

        if (theme != null && VersionConstants.sharedinstance().brand() != 12) {
            // Order matters here. The intro text colour is set first for every brand but 12, and
            // the next check overrides it, so brand 16 sub-brand 1 ends with appTintColor.
            forgotPasswordButton.setTextColor(getResources().getColor(R.color.textColorForIntroScreen));
        }

        if ((VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 1) || (VersionConstants.sharedinstance().brand() == 20 && VersionConstants.sharedinstance().subBrand() == 0)) {
            forgotPasswordButton.setTextColor(getResources().getColor(R.color.appTintColor));
        }

        // INVISIBLE hides the logo but keeps its space in the layout, so the sign-in box does not
        // move up.
        if ((theme.isAppInApp() == true) || (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 2)) {  // special case

            logoSection.setVisibility(View.INVISIBLE);

        } else {

            logoSection.setVisibility(View.VISIBLE);

        }

        if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 6)) {

            // show the gradient that is on top

            Bitmap i = Utils.getImageFromLocalOrRemote(this, "cityscape_bottom_fade", "png", true, true, 60000L, false, true);

            // The background is replaced only when the image was obtained, and otherwise the
            // existing one stays.
            if (i != null) {

                mainBackgroundImage.setImageBitmap(i);

            }

        }

    }

    @Override
    public void doIt() {  // this is separated because sometimes we have to wait for a popup to close before signing in automatically

        // The stored email is pre-filled before any branch, so the form already shows it if an
        // automatic sign-in falls back to it.
        if (AppController.sharedInstance().memberEmail() != null) {
            emailField.setText(AppController.sharedInstance().memberEmail());
        }

        // Offline mode takes priority over automatic sign-in and opens the offline trip list
        // without changing which layout is visible.
        if (AppController.sharedInstance().offlineMode()) {  // offline trip, if available

            startActivityForResult(new Intent(MainActivity.this, ActivityOfflineTripList.class), 201);

        } else if (!VersionSettings.sharedInstance(getApplicationContext()).forceSigninOnClose() && AppController.sharedInstance().memberEmail() != null && AppController.sharedInstance().memberUUID() != null && AppController.sharedInstance().memberId() > -1L) {

            // a stored member can be signed in automatically, unless sign in is forced every time

            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);  // a progress bar is shown
            refreshActivity.setVisibility(View.VISIBLE);

            if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4)) {
                refreshActivity.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.navBarTitleColor), PorterDuff.Mode.SRC_IN);
            } else {
                refreshActivity.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.twirlerColor), PorterDuff.Mode.SRC_IN);
            }
            // Set before the sign-in starts, so a failure returns to the form instead of showing a
            // message.
            fromRefresh = true;

            // No email or password is passed here, unlike the typed path, which matches the
            // stored-member case chosen above. The result arrives at signinHandler.
            DataManagerSignIn signIn = new DataManagerSignIn(this, signinHandler, getApplicationContext(), null, null);
            signIn.start();

        } else {

            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.VISIBLE);

        }

    }

    private void handleButtonClick(View v) {

        // Any press of these buttons also leaves offline mode, so a later doIt or onActivityResult
        // no longer routes to the offline trip list.
        closeKeyboard();

        if (AppController.sharedInstance().offlineMode()) {
            AppController.sharedInstance().setOfflineMode(false);
            Utils.displayQuickMessage(this, "You are no longer in offline mode");
        }

        if (v.equals(signInButton)) {  // SIGN IN

            // A typed sign-in clears fromRefresh so each failure code gets its own message in
            // signinHandler. The button stays disabled until that handler re-enables it.
            fromRefresh = false;
            startProgress(TAG);

            DataManagerSignIn signIn = new DataManagerSignIn(this, signinHandler, getApplicationContext(), emailField.getText().toString(), passwordField.getText().toString());
            tempEmail = emailField.getText().toString();


            signIn.start();
            signInButton.setEnabled(false);

        } else if (v.equals(registerButton)) {

            // When the intro page is shown, its HTML is loaded by name and handed over as the
            // "html" extra.
            if (VersionSettings.sharedInstance(getApplicationContext()).isShowsSignUpIntroPage()) {  // some versions show a screen before going to a fuller sign-up page, for explanation

                Intent intent = new Intent(MainActivity.this, ActivitySignUpIntro.class);
                intent.putExtra("html", Utils.getStringFromLocalOrRemoteFile(MainActivity.this, "SignUpIntro", "html", true, 30000L));
                startActivityForResult(intent, 201);

            } else {

                startActivityForResult(new Intent(MainActivity.this, ActivitySignUp.class), 201);

            }

        } else if (v.equals(forgotPasswordButton)) {

            Intent intent = new Intent(MainActivity.this, ActivityForgotPassword.class);

            // The typed email goes to the next screen as the "emailAddress" extra.
            if (emailField.getText() != null) {
                intent.putExtra("emailAddress", emailField.getText().toString());
            }

            startActivityForResult(intent, 201);

        }

    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent data) {

        // Coming back to this screen signs the member out, unless the app is offline or a 912
        // asks to sign in again. Done here: onRestart runs first when targeting Android 11+.
        if (arg1 != 912 && !AppController.sharedInstance().offlineMode()) {
            AppController.sharedInstance().signOut(this);
        }

        // For example, a 910 while online first signs out above, then clears both fields and shows
        // the form with fromRefresh off. In offline mode it reopens the trip list instead. The
        // base class is then given 999 instead of 910.
        if (arg1 == 910) {  // logged out

            passwordField.setText("");
            emailField.setText("");

            if (AppController.sharedInstance().offlineMode()) {

                startActivityForResult(new Intent(MainActivity.this, ActivityOfflineTripList.class), 201);

            } else {

                bottomLayout.setVisibility(View.GONE);
                topLayout.setVisibility(View.VISIBLE);
                fromRefresh = false;

            }

            super.onActivityResult(arg0, 999, data);

        } else if (arg1 == 912) {  // sign in again

            // 912 skips the sign-out above and starts the same automatic sign-in as doIt.
            // fromRefresh is set, so a failure just leaves the form showing.
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.VISIBLE);
            refreshActivity.setVisibility(View.VISIBLE);

            if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4)) {
                refreshActivity.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.navBarTitleColor), PorterDuff.Mode.SRC_IN);
            } else {
                refreshActivity.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.twirlerColor), PorterDuff.Mode.SRC_IN);
            }
            fromRefresh = true;

            DataManagerSignIn signIn = new DataManagerSignIn(this, signinHandler, getApplicationContext(), null, null);
            signIn.start();


        } else {

            // Any other result code, after the sign-out above, goes to the base class unchanged.
            super.onActivityResult(arg0, arg1, data);

        }

    }

    private void closeKeyboard() {
        // Only a focused view gives a window token to hide the keyboard from, so with nothing
        // focused nothing happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
