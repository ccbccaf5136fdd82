/*
 * Renders a promotion as an HTML page in a WebView, built from a JSON object handed over through
 * the shared controller under a key from the intent. onCreate takes and removes that JSON, then
 * setUpWebView assembles the page. It adds theme CSS, an optional server-hosted image and a
 * description block. It then adds a click-to-call phone link or a server-rendered barcode image,
 * depending on the pAccept field. Without JSON the view loads an empty page.
 */
package com.valnozo.shared;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import org.json.JSONObject;

public class ActivityPromo extends ManticActivity {

	private static final String TAG = "ActivityPromo";

	private WebView webView;

	private JSONObject json;
	
	private String html;
	
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Falls back to an empty title; setUpWebView replaces it with the JSON title when JSON is
		// present.
		mTitle = getIntent().getStringExtra("title");
		
		if (mTitle == null) mTitle = "";
		
		String jsonKey = getIntent().getStringExtra("jsonKey");
		
		if (jsonKey != null) {
			json = AppController.sharedInstance().getTempJSON(jsonKey);
			// Removed right after reading, so a key serves one open only.
			AppController.sharedInstance().removeTempJSON(jsonKey);
		}
				
		theme = VersionTheme.currentTheme(getApplicationContext());
		
		String intentType = getIntent().getStringExtra("type");
		if (intentType != null) type = intentType;
		
		setContentView(R.layout.activity_promo);
		
		instantiateNavElements();  // this should be called straight after setContentView

		findElements();
		configureElements(false);

		setUpWebView();
	}

    @Override
    protected void onStop() {
        super.onStop();
        
        if (progressIndicator != null) stopProgress(TAG);

    }
    
	@Override
	protected void findElements() {
		
		webView = (WebView) findViewById(R.id.webView);
		
		super.findElements();
	}

	@Override
	protected void configureElements(boolean postSlideup) {		
		super.configureElements(postSlideup);
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
	}


	//-----------------------------------------
	// Web view
	//-----------------------------------------

	private void setUpWebView() {
		
		StringBuilder fullHTML = new StringBuilder("");

		if (json != null) {
			
			fullHTML.append("<html><head><style>");
			fullHTML.append(theme.css());
			fullHTML.append("</style></head>");
			fullHTML.append("<body>");
			
			// Defaulting pAccept to "" lets the equals checks below run without a null check; any
			// other value adds no call or barcode block.
			mTitle = Utils.getStringFromJSON(json, "title", "");
			String accept = Utils.getStringFromJSON(json, "pAccept", "");
			String image300 = Utils.getStringFromJSON(json, "pImage300", null);
			
			if (image300 != null) {
				fullHTML.append("<div style=\"text-align:center; margin: 10pt 0 10pt 0;\">");
				fullHTML.append("<img src=\"");
				// The image path is appended directly after the web domain with no separator
				// added.
				fullHTML.append(VersionConstants.sharedinstance().serverWebDomain());
				fullHTML.append(TextUtils.htmlEncode(image300));
				fullHTML.append("\">");
				fullHTML.append("</div>");
			}
			
			String pPage2 = Utils.getStringFromJSON(json, "pPage2", null);
			
			if (pPage2 != null) {
				fullHTML.append("<div class=\"desc\" style=\"margin-top:10pt\">");
				// pPage2 is appended as markup, not encoded, so its tags render.
				fullHTML.append(pPage2);
				fullHTML.append("</div>");
			}
			
			if (accept.equals("CLICK_TO_CALL")) {
				
				String pPhone = Utils.getStringFromJSON(json, "pPhone", null);
				
				if (pPhone != null) {
					
					// Spaces and dashes are stripped for the tel: link, e.g. "12 34-56" becomes
					// "123456", while the visible link text keeps the original.
					String phone = pPhone.replace(" ","").replace("-", "");
					
					fullHTML.append("<div class=\"desc\">");

					fullHTML.append("<div class=\"subTitle\">");
					fullHTML.append(getString(R.string.instruction_Click_to_call));
					fullHTML.append("</div>");
					
					fullHTML.append("<table>");
					fullHTML.append("<tr>");
					fullHTML.append("<td>");
					fullHTML.append("<a href=\"tel:");
					fullHTML.append(TextUtils.htmlEncode(phone));
					fullHTML.append("\">");
					fullHTML.append("<img src=\"icon_phone.png\" style=\"width:50px; height: 50px\"/>");
					fullHTML.append("</a>");
					fullHTML.append("</td>");
					fullHTML.append("<td style=\"padding-left:10pt\">");
					fullHTML.append("<a style=\"font-size:16pt\" href=\"tel:");
					fullHTML.append(TextUtils.htmlEncode(phone));
					fullHTML.append("\">");
					fullHTML.append(TextUtils.htmlEncode(pPhone));
					fullHTML.append("</a>");
					fullHTML.append("</td>");
					fullHTML.append("</tr>");
					fullHTML.append("</table>");
					fullHTML.append("</div>");
					
				}
				
			} else if (accept.equals("BARCODE")) {
				
				String pBarcodeType = Utils.getStringFromJSON(json, "pBarcodeType", null);
				String pBarcode = Utils.getStringFromJSON(json, "pBarcode", null);
				
				if (pBarcodeType != null && pBarcode != null) {
					
					fullHTML.append("<div style=\"text-align:center\">");
					fullHTML.append("<img src=\"");
					fullHTML.append(VersionConstants.sharedinstance().serverWebDomain());
					fullHTML.append("/barcode/barcode?headless=true&type=");
					// Values are URL-encoded for the query string, then HTML-encoded for the
					// attribute, e.g. "A&B" becomes "A%26B".
					fullHTML.append(TextUtils.htmlEncode(Uri.encode(pBarcodeType)));
					fullHTML.append("&data=");
					fullHTML.append(TextUtils.htmlEncode(Uri.encode(pBarcode)));
					fullHTML.append("\"/>");
					fullHTML.append("</div>");
				}
			}

		}

		// Kept in the html field after the page is built.
		html = fullHTML.toString();
		
		// local assets (e.g. icon_phone.png) resolve against the asset folder
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		
	}
}
