/*
 * Shows one place's details from a place-details JSON object that arrives through the app
 * controller under a key named in the intent: name, address, hours, phone, website, map location,
 * photos, rating and reviews. onCreate fetches that JSON and the list of pin type names, inflates
 * the layout, then findElements binds the views before configureElements fills them and hides each
 * view whose data is absent. Click listeners read shared fields such as name, website, latitude,
 * longitude, types, photos and currentPhoto when pressed, so they see values assigned later in
 * configureElements. populateList turns the reviews into string maps for a list adapter.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGooglePlace extends ManticActivity {
	private static final String TAG = "ActivityGooglePlace";
	private ImageView photo;
	private TextView photoAttributionView;
	private ManticListView reviewsListView;
	private ImageView ratingImageView;
	private TextView ratingTextView;
	private TextView ratingTextView2;
	private TextView nameTextView;
	private TextView addressTextView;
	private TextView hoursTextView;
	private Button phoneButton;
	private Button websiteButton;
	private Button mapButton;
	private Button nextButton;
	private TextView attributionView;
	/**
	 * Index into photos of the image on screen; it starts at the first photo, which
	 * configureElements shows, and the next button advances it with wraparound.
	 */
	private int currentPhoto = 0;
	private LinearLayout mainLayout;
	
	private JSONObject json;
	
	JSONArray photos;
	JSONArray types;
	
	/**
	 * 181 lies outside any valid latitude or longitude, so it marks "no location"; the map button
	 * is set up only when both values drop below it.
	 */
	private double latitude = 181.0;
	private double longitude = 181.0;
	private String name;
	/**
	 * Type names that have a matching map pin drawable; they are matched against the place's types
	 * when the map button is clicked.
	 */
	String[] possibleTypes;
	private String website;
	private String html;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded before configureElements creates the map listener that reads it.
		possibleTypes = getResources().getStringArray(R.array.possibleTypes);

		mTitle = getIntent().getStringExtra("title");
		if (mTitle == null) {
			mTitle = "";
		}

		theme = VersionTheme.currentTheme(getApplicationContext());
		
		// The JSON is handed over by key rather than as an extra, and the controller's entry is
		// removed once read; with no key, json stays null and configureElements leaves the views
		// as laid out.
		String jsonKey = getIntent().getStringExtra("jsonKey");

		if (jsonKey != null) {
			json = AppController.sharedInstance().getTempJSON(jsonKey);
			AppController.sharedInstance().removeTempJSON(jsonKey);
		}

		// The layout must be inflated before findElements, because findViewById returns null for
		// views not yet in the content view.
		setContentView(R.layout.activity_googleplace);
		
		instantiateNavElements();
		
		findElements();
		
		configureElements(false);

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
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		addressTextView = (TextView) findViewById(R.id.addressTextView);
		hoursTextView = (TextView) findViewById(R.id.hoursTextView);
		phoneButton = (Button) findViewById(R.id.phoneButton);
		websiteButton = (Button) findViewById(R.id.websiteButton);
		mapButton = (Button) findViewById(R.id.mapButton);
		nextButton = (Button) findViewById(R.id.nextButton);
		
		photo = (ImageView) findViewById(R.id.photo);
		photoAttributionView = (TextView) findViewById(R.id.photoAttributionTextView);
		ratingTextView = (TextView) findViewById(R.id.ratingTextView);
		
		ratingImageView = (ImageView) findViewById(R.id.ratingImage);
		
		ratingTextView2 = (TextView) findViewById(R.id.ratingTextView2);
		reviewsListView = (ManticListView) findViewById(R.id.reviewsListView);
		attributionView = (TextView) findViewById(R.id.attributionView);
 
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean fromRefresh) {
		super.configureElements(fromRefresh);
		// Brand 6, sub-brand 4 paints the whole screen in the theme's highlighted cell color.
		if (VersionConstants.sharedinstance().brand() == 6) {
			if (VersionConstants.sharedinstance().subBrand() == 4) {
				mainLayout.setBackgroundColor(theme.getBackgroundColorForTableCellsHighlighted());
			}
		}
		
		if (json != null) {
			
			JSONObject resultObject = Utils.getObjectFromJSON(json, "result");
			JSONArray htmlAttibutionsArray = Utils.getArrayFromJSON(json, "html_attributions");

			StringBuilder attributionText = new StringBuilder();
			// Each attribution is an HTML fragment followed by a line break, so two entries "a"
			// and "b" become "a<br/>b<br/>" for Html.fromHtml; an entry that fails to read is
			// skipped.
			if (htmlAttibutionsArray != null && htmlAttibutionsArray.length() > 0) {
				for (int i = 0; i < htmlAttibutionsArray.length(); i++) {
					try {
						attributionText.append(htmlAttibutionsArray.getString(i));
						attributionText.append("<br/>");
					} catch (JSONException e) {

					}
				}
			}
			if (attributionText.length() > 0) {
				attributionView.setText(Html.fromHtml(attributionText.toString()));
			} else {
				attributionView.setVisibility(View.GONE);
			}

			if (resultObject != null) {

				name = Utils.getStringFromJSON(resultObject, "name", "");
				nameTextView.setText(name);
				
				// The place name becomes the screen title unless brand 6, sub-brand 9 replaces it
				// with the fixed travel guide string.
				mTitle = name;
				
				if (VersionConstants.sharedinstance().brand() == 6) {
					if (VersionConstants.sharedinstance().subBrand() == 9) {
						mTitle = getString(R.string.title_Travel_guide);
					}
				}
				
				VersionSettings settings = VersionSettings.sharedInstance(getApplicationContext());
				// Only visibility changes here; the rating and review data below are still read
				// and set, but these views stay hidden.
				if (settings.getHideGoogleReviews()) {
					reviewsListView.setVisibility(View.GONE);
					ratingTextView.setVisibility(View.GONE);
					ratingTextView2.setVisibility(View.GONE);
					ratingImageView.setVisibility(View.GONE);
				}
				
				String formattedAddress = Utils.getStringFromJSON(resultObject, "formatted_address", "");
				addressTextView.setText(formattedAddress);

				JSONObject openingHoursObject = Utils.getObjectFromJSON(resultObject, "opening_hours");
				StringBuilder hoursText = new StringBuilder();
				if (openingHoursObject != null) {
					JSONArray hoursArray = Utils.getArrayFromJSON(openingHoursObject, "weekday_text");
					if (hoursArray != null && hoursArray.length() > 0) {
						// Entries are joined with ", " only between them, e.g. "Mon: 9-5" and
						// "Tue: 9-5" give "Mon: 9-5, Tue: 9-5"; no text at all hides the hours
						// view.
						for (int i = 0; i < hoursArray.length(); i++) {
							try {
								hoursText.append(hoursArray.getString(i));
								if (i < hoursArray.length() - 1) {
									hoursText.append(", ");
								}
							} catch (JSONException e) {

							}
						}
					}
				}
				if (hoursText.length() > 0) {
					hoursTextView.setText(hoursText.toString());
				} else {
					hoursTextView.setVisibility(View.GONE);
				}
				

				String phoneNumber = Utils.getStringFromJSON(resultObject, "formatted_phone_number", "");
				if (phoneNumber.length() > 0) {
					phoneButton.setText(phoneNumber);
					Drawable phoneImage = getResources().getDrawable(R.drawable.icon_phone);
					// The icon is multiplied by the theme tint unless the theme has no tint color
					// or the brand is 12 with sub-brand 0.
					if (theme.getIconTintColor() != VersionTheme.nullColor) {
						if (VersionConstants.sharedinstance().brand() == 12 &&
								VersionConstants.sharedinstance().subBrand() == 0) {
							// this brand keeps the untinted icon
						} else {
							phoneImage.setColorFilter(theme.getIconTintColor(), PorterDuff.Mode.MULTIPLY);
						}
					}
					phoneButton.setCompoundDrawablesWithIntrinsicBounds(phoneImage,
							null, null, null);
					phoneButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								// The number is read from the button text at click time, which
								// holds the formatted number set above; ACTION_DIAL opens the
								// dialer without placing the call, and any failure to start it
								// shows an apology.
								String callString = "tel:" + phoneButton.getText();
								Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(callString));
								startActivity(callIntent);  
							} catch (Exception e) {
								Utils.displayMessage(ActivityGooglePlace.this, getString(R.string.alert_title_Sorry), "Your device is unable to make calls");
							}
						}

					});
				} else {
					phoneButton.setVisibility(View.GONE);
				}

				

				
				website = Utils.getStringFromJSON(resultObject, "website", "");
				if (website.length() > 0) {
					websiteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ActivityGooglePlace.this, ActivityURL.class);
							intent.putExtra("url", website);
							intent.putExtra("title", name);
							// Request code 201 is shared by the website and map launches in this
							// activity.
							startActivityForResult(intent, 201);					
						}

					});

				} else {
					websiteButton.setVisibility(View.GONE);
				}

				JSONObject geometryObject = Utils.getObjectFromJSON(resultObject, "geometry");
				if (geometryObject != null) {
					JSONObject locationObject = Utils.getObjectFromJSON(geometryObject, "location");
					if (locationObject != null) {
						// Each coordinate keeps the 181 sentinel when its key is missing, so a
						// location with only "lat" still hides the map button.
						latitude = Utils.getDoubleFromJSON(locationObject, "lat", latitude);
						longitude = Utils.getDoubleFromJSON(locationObject, "lng", longitude);
					}
				}
				
				if (latitude < 181.0 && longitude < 181.0) {

					mapButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(ActivityGooglePlace.this, ActivityMap.class);
							intent.putExtra("latitude", latitude);
							intent.putExtra("longitude", longitude);
							intent.putExtra("markerTitle", name);
							intent.putExtra("zoom", Enums.MapZoom.Venue.floatValue());
							
							// the first type that has a matching pin is kept; otherwise no pin
							String texttemp = null;
							// Breaking out of the labelled block leaves texttemp on the matched
							// type, e.g. types "cafe","food" with only "food" in possibleTypes
							// gives the pin "food_pin"; finishing the loops without a match clears
							// it.
							typeSearch: {
								if (types != null && types.length() > 0) {
									for (int i = 0; i < types.length(); i++) {
										try {
											texttemp = types.getString(i);
											if (texttemp != null) {
												for (int j = 0; j < possibleTypes.length; j++) {
													if (texttemp.equals(possibleTypes[j])) {
														break typeSearch;
													}
												}
											}
										} catch (JSONException e) {
										}
									}
								}
								texttemp = null;
							}
							
							if (texttemp != null) {
								intent.putExtra("pin", texttemp + "_pin");
							}	
							
							startActivityForResult(intent, 201);
						}
					});



				} else {
					mapButton.setVisibility(View.GONE);
				}
			
		    	
				// Assigned after the map listener is built; the listener reads this field only
				// when clicked, by which point it holds the place's types.
				types = Utils.getArrayFromJSON(resultObject, "types");
				
				photos = Utils.getArrayFromJSON(resultObject, "photos");
				boolean success = false;
				if (photos != null && photos.length() > 0) {
					try {
						JSONObject photoObject = photos.getJSONObject(0);
						String photoRef = Utils.getStringFromJSON(photoObject, "photo_reference", null);
						JSONArray htmlAttributionsArray = Utils.getArrayFromJSON(photoObject, "html_attributions");
						
						// The photo stays hidden unless a bitmap actually downloads below.
						photo.setVisibility(View.GONE);
						
						if (photoRef != null) {
							// The requested size is screen width in dp minus 40 by a third of
							// screen height, e.g. a 360×640 dp screen asks for 320×213 with
							// integer division.
							int desiredWidth = (int)Measurements.sharedInstance(getApplicationContext()).getScreenWidthDP() - 40;
							int desiredHeight = (int)Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP() / 3;
							
							Bitmap imageBitmap = Utils.getRemoteGooglePlaceImage(photoRef, desiredWidth, desiredHeight, 60000L);
					    	if (imageBitmap != null) {
					    		photo.setImageBitmap(imageBitmap);
					    		success = true;
								photo.setVisibility(View.VISIBLE);
					        }	
						}
				    	
				    	StringBuilder attributionText2 = new StringBuilder();
						if (htmlAttributionsArray != null && htmlAttributionsArray.length() > 0) {
							for (int i = 0; i < htmlAttributionsArray.length(); i++) {
								try {
									attributionText2.append(htmlAttributionsArray.getString(i));
									attributionText2.append("<br/>");
								} catch (JSONException e) {

								}
							}
						}
						// With no attribution text, the view keeps its layout text and is hidden
						// below only if the photo failed.
						if (attributionText2.length() > 0) {
							photoAttributionView.setText(Html.fromHtml(attributionText2.toString()));
						}
						
						// The next button is wired only when there is more than one photo;
						// otherwise it is hidden.
						if (photos.length() > 1) {
							
							nextButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									currentPhoto++;
									// Wraps to the start: with three photos, index 2 advances to 3
									// and resets to 0.
									if (currentPhoto > photos.length() - 1) {
										currentPhoto = 0;
									}
									
									try {
										JSONObject photoObject = photos.getJSONObject(currentPhoto);
										String photoRef = Utils.getStringFromJSON(photoObject, "photo_reference", null);
										JSONArray htmlAttributionsArray = Utils.getArrayFromJSON(photoObject, "html_attributions");
										
										// A missing reference or failed download leaves the
										// previous bitmap on screen, though the attribution below
										// is still replaced when the new photo has any.
										if (photoRef != null) {
											int desiredWidth = (int)Measurements.sharedInstance(getApplicationContext()).getScreenWidthDP() - 40;
											int desiredHeight = (int)Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP() / 3;

											Bitmap imageBitmap = Utils.getRemoteGooglePlaceImage(photoRef, desiredWidth, desiredHeight, 60000L);
									    	if (imageBitmap != null)
									    	{
									    		photo.setImageBitmap(imageBitmap);
												photo.setVisibility(View.VISIBLE);
									    		
									    		
									        }
										}
								    	
								    	StringBuilder attributionText3 = new StringBuilder();
										if (htmlAttributionsArray != null && htmlAttributionsArray.length() > 0) {
											for (int i = 0; i < htmlAttributionsArray.length(); i++) {
												try {
													attributionText3.append(htmlAttributionsArray.getString(i));
													attributionText3.append("<br/>");
												} catch (JSONException e) {

												}
											}
										}
										if (attributionText3.length() > 0) {
											photoAttributionView.setText(Html.fromHtml(attributionText3.toString()));
										}
									} catch (Exception e) {
										
									}
								}
							});
						} else {
							nextButton.setVisibility(View.GONE);
						}
					} catch (JSONException e) {

					}
				}
				
				// When the first photo could not be shown, the photo, its attribution and the next
				// button are hidden, even if later photos exist.
				if (!success) {
					photo.setVisibility(View.GONE);
					photoAttributionView.setVisibility(View.GONE);
					nextButton.setVisibility(View.GONE);
				}
				
				
				// -1 marks a missing rating; a rating of 0 still passes the check and picks
				// "rating_0".
				double rating = Utils.getDoubleFromJSON(resultObject, "rating", -1);
				
				if (rating > -1) {
					
					
					ratingTextView.setText("" + rating);
					// E.g. 4.6 rounds to 5 and selects the drawable "rating_5"; an unknown name
					// makes getIdentifier return 0, getDrawable(0) throws NotFoundException, and
					// the image is hidden.
					long ratingLong = Math.round(rating);
					String ratingTitle = "";
					
					if (ratingLong > 0) {
						ratingTitle = "" + ratingLong;
					}
					String ratingImageName = "rating_" + ratingLong;
					int resId;
					try {
						resId = getResources().getIdentifier(ratingImageName, "drawable", getPackageName());
						Drawable icon = getResources().getDrawable(resId);
						
						ratingImageView.setImageDrawable(icon);
						theme.setIconTintColor(ratingImageView, 1);
						
					} catch (Resources.NotFoundException e) {
						ratingImageView.setVisibility(View.GONE);						
					}
					
					
					int ratingCount = Utils.getIntFromJSON(resultObject, "user_ratings_total", -1);
					// The count is shown only when positive, e.g. 120 gives "(from 120)".
					if (ratingCount > 0) {
						ratingTextView2.setText("(from " + ratingCount + ")");
					}
					
				} else {
					ratingImageView.setVisibility(View.GONE);
					ratingTextView.setVisibility(View.GONE);
					ratingTextView2.setVisibility(View.GONE);
				}
				
				JSONArray reviewsArray = Utils.getArrayFromJSON(resultObject, "reviews");
				if (reviewsArray != null && reviewsArray.length() > 0) {
					
					ArrayList<HashMap<String, String>> dataList = populateList(reviewsArray);
					
					reviewsListView.setDividerColor(theme.getSeparatorColorStandard());
					// The key array and view id array pair up by position, so each map key fills
					// the row view at the same index.
					ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), dataList, R.layout.listrow_review, new String[] {"image", "detailText", "reviewerText", "dateText"}, new int[] {R.id.ratingImage, R.id.detailText, R.id.reviewerText, R.id.dateText}, ActivityGooglePlace.this, theme);
					adapter.setIconTintColor(1);
					if (theme.getBackgroundImageNameForStandardScreen() != null) {
						adapter.setHeaderStyle(1);
					}
					reviewsListView.setAdapter(adapter);
					reviewsListView.setResizeToFullHeight(false);
				} else {
					reviewsListView.setVisibility(View.GONE);
				}
			}
		}	
		
		attributionView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
	}
	
	/**
	 * Builds one map per review with keys image, detailText, reviewerText and dateText; an element
	 * that is not an object is skipped, so the list can be shorter than the array, and a missing
	 * rating gives the image name "rating_-1".
	 */
	private ArrayList<HashMap<String, String>> populateList(JSONArray array) {
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();

			JSONObject obj = null;
			try {
				obj = array.getJSONObject(i);
			} catch (JSONException e) {
			}
			if (obj != null) {
				map.put("detailText", Utils.getStringFromJSON(obj, "text", ""));
				map.put("reviewerText", Utils.getStringFromJSON(obj, "author_name", ""));
				
				int rating = Utils.getIntFromJSON(obj, "rating", -1);
				String ratingTitle = "";
				if (rating > 0) {
					ratingTitle = "" + rating;
				}
				map.put("image", "rating_" + rating);
				
				// -1 marks a missing time, which leaves the date text empty.
				long reviewTime = Utils.getLongFromJSON(obj, "time", -1);
				if (reviewTime > -1) {
					// review time is in seconds
					Date date = new Date(reviewTime * 1000L);
					// The pattern comes from the display settings, and a new formatter is built
					// for each review.
					SimpleDateFormat dateFormat = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShort());
					String dateString = dateFormat.format(date);
					
					map.put("dateText", dateString);	
				} else {
					map.put("dateText", "");
				}
				
				
				dataList.add(map);
			}
		}
		return dataList;
	}
	
}
