/*
 * Shows a contact-us screen, with a blurb text and image above a list of contact methods grouped
 * by contact. The data comes from the JSON string in the intent's "json" extra ("Contacts",
 * "ContactBlurb", "ContactBlurbImage"), and VersionSettings supplies each piece that is missing.
 * The theme depends on whether AppController reports being in a trip. Brand and sub-brand values
 * from VersionConstants turn off intro mode and change the header, tint and text colours.
 * populateList flattens each contact's methods into one row per method, and tapping a row opens
 * the dialer, an SMS screen, an email chooser or ActivityURL, depending on the row's "type".
 */
package com.valnozo.shared;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityContactUs  extends ManticActivity
{
	private static final String TAG = "ActivityAbout";

	private ManticListViewWithSections contactsListView;

	private TextView debugView;

	private JSONArray contacts;
	
	private TextView contactBlurb;
	private ImageView contactGirlImage;

	private ArrayList<HashMap<String, String>> list;

	private LinearLayout topLayout;
	
	/**
	 * Starts as true and is cleared in onCreate for specific brand and sub-brand pairs before
	 * configureElements runs.
	 */
	boolean isIntro = true; 

	private String contactUsBlurb = "";

	private String contactUsPageBlurbImage = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mTitle = getString(R.string.title_Contact_us);
		
		// Set the theme according to which part of the app you are in
		if (AppController.sharedInstance().isInTrip())
		{
			theme = VersionTheme.currentTheme(getApplicationContext());
		}
		else
		{
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		}

        setContentView(R.layout.activity_contactus);

		instantiateNavElements();
		
		contacts = null;

		String json = getIntent().getStringExtra("json");
		
		JSONObject joContactUsPage = null;
		
		// Pull out two important elements from the json for trip contact us
		if (json != null)
		{
			try
			{
				// If parsing fails, joContactUsPage stays null, so the blurb fields keep their
				// empty defaults and contacts falls back to VersionSettings.
				joContactUsPage = new JSONObject(json);
			}
			catch (JSONException e)
			{
				Utils.error(TAG, "Problem unwrapping json for trip Contact us", e);
			}
		}
		
		if (joContactUsPage != null)
		{
			contacts = Utils.getArrayFromJSON(joContactUsPage, "Contacts");
			
			// Contact blurb
			contactUsBlurb = Utils.getStringFromJSON(joContactUsPage, "ContactBlurb", "");
		}
		
		// Fallback data
		if (contacts == null)
		{
			// Covers both a missing "Contacts" key and the case where no page JSON was passed.
			contacts = VersionSettings.sharedInstance(getApplicationContext()).getContactsJSON();
		}
		
		if (joContactUsPage != null)
		{
			// Get the contact us blurb image
			contactUsPageBlurbImage = Utils.getStringFromJSON(joContactUsPage, "ContactBlurbImage", "");
		}
		
		// Fallback data
		if (contacts == null)
		{
			contacts = VersionSettings.sharedInstance(getApplicationContext()).getContactsJSON();
		}
		
		findElements();
		
		// Brand 6 with sub-brand 2 or 4, and the pairs 11/0, 12/0 and 16/1, are configured as
		// non-intro screens.
		if (VersionConstants.sharedinstance().brand() == 6 && (VersionConstants.sharedinstance().subBrand() == 2 || VersionConstants.sharedinstance().subBrand() == 4))
		{
			isIntro = false;
		}
		else if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() == 0)
		{
			isIntro = false;
		}
		else if (VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0)
		{
			isIntro = false;
		}
		else if (VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 1)
		{
			isIntro = false;
		}
		
		// Must run after findElements, because it writes to the views found there.
		configureElements(isIntro);
		
		applyTheme();
    }

	protected void onStop()
	{
		super.onStop();

		if (progressIndicator != null)
		{
			stopProgress("ActivityAbout");
		}
	}

    protected void findElements( )
	{		
		contactGirlImage = (ImageView)findViewById(R.id.contactGirlImage);
		
		debugView = (TextView)findViewById(R.id.debugView);

		contactBlurb = (TextView)findViewById(R.id.contactBlurb);

		topLayout = (LinearLayout)findViewById(R.id.topLayout);

		contactsListView = (ManticListViewWithSections) findViewById(R.id.contactsListView);
		
		super.findElements();
	}
    
    protected void configureElements(boolean isIntro)
	{
    	super.configureElements(isIntro);
    	
    	// Debug view
		if (contacts != null)
		{
			try
			{
				// The contacts array is pretty-printed with an indent of 4 into the debug view.
				String str = contacts.toString(4);
				debugView.setText(str);
			}
			catch (JSONException e)
			{
				Utils.error(TAG, "", e);
			}
		}
		
		// Set blurb text label
		if (contactUsBlurb == null || (contactUsBlurb != null && contactUsBlurb.length() == 0))
		{
			contactUsBlurb = VersionSettings.sharedInstance(getApplicationContext()).getContactUsBlurb();
		}
		if (contactUsBlurb != null)
		{
			contactBlurb.setText(contactUsBlurb);
		}
		
		// Set blurb image 
		String contactUsBlurbImage = (contactUsPageBlurbImage != null && contactUsPageBlurbImage.length() > 0) ? contactUsPageBlurbImage : VersionSettings.sharedInstance(getApplicationContext()).getContactUsBlurbImage();
		if (contactUsBlurbImage != null)
		{
			Bitmap bannerFlag = Utils.getImageFromLocalOrRemote(this, contactUsBlurbImage, "png", true, true, 2000L, true, false);
			contactGirlImage.setImageBitmap(bannerFlag);
		}

    	contactsListView.setDividerColor(theme.getSeparatorColorSecondary());

    	contactsListView.setTheme(theme, true);

		// Set the array list
		list = populateList();

		// Create a new Adapter
		int rr = R.layout.listrow_icon_oneline_secondary_with_footer;

		// The padded row layout is used only when the intro background image exists and its
		// table-header colour is neither nullColor nor the theme's ignore colour.
		if ((theme.getBackgroundImageNameForIntroScreen() != null && theme.getTableHeaderBackgroundColorForBackgroundImageIntro() != VersionTheme.nullColor &&
			theme.getTableHeaderBackgroundColorForBackgroundImageIntro() != theme.getIgnoreColor()))
		{
			rr = R.layout.listrow_icon_oneline_secondary_with_footer_padded;
		}
		
		ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), list, rr,
			new String[] {"image", "titleText", "sectionHeader", "sectionFooter"},
			new int[] {R.id.iconView, R.id.titleText, R.id.sectionHeader, R.id.sectionFooter}, this, theme); 

		adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
		adapter.setTableStyle(2);

		// Brand 12/0 keeps the adapter's default icon tint; every other brand sets tint 2.
		if (VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0)
    	{
    		// Leave the normal value
    	}
		else if (VersionConstants.sharedinstance().brand() == 20 && VersionConstants.sharedinstance().subBrand() == 0)
		{
			adapter.setIconTintColor(2);
		}
    	else
    	{
    		adapter.setIconTintColor(2);
    	}

		// Intro screens with a background image get header style 2, plus a custom header colour
		// when one is set. Non-intro screens with a standard background get style 1, and all other
		// screens keep the adapter's default.
		if (isIntro && (theme.getBackgroundImageNameForIntroScreen() != null))
		{
			adapter.setHeaderStyle(2);
			if (theme.getTableHeaderBackgroundColorForBackgroundImageIntro() != VersionTheme.nullColor)
			{
				adapter.setHeaderBackgroundColor(theme.getTableHeaderBackgroundColorForBackgroundImageIntro());
			}
		}
		else if (!isIntro && theme.getBackgroundImageNameForStandardScreen() != null)
		{
			adapter.setHeaderStyle(1);
		}
		
		// Set the adapter
		contactsListView.setAdapter(adapter);

		contactsListView.setSelector(R.drawable.fancy_selector);
		
		// The listener indexes the same list that backs the adapter, so each click position maps
		// to its row.
		contactsListView.setOnItemClickListener(listViewListener);
    }

    private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) 
		{
			HashMap<String, String> row = list.get(position);

			{
				// Child views are indexed from the first visible row
				View view = parent.getChildAt(position - parent.getFirstVisiblePosition());
				if (view != null)
				{
					Utils.debug(TAG, "View id = " + view.getId());
				}
				// Finds the tapped row's first ImageView, searching its direct children and one
				// level into any LinearLayout children, and tints it with the theme's second icon
				// tint, except for brand 12/0.
				ImageView imageView = null;
				
				try
				{
					int cc;
					
					// Loop through the list to find the ImageView in the list
					for (cc = 0; cc < ((ViewGroup) view).getChildCount(); cc++)
					{
						View v2 = ((ViewGroup) view).getChildAt(cc);
						
						if (v2 instanceof ImageView)
						{
							imageView = (ImageView)v2;
							break;
						}
						else
						{
							if (v2 instanceof LinearLayout)
							{
								int bb;

								// Loop through the list to find the ImageView in the list
								for (bb = 0; bb < ((ViewGroup) v2).getChildCount(); bb++)
								{
									View v3 = ((ViewGroup) v2).getChildAt(bb);

									if (v3 instanceof ImageView)
									{
										imageView = (ImageView)v3;
										break;
									}
								}
								
								if (imageView != null)
								{
									break;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A null row view or a row view that is not a ViewGroup makes the cast throw;
					// tinting is then skipped, and the tap is still handled.
					imageView = null;
				}

				if (imageView != null)
				{
					if (!(VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0))
					{
						imageView.setColorFilter(theme.getIconTintColor2(), PorterDuff.Mode.SRC_ATOP);
					}
				}
			}
			
			if (row != null)
			{
				// populateList puts "type" and "titleText" on every row, so both are present for
				// rows built there.
				String type = row.get("type");
				String titleText = row.get("titleText");

				String url = null;

				try
				{
					url = row.get("url");
				}
				catch (Exception e)
				{
				}
				
				if (type != null && titleText != null)
				{
					if (type.equals("telephone"))
					{
						// For example, a titleText of "+1 555 0100" becomes "tel:" plus the number
						// after cleanMobileNumber. ACTION_DIAL only opens the dialer and places no
						// call.
						String number = "tel:" + Utils.cleanMobileNumber(titleText);

						try
						{
							Uri uri = Uri.parse(number);

							Intent intent = new Intent(Intent.ACTION_DIAL, uri);
							startActivity(intent);
						}
						catch (Exception e)
						{
							// Reached when no app can handle the dial intent, for example on
							// devices without telephony.
							Utils.displayMessage(ActivityContactUs.this, getString(R.string.alert_title_Sorry), "Your device is unable to make calls");
						}
					}
					else if (type.equals("sms"))
					{
						try
						{
							Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntent.setType("vnd.android-dir/mms-sms");
							// The SMS address is the cleaned titleText, just as for telephone
							// rows.
							sendIntent.setData(Uri.parse("sms:" + Utils.cleanMobileNumber(titleText)));
							startActivity(sendIntent); 	
						}
						catch (Exception e)
						{
							Utils.displayMessage(ActivityContactUs.this, getString(R.string.alert_title_Sorry), "Your device is unable to send SMS messages");
						}
					}
					else if (type.equals("email"))
					{
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						// The row's value is used as the only recipient, with an empty subject and
						// body, and the chooser lets the user pick a mail app.
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ row.get("titleText")});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
						startActivity(Intent.createChooser(emailIntent, ""));
					}
					else if (type.equals("web"))
					{
						Intent i = new Intent(ActivityContactUs.this, ActivityURL.class);
						// url is null when the method had no "url" field, because populateList
						// adds that key only when it is present.
						i.putExtra("url", url);
						i.putExtra("title", titleText);
						
						ActivityContactUs.this.startActivityForResult(i, 201);	
					}
				}
			}
		}
	};

    private void applyTheme()
    {
    	// Brand 6/2 makes the top area transparent and uses the standard-screen text colour. Brand
    	// 6/4 uses only that text colour, and every other brand uses the table cell label colour.
    	if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 2)
		{
			topLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			
			contactBlurb.setTextColor(theme.getTextColorForStandardScreen());
		}
    	else if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4)
		{
			contactBlurb.setTextColor(theme.getTextColorForStandardScreen());
		}
		else
		{
			contactBlurb.setTextColor(theme.getTableCellLabel1Color());
		}
    }
    
    // Populate contact us array list
    private ArrayList<HashMap<String, String>> populateList()
	{
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		if (contacts != null && contacts.length() > 0)
		{
			for (int i = 0; i < contacts.length(); i++)
			{
				JSONObject joContact = null;
				try
				{
					// A contact that is not a JSON object is skipped silently, as are a missing
					// "methods" array and any method that is not an object.
					joContact = contacts.getJSONObject(i);
				}
				catch (JSONException e)
				{
				}

				if (joContact != null)
				{
					// Contact 'main' title
					String colTitle = Utils.getStringFromJSON(joContact, "title", null);

					// Contact details - paragraph after the list of contact methods
					String colDetails = Utils.getStringFromJSON(joContact, "details", null);
					
					JSONArray methods = null;
					try
					{
						methods = joContact.getJSONArray("methods");
					}
					catch (JSONException e)
					{
					}

					// List of contact methods
					if (methods != null)
					{
						for (int j = 0; j < methods.length(); j++)
						{
							JSONObject joMethod = null;
							try
							{
								joMethod = methods.getJSONObject(j);
							}
							catch (JSONException e)
							{
							}

							if (joMethod != null)
							{
								HashMap<String, String> temp = new HashMap<String, String>();

								// A contact's title becomes the header of its first method row
								// only; brand 11/0 shows it in upper case. For example, a contact
								// titled "Sales" with a phone and an email method gives the
								// headers "Sales" and "".
								if (j == 0 && colTitle != null)
								{
									if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() == 0)
									{
										temp.put("sectionHeader", colTitle.toUpperCase());
									}
									else
									{
										temp.put("sectionHeader", colTitle);
									}
								}
								else
								{
									temp.put("sectionHeader", "");
								}

								// The details text becomes the footer of the last method row only,
								// so a contact with a single method carries both its header and
								// its footer on one row.
								if (j == (methods.length() - 1) && colDetails != null)
								{
									temp.put("sectionFooter", colDetails);
								}
								else
								{
									temp.put("sectionFooter", "");
								}

								String type = Utils.getStringFromJSON(joMethod, "type", "");
								temp.put("type", type);

								String method = Utils.getStringFromJSON(joMethod, "value", "");
								temp.put("titleText", method);

								String url = Utils.getStringFromJSON(joMethod, "url", null);
								if (url != null)
								{
									temp.put("url", url);
								}

								// Types other than the four known ones get no "image" entry, so
								// those rows have no icon name.
								if (type != null)
								{
									if (type.equals("telephone"))
									{
										temp.put("image", "icon_phone");
									}
									else if (type.equals("email"))
									{
										temp.put("image", "icon_email");
									}
									else if (type.equals("sms"))
									{
										temp.put("image", "icon_sms");
									}
									else if (type.equals("web"))
									{
										temp.put("image", "icon_web");
									}
								}

								list.add(temp);
							}
						}
					}
				}
			}
		}
		
		return list;
    }
}
