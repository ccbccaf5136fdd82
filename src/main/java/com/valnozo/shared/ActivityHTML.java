/*
 * Displays an HTML string from the intent in a WebView after swapping a placeholder marker for the
 * theme's CSS, and can offer a map action for a location also passed in. onCreate reads every
 * extra and edits the HTML before inflating the layout, then setUpWebView loads it. The map menu
 * item appears only when both coordinates were supplied, and selecting it opens the map activity
 * with a pin and zoom chosen by the type extra.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

public class ActivityHTML extends ManticActivity {
	private static final String TAG = "ActivityHTML";
	private WebView webView;
	private String html;
	
	private double latitude = 181.0;
	private double longitude = 181.0;
	private String mapName;
	private String type;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = getIntent().getStringExtra("title");
		if (mTitle == null) {
			mTitle = "";
		}
				
		html = getIntent().getStringExtra("html");

		// The CSS injected below comes from the trip theme while in a trip and from the intro
		// theme otherwise.
		if (AppController.sharedInstance().isInTrip()) {
			theme = VersionTheme.currentTheme(getApplicationContext());
		} else {
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		}
		if (html != null && theme != null) {
			// Skipped when either the HTML or the theme is null, leaving the marker in place.
			html = html.replace("<!\u2014CSS\u2014>", theme.css());
		}
		
		
		if (VersionConstants.sharedinstance().brand() == 12) {
			// Brand 12, sub-brand 0 swaps one literal word for another everywhere in the HTML.
			if (html != null && VersionConstants.sharedinstance().subBrand() == 0) {
				html = html.replace("Portman", "Clarity");
			}
		}
		String temp = getIntent().getStringExtra("mapName");
		if (temp != null) {
			mapName = temp;
		}
		
		temp = getIntent().getStringExtra("type");
		if (temp != null) {
			type = temp;
		}
		
		// Coordinates keep the 181 sentinel when absent, which keeps the map menu item hidden.
		latitude = getIntent().getDoubleExtra("latitude", latitude);
		longitude = getIntent().getDoubleExtra("longitude", longitude);

		setContentView(R.layout.activity_html);
		
		instantiateNavElements();
		
		findElements();
		
		configureElements(false);
		
		setUpWebView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) {
			stopProgress(TAG);
		}
	}
	

	@Override
	protected void findElements() {
		webView = (WebView)findViewById(R.id.webView);
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean fromRefresh) {
		super.configureElements(fromRefresh);
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	private void setUpWebView() {
		if (html != null) {
			// The asset base URL makes relative references in the HTML resolve to the app's assets
			// folder; null HTML leaves the view empty.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		}
		
		if (AppController.sharedInstance().offlineMode()) {
			// In offline mode every link tap is cancelled by returning true and a short message is
			// shown instead; otherwise the WebView handles links by default.
			webView.setWebViewClient(new WebViewClient() {
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        Utils.displayQuickMessage(ActivityHTML.this, getString(R.string.explanation_offline_mode_2));
			        return true;
			    }
			});
		}
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		// The map menu is inflated only when both coordinates are below the 181 sentinel.
		if (latitude < 181 && longitude < 181) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.html_menu, menu);
	        
	        if (theme != null && theme.isAppInApp()) {
				menu.getItem(0).getIcon();
			}
	        
	        super.onCreateOptionsMenu(menu);
	        
	        return true;
		} else {
			return super.onCreateOptionsMenu(menu);
		}
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_map) {
        	goToLocationMap();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private void goToLocationMap() {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("markerTitle", mapName);
		
		// Flight and hotel both use the airport zoom level and differ only in pin; any other or
		// missing type sends neither zoom nor pin.
		if (type != null) {
			if (type.equals("flight")) {
				intent.putExtra("zoom", Enums.MapZoom.Airport.floatValue());
				intent.putExtra("pin", "airport_pin");
			} else if (type.equals("hotel")) {
				intent.putExtra("zoom", Enums.MapZoom.Airport.floatValue());
				intent.putExtra("pin", "hotel_pin");
			}
		}
		startActivityForResult(intent, 201);
	}
}
