/*
 * Lets a member edit their name, email, company and mobile number, and separately change their
 * password. onCreate decides from the brand and sub-brand values whether the mobile field is used,
 * then prefills the fields from the member details held by the app controller. Each button
 * validates its fields in a fixed order, marks only the first failing label with one message, and
 * only when every check passes starts a background data manager under the progress indicator.
 * Replies arrive as messages to one of two handlers, which stop the indicator and report; a
 * confirmed password change ends the screen with result code 910.
 */
package com.valnozo.shared;

import android.content.Context;
import android.content.DialogInterface;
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

public class ActivityUpdateDetails extends ManticActivity {
	private static final String TAG = "ActivityUpdateDetails";

	// ______________________________________________________________________________
	// Life cycle
	// ______________________________________________________________________________
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // No mobile number for brand 6, sub-brand 6
	    if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6) {
	    	doMobile = false;
	    }
	    
	    setActivityBarTitle(R.string.title_Update_details);
	    this.theme = VersionTheme.currentIntroTheme(getApplicationContext());
	    setContentView(R.layout.activity_update_details);
	    
	    instantiateNavElements();  
	    findElements();
	    
	    // Configuration
	    configureElements(
	    	       (VersionConstants.sharedinstance().brand() != 6
					|| VersionConstants.sharedinstance().subBrand() != 2)
		       
			        && (VersionConstants.sharedinstance().brand() != 11
			        || VersionConstants.sharedinstance().subBrand() >= 2)
			        
			        && (VersionConstants.sharedinstance().brand() != 12
			        || VersionConstants.sharedinstance().subBrand() != 0)
	    );
	    // Runs after the theme is chosen and after findElements, since it colors the labels found
	    // there; with no theme the labels keep their layout colors.
	    applyTheme();
	    
	    // Hides the soft keyboard only if some view already has focus.
	    closeKeyboard();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stops an indicator left showing by a request that has not replied by the time the screen
		// stops.
		if (progressIndicator != null) {
        	stopProgress(TAG);
        }
	}
	
	
	// ______________________________________________________________________________
	// UI
	// ______________________________________________________________________________	
	private TextView instructionLabel;
	private TextView firstNameLabel;
	private TextView lastNameLabel;
	private TextView emailLabel;
	private TextView companyLabel;
	private TextView mobileLabel;
	
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText emailField;
	private EditText companyField;
	private EditText mobileField;
	
	private Button updateButton;
	
	private TextView currentPasswordLabel;
	private EditText currentPasswordField;
	private TextView newPasswordLabel;
	private EditText newPasswordField;
	private TextView confirmPasswordLabel;
	private EditText confirmPasswordField;
	
	private Button passwordButton;
	
	
	protected void findElements() {
		instructionLabel = (TextView)findViewById(R.id.instructionLabel);
		
		firstNameLabel = (TextView)findViewById(R.id.firstNameLabel);
		lastNameLabel = (TextView)findViewById(R.id.lastNameLabel);
		emailLabel = (TextView)findViewById(R.id.emailLabel);
		companyLabel = (TextView)findViewById(R.id.companyLabel);
		mobileLabel = (TextView)findViewById(R.id.mobileLabel);
		
		firstNameField = (EditText)findViewById(R.id.firstNameField);
		lastNameField = (EditText)findViewById(R.id.lastNameField);
		emailField = (EditText)findViewById(R.id.emailField);
		companyField = (EditText)findViewById(R.id.companyField);
		mobileField = (EditText)findViewById(R.id.mobileField);
		
		updateButton = (Button)findViewById(R.id.submitButton);
		
		currentPasswordLabel = (TextView)findViewById(R.id.currentPasswordLabel);
		currentPasswordField = (EditText)findViewById(R.id.currentPasswordField);
		newPasswordLabel = (TextView)findViewById(R.id.newPasswordLabel);
		newPasswordField = (EditText)findViewById(R.id.newPasswordField);
		confirmPasswordLabel = (TextView)findViewById(R.id.confirmPasswordLabel);
		confirmPasswordField = (EditText)findViewById(R.id.confirmPasswordField);
		
		passwordButton = (Button)findViewById(R.id.passwordButton);
		
		
		super.findElements();
	}
	
	protected void configureElements(boolean includeCompany) {
		// includeCompany is only handed to the parent; whether the company row shows depends on
		// the brand being 16.
		super.configureElements(includeCompany);
		
		// Prefill data
		JSONObject memberDetails = AppController.sharedInstance().memberDetails();
		Utils.debug(TAG, String.valueOf(memberDetails));
		// With no member details the fields keep their layout contents; a key missing from the
		// details fills its field with "".
		if (memberDetails != null) {
			firstNameField.setText(Utils.getStringFromJSON(memberDetails, "givenName", ""));
			lastNameField.setText(Utils.getStringFromJSON(memberDetails, "familyName", ""));
			emailField.setText(Utils.getStringFromJSON(memberDetails, "email", ""));
			mobileField.setText(Utils.getStringFromJSON(memberDetails, "mobile", ""));
			companyField.setText(Utils.getStringFromJSON(memberDetails, "lastAccountName", ""));
		}
		
		// Brand 6 with sub-brand 6 both clears doMobile and disables the field below, so in that
		// case the mobile field is read-only with an empty hint.
		if (!doMobile) {
			mobileField.setHint("");
		}
		
		// Buttons		
		updateButton.setOnClickListener(buttonListener);
		
		// Company field is only shown for brand 16
		StringBuilder endOfPasswordInstruction = new StringBuilder();
		if (VersionConstants.sharedinstance().brand() != 16) {
			companyLabel.setVisibility(View.GONE);
			companyField.setVisibility(View.GONE);
		}
		
		if (VersionConstants.sharedinstance().brand() == 6
		    && VersionConstants.sharedinstance().subBrand() == 6) {
			mobileField.setEnabled(false);
		}
		
		// The hint is the placeholder text with ~REPLACE~ set to the minimum length, plus at most
		// one suffix: _4 when both uppercase and number are required, _2 for uppercase only, _3
		// for number only, none when neither is. For example, a minimum of 8 with both rules gives
		// the placeholder with 8, a space, and the _4 text.
		endOfPasswordInstruction.append(getString(R.string.placeholder_Password).replace("~REPLACE~", "" + VersionSettings.sharedInstance(getApplicationContext()).getMinCharsInPassword()));
		if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter() && VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
			endOfPasswordInstruction.append(" ");
			endOfPasswordInstruction.append(getString(R.string.placeholder_Password_4));
		} else if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter()) {
			endOfPasswordInstruction.append(" ");
			endOfPasswordInstruction.append(getString(R.string.placeholder_Password_2));
		} else if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
			endOfPasswordInstruction.append(" ");
			endOfPasswordInstruction.append(getString(R.string.placeholder_Password_3));
		}
		newPasswordField.setHint(endOfPasswordInstruction.toString());
		
		passwordButton.setOnClickListener(passwordButtonListener);
	}
	
	private void applyTheme() {
		if (this.theme != null) {
			instructionLabel.setTextColor(this.theme.getTextColorForStandardScreen());
			firstNameLabel.setTextColor(this.theme.getTextColorForFormLabels());
			lastNameLabel.setTextColor(this.theme.getTextColorForFormLabels());
			mobileLabel.setTextColor(this.theme.getTextColorForFormLabels());
			emailLabel.setTextColor(this.theme.getTextColorForFormLabels());
			companyLabel.setTextColor(this.theme.getTextColorForFormLabels());
			currentPasswordLabel.setTextColor(this.theme.getTextColorForFormLabels());
			newPasswordLabel.setTextColor(this.theme.getTextColorForFormLabels());
			confirmPasswordLabel.setTextColor(this.theme.getTextColorForFormLabels());
		}
	}
	
	private void closeKeyboard() {
		View view = this.getCurrentFocus();

		// getCurrentFocus returns null when nothing has focus, and then there is no window token
		// to hide the keyboard from.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	// Whether the mobile field is used
	private boolean doMobile = true;

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View view) {
			closeKeyboard();

			// Reset label colors; failing fields are marked below
			emailLabel.setTextColor(theme.getTextColorForFormLabels());
			firstNameLabel.setTextColor(theme.getTextColorForFormLabels());
			mobileLabel.setTextColor(theme.getTextColorForFormLabels());
			
			// EMAIL AND MOBILE
			String email = "";
			if (emailField.getText() != null) {
				email = emailField.getText().toString();
			}
			
			// mobile stays null when doMobile is false, is "" when the field is empty, and
			// otherwise holds the cleaned number; null and "" both skip the mobile check and are
			// sent as they are.
			String mobile = null;
			if (doMobile) {
				if (mobileField.getText() != null) {
					mobile = mobileField.getText().length() == 0 ? "" : Utils.cleanMobileNumber(mobileField.getText().toString());
				}
			}
			
			// PERSONAL DETAILS
			String lastName = "";
			String firstName = "";
			if (lastNameField.getText() != null) {
				lastName = lastNameField.getText().toString();
			}
			if (firstNameField.getText() != null) {
				firstName = firstNameField.getText().toString();
			}

			// COMPANY
			String companyName = "";
			if (companyField.getText() != null) {
				companyName = companyField.getText().toString();
			} 
	    	
			
			// CHECKS
			if (firstName.length() < 1) {
				firstNameLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
				Utils.displayErrorMessage(ActivityUpdateDetails.this, getString(R.string.alert_First_name_missing));
				
			} else if (email.length() < 1) {
				emailLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
				Utils.displayErrorMessage(ActivityUpdateDetails.this, getString(R.string.alert_Email_missing));
				
			} else if (!Utils.validateEmail(email)) {
				emailLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
				Utils.displayErrorMessage(ActivityUpdateDetails.this, getString(R.string.alert_Email_invalid));

			} else if (mobile != null && mobile.length() > 0 && !Utils.validMobileNo(mobile) && doMobile) {
				mobileLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
				Utils.displayErrorMessage(ActivityUpdateDetails.this, getString(R.string.alert_Mobile_invalid));
	
			} else {
				// The request carries first name, last name, mobile, email and company in their
				// positional slots, with null in the others. The indicator is started before the
				// request so it shows while it runs, and either handler stops it on any reply.
				DataManagerUpdateDetails dmSave = new DataManagerUpdateDetails(ActivityUpdateDetails.this, handler, getApplicationContext(), firstName, null, lastName, null, null, null, null, null, null, null, mobile, email, companyName);
		    	startProgress(TAG);
				dmSave.start();
			}

		}
	};

	private View.OnClickListener passwordButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			closeKeyboard();
			
			// Reset label colors; failing fields are marked below
			currentPasswordLabel.setTextColor(theme.getTextColorForFormLabels());
			newPasswordLabel.setTextColor(theme.getTextColorForFormLabels());
			confirmPasswordLabel.setTextColor(theme.getTextColorForFormLabels());
			
			// Fetch values								
			String currentPassword = "";
			if (currentPasswordField.getText() != null) {
				currentPassword = currentPasswordField.getText().toString();
			}
			String newPassword = "";
			if (newPasswordField.getText() != null) {
				newPassword = newPasswordField.getText().toString();
			}
			String confirmPassword = "";
			if (confirmPasswordField.getText() != null) {
				confirmPassword = confirmPasswordField.getText().toString();
			}
	    	
			
			// CHECKS
			if (currentPassword.length() < 1) {
				currentPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Password_missing) + " (" + getString(R.string.label_Password_current) + ")");
				
			} else if (newPassword.length() < 1) {
				newPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Password_missing) + " (" + getString(R.string.label_Password_new) + ")");
				
			} else if (!Utils.validatePassword(newPassword)) {
				newPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));

				// The message lists the minimum length and each rule that is on; for example, a
				// minimum of 8 with uppercase required gives the missing-password text, " (", the
				// minimum text with 8, a space, the uppercase text, then ")" and a newline.
				StringBuilder alertMsg = new StringBuilder();
				alertMsg.append(getString(R.string.alert_Password_missing));
				alertMsg.append(" (");
				alertMsg.append(getString(R.string.password_min_characters).replace("~REPLACE~", "" + VersionSettings.sharedInstance(getApplicationContext()).getMinCharsInPassword()));
				
				if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter()) {
					alertMsg.append(" ");
					alertMsg.append(getString(R.string.password_uppercase));
				}

				if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
					alertMsg.append(" ");
					alertMsg.append(getString(R.string.password_number));
				}
				alertMsg.append(")").append("\n");
				
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), alertMsg.toString());
	
			} else if (confirmPassword.length() < 1) {
				confirmPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Password_missing) + " (" + getString(R.string.label_Password_confirm_new) + ")");
	
			} else if (!confirmPassword.equals(newPassword)) {
				confirmPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Passwords_not_matching));
				
			} else {
				DataManagerChangePassword dmSave = new DataManagerChangePassword(ActivityUpdateDetails.this, passwordHandler, getApplicationContext(), currentPassword, newPassword);
		    	startProgress(TAG);
				dmSave.start();
			}
		}
	};
	
	// Message codes: 6 = error (text under "error"), 1 = success, 3 = failure
	final private  Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The indicator is stopped for every message before branching; any code other than 6,
			// 1 or 3 shows the cannot-connect message.
			stopProgress(TAG);

			if (msg.what == 6) {
				Bundle bundle = msg.getData();
				String errorMessage = bundle.getString("error");
				Utils.displayErrorMessage(ActivityUpdateDetails.this, errorMessage);
				
			} else if (msg.what == 1) {
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Success), getString(R.string.alert_Update_details));
			} else if (msg.what == 3) {
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Update_details_failure));
			} else {
				Utils.displayCantConnectMessage(ActivityUpdateDetails.this);
			}
		}
	};

	final private  Handler passwordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Uses the same codes as handler, except that success shows a dialog whose button
			// leads to goToLogin.
			stopProgress(TAG);

			if (msg.what == 6) {
				Bundle bundle = msg.getData();
				String errorMessage = bundle.getString("error");
				Utils.displayErrorMessage(ActivityUpdateDetails.this, errorMessage);

			} else if (msg.what == 1) {
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Success), getString(R.string.alert_Update_password), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// goToLogin runs only once the user taps the success dialog, not when the
						// reply arrives.
						goToLogin();
					}
				});
			} else if (msg.what == 3) {
				Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Update_password_failure));
			} else {
				Utils.displayCantConnectMessage(ActivityUpdateDetails.this);
			}
		}
	};

	// ______________________________________________________________________________
	// No longer logged in
	// ______________________________________________________________________________
	private void goToLogin() {
		// Result code 910 goes back to the activity that started this one, which decides what
		// follows; finish then closes the screen.
		setResult(910);
		finish();
	}

}
