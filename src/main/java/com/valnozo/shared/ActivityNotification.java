/*
 * Shows one text message passed in by intent on a themed screen, with a close button that finishes
 * the activity. onCreate picks the in-trip or intro theme from the shared controller's trip flag
 * and reads the message from the extras. It then inflates the layout and runs lookup, configure
 * and theme in that order, since configureElements and applyTheme write to the views findElements
 * looks up. A message type other than 407, or empty text, falls back to a fixed apology string.
 */
package com.valnozo.shared;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

@SuppressWarnings("deprecation")
public class ActivityNotification extends ManticActivity {

	private static final String TAG = "ActivityNotification";

	/**
	 * Normalised to an empty string in onCreate, so it stays empty when no extras arrive or the
	 * type is not 407.
	 */
	private String messageText = null;
	
	private TextView messageView;
	private Button closeButton;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityBarTitle(R.string.title_Notification);
		
		if (AppController.sharedInstance().isInTrip()) {
			theme = VersionTheme.currentTheme(getApplicationContext());		
		} else {
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		}
		
		if (messageText == null) messageText = "";
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			// Bundle.getInt returns 0 for an absent key, so a missing type never matches 407 and
			// the message stays empty.
			int passedMessage = extras.getInt("passedMessage");
			String passedNotification = extras.getString("passedNotification");
	
			// only generic notifications (type 407) carry a displayable message
			if (passedMessage == 407) messageText = passedNotification;
			
			// remove the junk from the intent
			extras.clear();
		}
		
		setContentView(R.layout.activity_notification);
		
		instantiateNavElements();  // this should be called straight after setContentView
		
		findElements();
		configureElements(true);
		
		applyTheme();
		
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        
        // Guarded because the indicator may never have been created on this screen.
        if (progressIndicator != null) stopProgress(TAG);

    }

	@Override
	protected void findElements() {
		
		messageView = (TextView) findViewById(R.id.messageView);
		closeButton = (Button) findViewById(R.id.closeButton);
		
	}

	@Override
	protected void configureElements(boolean postSlideup) {		
		super.configureElements(postSlideup);
		
		// Null text (a 407 with no passedNotification) and empty text both show the fallback
		// message.
		if (messageText != null && messageText.length() > 0) {
			messageView.setText(messageText);
		} else {
			messageView.setText("Sorry no message to display");
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	//----------------------------------------
	// Theme
	//----------------------------------------
	
	private void applyTheme() {
		
		// With no theme the view keeps its layout colours.
		if (theme != null) {
			
			// brand 6, sub-brand 4 uses fixed dark grey text
			if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
				messageView.setTextColor(Color.DKGRAY);
				messageView.setBackgroundColor(Color.WHITE);									
			} else {
				messageView.setTextColor(theme.getTextColorForStandardScreen());
				messageView.setBackgroundColor(Color.WHITE);									
			}

		}
	}


}
