/*
 * Collects a name, an email address and free-text details, pre-filling the first two from the
 * stored member details, and sends them through a DataManagerLeaveFeedback started from the send
 * button. onCreate fixes the order: the views must be bound by findElements before
 * configureElements and applyTheme use them, and theme must be set before applyTheme and the
 * validation colours read it. The data manager reports back through the handler field. Every
 * message first stops the progress indicator that the click started.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import org.json.JSONObject;

public class ActivityFeedback extends ManticActivity {

    private final static String TAG = "ActivityAbout";

    private TextView instructionLabel, nameLabel, emailLabel, detailsLabel;
    private EditText nameField, emailField, detailsField;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Feedback);
        theme = VersionTheme.currentIntroTheme(getApplicationContext());
        setContentView(R.layout.activity_feedback);
        instantiateNavElements();
        findElements();
        // The flag decides whether the superclass shows a menu, and it is false for only three
        // brand/sub-brand combinations; for example brand 11 with sub-brand 0 or 1 gets no menu,
        // while brand 11 with sub-brand 2 does.
        configureElements(!(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 2) && !(VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() < 2) && !(VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0) );
        applyTheme();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops a still-running indicator when the activity leaves view with a send pending; the
        // null check skips the call when no indicator was ever created.
        if (progressIndicator != null) {
            stopProgress(TAG);
        }
    }

    protected void findElements() {
        instructionLabel = (TextView) findViewById(R.id.instructionLabel);
        nameLabel = (TextView) findViewById(R.id.nameLabel);
        emailLabel = (TextView) findViewById(R.id.emailLabel);
        detailsLabel = (TextView) findViewById(R.id.detailsLabel);
        nameField = (EditText) findViewById(R.id.nameField);
        emailField = (EditText) findViewById(R.id.emailField);
        detailsField = (EditText) findViewById(R.id.detailsField);
        sendButton = (Button) findViewById(R.id.sendButton);
        // The subclass views are looked up before delegating, so they are bound by the time
        // super.configureElements runs.
        super.findElements();
    }

    protected void configureElements(boolean hasMenu) {

        super.configureElements(hasMenu);

        instructionLabel.setText(R.string.instruction_Feedback);
        nameLabel.setText(R.string.label_Name);
        emailLabel.setText(R.string.label_Email_address);
        detailsLabel.setText(R.string.label_Details);

        // Each missing key falls back to "", so a member with only givenName "Ann" gets "Ann " in
        // the name field, and one with neither name gets " ", which has length 1 and passes the
        // non-empty check on send.
        JSONObject appUser = AppController.sharedInstance().memberDetails();
        if (appUser != null) {
            String s = "";
            s += Utils.getStringFromJSON(appUser, "givenName", "");
            s += " ";
            s += Utils.getStringFromJSON(appUser, "familyName", "");
            nameField.setText(s);
            s = Utils.getStringFromJSON(appUser, "email", "");
            emailField.setText(s);
        }

        sendButton.setOnClickListener(this.buttonListener);
    }

    /**
     * With no theme the labels keep their layout colours.
     */
    private void applyTheme() {
        if (theme != null) {
            instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
            nameLabel.setTextColor(theme.getTextColorForFormLabels());
            emailLabel.setTextColor(theme.getTextColorForFormLabels());
            detailsLabel.setTextColor(theme.getTextColorForFormLabels());
        }
    }

    /**
     * Code 1 replaces the ~REPLACE~ token in the success text with the "id" string from the
     * message bundle. Code 2 shows the connection alert and code 3 the failure alert. Any other
     * code shows nothing but still stops the progress indicator.
     */
    protected final Handler handler = new Handler() {
        public void handleMessage(Message message) {
            stopProgress(TAG);
            if (message.what == 1) {
                String id = message.getData().getString("id");
                Utils.displayMessage(ActivityFeedback.this, getString(R.string.alert_title_Success), getString(R.string.alert_Feedback_received).replace("~REPLACE~", id));
            } else if (message.what == 2) {
                Utils.displayCantConnectMessage(ActivityFeedback.this);
            } else if (message.what == 3) {
                Utils.displayMessage(ActivityFeedback.this, getString(R.string.alert_title_Error), getString(R.string.alert_Feedback_failed));
            }
        }
    };

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean proceed = true;

            // The keyboard is hidden first so it does not cover the alert or progress that
            // follows.
            closeKeyboard();

            if (nameField.getText() == null || nameField.getText().length() <= 0) {
                proceed = false;
                nameLabel.setTextColor(Color.RED);
            } else {
                // A field that passes resets its label to the theme colour, so a red flag from an
                // earlier attempt clears once the field is filled; this reads theme without a null
                // check and relies on onCreate having set it.
                nameLabel.setTextColor(theme.getTextColorForFormLabels());
            }

            // Only the first missing field is flagged
            if (proceed) {
                if (emailField.getText() == null || emailField.getText().length() <= 0) {
                    proceed = false;
                    emailLabel.setTextColor(Color.RED);
                } else {
                    emailLabel.setTextColor(theme.getTextColorForFormLabels());
                }
            }

            if (proceed) {
                if (detailsField.getText() == null || detailsField.getText().length() <= 0) {
                    proceed = false;
                    detailsLabel.setTextColor(Color.RED);
                } else {
                    detailsLabel.setTextColor(theme.getTextColorForFormLabels());
                }
            }

            if (proceed) {
                startProgress(TAG);
                // Field text is copied at click time; note the argument order passes details
                // before email. Results come back through the handler field on its thread.
                DataManagerLeaveFeedback dataManager = new DataManagerLeaveFeedback(ActivityFeedback.this, handler, getApplicationContext(), nameField.getText().toString(), detailsField.getText().toString(), emailField.getText().toString());
                dataManager.start();
            } else {
                // Called even though nothing was started on this path, so a leftover indicator is
                // cleared before the alert.
                stopProgress(TAG);
                Utils.displayMessage(ActivityFeedback.this, null, getString(R.string.alert_Please_complete_all_fields));
            }
        }
    };

    private void closeKeyboard() {
        // With no focused view there is no window token to release, so nothing is hidden.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

}
