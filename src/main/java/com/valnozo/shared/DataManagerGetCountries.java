/*
 * Fetches the list of countries for a trip. run() sends only the action and the trip id, with no
 * member credentials, and reads the reply. A reply with errors sends the handler 6 and the first
 * message. A countries array is stored in AppController.countriesJSON and then 1 is sent. A
 * missing array gives 3, and no reply or no true HasReachedMantic gives 2.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerGetCountries extends DataManager{
private static String TAG = "DataManagerGetCountries";
	
	private Activity parent;
	private Handler handler;
	private Context context;
	/**
	 * Sent as a plain number; it is a long here, while the trip-by-id classes take a String.
	 */
	private long tripId;

	public DataManagerGetCountries(Activity parent, Handler handler, Context context, long tripId) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.tripId = tripId;
	}
	
	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetCountries.rawValue());
		secureUrlBuilder.append("&");
		
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(this.tripId);
		
		secureUrlBuilder.append("&rand=");
		// The current time in milliseconds makes each request URL differ from earlier ones.
		secureUrlBuilder.append(new Date().getTime());
		
		JSONObject jObject = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		boolean triedNet = false;
		if (jObject!= null) {
			boolean j = false;
			try {j = jObject.getBoolean("HasReachedMantic");} catch (JSONException e) {}
			if(j){
				triedNet = true;
				JSONArray jArray = null;
				
				try {
					jArray = jObject.getJSONArray("errors");
				} catch (JSONException e) {}
				
				// An errors key holding an empty array counts as no errors, so the countries
				// branch runs.
				if (jArray != null && jArray.length() > 0) {
					
					if (jArray != null && jArray.length() > 0) {
						Message mes = new Message();
						Bundle b = new Bundle();
						try {
							// A non-string first error fails the cast, while an unreadable entry
							// falls back to an empty message.
							b.putString("error", (String) jArray.get(0));
						} catch (JSONException e) {
							b.putString("error", "");
						}
						mes.setData(b);
						mes.what = 6;
						handler.sendMessage(mes);
					}
				} else {
					jArray = Utils.getArrayFromJSON(jObject, "countries");
		    		if (jArray != null) {
		    			// The field is assigned before 1 is sent, so a handler reacting to 1 can
		    			// read the new list.
		    			AppController.sharedInstance().countriesJSON = jArray;
		    			handler.sendEmptyMessage(1);
		    		} else {Utils.error(TAG, "countries was nil");handler.sendEmptyMessage(3);}
				}
			}
		}if (!triedNet) {handler.sendEmptyMessage(2);}
	}

}
