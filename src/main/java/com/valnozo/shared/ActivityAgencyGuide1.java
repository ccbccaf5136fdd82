/*
 * Shows a travel agency guide as a top image, a list of categories and a section of useful phone
 * numbers. In offline mode the guide JSON comes from AppController's temporary store under an
 * Intent-supplied key, which is removed after reading; otherwise it comes from
 * agencyGuideJSON(code). onCreate reads the categories and usefulNumbers arrays into fields.
 * configureElements then turns them into row maps through populateList and binds them to the list.
 * The click listener reads each row's "type" and either opens the dialer or opens a category. A
 * category leads to ActivityAgencyGuide2 through a temporary JSON key, or to an HTML page in
 * ActivityHTML.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAgencyGuide1 extends ManticActivity {
	private static final String TAG = "ActivityAgencyGuide1";
    private ImageView topImage;
	private ManticListViewWithSections listView;
	private ArrayList<HashMap<String, String>> list;
	//data elements
	private String code;
	private JSONObject json;
	/**
	 * Category rows are listed first, so a tapped list position is also the index into this array.
	 */
	JSONArray categories;
	JSONArray usefulNumbers;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Travel_guide);

        //pick theme depending on whether we are in a trip
		if (AppController.sharedInstance().isInTrip()) {
			theme = VersionTheme.currentTheme(this.getApplicationContext()); 
		} else {
			theme = VersionTheme.currentIntroTheme(this.getApplicationContext());
		}

        setContentView(R.layout.activity_agencyguide1);
        
        instantiateNavElements();
        // findElements must run before the image step below, because that step skips its work when
        // topImage is null.
        findElements();
        
        //read incoming data
        code = getIntent().getStringExtra("code");
        
        String msg = getIntent().getStringExtra("msg");
        if (msg != null) {
        	//if present, display alert with this message
        	Utils.displayMessage(ActivityAgencyGuide1.this, null, msg);
        }
        
		if (AppController.sharedInstance().offlineMode()) {
			//extract data from AppController
			String jsonKey = getIntent().getStringExtra("jsonKey");
			if (jsonKey != null) {
				json = AppController.sharedInstance().getTempJSON(jsonKey);
				// The temporary entry is removed as soon as it is read, so each key is used only
				// once.
				AppController.sharedInstance().removeTempJSON(jsonKey);
			}
		} else {
			//load agency guide data
			json = AppController.sharedInstance().agencyGuideJSON(code, false);
		}
		
		if (json != null) {
			//load image from url
			String urlString = Utils.getStringFromJSON(json, "imageBig", null);
			if (urlString != null) {
				Bitmap bitmap = Utils.getImageFromLocalOrRemote(this, urlString, "png", false, true, 30000L, true, false);
				if (topImage != null) {
					if (bitmap != null) {
						topImage = (ImageView) findViewById(R.id.topImage);
						topImage.setImageBitmap(bitmap);
						topImage.setVisibility(View.VISIBLE);
					} else {
						topImage.setVisibility(View.GONE); //don't show image that's not there
					}
				}
			} else {
				if (topImage != null) topImage.setVisibility(View.GONE); //don't show image that's not there
			}
			//extract guide data
			JSONObject guide = Utils.getObjectFromJSON(json, "travelAgentGuide");
			if (guide != null) {
				//use name for page title
				String name = Utils.getStringFromJSON(json, "name", null);
				if (name != null) mTitle = name;
				//read categories (or sub-categories)
				categories = Utils.getArrayFromJSON(guide, "categories");
				//read useful numbers
				usefulNumbers = Utils.getArrayFromJSON(guide, "usefulNumbers");
			}
		}
		        
        configureElements(false);
        applyTheme();        
    }

	
	protected void onStop() {
		super.onStop();
		//ensure progress indicator is stopped
		if (progressIndicator != null) stopProgress(TAG);
	}
	
	protected void findElements() {
        topImage = (ImageView) findViewById(R.id.topImage);
		listView = (ManticListViewWithSections) findViewById(R.id.listView);
		super.findElements();
	}
    
    /**
     * The theme is used without a null check, so it relies on onCreate having set it.
     */
    protected void configureElements(boolean refresh) {
		super.configureElements(refresh);
  		
		//set color of listview
		listView.setDividerColor(theme.getSeparatorColorSecondary());
		listView.setTheme(theme, true);
		
		list = populateList();
        ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(),
                list,
                R.layout.listrow_icon_two_line_secondary,       
                new String[] { "image", "titleText", "detailText", "sectionHeader" }, 
                new int[] { R.id.iconView, R.id.titleText, R.id.detailText, R.id.sectionHeader },
				this, 
				theme); 
		// Header style 1 is used only when the theme has a background image for standard screens.
		if (theme.getBackgroundImageNameForStandardScreen() != null) adapter.setHeaderStyle(1);
		adapter.setTableStyle(2);
		if (!(VersionConstants.sharedinstance().brand() == 12 &&
			VersionConstants.sharedinstance().subBrand() == 0)) {
			//tint icons for all but this brand/sub-brand combination
			adapter.setIconTintColor(2); 
		}
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listViewListener);
	}

	private void applyTheme() {
		if (theme != null) {
		}
	}
	
	private ArrayList<HashMap<String, String>> populateList() {
    	// Rows are built in a fixed order, with categories first and then numbers, and the click
    	// handler depends on that order to map positions back to categories.
    	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    	JSONObject jsonRow;
    	HashMap<String, String> hashRow;
    	String name;
    	String phone;
    	
    	//populate categories, if present
    	if (categories != null && categories.length() > 0) {
    		for (int i = 0; i < categories.length(); i++) {
    			jsonRow = null;
    			try {
    				jsonRow = categories.getJSONObject(i);
    			} catch (JSONException e) {
    			}
    			if (jsonRow != null) {
    	            hashRow = new HashMap<String, String>();
    	            hashRow.put("titleText", Utils.getStringFromJSON(jsonRow, "category", null));
    	            if (i == 0) hashRow.put("sectionHeader", "");
    	            else hashRow.put("sectionHeader", ""); 
    	            hashRow.put("detailText", ""); 
    	            hashRow.put("image", "none"); 
    	            hashRow.put("type", "category"); 
    	            list.add(hashRow);	
    			}
    		}
    	}

    	//populate useful numbers, if present
    	if (usefulNumbers != null && usefulNumbers.length() > 0) {
    		for (int i = 0; i < usefulNumbers.length(); i++) {
    			jsonRow = null;
    			try {
    				jsonRow = usefulNumbers.getJSONObject(i);
    			} catch (JSONException e) {
    			}
    			if (jsonRow != null) {
    				name = Utils.getStringFromJSON(jsonRow, "name", "");
    	            phone = Utils.getStringFromJSON(jsonRow, "phone", "");
    	            hashRow = new HashMap<String, String>();
    	            hashRow.put("titleText", name);
    	            hashRow.put("detailText", phone);
    	            // Only the first number row gets the section title, so the "Useful numbers"
    	            // header appears once above the block.
    	            if (i == 0) hashRow.put("sectionHeader", getString(R.string.title_Useful_numbers)); 
    	            else hashRow.put("sectionHeader", ""); 
    	            hashRow.put("image", "icon_phone"); 
    	            // The "type" key is not shown on screen; it tells the click handler whether to
    	            // dial or open a category.
    	            hashRow.put("type", "telephone"); 
    	            list.add(hashRow);
    			}
    		}
    	}
    	
		return list;
    }
	
	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list field holds the rows built by the latest populateList call, so adapter
			// positions match its indices one to one.
			HashMap<String, String> item = list.get(position);
			if (item != null) {
				String type = item.get("type");
				String titleText = item.get("titleText");
				String detailText = item.get("detailText");
				if (type != null && titleText != null) {
					if (type.equals("telephone")) {
						//clean up phone number
						detailText = Utils.cleanMobileNumber(detailText);
						
						//open the dialer with this number
						String uriString = "tel:" + detailText;
						try {
							Uri uri = Uri.parse(uriString);
							// ACTION_DIAL opens the dialer with the number filled in but does not
							// place the call; if no app can handle it, startActivity throws and
							// the catch shows a message.
							Intent intent = new Intent(Intent.ACTION_DIAL, uri);
							ActivityAgencyGuide1.this.startActivity(intent);
						} catch (Exception e) {
							Utils.displayMessage(ActivityAgencyGuide1.this, getString(R.string.alert_title_Sorry), "Your device is unable to make calls");
						}
					
					} else if (type.equals("category")) {
						//extract json for this category
						JSONObject json2 = null;
						try {
							// Position is used directly as the category index, which holds because
							// category rows fill the first positions of the list.
							json2 = categories.getJSONObject(position);
						} catch (JSONException e) {
						}
						if (json2 != null) {
							//extract category and description
							String category = Utils.getStringFromJSON(json2, "category", "");
							String desc = Utils.getStringFromJSON(json2, "desc", null);
							// A category with no description is treated as a container for
							// subcategories and is handed to ActivityAgencyGuide2 instead of being
							// rendered.
							if (desc == null) {
								//could have a subcategory
								Intent myIntent = new Intent(ActivityAgencyGuide1.this, ActivityAgencyGuide2.class);
								//set an extra with the text 
								String key = ((Long)Math.round(Math.random() * 10000000)).toString();
								myIntent.putExtra("catKey", "subCategories");
								myIntent.putExtra("jsonKey", key);
								//save json to AppController for temporary access
								AppController.sharedInstance().setTempJSON(key, json2);
								ActivityAgencyGuide1.this.startActivityForResult(myIntent, 201);

							} else {
								//display html page using ActivityHTML
								Intent myIntent = new Intent(ActivityAgencyGuide1.this, ActivityHTML.class);
								String openHours = Utils.getStringFromJSON(json2, "openHours", null);
								String telephone = Utils.getStringFromJSON(json2, "telephone", null);
								String mainImage = Utils.getStringFromJSON(json2, "mainImage", null);
								int mainImageHeight = Utils.getIntFromJSON(json2, "mainImageHeight", -1);
								int mainImageWidth = Utils.getIntFromJSON(json2, "mainImageWidth", -1);
								// Missing image dimensions reach the page builder as -1, and
								// missing hours, telephone or image reach it as null.
								String html = Utils.buildAirportHTMLPage(ActivityAgencyGuide1.this, 
										ActivityAgencyGuide1.this.theme,
										category,
										desc,
										openHours,
										telephone,
										mainImage, 
										mainImageHeight,
										mainImageWidth); 
								myIntent.putExtra("html", html);
								// The HTML screen is titled with this screen's title, which is the
								// guide name when one was found, rather than with the category
								// name.
								myIntent.putExtra("title", ActivityAgencyGuide1.this.mTitle);
								ActivityAgencyGuide1.this.startActivityForResult(myIntent, 201);

							}
						}
					}
				}
			}
		}
	};
	
}
