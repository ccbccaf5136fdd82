/*
 * Requests travel advisories for a city id and the current trip id through the inherited URL
 * builder, and passes the whole JSON reply to the UI. The reply is stored in AppController under a
 * random key, and only the key goes into the handler message. The codes are 6 with "error" for an
 * errors array, 1 with "jsonKey" when "countries" is present, 3 for a valid reply without it, and
 * 2 otherwise.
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

public class DataManagerRequestTravelAdvisory extends DataManager {

	private Activity parent;
	private Handler handler;
	private Context context;
	private static String TAG = "DataManagerRequestTravelAdvisory";
	private long cityId;

	public DataManagerRequestTravelAdvisory(Activity parent, Handler handler, Context context, long cityId) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.cityId = cityId;
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.TravelAdvisory.rawValue());
		
		// The city id and trip id are appended as plain longs, with no encoding needed.
		secureUrlBuilder.append("&cid=");
		secureUrlBuilder.append(cityId);
		
		long tripId = AppController.sharedInstance().tripID();
		secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(tripId);
		
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());

		JSONObject returnedObject = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		if (returnedObject != null) {

			boolean validSubscription = false;
			try {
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
					if (jsonErrorsArray != null
							&& jsonErrorsArray.length() > 0) {
						Message m = new Message();
						Bundle b = new Bundle();
						try {
							b.putString("error",
									(String) jsonErrorsArray.get(0));
						} catch (JSONException e) {
							b.putString("error", "");
						}
						m.setData(b);
						m.what = 6;
						handler.sendMessage(m);
						return;
					}

				}
		        
				JSONArray rootArray = Utils.getArrayFromJSON(returnedObject, "countries");
		        
				if (rootArray != null) {
					
					Message m = new Message();
					Bundle b = new Bundle();
					// The key is a rounded random value in the range 0 to 10000000. A draw of
					// 0.12345678 gives 1234567.8, which rounds to "1234568".
					String jsonKey = "" + Math.round(Math.random() * 10000000);
					b.putString("jsonKey", jsonKey);
					m.setData(b);
					// The object is stored before the message is sent, so the handler can look it
					// up as soon as it gets the key.
					AppController.sharedInstance().setTempJSON(jsonKey, returnedObject);
					m.what = 1;
					handler.sendMessage(m);
					return;

				}

				// Subscription is valid, but the json has no countries
				handler.sendEmptyMessage(3);
				return;
			}
		}
	
		// No JSON was sent, or subscription is not valid
		handler.sendEmptyMessage(2);

	}

}
