/*
 * Shows a web page in an embedded WebView, taking a title, a URL and an optional info text from
 * the launching intent. onCreate reads the extras and picks a theme before the layout is set and
 * configured, and setUpWebView loads the page last. Page-load progress drives the shared progress
 * indicator. The back key steps back through the WebView history before it leaves the screen.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

public class ActivityURL extends ManticActivity {

	private static final String TAG = "ActivityURL";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    
	    // Receive incoming intent (title, url and optional info text)
	    Intent incomingIntent = getIntent();
	    String tempString = "";
	    
	    // A missing title becomes "" so mTitle is never null; url is kept as given, and a null url
	    // makes setUpWebView load nothing.
	    tempString = incomingIntent.getStringExtra("title");
	    if (tempString == null) {
	    	tempString = "";
	    }
	    mTitle = tempString;

	    tempString = incomingIntent.getStringExtra("url");
	    url = tempString;

	    // The trip theme is used while the app controller reports an active trip, otherwise the
	    // intro theme.
	    if (AppController.sharedInstance().isInTrip()) {
	    	theme = VersionTheme.currentTheme(getApplicationContext());
        } else {
        	theme = VersionTheme.currentIntroTheme(getApplicationContext());
        }
	    
	    // A missing info extra leaves infoString null, which configureElements treats like an
	    // empty one by hiding infoView.
	    tempString = incomingIntent.getStringExtra("info");
	    if (tempString != null) {
	    	infoString = tempString;
	    }
	    
	    
	    // The layout must exist before findElements looks up webView and infoView, which
	    // configureElements then dereferences.
	    setContentView(R.layout.activity_url);
	    
	    instantiateNavElements();  
	    findElements();
	    configureElements(false);
	    setUpWebView();
	  	  	    
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stops the indicator if a page is still loading when the screen stops.
		if (progressIndicator != null) {
	    	stopProgress(TAG);
	    }
	}

	// ______________________________________________________________________________
	// UI
	// ______________________________________________________________________________
	private WebView webView;
	private TextView infoView;
	
	protected void findElements() {
		webView = (WebView)findViewById(R.id.webView);
		infoView = (TextView)findViewById(R.id.infoView);
		
		super.findElements();
	}
	
	protected void configureElements(boolean reconfigure) {
		super.configureElements(reconfigure);
		
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadsImagesAutomatically(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Progress bar
		webView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onProgressChanged(WebView view, int progress) {
		    	
		    	// While the page is loading, put up an indicator to show that the app is busy.
		    	if (progress >= 100) {
			   		ActivityURL.this.stopProgress(TAG);

			   		// Clear the title
					ActivityURL.this.setTitle("");
		    	} else {
		    		ActivityURL.this.startProgress(TAG);
		    	}
		    }
		});
		
		webView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {	
				// Returning false leaves every key event unconsumed, so keys still reach onKeyDown
				// and default handling.
				return false;
			}
		});

		if (infoString != null && infoString.length() != 0) {
			infoView.setText(infoString);
		} else {
			infoView.setVisibility(View.GONE);
		}
	}
	
	
	// ______________________________________________________________________________
	// WebView
	// ______________________________________________________________________________
	private String url;
	private String infoString;
	
	private void setUpWebView() {
		if (url != null) {
			webView.loadUrl(url);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the WebView history while there is any; only on the first page does
		// it fall through to the activity's own handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		    webView.goBack();
		    return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
