/*
 * Loads one trip's full data and stores it in AppController, then picks the app theme from the
 * same reply. run() sends the trip id, the encrypted member credentials, the push flag and, when
 * push is on, the stored token, plus fixed fcm and tJ flags. A reply with errors sends 6.
 * Otherwise an abstract object leads to setTripJSON and 1, its absence to 3, and in both cases the
 * theme is built afterwards from appInApp or from defaults. No reply, or no true HasReachedMantic,
 * gives 2.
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

public class DataManagerGetTrip extends DataManager{
	
	private static String TAG = "DataManagerGetTrip";
	private Activity parent;
	private Handler handler;
	private Context context;
	/**
	 * Passed to Long.valueOf on success, so it must be decimal text; null or non-numeric text
	 * throws NumberFormatException there.
	 */
	private String tripId;

	public DataManagerGetTrip(Activity parent, Handler handler, Context context, String tripId){
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		if (tripId!=null)this.tripId = tripId;
	}
	
	@Override
	public void run()
	{
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetTrip.rawValue());
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(tripId);
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		
		try {
			secureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		secureUrlBuilder.append("&c2dmON=");
		if (AppController.sharedInstance().cd2mOn()) {
			secureUrlBuilder.append("true");
		} else {
			secureUrlBuilder.append("false");
		}
		
		String token = null;
		
		token = AppController.sharedInstance().getMC2dmKey();
		
		// Unlike DataManagerGcm, the token is added only when it is non-null and push is switched
		// on; with push off, no token is sent.
		if(token != null && AppController.sharedInstance().cd2mOn()){
			try {
				secureUrlBuilder.append("&");
				secureUrlBuilder.append(Enums.JSONParameter.GcmAuthenticationKey.rawValue());
				secureUrlBuilder.append("=");
				secureUrlBuilder.append(URLEncoder.encode(token, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, e.getLocalizedMessage());
			}
		}
		
		// Fixed flags appended to every trip request, before the rand timestamp.
		secureUrlBuilder.append("&fcm=true&tJ=true");
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		Utils.debug(TAG, secureUrlBuilder.toString());
		JSONObject jObject = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		boolean triedNet = false;
		if (jObject!= null) {
			try {
				// toString(4) pretty-prints the reply with four-space indentation for the log.
				Utils.error("JSON", jObject.toString(4));
			} catch (JSONException e) {Utils.error(TAG, e.toString());}
			boolean j = false;
			try {j = jObject.getBoolean("HasReachedMantic");} catch (JSONException e) {}
			if (j) {
				triedNet = true;
					
				JSONObject jObj = null;
				JSONArray arr = null;
				try {arr = jObject.getJSONArray("errors");} catch (JSONException e) {}
				if (arr != null && arr.length() > 0) {
					
					// Only the first error reaches the handler, in the bundle under the key error.
					if (arr != null && arr.length() > 0) {
						Message mes = new Message();
						Bundle b = new Bundle();
						try {
							b.putString("error", (String) arr.get(0));
						} catch (JSONException e) {
							b.putString("error", "");
						}
						mes.setData(b);
						mes.what = 6;
						handler.sendMessage(mes);
					}
				} else {
					try {
						jObj = jObject.getJSONObject("abstract");
					} catch (JSONException e) {}
					if (jObj != null) {
						
						// The entire reply, not only abstract, is stored, keyed by the parsed trip
						// id together with the parent activity.
						AppController.sharedInstance().setTripJSON(jObject,Long.valueOf(tripId),parent);
						
						handler.sendEmptyMessage(1);
					} else {
						Utils.error(TAG, "abstract was null");
						handler.sendEmptyMessage(3);
					}
					
					// This runs after 1 or 3 has already been sent, so the theme is set up whether
					// or not abstract was present.
					jObj = null;
					try {jObj = jObject.getJSONObject("appInApp");}catch (JSONException e) {}
					if (jObj != null) {
						// An appInApp object in the reply customises the theme; without one, the
						// theme is created from the context alone.
						VersionTheme.createCurrentTheme(context, jObj);
					} else {
						VersionTheme.createCurrentTheme(context);
					}
				}
			}
		}if (!triedNet) {handler.sendEmptyMessage(2);}
	}

}
