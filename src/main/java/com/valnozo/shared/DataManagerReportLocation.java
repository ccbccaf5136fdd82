/*
 * Asks the server to record a latitude, longitude and optional address for the current member,
 * using the URL builder inherited from DataManager. It fetches the reply as JSON and reports one
 * empty or one-string message to the handler. An errors array gives 6 with "error", a true
 * "status" gives 1, and any other reply with HasReachedMantic true gives 3. A missing reply, or a
 * HasReachedMantic that is false or absent, gives 2.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerReportLocation extends DataManager {
	
	private Activity parent;
	private Handler handler;
	private Context context;
	private static String TAG = "DataManagerReportLocation";
	/**
	 * Coordinates are appended with StringBuilder.append(double), which uses Double.toString. 48.1
	 * is sent as "48.1", but 0.0001 is sent as "1.0E-4".
	 */
	double latitude, longitude;
	String address;

	public DataManagerReportLocation (Activity parent, Handler handler, Context context, double latitude, double longitude, String address) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}
	
	@Override
	public void run() {
		String address = this.address;
		
		// Parameters go onto the inherited secureUrlBuilder field, and each pair starts with "&".
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(Enums.JSONAction.ReportLocation.rawValue());
        
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
        secureUrlBuilder.append("=");
        try {
                	secureUrlBuilder.append(AppController.sharedInstance().memberId());
        } catch (Exception e) {
                Utils.error(TAG, "Trouble adding member id", e);
        }

        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.MemberUUID.rawValue());
        secureUrlBuilder.append("=");
        try {
                    // Any failure, including a null UUID, leaves "MemberUUID=" with an empty value
                    // under its raw name, and the request is still sent.
                    secureUrlBuilder.append(URLEncoder.encode(AppController.sharedInstance().memberUUID(), "UTF-8"));
        } catch (Exception e) {
                Utils.error(TAG, "Trouble adding uuid", e);
        }

        secureUrlBuilder.append("&");

        secureUrlBuilder.append("latitude=");
        secureUrlBuilder.append(latitude);

        secureUrlBuilder.append("&");
        secureUrlBuilder.append("longitude=");
        secureUrlBuilder.append(longitude);

        // A null or empty address leaves the address parameter out entirely.
        if (address != null && address.length() > 0) {
                try {
                	// The "&address=" prefix is appended before encoding, so if encoding throws,
                	// the key stays in the URL with no value.
                	secureUrlBuilder.append("&");
                	secureUrlBuilder.append("address=");
                    secureUrlBuilder.append(URLEncoder.encode(this.address, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
            	Utils.error(TAG, "trouble adding address to URL", e);
                }
        }
        
        secureUrlBuilder.append("&");
        secureUrlBuilder.append("rand=");
        secureUrlBuilder.append(new Date().getTime());
        JSONObject returnedObject = Utils.getJSONFromUrl(secureUrlBuilder.toString());
        if (returnedObject != null) {
			boolean validSubscription = false;
			try {
				// A missing key leaves validSubscription false, which ends in the empty 2 below.
				validSubscription = returnedObject.getBoolean("HasReachedMantic");
			} 
			catch (JSONException e) {
			}
			
			if (validSubscription) {
				JSONArray jsonErrorsArray = null;
				try {
					jsonErrorsArray = returnedObject.getJSONArray("errors");
				} catch (JSONException e) {
				}

				if (jsonErrorsArray != null && jsonErrorsArray.length() > 0) {
					// echo error to screen
					if (jsonErrorsArray != null && jsonErrorsArray.length() > 0) {
						Message m = new Message();
						Bundle b = new Bundle();
						try {
							// The first array element is cast to String. Only a JSONException from
							// get falls back to an empty error string.
							b.putString("error", (String)jsonErrorsArray.get(0));
						} catch (JSONException e) {
							b.putString("error", "");
						}
						m.setData(b);
						m.what = 6;
						handler.sendMessage(m);
						return;
					}
				}
				else if (Utils.getBoolFromJSON(returnedObject, "status", false)) {
					handler.sendEmptyMessage(1);
					return;
				}
				
				// Subscription is valid, but the status was not successful
				handler.sendEmptyMessage(3);
				return;
				
			}
		}
	
		// No JSON was sent, or subscription is not valid
		handler.sendEmptyMessage(2);
		
	}

}
