package com.valnozo.shared2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import com.valnozo.shared.ActivityDarwinJourney;
import com.valnozo.shared.ActivityHTML;
import com.valnozo.shared.ActivityMap;
import com.valnozo.shared.ActivityMemo;
import com.valnozo.shared.ActivityParking;
import com.valnozo.shared.ActivityURL;
import com.valnozo.shared.ManticClickableLayout;
import com.valnozo.shared.ManticFragmentSegment;
import com.valnozo.shared.ManticSegmentButton;
import com.valnozo.shared.R;
import com.valnozo.shared.Utils;
import com.valnozo.shared.VersionSettings;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTripSummary extends ManticActivity {
	
	private JSONObject memoJSON = null;
	
	public JSONObject json;
	
	View.OnClickListener urlListener = new View.OnClickListener() {
		public void onClick(View view) {
			// This is an exact class match, so views of a subclass are ignored.
			if (view.getClass().equals(ManticClickableLayout.class)) {
				JSONObject json = ((ManticClickableLayout)view).getJson();
				if (json != null) {
					try {
						
						String url = null;
						String title = null;
						
						url = json.getString("url");
						title = json.getString("title");
						// A URL containing NEW_WINDOW goes to the system viewer; anything else
						// opens in-app. getString throws when "url" or "title" is absent, so
						// either missing key aborts the tap and is only logged.
						if (url != null && url.indexOf("NEW_WINDOW") > -1) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						} else {
							Intent actIntent = new Intent(ActivityTripSummary.this, ActivityURL.class);
							actIntent.putExtra("url", url);
							if (title != null) {
								actIntent.putExtra("title", title);
							}
							// Every launch in this class uses request code 201, so results cannot
							// be told apart by code.
							startActivityForResult(actIntent, 201);
						}
					} catch (JSONException e) {
						Utils.error("ActivityTripSummary", "", e);
					}
				}
			}
		};
	};
	
	View.OnClickListener memoListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view.getClass().equals(ManticClickableLayout.class)) {
				JSONObject json = ((ManticClickableLayout)view).getJson();
				// Bookers get the editor, filled from memoJSON rather than the tapped view's JSON.
				// Everyone else gets a read-only HTML page built from the view's content.
				if (AppController.sharedInstance().tripViewedAsBooker) {
					Intent actIntent = new Intent(ActivityTripSummary.this, ActivityMemo.class);
					if (memoJSON != null) {
						actIntent.putExtra("jsonString", memoJSON.toString());
					}
					startActivityForResult(actIntent, 201);
				} else {
					if (json != null) {
						String content = null;
						String from = null;
						try {
							content = json.getString("content");
						} catch (JSONException e) {
						}
						try {
							from = json.getString("createdBy");
						} catch (JSONException e) {
						}
						
						if (content != null) {
							long id = -1;
							try {
								id = memoJSON.getLong("id");
							} catch (JSONException e) {
							}
							long lastEdited = -1;
							try {
								lastEdited = memoJSON.getLong("lastEdited");
							} catch (JSONException e) {
							}
							if (id > -1) {
								// The key pairs id and edit time, e.g. id 42 edited at 17 gives
								// "42_17", so a later edit counts as a new memo. A memo with no
								// lastEdited is recorded as "42_-1".
								AppController.sharedInstance().addShownMemo(id + "_" + lastEdited, ActivityTripSummary.this);
							}
							
							// Content is HTML-escaped before newlines become <br/>, so the break
							// tags survive and the memo text cannot add its own markup. Escaping
							// after the replace would turn the breaks into literal text.
							String htmlContent = "<div class=\"desc\" style=\"margin-top:10px\">" + TextUtils.htmlEncode(content).replace("\n","<br/>") + "</div>";
							if (from != null) {
								htmlContent = "<div class=\"desc\" style=\"margin-top:10px\">" + getString(R.string.label_From) + ": " + TextUtils.htmlEncode(from) + "</div>" + htmlContent;
							}
							
							Intent actIntent = new Intent(ActivityTripSummary.this, ActivityHTML.class);
							actIntent.putExtra("html", Utils.buildStandardHTMLPage(ActivityTripSummary.this, theme, htmlContent));
							actIntent.putExtra("title", "Memo");
							startActivityForResult(actIntent, 201);
						}
					}
				}
			}
		};
	};
	
	View.OnClickListener customUrlListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view.getClass().equals(ManticClickableLayout.class)) {
				JSONObject json = ((ManticClickableLayout)view).getJson();
				if (json != null) {
					try {
						
						// Both "url2" and "failureText" are required; if either is absent, the
						// error is logged and nothing opens.
						String url = json.getString("url2");
						String failureText = json.getString("failureText");
						startExternalActivity(getApplicationContext(), url, failureText);
					} catch (Exception e) {
						Utils.error("ActivityTripSummary", "", e);
					}
				}
			}
		};
	};
	
	View.OnClickListener parkingListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Viewers of a shared trip cannot manage parking and only see a message.
			if (!AppController.sharedInstance().tripViewedAsShared) {
				
				if (view.getClass().equals(ManticClickableLayout.class)) {
					JSONObject json = ((ManticClickableLayout)view).getJson();
					if (json != null) {
						final JSONArray reminders = Utils.getArrayFromJSON(json, "reminders");
						// With no stored reminders, the tap goes straight to creating one.
						if (reminders != null && reminders.length() != 0) {
							
							String[] references = new String[reminders.length()];
							final JSONObject[] parkingReminders = new JSONObject[reminders.length()];
							// One dialog is built and shown per reminder inside this loop, so
							// several reminders open several dialogs at once, with the last on
							// top.
							for (int i = 0; i < references.length; i++) {
								
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTripSummary.this);
								
								String title = getString(R.string.title_Parking_reminder);
								Spannable spannableTitle = new SpannableString(title);
								ForegroundColorSpan fgColorSpan = new ForegroundColorSpan(theme.getAppTintColor());
								spannableTitle.setSpan(fgColorSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								//Set the spannable as the title.
								builder.setTitle(spannableTitle);
								
								StringBuilder message = new StringBuilder();
								JSONObject reminder = null;
								try {
									reminder = reminders.getJSONObject(i);
								} catch (JSONException e) {
								}
								if (reminder != null) {
									// A reminder that cannot be read leaves its slot null and its
									// dialog shows an empty message.
									parkingReminders[i] = reminder;
									String name = Utils.getStringFromJSON(reminder, "name", "");
									message.append(name);
									message.append("\n");
									String bay = Utils.getStringFromJSON(reminder, "bay", "");
									message.append(bay);
									
									// 181 lies outside every valid coordinate, so a missing
									// latitude or longitude fails the check below and the Map
									// button is left off.
									final double latitude = Utils.getDoubleFromJSON(reminder, "latitude", 181.0);
									final double longitude = Utils.getDoubleFromJSON(reminder, "longitude", 181.0);
									if (latitude < 180 && longitude < 180 && VersionSettings.canUseGooglemaps()) {
										builder.setPositiveButton(getString(R.string.button_Map), new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int which) {
								    			if (parkingReminders != null && latitude < 180 && longitude < 180) {
									    			Intent actIntent = new Intent(ActivityTripSummary.this, ActivityMap.class);
									    			actIntent.putExtra("latitude", latitude);
									    			actIntent.putExtra("longitude", longitude);
									    			actIntent.putExtra("markerTitle", name + " " + bay);
									    			actIntent.putExtra("zoom", Enums.MapZoom.Venue.floatValue());
									    			actIntent.putExtra("pin", "parking_pin");
													startActivityForResult(actIntent, 201);
									    		}
								    			dialog.dismiss();
								    		}
							    		});
									}
									references[i] = message.toString();
								}
								
								builder.setMessage(message.toString());
								builder.setNegativeButton(getString(R.string.button_Close), new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int which) {
						    			dialog.dismiss();
						    		}
					    		});
								builder.setNeutralButton("New reminder", new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int which) {
						    			dialog.dismiss();
						    			Intent actIntent = new Intent(ActivityTripSummary.this, ActivityParking.class);
										startActivityForResult(actIntent, 201);
						    		}
					    		});
								
								AlertDialog dialog = builder.show();
								// The divider is found by name in the framework package and may
								// not exist on every platform version, hence the null check.
								int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
								View divider = dialog.findViewById(dividerId);
								if (divider != null) {
									divider.setBackgroundColor(theme.getAppTintColor());
								}
							}
						} else {
							Intent actIntent = new Intent(ActivityTripSummary.this, ActivityParking.class);
			        		startActivityForResult(actIntent, 201);
						}
					}
				}
			} else {
				Utils.displayMessage(ActivityTripSummary.this, null, getString(R.string.alert_Share_not_owner));
			}
		};
	};
	
	View.OnClickListener ticketListener = new View.OnClickListener() {
		public void onClick(View view) {
			JSONObject data = null;
			String type = null;
			// Both segment buttons and clickable layouts are accepted. Any other view leaves data
			// null, and nothing happens.
			if (view.getClass().equals(ManticSegmentButton.class)) {
				ManticFragmentSegment segment = ((ManticSegmentButton)view).getSegment();
				if (segment != null) {
					data = segment.getJson();
					type = segment.getSegmentType();
				}
			} else if (view.getClass().equals(ManticClickableLayout.class)) {
				ManticClickableLayout twoLineLayout = (ManticClickableLayout)view;
				data = twoLineLayout.getJson();
				type = twoLineLayout.getType();
			}
			if (data != null && type != null) {
				JSONArray subItems = Utils.getArrayFromJSON(data, "itinerarySubItems");
				if (subItems != null) {
					// No break, so every eTicket_pdf item in the list launches its own viewer.
					for (int i = 0; i < subItems.length(); i++) {
						JSONObject itineraryItem = null;
						try {
							itineraryItem = subItems.getJSONObject(i);
						} catch (JSONException e) {
						}
						if (itineraryItem != null) {
							String plainType = Utils.getStringFromJSON(itineraryItem, "subType_plain", "");
							if (plainType.equals("eTicket_pdf")) {
								String url = Utils.getStringFromJSON(itineraryItem, "value", null);
								if (url != null) {
									// The value may be an HTML link; take the target of its href
									if (url.indexOf("href=\"") > -1) {
										url = url.substring(url.indexOf("href=\""));
										String[] components = url.split("\"");
										if (components != null && components.length > 1) {
											url = components[1];
										}
									}
									// Catches a malformed URL or a missing app to handle
									// ACTION_VIEW, and reports it instead of crashing.
									try {
										Intent viewIntent = new Intent(Intent.ACTION_VIEW);
										viewIntent.setData(Uri.parse(url));
										startActivity(viewIntent);
									} catch (Exception e) {
										Utils.error("ActivityTripSummary", "PDF url invalid", e);
										Utils.displayErrorMessage(ActivityTripSummary.this, "The ticket URL is invalid " + url);
									}
								}
							}
						}
					}
				}
			}
		};
	};
	
	View.OnClickListener darwinListener = new View.OnClickListener() {
		public void onClick(View view) {
			JSONObject data = null;
			String type = null;
			if (view.getClass().equals(ManticSegmentButton.class)) {
				ManticFragmentSegment segment = ((ManticSegmentButton)view).getSegment();
				if (segment != null) {
					data = segment.getJson();
					type = segment.getSegmentType();
				}
			} else if (view.getClass().equals(ManticClickableLayout.class)) {
				ManticClickableLayout twoLineLayout = (ManticClickableLayout)view;
				data = twoLineLayout.getJson();
				type = twoLineLayout.getType();
			}
			if (data != null && type != null) {
				
				String fromCRS = null;
				String toCRS = null;
				String std = null;
				String sta = null;
				String ticketType = null;
				String route = null;
				String trainClass = null;
				String dateString = "";
				
				String fromStation = "";
				String toStation = "";
				
				Integer minutes = 0;
				String day = "";
				try {
					day = Utils.getStringFromJSON(data, "day", "1");
				} catch (NumberFormatException e) {
				}
				// Stored month is zero-based
				String month = "";
				try {
					// The stored month is zero-based, so 2 becomes "3", which is padded to "03"
					// below.
					month = String.valueOf(Integer.valueOf(Integer.parseInt(Utils.getStringFromJSON(data, "month", "1")))+1);
				} catch (NumberFormatException e) {
				}
				String year = "";
				try {
					year = Utils.getStringFromJSON(data, "year", "1");
				} catch (NumberFormatException e) {
				}
				String hr = "";
				try {
					hr = Utils.getStringFromJSON(data, "hr", "1");
				} catch (NumberFormatException e) {
				}
				String min = "";
				try {
					min = Utils.getStringFromJSON(data, "min", "1");
				} catch (NumberFormatException e) {
				}
				
				JSONArray subItems = Utils.getArrayFromJSON(data, "itinerarySubItems");
				if (subItems != null) {
					for (int i = 0; i < subItems.length(); i++) {
						JSONObject itineraryItem = null;
						try {
							itineraryItem = subItems.getJSONObject(i);
						} catch (JSONException e) {
						}
						if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("fromCRS")) {
							fromCRS = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("fromIATA")) {
							fromCRS = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("departureDate")) {
							String dateStr = Utils.getStringFromJSON(itineraryItem, "value", null);
							// The time is the text after the last space, e.g. "Tue 09:15" gives
							// "09:15". With no space, the last five characters are taken, so
							// "T09:15" also gives "09:15".
							if (dateStr != null && dateStr.indexOf(" ") > -1) {
								std = dateStr.substring(dateStr.lastIndexOf(" ")).trim();
							} else if (dateStr != null && dateStr.length() >= 5) {
								std = dateStr.substring(dateStr.length()-5);
							}
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("arrivalDate")) {
							String dateStr = Utils.getStringFromJSON(itineraryItem, "value", null);
							if (dateStr != null && dateStr.indexOf(" ") > -1) {
								sta = dateStr.substring(dateStr.lastIndexOf(" ")).trim();
							} else if (dateStr != null && dateStr.length() >= 5) {
								sta = dateStr.substring(dateStr.length()-5);
							}
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("toCRS")) {
							toCRS = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("toIATA")) {
							toCRS = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("route")) {
							route = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("ticketType")) {
							ticketType = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("classOfService")) {
							trainClass = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("from")) {
							fromStation = Utils.getStringFromJSON(itineraryItem, "value", null);
						} else if (Utils.getStringFromJSON(itineraryItem, "subType_plain", "").equalsIgnoreCase("to")) {
							toStation = Utils.getStringFromJSON(itineraryItem, "value", null);
						}
					}
				}
				
				// Builds text in the "dd/MM/yyyy HH:mm" pattern. Day and month are padded to two
				// digits, e.g. day "5" becomes "05"; hour and minute are passed through as stored.
				String dateTime = (day.length() == 1 ? "0" + day : day) + "/" + (month.length() == 1 ? "0" + month : month) + "/" + year + " " + hr + ":" + min;
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				SimpleDateFormat dateFormat2 = new  SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShort());
				// If parsing fails, dateString stays "" while the raw dateTime is still passed on.
				try {
					Date dateObj = dateFormat.parse(dateTime);
					if (dateObj != null) {
						dateString = dateFormat2.format(dateObj);
					}
				} catch (Exception e) {
				}
				
				Intent actIntent = new Intent(ActivityTripSummary.this, ActivityDarwinJourney.class);
	    		actIntent.putExtra("fromCRS", fromCRS);
	    		actIntent.putExtra("toCRS", toCRS);
	    		actIntent.putExtra("std", std);
	    		actIntent.putExtra("sta", sta);
	    		
	    		actIntent.putExtra("ticketType", ticketType);
	    		actIntent.putExtra("route", route);
	    		actIntent.putExtra("trainClass", trainClass);
	    		
	    		actIntent.putExtra("dateString", dateString);
	    		actIntent.putExtra("dateTime", dateTime);
	    		
	    		actIntent.putExtra("fromStation", fromStation);
	    		actIntent.putExtra("toStation", toStation);
	    		
				startActivityForResult(actIntent, 201);
				
			}
		};
	};

}
