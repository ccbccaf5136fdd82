package com.valnozo.shared2;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import com.valnozo.shared.ActivityTimeline;
import com.valnozo.shared.AppStrings;
import com.valnozo.shared.ManticFragmentSegmentAbstract;
import com.valnozo.shared.ManticFragmentSegmentFerry;
import com.valnozo.shared.ManticFragmentSegmentFlight;
import com.valnozo.shared.ManticFragmentSegmentItinerary;
import com.valnozo.shared.ManticFragmentSegmentTrain;
import com.valnozo.shared.ManticFragmentSegmentTripGap;
import com.valnozo.shared.ManticHorizontalScrollViewObservable;
import com.valnozo.shared.ManticPageIndicator;
import com.valnozo.shared.Measurements;
import com.valnozo.shared.R;
import com.valnozo.shared.Utils;
import com.valnozo.shared.VersionConstants;
import com.valnozo.shared.VersionSettings;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a horizontal carousel from json: an optional abstract card, then one card per segment
 * type, each with tiles at the same carousel index, followed by a one-time alert.
 */
public class ActivityTripSummary extends ManticActivity {

	private JSONArray currentPromos = null;
	private JSONObject memoJSON = null;
	private int currentItem = 0;
	private Measurements measurements;
	private float paddingLeft = (float) 0;

	private LinearLayout scrollInner;
	private String tripName;
	private String invoice = null;
	private JSONObject invoiceJSON = null;
	
	public JSONObject json;
	private ManticHorizontalScrollViewObservable horizontalScrollView;
	private ManticPageIndicator pageIndicator;
	private long lastRefreshed = -1;

	@Override
	protected void configureElements(boolean stripListeners) {
		super.configureElements(stripListeners);
		
		horizontalScrollView.setOnScrollListener(horizScrollListener);
		// Only these brand and sub-brand pairs choose a different highlight colour. The 6/9 pair
		// and every other pair use the nav bar tint.
		if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 9) {
			pageIndicator.setHighlightedCircleColor(theme.getNavBarBarTintColor());
		} else if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() == 0) {
			pageIndicator.setHighlightedCircleColor(theme.getTableCellLabel3Color());
		} else if (VersionConstants.sharedinstance().brand() == 25 && VersionConstants.sharedinstance().subBrand() == 2) {
			pageIndicator.setHighlightedCircleColor(Color.WHITE);
		} else {
			pageIndicator.setHighlightedCircleColor(theme.getNavBarBarTintColor());
		}
		
		if (json != null) {
			// The refresh time changes only when there is json to build from.
			lastRefreshed = System.currentTimeMillis();
			ManticFragmentSegmentAbstract mfs1;
			ManticFragmentSegmentFlight mfs2 = null;
			ManticFragmentSegmentTrain mfs3 = null;
			ManticFragmentSegmentTripGap mfs5 = null;
			// Clears the views from an earlier build, since this method can run again with new
			// json.
			scrollInner.removeAllViews();
			FragmentManager fm = getFragmentManager();
			measurements = Measurements.sharedInstance(getApplicationContext());
			// Math.round returns an int here, so the halving is integer division. For example,
			// 360dp screen minus 300dp card is 60, halved to 30dp, then times density 2.0 is 60px.
			// A 61dp difference also gives 30dp. The same padding on both sides lets the first and
			// last cards sit centred.
			paddingLeft = Math.round(measurements.getScreenWidthDP() - measurements.getSegmentWidthDP()) / 2;
			paddingLeft = paddingLeft * measurements.getDensity();
			scrollInner.setPadding(Math.round(paddingLeft), 0, Math.round(paddingLeft), 0);
			
	        
	        try {
	        	long now = System.currentTimeMillis();
				// 86400000 ms is 24 hours.
				long nowPlus24 = now + 86400000;
	        	
	        	JSONArray segments = null;
	        	JSONObject itinerary = null;
	        	JSONObject abstractJSON = null;
	        	JSONObject segment = null;
	        	JSONArray tiles = null;
	        	JSONArray links = null;
	        	
	        	// A missing key throws JSONException. Swallowing it leaves the variable null, and
	        	// null then means the part is absent.
	        	try {
	        		itinerary = json.getJSONObject("itinerary");
	        	} catch (JSONException ex) {
	        		
	        	}
	        
				if (itinerary != null) {
					try {
						segments = itinerary.getJSONArray("segments");
					} catch (JSONException ex) {
						
					}
					if (segments != null) {
						
						long firstTs = (long) -1;
						
						for (int i = 0; i < segments.length(); i++) {
							
							segment = null;
							
							try {
								segment = segments.getJSONObject(i);
							} catch (JSONException ex) {
								
							}
							
							if (segment != null) {
								
								String type = Utils.getStringFromJSON(segment, "type", "");
								
								Utils.debug("ActivityTripSummary", "segments["+i+"] = "+type);
								
								
								long timestamp = (long) Utils.getLongFromJSON(segment, "timestamp", -1);
								long end_timeStamp = (long) Utils.getLongFromJSON(segment, "end_timestamp", -1);
							
								// -1 marks that no timestamp has been seen yet. A segment without
								// a timestamp reads as -1 and sets firstTs back to that marker.
								if (firstTs == (long) -1 || timestamp < firstTs) {
									firstTs = timestamp;
								}
								
								// the first non-gap segment that starts within the next 24h and hasn't ended yet
								if (timestamp < nowPlus24 && type.indexOf("TripGap") == -1 && end_timeStamp > now) {
									// The +1 counts the abstract card ahead of the segments.
									// Segment i is then expected at carousel position i + 1, and
									// the flight branch maps it back with currentItem - 1. If no
									// segment matches, currentItem keeps its earlier value,
									// initially 0.
									currentItem = i + 1;
									Utils.debug("ActivityTripSummary", "currentItem = "+currentItem+" - "+type);
									break;
								}
							}
							
						}
					
					}
					
				}
				
				try {
					abstractJSON = json.getJSONObject("abstract");
				} catch (JSONException ex) {
					
				}
				
				// A missing memo object throws and leaves memoJSON null, and every later memo step
				// checks for that null. The pTag, size and image keys shape the memo as a tile.
				try {
					this.memoJSON = json.getJSONObject("memo");
					this.memoJSON.put("action", "MEMO");
					String defaultTag = AppStrings.getStringResourceByName("title_memo", getApplicationContext());
					long memoId = -1, memoEdited = -1;
					try {memoId = memoJSON.getLong("memoId");} catch (JSONException ex) {}
					try {memoEdited = memoJSON.getLong("lastEdited");} catch (JSONException ex) {}
					String memoTag = defaultTag;
					if (memoId > -1) {
						// The shown-key joins id and edit time, for example "42_7". An edited memo
						// therefore counts as new again and gets the new-memo title.
						if (!AppController.sharedInstance().hasMemoBeenShown(memoId+"_"+memoEdited, this)) {
							memoTag = getString(R.string.title_new_memo);
						}
					}
					this.memoJSON.put("pTag", memoTag);
					String memoTxt = null;
					try {memoTxt = memoJSON.getString("content");} catch (JSONException ex) {}
					if (memoTxt != null) {
						this.memoJSON.put("pTag2", memoTxt);
					}
					
					String moreTxt = AppStrings.getStringResourceByName("button_Show_more", getApplicationContext());
					this.memoJSON.put("pTag3", moreTxt);
					this.memoJSON.put("size", 2);
					this.memoJSON.put("image", "memo_tile");
				} catch (JSONException ex) {
					this.memoJSON = null;
				} 
				
				currentPromos = Utils.getArrayFromJSON(json, "currentPromos");
				
				
				int carouselNum = 0;
				
				if (abstractJSON != null) {
					mfs1 = new ManticFragmentSegmentAbstract();
					
			        mfs1.setTheme(theme);
					mfs1.setJson(abstractJSON);
					mfs1.setSegmentType("abstract");
					
					String image = null;
					try {image = abstractJSON.getString("image");} catch (JSONException ex) {}
					if (image != null) {
						mfs1.setMainImageFileName(image+"_large");						
					}
					
					// 9999 stands in when daysToGo is missing.
					int daysToGo = 9999;
					try { daysToGo = abstractJSON.getInt("daysToGo");} catch (JSONException ex) {}
					tripName = Utils.getStringFromJSON(abstractJSON, "userTripName", "");
					if (tripName.length() > 0) {
						mTitle = tripName;
						setTitle(tripName);
					}
					invoice = Utils.getStringFromJSON(abstractJSON, "ticketing", "");
					invoiceJSON = Utils.getObjectFromJSON(abstractJSON, "ticketingJSON");
					
					mfs1.setNumDaysToGo(daysToGo);
					
					links = null;
					try {
						links = abstractJSON.getJSONArray("links");
					} catch (JSONException ex) {
						
					}
					if (links != null) {
						// Only the first four links are read, each in slot l + 1. A link that is
						// unknown or blocked while the trip is viewed as shared leaves its slot
						// empty, so later buttons keep their position.
						for (int l = 0; l < links.length() && l < 4; l++) {
							
							Enums.SegmentButtonType buttonType = Enums.SegmentButtonType.BLANK;
							View.OnClickListener buttonListener = null;
							// getJSONObject throws when the entry is not an object. That exception
							// is not caught locally, so it ends the whole build at the outer
							// catch.
							JSONObject link = links.getJSONObject(l);
							if (link != null) {
								String type = link.getString("type");
								if (type.equalsIgnoreCase("TIMELINE")) {
									buttonType = Enums.SegmentButtonType.TIMELINE;
									buttonListener = timelineListener;
								} else if (type.equalsIgnoreCase("SHARE") && !AppController.sharedInstance().tripViewedAsShared) {
									buttonType = Enums.SegmentButtonType.SHARE;
									buttonListener = shareListener;
								} else if (type.equalsIgnoreCase("EDIT") && !AppController.sharedInstance().tripViewedAsShared) {
									buttonType = Enums.SegmentButtonType.EDIT;
									buttonListener = editListener;
								} else if (type.equalsIgnoreCase("WEATHER")) {
									buttonType = Enums.SegmentButtonType.WEATHER;
									buttonListener = weatherListener;
								} else if (type.equalsIgnoreCase("TRAVEL_GUIDE")) {
									buttonType = Enums.SegmentButtonType.GUIDE;
									buttonListener = travelGuideListener;
								} else if (type.equalsIgnoreCase("TICKETING") && (invoice != null || invoiceJSON != null) && !AppController.sharedInstance().tripViewedAsShared) {
									buttonType = Enums.SegmentButtonType.INVOICE;
									buttonListener = invoiceListener;
								}
							
								if (buttonListener != null) {
									mfs1.setButtonType(l+1, buttonType);
									mfs1.setButtonListener(l+1, buttonListener);									
								}
							}
							// This runs on every pass. The whole card opens the timeline only when
							// at least one link exists.
							mfs1.setWholeListener(timelineListener);
							
						}
					}
					
					tiles = null;
					try {
						tiles = json.getJSONArray("tiles");
					} catch (JSONException ex) {
						
					}
					if (tiles != null) {
						if (memoJSON != null) {
							long memoCreatedBy = -1;
							try {memoCreatedBy = memoJSON.getLong("createdById");} catch (JSONException ex) {}
							// Only a memo created by someone other than the current member is
							// added to the tiles. An unseen memo goes at index 0 and an
							// already-shown memo goes at the end.
							boolean assigneeMode = memoCreatedBy != AppController.sharedInstance().memberId();
							if (assigneeMode) {
								long memoId = -1;
								try {memoId = memoJSON.getLong("id");} catch (JSONException ex) {}
								long memoEdited = -1;
								try {memoEdited = memoJSON.getLong("lastEdited");} catch (JSONException ex) {}
								if (memoId > -1) {
									if (AppController.sharedInstance().hasMemoBeenShown(memoId+"_"+memoEdited, this)) {
										tiles.put(memoJSON);
									} else {
										try {
											tiles.put(0, memoJSON);
										} catch (JSONException ex) {
											
										}
									}
								}
								
							}
						}
						// The abstract card's tiles come from the top-level tiles array, not from
						// the abstract object.
						embedTiles(0, tiles);
					} else {
						embedTiles(0, null);
					}
	        		
					// The abstract card always takes position 0. Each later card takes carouselNum
					// and increments it only when a fragment is actually added. A flight without a
					// flight object, or a trip gap with no usable type, adds no card and takes no
					// position.
					mfs1.setCarouselNum(0);
					
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.scrollInner, mfs1);
					ft.commit();
				
			
					carouselNum++;
					
				}
				
				if (segments != null) {
					
		        
					for (int s = 0; s < segments.length(); s++) {
						
						// Unlike the first scan, this read has no local catch. One non-object
						// entry in segments aborts every card after it, and the page indicator is
						// never set.
						segment = segments.getJSONObject(s);
						
						if (segment != null) {
							
							String type = Utils.getStringFromJSON(segment, "type", "");
							
							if (type.equals("flight")) {
								JSONObject flightJSON = null;
								try {
									flightJSON = segment.getJSONObject("flight");
								} catch(JSONException ex) {
								}
								
								if (flightJSON != null) {
									mfs2 = new ManticFragmentSegmentFlight();
									
									mfs2.setTheme(theme); 
									mfs2.setSegmentType(type);
									mfs2.setIconTintColorPlane(1);
									
									long id = -1;
									
									try {
										id = flightJSON.getLong("id");
									} catch (JSONException ex) {
										
									}
									
									// The flight is cached under its id. A flight without an id is
									// stored under -1.
									AppController.sharedInstance().setFlightJSON(id, flightJSON);
									
									mfs2.setButtonType(1, Enums.SegmentButtonType.FLIGHT_DETAILS);
									mfs2.setButtonListener(1, flightDetailsListener);
									 
									try {
										mfs2.setWholeListener(flightDetailsListener);																				
									} catch (Exception ex) {
										Utils.error("ActivityTripSummary", "", ex);
									}
									 
									String image1 = Utils.getStringFromJSON(flightJSON, "carrierIcon", null);
									if (image1 != null) {
										 Bitmap b = Utils.getImageFromLocalOrRemote(
												 				ActivityTripSummary.this, image1, "png", false, true, 30*1000L);
										 if (b != null) {
											 mfs2.setCarrierImage(b);
										 }
									} 
									mfs2.setDateString(Utils.getStringFromJSON(flightJSON, "depDate", ""));
									mfs2.setServiceNo(Utils.getStringFromJSON(flightJSON, "serviceNo", ""));
									
									String from = Utils.getStringFromJSON(flightJSON, "from", "");
									mfs2.setFromString(from);
									mfs2.setMapMarkerTitle(from);
									
									mfs2.setToString(Utils.getStringFromJSON(flightJSON, "to", ""));
									mfs2.setRefString(Utils.getStringFromJSON(flightJSON, "bookingRef", ""));
									mfs2.setStatusString(Utils.getStringFromJSON(flightJSON, "status", ""));
									mfs2.setStatusColorString(Utils.getStringFromJSON(flightJSON, "statusColor", "#999999"));
									mfs2.setFromIATAString(Utils.getStringFromJSON(flightJSON, "fromIATA", ""));
									mfs2.setToIATAString(Utils.getStringFromJSON(flightJSON, "toIATA", ""));
									mfs2.setGateString(Utils.getStringFromJSON(flightJSON, "departureGate", ""));
									String depTime = Utils.getStringFromJSON(flightJSON, "scheduledDeparture", "");
									// An 'M' anywhere in the text is taken to mean the time is
									// already in AM/PM form. The time is converted only when its
									// form differs from the app setting.
									if (depTime.length() > 0) {
										if (VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && depTime.indexOf("M") == -1) {
											depTime = Utils.convert24HourToAMPM(depTime);
										} else if (!VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && depTime.indexOf("M") > -1) {
											depTime = Utils.convertAMPMTo24Hour(depTime);
										}
									}
									String estimatedDep = Utils.getStringFromJSON(flightJSON, "estimatedDep", "");
									if (estimatedDep.length() > 0) {
										if (VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && estimatedDep.indexOf("M") == -1) {
											estimatedDep = Utils.convert24HourToAMPM(estimatedDep);
										} else if (!VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && estimatedDep.indexOf("M") > -1) {
											estimatedDep = Utils.convertAMPMTo24Hour(estimatedDep);
										}
										// The estimate is compared after both times share one
										// format. For example, "14:05" with estimate "14:20" shows
										// "14:05 (14:20)", and an equal estimate adds nothing.
										if (!estimatedDep.equals(depTime)) {
											depTime += " (" + estimatedDep+")";
										}
									}
									mfs2.setDepTimeString(depTime);

									String arrTime = Utils.getStringFromJSON(flightJSON, "scheduledArr", "");
									if (arrTime.length() > 0) {
										if (VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && arrTime.indexOf("M") == -1) {
											arrTime = Utils.convert24HourToAMPM(arrTime);
										} else if (!VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && arrTime.indexOf("M") > -1) {
											arrTime = Utils.convertAMPMTo24Hour(arrTime);
										}
									}
									String estimatedArr = Utils.getStringFromJSON(flightJSON, "estimatedArr", "");
									if (estimatedArr.length() > 0) {
										if (VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && estimatedArr.indexOf("M") == -1) {
											estimatedArr = Utils.convert24HourToAMPM(estimatedArr);
										} else if (!VersionSettings.sharedInstance(
												getApplicationContext()).isUsesAMPM() && estimatedArr.indexOf("M") > -1) {
											estimatedArr = Utils.convertAMPMTo24Hour(estimatedArr);
										}
										if (!estimatedArr.equals(arrTime)) {
											arrTime += " ("+estimatedArr+")";
										}
									}
									mfs2.setArrTimeString(arrTime);
									
									String terminal = Utils.getStringFromJSON(flightJSON, "arrivalTerminalName", "");
									// An empty terminal name shows the main-terminal text instead
									// of "Terminal ".
									mfs2.setArrTerminalString(terminal.length() > 0 ? getString(R.string.text_Terminal) + " "+terminal : getString(R.string.text_Main_terminal));
									terminal = Utils.getStringFromJSON(flightJSON, "departureTerminalName", "");
									mfs2.setDepTerminalString(terminal.length() > 0 ? getString(R.string.text_Terminal) + " "+terminal : getString(R.string.text_Main_terminal));
									
									// Slot 1 is always flight details. Map and check-in are placed
									// at btixNum + 1, so they land in slots 2 and 3 in that order,
									// or check-in in slot 2 when there are no coordinates.
									int btixNum = 1;
									Double latitude = null, longitude = null;
									String checkInURL = null;
									String checkInInfo = null;
									
									JSONArray segmentSubItems = null;
									try {
										segmentSubItems = segment.getJSONArray("itinerarySubItems");
									} catch (JSONException ex) {
										
									}
									if (segmentSubItems != null) {
										// The loop stops once both coordinates are known, so the
										// first usable value of each wins. A value that fails to
										// parse is logged and stays null, which keeps the map
										// button off.
										for (int m = 0; m < segmentSubItems.length() && (latitude == null || longitude == null); m++) {
											JSONObject subItem = segmentSubItems.getJSONObject(m);
											if (subItem != null) {
												
												String str = Utils.getStringFromJSON(subItem, "subType", "");
												if (str.equalsIgnoreCase("Latitude")) {
													str = Utils.getStringFromJSON(subItem, "value", null);
													if (str != null) {
														try {
															latitude = new Double(str);
														} catch (NumberFormatException ex) {
															Utils.error("ActivityTripSummary", "can't get Double from "+str, ex);
														}
													}
												} else if (str.equalsIgnoreCase("Longitude")) {
													str = Utils.getStringFromJSON(subItem, "value", null);
													if (str != null) {
														try {
															longitude = new Double(str);
														} catch (NumberFormatException ex) {
															Utils.error("ActivityTripSummary", "can't get Double from "+str, ex);
														}
													}
												}
												
											}
										}
									}
									
									if (latitude != null && longitude != null && VersionSettings.canUseGooglemaps()) {
										mfs2.setLatitude(latitude);
										mfs2.setLongitude(longitude);
										mfs2.setButtonType(btixNum+1, Enums.SegmentButtonType.MAP);
										mfs2.setButtonListener(btixNum+1, mapListener);
										btixNum++;
									}
									
									checkInURL = Utils.getStringFromJSON(flightJSON, "checkInURL", null);
									
									if (checkInURL != null) {
										mfs2.setCheckInURL(checkInURL);
										checkInInfo = Utils.getStringFromJSON(flightJSON, "checkInInfo", null);
										if (checkInInfo != null) {
											mfs2.setCheckInInfo(checkInInfo);
										}
										mfs2.setButtonType(btixNum+1, Enums.SegmentButtonType.CHECKIN);
										mfs2.setButtonListener(btixNum+1, checkInListener);
										btixNum++;
									}
									
									tiles = null;
									try {
										tiles = segment.getJSONArray("tiles");
									} catch (JSONException ex) { }
									if (tiles != null) {
										// The memo joins only the tiles of the current segment.
										// For example, currentItem 3 selects s == 2. A currentItem
										// of 0 gives -1, which matches no segment.
										if (memoJSON != null && s == currentItem-1) {
											long memoCreatedBy = -1;
											try {memoCreatedBy = memoJSON.getLong("createdById");} catch (JSONException ex) {}
											boolean assigneeMode = memoCreatedBy != AppController.sharedInstance().memberId();
											if (assigneeMode) {
												long memoId = -1;
												try {memoId = memoJSON.getLong("id");} catch (JSONException ex) {}
												long memoEdited = -1;
												try {memoEdited = memoJSON.getLong("lastEdited");} catch (JSONException ex) {}
												if (memoId > -1) {
													if (AppController.sharedInstance().hasMemoBeenShown(memoId+"_"+memoEdited, this)) {
														tiles.put(memoJSON);
													} else {
														try {
															tiles.put(0, memoJSON);
														} catch (JSONException ex) {
															ex.printStackTrace();
														}
													}
												}
												
											}
										}
										embedTiles(carouselNum, tiles);
									} else {
										embedTiles(carouselNum, null);
									}
									
									mfs2.setJson(segment);
									mfs2.setCarouselNum(carouselNum);
									
									FragmentTransaction ft = fm.beginTransaction();
									ft.add(R.id.scrollInner, mfs2);
									ft.commit();
									
									carouselNum++;
									
								}
								
							} else if (type.startsWith("train") && VersionSettings.sharedInstance(getApplicationContext()).isNewTrainSeg()) {
								
								mfs3 = new ManticFragmentSegmentTrain();
							
								mfs3.setTheme(theme);
								mfs3.setSegmentType(type);
								int btixNum = 1;
								
								String graphQLURL = Utils.getStringFromJSON(segment, "graphQLURL", null);
								if (graphQLURL != null) {
									// String.replace swaps every occurrence of "http:", not just
									// the scheme. The URL is stored globally, so the last train
									// segment that carries one decides the value.
									if (graphQLURL.indexOf("http:") > -1) {
										graphQLURL = graphQLURL.replace("http:", "https:");
									}
									VersionConstants.sharedinstance().setGraphQLURL(graphQLURL);
								}
								
								mfs3.setButtonType(btixNum, Enums.SegmentButtonType.DETAILS);
								mfs3.setButtonListener(btixNum, detailsListener);
								btixNum++;
								mfs3.setWholeListener(detailsListener);
								mfs3.setWholeClickType(type);
								mfs3.setButtonType(btixNum, Enums.SegmentButtonType.GUIDE);
								mfs3.setButtonListener(btixNum, travelGuideListener);
								btixNum++;
								if (showDarwin(segment)) {
									mfs3.setButtonType(btixNum, Enums.SegmentButtonType.STATUS_RAIL);
									mfs3.setButtonListener(btixNum, darwinListener);
									btixNum++;
								}
								
								String warning = null;
								JSONArray warnings = null;
								try { warnings = segment.getJSONArray("warnings"); } catch (JSONException ex) {}
								if (warnings != null && warnings.length() > 0) {
									JSONObject warnObj = warnings.getJSONObject(0);
									if (warnObj != null) {
										warning = Utils.getStringFromJSON(warnObj, "value", null);
									}
								}	
								mfs3.setWarning(warning);

								String departureTime = null;
								String arrivalTime = null;
								String duration = null;
								String seat = null;
								String classOfService = null;
								String carrier = null;
								String number = null;
								String from = null;
								String to = null;
								String checkInURL = null;
								String ref = null;
								Double latitude = null;
								Double longitude = null;
								String eTicketURL = null;

								JSONArray segmentSubItems = null;
								try { segmentSubItems = segment.getJSONArray("itinerarySubItems"); } catch (JSONException ex) {}
								if (segmentSubItems != null) {
									for (int m = 0; m < segmentSubItems.length(); m++) {
										
										JSONObject jo = null;
										try { jo = segmentSubItems.getJSONObject(m); } catch (JSONException ex) {}
										
										if (jo != null) {
											// Train, ferry and other segments match subType_plain
											// exactly, including case. Flights match subType
											// ignoring case.
											String subType = Utils.getStringFromJSON(jo, "subType_plain", "");
											Utils.debug("SUBITEM", subType);
											if (subType.equals("latitude")) {
												String sLat = Utils.getStringFromJSON(jo, "value", null);
												if (sLat != null) {
													// Double.valueOf throws NumberFormatException on
													// text that isn't a number. Nothing here catches it,
													// so it reaches the outer catch and the whole
													// carousel build stops before the page indicator and
													// the alert.
													Double lat = Double.valueOf(sLat);
													if (lat != null && lat.doubleValue() != Double.NaN) {
														mfs3.setLatitude(lat);
														latitude = lat;
													}
												}
											} else if (subType.equals("longitude")) {
												String sLong = Utils.getStringFromJSON(jo, "value", null);
												if (sLong != null) {
													Double lon = Double.valueOf(sLong);
													if (lon != null && lon.doubleValue() != Double.NaN) {
														mfs3.setLongitude(lon);
														longitude = lon;
													}
												}
											} else if (subType.equals("checkInLink")) {
												checkInURL = Utils.getStringFromJSON(jo, "value_plain", null);
												if (checkInURL == null) {
													checkInURL = Utils.getStringFromJSON(jo, "value", null);
												}
											} else if (subType.equals("segmentRemark")) {
												Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("duration")) {
												duration = Utils.getStringFromJSON(jo, "value", null);
												
											} else if (subType.equals("classOfService")) {
												classOfService = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("reference")) {
												ref = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("arrivalDate")) {
												arrivalTime = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("to")) {
												to = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("arrivalDate")) {
												arrivalTime = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("departureDate")) {
												departureTime = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("from")) {
												from = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("trainNo")) {
												number = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("company")) {
												carrier = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("seat")) {
												seat = Utils.getStringFromJSON(jo, "value", null);
											} else if (subType.equals("eTicket_pdf")) {
												eTicketURL = Utils.getStringFromJSON(jo, "value", null);
											}
										}
									}
								}
								
								if (eTicketURL != null) {
									mfs3.setButtonType(btixNum, Enums.SegmentButtonType.TICKET_PDF);
									mfs3.setButtonListener(btixNum, ticketListener);
									btixNum++;
								}
							
								mfs3.setIconViewImage(getResources().getDrawable(R.drawable.train));
								String city = Utils.getStringFromJSON(segment, "guideCity", null);
								if (city != null) {
									mfs3.setLocName(city);
								} else if (to != null) {
									mfs3.setLocName(to);
								} else if (from != null) {
									mfs3.setLocName(from);
								}
								// For example, carrier "X" and number "12" give "X 12". A carrier
								// without a number keeps the trailing space.
								String sno = "";
								if (carrier != null) {
									sno += carrier + " ";
								}
								if (number != null) {
									sno += number;
								}
								mfs3.setServiceNo(sno);
								// Seat takes the shared field when present. Otherwise duration
								// fills it.
								if (seat != null) {
									mfs3.setSeatString(seat);
									mfs3.setSeatTitleString("seat");
								} else if (duration != null) {
									mfs3.setSeatString(duration);
									mfs3.setSeatTitleString("duration");
								}
								if (departureTime != null) {
									// The last space-separated token is the time, and the tokens
									// between the first and last are appended to parts[0] as the
									// date. For example, "A B C 09:15" gives time "09:15" and date
									// "A B C". A single token serves as both.
									String[] parts = departureTime.trim().split(" ");
									if (parts != null && parts.length > 0) {
										mfs3.setDepTimeString(parts[parts.length-1]);
									}
									String dateTime = parts[0];
									for (int z = 0; z < parts.length; z++) {
										if (z > 0 && z < parts.length-1) {
											dateTime += " " + parts[z];
										}
										mfs3.setDateString(dateTime);
									}
								} else {
									mfs3.setDepTimeString("");
								}
								if (arrivalTime != null) {
									String arrTimeString = arrivalTime;
									String[] parts = arrTimeString.trim().split(" ");
									if (parts != null && parts.length > 0) {
										mfs3.setArrTimeString(parts[parts.length-1]);
									}
								}
								if (classOfService != null) {
									mfs3.setClassString(classOfService);
								}
								if (ref != null) {
									mfs3.setRefString(ref);
								}
								if (to != null) {
									mfs3.setToString(Utils.toTitleCaseIfAllUpper(to));
								}
								if (from != null) {
									mfs3.setFromString(Utils.toTitleCaseIfAllUpper(from));
								}
								if (latitude != null && longitude != null && VersionSettings.canUseGooglemaps()) {
									mfs3.setButtonType(btixNum, Enums.SegmentButtonType.MAP);
									mfs3.setButtonListener(btixNum, mapListener);
								}
								if (checkInURL != null) {
									boolean gotURL = false;
									// the link may arrive as markup; the URL is then the first quoted part
									if (checkInURL.indexOf("\"") > 0) {
										String[] parts = checkInURL.split("\"");
										if (parts != null && parts.length > 1) {
											checkInURL = parts[1];
											gotURL = true;
										}
									} else {
										gotURL = true;
									}
									if (gotURL) {
										mfs3.setCheckInURL(checkInURL);
										mfs3.setButtonType(btixNum, Enums.SegmentButtonType.CHECKIN);
										mfs3.setButtonListener(btixNum, checkInTrainListener);
									}
								}

								tiles = null;
								try {
									tiles = segment.getJSONArray("tiles");
								} catch (JSONException ex) { }
								if (tiles != null) {
									embedTiles(carouselNum, tiles);
								} else {
									embedTiles(carouselNum, null);
								}
							
								
								mfs3.setJson(segment);
								mfs3.setCarouselNum(carouselNum);
								FragmentTransaction ft = fm.beginTransaction();
								ft.add(R.id.scrollInner, mfs3);
								ft.commit();
								
								carouselNum++;
								
							} else if ((type.equals("ferry") || type.equals("cruise")) && VersionSettings.sharedInstance(getApplicationContext()).isNewTrainSeg()) {
								
								ManticFragmentSegmentFerry ferry = new ManticFragmentSegmentFerry();
								
								ferry.setTheme(theme);
								ferry.setSegmentType(type);
								
								if (type.equals("ferry")) {
									ferry.setIconViewImage(getResources().getDrawable(R.drawable.ferry));
								} else if (type.equals("cruise")) {
									ferry.setIconViewImage(getResources().getDrawable(R.drawable.cruise));
								}

								ferry.setButtonType(1, Enums.SegmentButtonType.DETAILS);
								ferry.setButtonListener(1, detailsListener);
								ferry.setWholeListener(detailsListener);
								ferry.setWholeClickType(type);
								ferry.setButtonType(2, Enums.SegmentButtonType.GUIDE);
								ferry.setButtonListener(2, travelGuideListener);
								
								String deptime = Utils.getStringFromJSON(segment, "depDateTime", null);
								String arrtime = Utils.getStringFromJSON(segment, "arrDateTime", null);
								String depTime = Utils.getStringFromJSON(segment, "depTime", null);
								String arrTime = Utils.getStringFromJSON(segment, "arrTime", null);
								
								String origin = Utils.getStringFromJSON(segment, "origin", null);
								String destination = Utils.getStringFromJSON(segment, "destination", null);
								
								JSONArray ferrySubItems = null;
								try { 
									ferrySubItems = segment.getJSONArray("itinerarySubItems");
								} catch (JSONException ex) {}
							
								String company = null;
								String service = null;
								String cabinOrSeatType = null;
								String toCity = null;
								String fromCity = null;
								String reference = null;
								
								Double latitude = null;
								Double longitude = null;
								
								if (ferrySubItems != null) {
									for (int f = 0; f < ferrySubItems.length(); f++) {
										
										JSONObject jo = null;
										try { jo = ferrySubItems.getJSONObject(f); } catch (JSONException ex) {}
									
										if (jo != null) {
											
											String type2 = Utils.getStringFromJSON(jo, "subType_plain", "");
											
											if (type2.equals("latitude")) {
												String sLat = Utils.getStringFromJSON(jo, "value", null);
												if (sLat != null) {
													// An unparseable coordinate here throws out of the
													// whole build, just as in the train branch.
													Double lat = Double.valueOf(sLat);
													if (lat != null && lat.doubleValue() != Double.NaN) {
														ferry.setLatitude(lat);
														latitude = lat;
													}
												}
											} else if (type2.equals("longitude")) {
												String sLong = Utils.getStringFromJSON(jo, "value", null);
												if (sLong != null) {
													Double lon = Double.valueOf(sLong);
													if (lon != null && lon.doubleValue() != Double.NaN) {
														ferry.setLongitude(lon);
														longitude = lon;
													}
												}
											} else if (type2.equals("classOfService")) {
												service = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("reference")) {
												reference = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("toCity")) {
												toCity = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("fromCity")) {
												fromCity = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("company")) {
												company = Utils.getStringFromJSON(jo, "value", null);														
											} else if (type2.equals("cabinOrSeatType")) {
												cabinOrSeatType = Utils.getStringFromJSON(jo, "value", null);														
											}
											
										}
									}																	
								}
								
								String city = Utils.getStringFromJSON(segment, "guideCity", null);
								if (city != null) {
									ferry.setLocName(city);
								} else if (toCity != null) {
									ferry.setLocName(toCity);
								} else if (fromCity != null) {
									ferry.setLocName(fromCity);
								}

								if (company != null) {
									ferry.setServiceNo(company);
								} else {
									ferry.setServiceNo("");
								}
								if (cabinOrSeatType != null) {
									ferry.setCabinString(cabinOrSeatType);
								} else {
									ferry.setCabinString("");
								}
								if (deptime != null) {
									// The date/time split works as in the train branch. The
									// separate depTime field, checked next, replaces the time when
									// present.
									String[] parts = deptime.trim().split(" ");
									if (parts != null && parts.length > 0) {
										ferry.setDepTimeString(parts[parts.length-1]);
										String dateTime = parts[0];
										for (int z = 0; z < parts.length; z++) {
											if (z > 0 && z < parts.length-1) {
												dateTime += " " + parts[z];
											}
										}
										ferry.setDateString(dateTime);
									}
								} else {
									ferry.setDepTimeString("");
								}
								if (depTime != null) {
									ferry.setDepTimeString(depTime);
								}
								if (arrtime != null) {
									String arrTimeString = arrtime;
									String[] parts = arrTimeString.trim().split(" ");
									if (parts != null && parts.length > 0) {
										String part = parts[parts.length-1];
										// Only a last token containing ':' or '.' is taken as a
										// time. Otherwise the arrival time stays unset unless
										// arrTime is present.
										if (part.contains(":") || part.contains(".")) {
											ferry.setArrTimeString(part);
										} else if (parts.length > 2) {
											part = parts[parts.length-1];
											if (part.contains(":") || part.contains(".")) {
												ferry.setArrTimeString(part);
											}
										}
									}
								} else {
									ferry.setArrTimeString("");
								}
								if (arrTime != null) {
									ferry.setArrTimeString(arrTime);
								}
								if (service != null) {
									ferry.setClassString(service);
								}
								if (reference != null) {
									ferry.setRefString(reference);
								}
								if (toCity != null) {
									ferry.setToString(Utils.toTitleCaseIfAllUpper(toCity));
								}
								if (fromCity != null) {
									ferry.setFromString(Utils.toTitleCaseIfAllUpper(fromCity));
								}
								if (destination != null) {
									ferry.setDestinationString(Utils.toTitleCaseIfAllUpper(destination));
								}
								if (origin != null) {
									ferry.setOriginString(Utils.toTitleCaseIfAllUpper(origin));
								}
								if (latitude != null && longitude != null && VersionSettings.canUseGooglemaps()) {
									// The ferry map button always uses fixed slot 3, after details
									// in 1 and guide in 2.
									ferry.setButtonType(3, Enums.SegmentButtonType.MAP);
									ferry.setButtonListener(3, mapListener);
								}
								
								tiles = null;
								try {
									tiles = segment.getJSONArray("tiles");
								} catch (JSONException ex) { }
								if (tiles != null) {
									embedTiles(carouselNum, tiles);
								} else {
									embedTiles(carouselNum, null);
								}									
								
								ferry.setJson(segment);
								ferry.setCarouselNum(carouselNum);
								FragmentTransaction ft = fm.beginTransaction();
								ft.add(R.id.scrollInner, ferry);
								ft.commit();
								
								carouselNum++;
								
							} else if (type.startsWith("TripGap")) {
								
								// Trip gaps get a card only when getShowTripGaps() is above 1.
								// Otherwise they take no carousel position.
								if (VersionSettings.sharedInstance(getApplicationContext()).getShowTripGaps() > 1) {
									
									mfs5 = new ManticFragmentSegmentTripGap();
									
									mfs5.setTheme(theme); 
									mfs5.setTgDrawable(getResources().getDrawable(R.drawable.tripgap_taxi_large));
									
									JSONArray tgTypes = Utils.getArrayFromJSON(segment, "types");
									String ignoreTGs = AppController.sharedInstance().ignoreTGs();
									ArrayList<String> candidates = new ArrayList<>();
									JSONObject tgJSON = null;
									
									if (tgTypes != null) {
										for (int t = 0; t < tgTypes.length(); t++) {
											try {
												String tgType = Utils.getStringFromJSON(tgTypes.getJSONObject(t), "type", null);
												// The ignore check is a substring test on the whole
												// ignoreTGs string. Any type whose name appears
												// anywhere in it is dropped.
												if (tgType != null && ignoreTGs.indexOf(tgType) == -1) {
													candidates.add(tgType);
												}
											} catch (JSONException ex) {}
										}
										
										// pick one of the types that the user hasn't chosen to ignore
										String chosen = null;
										if (candidates.size() > 1) {
											int pick = new Random().nextInt(candidates.size() - 1);
											try {
												chosen = candidates.get(pick);
											} catch (Exception ex) {
												chosen = null;
											}
										} else if (!candidates.isEmpty()) {
											chosen = candidates.get(0);
										}
										
										if (chosen != null) {
											// If several entries share the chosen type, the last
											// one wins.
											for (int t = 0; t < tgTypes.length(); t++) {
												try {
													JSONObject jo = tgTypes.getJSONObject(t);
													String tgType = Utils.getStringFromJSON(jo, "type", null);
													if (tgType != null && tgType.equals(chosen)) {
														tgJSON = jo;
													}
												} catch (JSONException ex) {}
											}
										}
									}
									
									if (tgJSON != null) {
										String tgType = Utils.getStringFromJSON(tgJSON, "type", "");
										mfs5.setSegmentType(tgType);
										// The random suffix makes the fragment tag differ between
										// trip-gap cards of the same type, for example "taxi" plus
										// 12345678 gives "taxi12345678". The same tag is passed to
										// the transaction so the fragment can be found by it.
										mfs5.setTagid(tgType + Math.round(Math.random() * 1E08));
										mfs5.setJson(tgJSON);
										// The drawable is looked up by name as
										// tripgap_<type>_large. If no such resource exists,
										// getIdentifier returns 0 and getDrawable throws. That
										// exception ends the build at the outer catch.
										mfs5.setTgDrawable(getResources().getDrawable(getResources().getIdentifier("tripgap_" + tgType + "_large", "drawable", getPackageName())));
										
										String buttonString = Utils.getStringFromJSON(tgJSON, "buttonString", null);
										if (buttonString != null) {
											mfs5.setButtonText(buttonString);
											mfs5.setButtonListener(tgBigButtonListener);
										} else {
											// Without buttonString the big button is hidden, but
											// tapping the card still runs the same listener.
											mfs5.bigButton.setVisibility(View.GONE);
										}
										mfs5.setWholeListener(tgBigButtonListener);
										mfs5.setCloseListener(tgCloseListener);
										
										tiles = null;
										try {
											tiles = tgJSON.getJSONArray("tiles");
										} catch (JSONException ex) { }
										if (tiles != null) {
											embedTiles(carouselNum, tiles);
										} else {
											embedTiles(carouselNum, null);
										}
										
										mfs5.setCarouselNum(carouselNum);
										FragmentTransaction ft = fm.beginTransaction();
										ft.add(R.id.scrollInner, mfs5, mfs5.getTagid());
										ft.commit();
										
										carouselNum++;
									}
								}
								
							} else {
								
								ManticFragmentSegmentItinerary mfs4 = new ManticFragmentSegmentItinerary();
								
								mfs4.setTheme(theme);
								mfs4.setIconTintColor(1);
								mfs4.setSegmentType(type);
								
								String value = Utils.getStringFromJSON(segment, "value", "");
								mfs4.setDetailString(value);
								String cityName = Utils.getStringFromJSON(segment, "cityName", null);
								if (cityName != null) {
									mfs4.setLocName(cityName);
								} else {
									mfs4.setLocName(value);
								}
								mfs4.setMapMarkerTitle(value);
								mfs4.setIconDrawable(Utils.drawableForItineraryType(type, getApplicationContext()));
								mfs4.setDateString(Utils.getStringFromJSON(segment, "dateUni", ""));
								
								int hr = -1;
								try { hr = segment.getInt("hr"); } catch (JSONException ex) {}
								int min = -1;
								try { min = segment.getInt("min"); } catch (JSONException ex) {}
								mfs4.setTimeString(Utils.timeString(hr, min, true, true, VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM()));
								
								int btixNum = 1;
								// parking that isn't automatic gets no details button
								if (!(type.equals("parking") && !Utils.getBoolFromJSON(segment, "auto", true))) {
									mfs4.setButtonType(btixNum, Enums.SegmentButtonType.DETAILS);
									mfs4.setButtonListener(btixNum, detailsListener);
									mfs4.setWholeListener(detailsListener);
									mfs4.setWholeClickType(type);
									btixNum++;
								}
								mfs4.setButtonType(btixNum, Enums.SegmentButtonType.GUIDE);
								mfs4.setButtonListener(btixNum, travelGuideListener);
								btixNum++;
								
								JSONArray segmentSubItems = null;
								try { segmentSubItems = segment.getJSONArray("itinerarySubItems"); } catch (JSONException ex) {}
								if (segmentSubItems != null) {
									Double latitude = null;
									Double longitude = null;
									for (int m = 0; m < segmentSubItems.length(); m++) {
										JSONObject jo = segmentSubItems.getJSONObject(m);
										if (jo != null) {
											String subType = Utils.getStringFromJSON(jo, "subType_plain", "");
											if (subType.equals("latitude")) {
												String sLat = Utils.getStringFromJSON(jo, "value", null);
												if (sLat != null) {
													// An unparseable coordinate here also throws out of
													// the whole build, not just this card.
													Double lat = Double.valueOf(sLat);
													if (lat != null && lat.doubleValue() != Double.NaN) {
														mfs4.setLatitude(lat);
														latitude = lat;
													}
												}
											} else if (subType.equals("longitude")) {
												String sLong = Utils.getStringFromJSON(jo, "value", null);
												if (sLong != null) {
													Double lon = Double.valueOf(sLong);
													if (lon != null && lon.doubleValue() != Double.NaN) {
														mfs4.setLongitude(lon);
														longitude = lon;
													}
												}
											} else if (subType.equals("address")) {
												mfs4.setAddressString(Utils.getStringFromJSON(jo, "value", ""));
											} else if (subType.equals("telephone")) {
												mfs4.setPhoneString(Utils.getStringFromJSON(jo, "value", ""));
											}
										}
									}
									if (latitude != null && longitude != null && VersionSettings.canUseGooglemaps()) {
										mfs4.setButtonType(btixNum, Enums.SegmentButtonType.MAP);
										mfs4.setButtonListener(btixNum, mapListener);
									}
								}
								
								tiles = null;
								try {
									tiles = segment.getJSONArray("tiles");
								} catch (JSONException ex) { }
								if (tiles != null) {
									embedTiles(carouselNum, tiles);
								} else {
									embedTiles(carouselNum, null);
								}
								
								mfs4.setJson(segment);
								mfs4.setCarouselNum(carouselNum);
								FragmentTransaction ft = fm.beginTransaction();
								ft.add(R.id.scrollInner, mfs4);
								ft.commit();
								
								carouselNum++;
								
							}
							
						}
						
					}
				
					// The page count equals the number of cards added. It is set only when a
					// segments array exists, so an abstract card alone leaves the indicator unset.
					pageIndicator.setColumnCount(carouselNum, pageListener);		
					pageIndicator.highlightPage(0);
					
				}
				
			} catch (Exception ex) {
				Utils.error("ActivityTripSummary", "", ex);
				// Any failure in the build returns here, so the alert below is skipped as well.
				return;
			}
			
			try{
				// Each alert id is shown once and then recorded. An alert without an id (-1) is
				// never shown, and priority NONE is passed as no priority.
				JSONObject alert = Utils.getObjectFromJSON(json, "alert");
				if (alert != null) {
					String message = Utils.getStringFromJSON(alert, "message", null);
					if (message != null) {
						long id = Utils.getLongFromJSON(alert, "id", -1);
						String priority = Utils.getStringFromJSON(alert, "priority", null);
						if (priority != null && priority.equalsIgnoreCase("NONE")) {
							priority = null;
						}
						if (id > -1 && !AppController.sharedInstance().hasMessageAlertBeenShown(id, this)) {
							Utils.displayMessage(this, priority, message);
							AppController.sharedInstance().addShownMessageAlert(id, this);
						}
					}
				}
 			} catch (Exception ex) {
				Utils.error("ActivityTripSummary", "", ex);
			}
	        
		}
		
	}	
    
    /**
     * Field initialisers run before any method of the instance, so this listener already exists
     * when configureElements assigns it.
     */
    View.OnClickListener timelineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityTripSummary.this, ActivityTimeline.class);
			// 201 is the request code for the returned result.
			startActivityForResult(intent, 201);
		}    	
    };
    
    View.OnClickListener weatherListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goToWeather();
		}    	
    };
    
    
}
