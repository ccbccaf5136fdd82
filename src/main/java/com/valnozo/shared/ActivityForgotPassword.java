/*
 * Lets the user request a password reset for an email address, pre-filled from the "emailAddress"
 * intent extra. The submit button rejects an empty or badly formed address before starting a
 * DataManagerRequestPassword that reports to the handler. On success the handler either opens a
 * returned reset link in ActivityURL or shows a success alert whose dismissal sets result 910 and
 * finishes; failures only show an alert and leave the screen open. Views must be bound before
 * configureElements writes the passed address into the field.
 */
package com.valnozo.shared;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

public class ActivityForgotPassword extends ManticActivity {

    private final static String TAG = "ActivityForgorPassword";

    private TextView instructionsLabel;
    private TextView emailLabel;
    private EditText emailField;
    private Button submitButton;
    /**
     * After onCreate this is never null: a missing extra becomes "", so the field starts empty.
     */
    private String passedEmailAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.button_Forgot_password);
        theme = VersionTheme.currentIntroTheme(getApplicationContext());
        Intent intent = getIntent();
        passedEmailAddress = intent.getStringExtra("emailAddress");
        if (passedEmailAddress == null) {
            passedEmailAddress = "";
        }
        setContentView(R.layout.activity_forgot_password);
        findElements();
        // The menu is always shown on this screen.
        configureElements(true);
        applyTheme();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears an indicator left running, including the one restarted before opening the reset
        // link.
        if (progressIndicator != null) {
            stopProgress(TAG);
        }
    }

    protected void findElements() {
        instructionsLabel = (TextView) findViewById(R.id.instructionlabel);
        emailLabel = (TextView) findViewById(R.id.emailLabel);
        emailField = (EditText) findViewById(R.id.emailField);
        submitButton = (Button) findViewById(R.id.submitButton);
        super.findElements();
    }

    protected void configureElements(boolean hasMenu) {
        super.configureElements(hasMenu);
        emailField.setText(passedEmailAddress);
        submitButton.setOnClickListener(this.buttonListener);
    }

    private void applyTheme() {
        if (theme != null) {

        }
    }


    /*
    HANDLER
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message message) {
            // Tracks whether anything was shown or opened, so a fixed fallback text appears when
            // the bundle gives nothing usable.
            boolean msgDisplayed = false;
            stopProgress(TAG);
            if (message.what == 1) {
                if (message.getData() != null) {
                    msgDisplayed = true;
                    // A link takes precedence over a message: a bundle with both opens only the
                    // link page, and the progress indicator is restarted while it loads.
                    String vtForgotPasswordLink = message.getData().getString("vtForgotPasswordLink");
                    if (vtForgotPasswordLink != null) {
                        startProgress(TAG);
                        Intent intent = new Intent(ActivityForgotPassword.this, ActivityURL.class);
                        intent.putExtra("url", vtForgotPasswordLink);
                        intent.putExtra("title", "Password reset");
                        startActivityForResult(intent, 201);
                    } else {
                        String msg = message.getData().getString("msg");
                        if (msg != null) {
                            Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Success), msg, alertListener);
                        } else {
                            // Reset so the fallback below shows when the bundle has neither a link
                            // nor a message.
                            msgDisplayed = false;
                        }
                    }
                }
                // Also reached when the bundle itself is null; like the message branch it uses
                // alertListener, so dismissal closes the screen.
                if (!msgDisplayed) {
                    Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Success),
                            "Password sent", alertListener);
                }
            } else if (message.what == 3) {
                if (message.getData() != null) {
                    String msg = message.getData().getString("msg");
                    if (msg != null) {
                        msgDisplayed = true;
                        Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Sorry), msg);
                    }
                }
                if (!msgDisplayed) {
                    Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Sorry),
                            "Unable to send password");
                }
            } else if (message.what == 6) {
                Utils.displayErrorMessage(ActivityForgotPassword.this, message.getData().getString("error"));
            } else if (message.what == 2) {
                Utils.displayCantConnectMessage(ActivityForgotPassword.this);
            }
        }
    };

    /*
    OnClickListener
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the submit button triggers a request, so other views sharing this listener do
            // nothing.
            if (view.equals(submitButton)) {
                String email = Utils.stringFromEditable(emailField.getText());
                String alertMessage = null;
                // An empty address is reported before the format check, so only one problem is
                // shown at a time.
                if (email == null || email.length() == 0) {
                    alertMessage = getString(R.string.alert_Email_missing);
                } else {
                    if (!Utils.validateEmail(email)) {
                        alertMessage = getString(R.string.alert_Email_invalid);
                    }
                }
                if (alertMessage == null) {
                    DataManagerRequestPassword dataManager = new DataManagerRequestPassword(ActivityForgotPassword.this, handler, ActivityForgotPassword.this, emailField.getText().toString());
                    // The progress indicator starts before the request thread so the handler's
                    // stopProgress always has something to stop.
                    startProgress(TAG);
                    dataManager.start();
                } else {
                    Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Error), alertMessage);
                }
            }
        }
    };

    /**
     * Attached only to success alerts: dismissing one returns 910 to the caller and closes this
     * screen.
     */
    DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i) {
            setResult(910);
            finish();
        }
    };

}
