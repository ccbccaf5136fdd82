/*
 * Shows an invoice as HTML in a WebView and hands the invoice's JSON to the share screen. onCreate
 * reads the "title", "html" and "invoiceJSON" extras from the starting intent. It injects the
 * current theme's CSS into the HTML and makes a brand-specific text change before the layout is
 * inflated. The view setup must run in this order: setContentView, then finding and configuring
 * views, then setUpWebView loads the finished HTML. The copy button starts ActivityInvoiceShare
 * with the same invoice JSON.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInvoice extends ManticActivity {

	private static final String TAG = "ActivityInvoice";

	// screen components
	private WebView webView;
	private Button copyButton;

	// data
	private String html;
	private JSONObject invoiceJSON;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing title becomes an empty string, so the base class never gets a null title.
		mTitle = getIntent().getStringExtra("title");
		if (mTitle == null) {
			mTitle = "";
		}
		
		html = getIntent().getStringExtra("html");
		
		// The invoice arrives as a JSON string. If it fails to parse, the error is only logged and
		// invoiceJSON stays null.
		String invoiceJSONString = getIntent().getStringExtra("invoiceJSON");
		if (invoiceJSONString != null) {
			try {
				invoiceJSON = new JSONObject(invoiceJSONString);
				if (invoiceJSON != null) {
					Utils.debug(TAG, "invoiceJSON = " + invoiceJSON.toString());
				}				
			} catch (JSONException e) {
				Utils.error(TAG, e.getMessage());
			}
		}

		// The trip theme is used while a trip is active and the intro theme otherwise. Both this
		// screen's CSS and the base class read the chosen theme.
		if (AppController.sharedInstance().isInTrip()) {
			theme = VersionTheme.currentTheme(getApplicationContext());
		} else {
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		}
		// Replaces the CSS placeholder comment in the HTML with the theme's stylesheet. If there
		// is no theme, the placeholder is left in place.
		if ((html != null) && (theme != null)) {
			html = html.replace("<!\u2014CSS\u2014>", theme.css());
		}	
		// This branch runs only for brand 12 with sub-brand 0. It swaps one brand name for another
		// in the displayed HTML.
		if ((html != null) && (VersionConstants.sharedinstance().brand() == 12) && (VersionConstants.sharedinstance().subBrand() == 0)) {
			// rename the brand for this sub-brand
			html = html.replace("Harbourline", "Brightway");
		}
		
		// Views exist only after this call, so findElements and configureElements must come after
		// it.
		setContentView(R.layout.activity_invoice);	
		
		instantiateNavElements();
		findElements();
		configureElements(false);
		
		setUpWebView();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) {
			stopProgress(TAG);
		}		
	}
	
	@Override
	protected void findElements() {

		// screen components
		webView = (WebView)findViewById(R.id.webView);
		copyButton = (Button)findViewById(R.id.copyButton);

		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean alreadyInPair) {
		
		super.configureElements(alreadyInPair);

		copyButton.setOnClickListener(buttonListener);
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
	}
	
	//TODO: show a message of some sort while loading?
	private void setUpWebView() {
		if (html != null) {
			// The asset base URL lets relative links and images in the HTML resolve to files
			// bundled in the app's assets folder. A null html leaves the WebView empty.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		}

		// In offline mode, returning true from shouldOverrideUrlLoading stops the WebView from
		// following any link. The user sees the offline message instead.
		if (AppController.sharedInstance().offlineMode()) {
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					//TODO: show different message about online only?
					Utils.displayQuickMessage(ActivityInvoice.this, getString(R.string.explanation_offline_mode_2));

					return true;
				}

			});
		}

		webView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean returnBoolean = super.onCreateOptionsMenu(menu);

		return returnBoolean;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		default: {
			return(super.onOptionsItemSelected(item));
		}
		}

	}
	
	
	// OnClickListeners for this activity
	
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Passes the invoice on as a string extra so the share screen can parse it the same
			// way this screen did.
			Intent intent = new Intent(ActivityInvoice.this, ActivityInvoiceShare.class);
			intent.putExtra("invoiceJSON", invoiceJSON.toString());
			startActivityForResult(intent, 201);			
		}
	};

}
