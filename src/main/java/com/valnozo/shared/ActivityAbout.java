/*
 * Shows an About screen with a version line, a contact button and an HTML page passed in by the
 * caller. The HTML from the "html" extra gets the intro theme's CSS inserted at a marker and, for
 * one brand/sub-brand pair, one brand word swapped for another. onCreate then sets the layout and
 * runs instantiateNavElements, findElements, configureElements, applyTheme and setUpWebView in
 * that order. The contact button opens ActivityContactUs.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

public class ActivityAbout extends ManticActivity {
	private static final String TAG = "ActivityAbout";
	
	private TextView topLabel, versionLabel;
	private Button contactUsButton;
	private TextView contactUsLabel;
	private WebView webView;
	private LinearLayout mainLayout;
	private String html;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.menu_About);
                
		// Null when the launching intent has no "html" extra; every later use checks for null, and
		// the WebView then stays empty.
		html = getIntent().getStringExtra("html");

        theme = VersionTheme.currentIntroTheme(getApplicationContext());
		if (html != null && theme != null) {
			// The marker uses em-dash characters, not hyphens, so the HTML must contain that exact
			// sequence for the CSS to be inserted; if it is absent, replace leaves the text
			// unchanged.
			html = html.replace("<!—CSS—>", theme.css());
		}
		if ((html != null) && (VersionConstants.sharedinstance().brand() == 12) && (VersionConstants.sharedinstance().subBrand() == 0))
			html = html.replace("Portman", "Clarity");
        
        // The layout must be set before findElements, because findViewById finds nothing until
        // then, and configureElements and applyTheme dereference the fields findElements fills.
        setContentView(R.layout.activity_about);

        instantiateNavElements();
        findElements();
        configureElements(true);
        applyTheme();
        setUpWebView();
        
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null)
			stopProgress(TAG);
	}


    protected void findElements() {
    	webView = (WebView) this.findViewById(R.id.webView);
        topLabel = (TextView) this.findViewById(R.id.topLabel);
        versionLabel = (TextView) this.findViewById(R.id.versionLabel);
        contactUsLabel = (TextView) this.findViewById(R.id.contactUsLabel);
        contactUsButton = (Button) this.findViewById(R.id.contactUsButton);
        mainLayout = (LinearLayout) this.findViewById(R.id.mainLayout);
        
        // This screen's own views are looked up first, then the inherited lookup runs.
        super.findElements();
    }
    
    @SuppressWarnings("deprecation")
	protected void configureElements(boolean start) {
    	super.configureElements(start);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); 
    	
        topLabel.setText(R.string.version_app_name);
        
        // The line is built from three string resources joined by spaces; for example, "Version",
        // "3.0" and "(b)" give "Version 3.0 (b)".
        String versionLine = getString(R.string.text_About_version) + " ";
        versionLine += getString(R.string.version_app_version);
        versionLine += " ";
        versionLine += getString(R.string.version_app_version_extension);
        // The null check keeps indexOf from failing. Only a member email containing
        // "@vendor.example" gets " update <updateVersion> <sharedVersion>" appended.
        if ((AppController.sharedInstance().memberEmail() != null) && (AppController.sharedInstance().memberEmail().indexOf("@vendor.example") > -1)) {
        	versionLine += " update ";
        	versionLine += AppController.sharedInstance().updateVersion();
        	versionLine += " ";
        	versionLine += AppController.sharedVersion;
        }        
        versionLabel.setText(versionLine);
        contactUsLabel.setText(R.string.text_About_contact);
        

		contactUsButton.setOnClickListener(buttonListener);
	}

    /**
     * Label colours need a theme, but the white background for the listed brand/sub-brand pairs is
     * applied even when the theme is null.
     */
    private void applyTheme() {
		if (theme != null) {
			// For brand 6, sub-brand 4, the table-cell label colour replaces the standard-screen
			// text colour on all three labels.
			if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4)) {
				topLabel.setTextColor(theme.getTableCellLabel1Color());
				versionLabel.setTextColor(theme.getTableCellLabel1Color());
				contactUsLabel.setTextColor(theme.getTableCellLabel1Color());
			} else {
				topLabel.setTextColor(theme.getTextColorForStandardScreen());
				versionLabel.setTextColor(theme.getTextColorForStandardScreen());
				contactUsLabel.setTextColor(theme.getTextColorForStandardScreen());
			}
		} 
		
		if (((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 1))
				|| ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4))
				|| ((VersionConstants.sharedinstance().brand() == 11) && (VersionConstants.sharedinstance().subBrand() < 2))
				|| ((VersionConstants.sharedinstance().brand() == 16) && (VersionConstants.sharedinstance().subBrand() == 0))) {
			mainLayout.setBackgroundColor(Color.WHITE);

		}

	}


    private void setUpWebView() {
        
    	// The asset base URL makes relative links and images in the HTML resolve against the app's
    	// bundled assets.
    	if (html != null)
    		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    	
    }

 	/**
 	 * The field is initialised when the object is built, before onCreate, so it already exists
 	 * when configureElements attaches it.
 	 */
 	private View.OnClickListener buttonListener = new View.OnClickListener() {
 		public void onClick(View v) {
 			Intent i = new Intent(ActivityAbout.this, ActivityContactUs.class);
 			ActivityAbout.this.startActivityForResult(i, 201);
 		}
 	};

}
