/*
 * Collects sign-up details in a form, checks them on each tap of the sign-up button and, when
 * every check passes, hands them to a DataManagerSignUp job that reports back through
 * signUpHandler. Brand and sub-brand values from VersionConstants decide which optional fields are
 * shown and which are checked. VersionSettings supplies the password rules used both for the field
 * hint and for the error text. Failed checks are gathered into one error message and their labels
 * are recolored. Replies from the job stop the progress indicator and show a success, activation,
 * error or no-connection message. Dismissing a success or activation dialog sets a result and
 * closes the screen.
 */
package com.valnozo.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

public class ActivitySignUp extends ManticActivity {
    private static final String TAG = "ActivitySignUp";

//  UI

    private TextView firstNameLabel;
    private TextView lastNameLabel;
    private TextView emailLabel;
    private TextView mobileLabel;
    private TextView passwordLabel;
    private TextView notesLabel;
    private TextView requiredLabel;
    private TextView companyLabel;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText mobileField;
    private EditText passwordField;
    private EditText companyField;

    private Button   signUpButton;

    private RadioButton dtButton;
    private RadioButton visionButton;
    private RadioGroup radioGroup;

    /**
     * Only read at submit time, and only when the brand is 11, which is also the only brand that
     * shows the radio group.
     */
    private int selectedSubBrand = 0;   // 0 = DT, 1 = Vision

    /**
     * Each tap validates from scratch. The checked labels are reset to the theme color
     * first, so a field fixed since the last tap no longer shows the error color.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        //  Re-set default colors
            firstNameLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            emailLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            mobileLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            passwordLabel.setTextColor(theme.getTextColorForFormLabelsIntro());

        //  Store message segments here
            StringBuilder msgBuf = new StringBuilder();

            Editable firstNameED = firstNameField.getText();
            // Read up front because it is both checked below and passed to the job, including for
            // brands that hide the mobile field.
            String mobileNo = Utils.stringFromEditable(mobileField.getText());

            if (firstNameED == null || firstNameED.length() == 0) {
                msgBuf.append(getString(R.string.alert_First_name_missing));
                msgBuf.append("\n");
                firstNameLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
            }

            String firstName = Utils.stringFromEditable(firstNameED);

            Editable emailED = emailField.getText();
            // Email is required: an empty field gives the missing message, while a non-empty one
            // is trimmed and must pass Utils.validateEmail.
            if (emailED != null && emailED.length() != 0) {
                if (!Utils.validateEmail(emailED.toString().trim())) {
                    msgBuf.append(getString(R.string.alert_Email_invalid));
                    msgBuf.append("\n");
                    emailLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                }
            }
            else{
                msgBuf.append(getString(R.string.alert_Email_missing));
                msgBuf.append("\n");
                emailLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
            }

            String email = Utils.stringFromEditable(emailED);

//          Validate mobile no for brand 6, sub brand 5
            if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5) {
                // Only brand 6 with sub-brand 5 requires a mobile number, matching the asterisk
                // configureElements adds for that pair; a null value or one shorter than 8
                // characters fails, so "1234567" with 7 characters is rejected.
                if (mobileNo == null || mobileNo.length() < 8) {
                    msgBuf.append(getString(R.string.alert_Mobile_invalid));
                    msgBuf.append("\n");
                    mobileLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                }
            }

            Editable passwordED = passwordField.getText();
            if (passwordED != null && passwordED.length() != 0) {
                // A non-empty password that fails Utils.validatePassword gets the missing message
                // plus the current rules in parentheses. With a minimum of 8 and only an uppercase
                // letter required, the text is the missing message, " (", the min-characters
                // string with ~REPLACE~ replaced by 8, a space, the uppercase string, then ")".
                if (!Utils.validatePassword(passwordED.toString().trim())) {
                    msgBuf.append(getString(R.string.alert_Password_missing));
                    msgBuf.append(" (");
                    msgBuf.append(getString(R.string.password_min_characters).replace("~REPLACE~", "" + VersionSettings.sharedInstance(getApplicationContext()).getMinCharsInPassword()));
                    if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter()) {
                        msgBuf.append(" ");
                        msgBuf.append(getString(R.string.password_uppercase));
                    }
                    if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
                        msgBuf.append(" ");
                        msgBuf.append(getString(R.string.password_number));
                    }
                    msgBuf.append(")");
                    msgBuf.append("\n");
                    passwordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                }
            }
            else{
                // An empty password gets the missing message alone, without the rule list.
                msgBuf.append(getString(R.string.alert_Password_missing));
                passwordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
            }

            // Company is optional and stays an empty string when the field is empty.
            String company = "";
            Editable companyED = companyField.getText();
            if (companyED != null && companyED.length() != 0)
                company = Utils.stringFromEditable(companyED);


            // Any message means at least one check failed, so all problems are shown together in
            // one error dialog and nothing is sent.
            if (msgBuf.length() > 0)
                Utils.displayMessage(ActivitySignUp.this, getString(R.string.alert_title_Error), msgBuf.toString());
            else {
                String password = Utils.stringFromEditable(passwordED);
                String lastName = Utils.stringFromEditable(lastNameField.getText());

            //  Set the sub brand for brand 11
                if (VersionConstants.sharedinstance().brand() == 11)
                    AppController.sharedInstance().setSubBrand(selectedSubBrand);

                DataManagerSignUp dataManager = new DataManagerSignUp(ActivitySignUp.this, signUpHandler, getApplicationContext(), email, password, firstName, lastName, mobileNo, company);
                // Progress starts before the job so the indicator is already showing when
                // signUpHandler calls stopProgress on the reply.
                startProgress("ActivitySignUp");
                dataManager.start();
            }
        }
    };


    /**
     * The theme must exist before configureElements and applyTheme run, and before any tap, since
     * the click handler and signUpHandler read its colors. Views are looked up only after
     * setContentView, and configured only after findElements has filled the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.title_Register);
        theme = new VersionTheme(getApplicationContext());
        setContentView(R.layout.activity_signup);
        findElements();
        configureElements(true);
        applyTheme();
    }


    @Override
    protected void onStop() {
        // Stops the indicator when the screen leaves view, so it does not keep running while the
        // job's reply is still pending.
        super.onStop();
        if (progressIndicator != null)
            stopProgress("ActivitySignUp");
    }


/*
   ---------------------------------------------------------------------------------------------------------- UI
*/

    @Override
    protected void findElements() {
        firstNameLabel    = (TextView)findViewById(R.id.firstNameLabel);
        lastNameLabel     = (TextView)findViewById(R.id.lastNamelabel);
        emailLabel        = (TextView)findViewById(R.id.emailLabel);
        mobileLabel       = (TextView) findViewById(R.id.mobileLabel);
        passwordLabel     = (TextView)findViewById(R.id.passwordLabel);
        requiredLabel     = (TextView)findViewById(R.id.requiredLabel);
        notesLabel        = (TextView)findViewById(R.id.notesLabel);
        companyLabel      = (TextView)findViewById(R.id.companyLabel);

        firstNameField    = (EditText)findViewById(R.id.firstNameField);
        lastNameField     = (EditText)findViewById(R.id.lastNameField);
        emailField        = (EditText)findViewById(R.id.emailField);
        mobileField       = (EditText)findViewById(R.id.mobileField);
        passwordField     = (EditText)findViewById(R.id.passwordField);
        companyField      = (EditText)findViewById(R.id.companyField);

        signUpButton      = (Button)findViewById(R.id.signUpButton);
        radioGroup        = (RadioGroup)findViewById(R.id.radioGroup);

        // The sub-brand radio group appears only for brand 11, the same brand for which the choice
        // is stored on submit.
        if (VersionConstants.sharedinstance().brand() == 11)
            radioGroup.setVisibility(View.VISIBLE);
        else
            radioGroup.setVisibility(View.GONE);
        dtButton          = (RadioButton)findViewById(R.id.dtButton);
        visionButton      = (RadioButton)findViewById(R.id.visionButton);
        // Both radio buttons share onRadioButtonClicked, which tells them apart by view id.
        dtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        visionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });


        super.findElements();
    }


    @Override
    protected void configureElements(boolean isNew) {
        super.configureElements(isNew);

        // The submit listener is attached here, so taps do nothing until this has run after
        // findElements.
        signUpButton.setOnClickListener(buttonListener);

        // The " *" suffix marks required fields; first name, email and password always get it, and
        // mobile only for brand 6 with sub-brand 5.
        firstNameLabel.setText(getString(R.string.label_First_name) + " *");

        // Brand 9 adds a dagger mark after the email asterisk.
        if (VersionConstants.sharedinstance().brand() == 9) {
            emailLabel.setText(getString(R.string.label_Email_address) + " * \u2020");
        }
        else{
            emailLabel.setText(getString(R.string.label_Email_address) + " *");
        }

        if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5) {
            mobileLabel.setText(getString(R.string.label_Mobile_no) + " *");
        }
        // Brand 6 with sub-brand 6 hides the mobile row entirely; the field is still read on
        // submit but never checked for this pair.
        if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6) {
            mobileLabel.setVisibility(View.GONE);
            mobileField.setVisibility(View.GONE);
        }
        // The company row is shown only for brand 16 and hidden for every other brand.
        if (VersionConstants.sharedinstance().brand() != 16) {
            companyLabel.setVisibility(View.GONE);
            companyField.setVisibility(View.GONE);
        }

        passwordLabel.setText(getString(R.string.label_Password) + " *");

//      Check password validation settings to set the hint text
        StringBuilder passwordHint = new StringBuilder();
        // The hint starts with the minimum-length text; a minimum of 6, for example, replaces
        // ~REPLACE~ with "6".
        passwordHint.append(getString(R.string.placeholder_Password).replace("~REPLACE~", "" + VersionSettings.sharedInstance(getApplicationContext()).getMinCharsInPassword()));

        // At most one extra hint is chosen: _4 when both an uppercase letter and a number are
        // required, _2 for uppercase only, _3 for number only, and none when neither is required.
        if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter() && VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
            passwordHint.append(" ").append(getString(R.string.placeholder_Password_4));
        }
        else if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter()) {
            passwordHint.append(" ").append(getString(R.string.placeholder_Password_2));
        }
        else if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
            passwordHint.append(" ").append(getString(R.string.placeholder_Password_3));
        }
        passwordField.setHint(passwordHint.toString());

        emailField.setHint(getString(R.string.placeholder_Email));
    }


    private void applyTheme() {
        // Gives every label the theme's form-label color; nothing is recolored if the theme is
        // null.
        if (theme != null) {
            firstNameLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            lastNameLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            emailLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            mobileLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            passwordLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            requiredLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            notesLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
            companyLabel.setTextColor(theme.getTextColorForFormLabelsIntro());
        }
    }


    /**
     * Only a button that ends up checked changes selectedSubBrand, so its default of 0 stands
     * until a button is tapped into the checked state.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        int id = view.getId();
        if (id == R.id.dtButton) {
            if (checked)
                selectedSubBrand = 0;
        }
        else if (id == R.id.visionButton) {
            if (checked)
                selectedSubBrand = 1;
        }

        Utils.debug(TAG, "selectedSubBrand = " + selectedSubBrand);
    }

/*
   ---------------------------------------------------------------------------------------------------------- handler for msgs from the signUp job
*/

    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        // Shared by the success and activation dialogs; it sets result 910 for the activity that
        // started this screen, then closes the form.
        @Override
        public void onClick(DialogInterface aDialog, int i) {
            setResult(910);
            ActivitySignUp.this.finish();
        }
    };


    /**
     * Built with the no-argument Handler constructor as a field, so it is bound to the looper of
     * the thread constructing the activity and handles the job's messages there, which is what
     * lets it touch views and show dialogs.
     */
    private final Handler signUpHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            // Runs for every message, so any reply from the job, including a code not handled
            // below, ends the progress indicator.
            stopProgress("ActivitySignUp");

            // Code 1 shows the success dialog; an optional "extra" string in the message data is
            // added on its own line below the standard text.
            if (inputMessage.what == 1) {
            //  Display the success alert
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivitySignUp.this);

            //  Set the dialog title
                String titleText = getString(R.string.alert_title_Success);
                Spannable spannable = new SpannableString(titleText);
                // The app tint color covers the whole title text.
                spannable.setSpan(new ForegroundColorSpan(theme.getAppTintColor()), 0, titleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                alertDialog.setTitle(spannable);
                String message = getString(R.string.signup_success);
                Bundle bun = inputMessage.getData();
                if (bun != null && bun.getString("extra") != null)
                    message = message + "\n" + bun.getString("extra");
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(getString(R.string.button_OK), dismissListener);
                AlertDialog dialog1 = alertDialog.show();

            //  Tint the dialog divider
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = dialog1.findViewById(dividerId);
                if (divider != null)
                    divider.setBackgroundColor(theme.getAppTintColor());
            }
            else if (inputMessage.what == 9) {
                //  Display the activation alert
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivitySignUp.this);

                //  Set the dialog title
                String titleText = getString(R.string.alert_title_Activation_needed);
                // Code 9 builds the same kind of dialog as code 1 but with activation title and
                // text, and the same dismiss behavior.
                Spannable spannable = new SpannableString(titleText);
                spannable.setSpan(new ForegroundColorSpan(theme.getAppTintColor()), 0, titleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                alertDialog.setTitle(spannable);
                String message = getString(R.string.alert_Activate_email);
                Bundle bun = inputMessage.getData();
                if (bun != null && bun.getString("extra") != null)
                    message = message + "\n" + bun.getString("extra");
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(getString(R.string.button_OK), dismissListener);
                AlertDialog dialog1 = alertDialog.show();

                //  Tint the dialog divider
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = dialog1.findViewById(dividerId);
                if (divider != null)
                    divider.setBackgroundColor(theme.getAppTintColor());
            }
            else if (inputMessage.what == 6) {
            //  Display the error
                Bundle bun = inputMessage.getData();
                // Code 6 carries the error text under the "error" key of the message data.
                String errorMsg = bun.getString("error");
                Utils.displayErrorMessage(ActivitySignUp.this, errorMsg);
            }
            else if (inputMessage.what == 2) {
                // Code 2 shows the standard cannot-connect message.
                Utils.displayCantConnectMessage(ActivitySignUp.this);
            }
        }
    };

}
