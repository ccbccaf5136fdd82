/*
 * Runs as a thread. run() extends the base URL it inherits from DataManager with the action, trip,
 * member and reminder parameters. It then makes one blocking request through Utils.getJSONFromUrl
 * and reports the outcome to the caller's handler.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a parking reminder (name, bay and position; 181/181 = no position) to the current trip.
 * Handler codes: 1 with "detail" (reply key "detail", else empty) on success, 3 when the reply
 * has errors, 2 when there is no JSON or HasReachedMantic is not true.
 */
public class DataManagerAddParkingReminder extends DataManager {

	private Activity parent;
	private Handler handler;
	private Context context;
	private static String TAG = "DataManagerAddParkingReminder";
	/**
	 * Raw values: run() URL-encodes name and bay but sends latitude and longitude as plain
	 * doubles.
	 */
	String name, bay;
	double latitude, longitude;

	public DataManagerAddParkingReminder(Activity parent, Handler handler, Context context, String name, String bay, double latitude, double longitude) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.name = name;
		this.bay = bay;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.AddParkingReminder.rawValue());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(AppController.sharedInstance().tripID());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		// A failure reading the member id is logged and leaves that parameter empty; the request
		// still goes ahead.
		try {
			secureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding member id", e);
		}

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(AppController.sharedInstance().memberUUID(), "UTF-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding uuid", e);
		}

		// One try covers both values. A null name makes URLEncoder.encode throw after "&name=" has
		// been written, so the URL ends with an empty name and no bay parameter at all.
		try {
			secureUrlBuilder.append("&name=");
			secureUrlBuilder.append(URLEncoder.encode(name, "UTF-8"));
			secureUrlBuilder.append("&bay=");
			secureUrlBuilder.append(URLEncoder.encode(bay, "UTF-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding name or bay", e);
		}

		secureUrlBuilder.append("&latitude=");
		// Appended with Java's double formatting, so the no-position case sends latitude=181.0.
		secureUrlBuilder.append(latitude);
		secureUrlBuilder.append("&longitude=");
		secureUrlBuilder.append(longitude);

		secureUrlBuilder.append("&rand=");
		// The current time in milliseconds makes each request URL different.
		secureUrlBuilder.append(new Date().getTime());
		JSONObject returnedObject = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		if (returnedObject != null) {
			boolean validSubscription = false;
			try {
				// getBoolean throws when the key is absent or not boolean; validSubscription then
				// stays false and the outcome is code 2.
				validSubscription = returnedObject.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}

			if (validSubscription) {
				JSONArray jsonErrorsArray = Utils.getArrayFromJSON(returnedObject, "errors");
				// ActivityParking shows nothing for code 6, so a server error counts as a refusal.
				if (jsonErrorsArray == null || jsonErrorsArray.length() == 0) {
					Message m = new Message();
					Bundle b = new Bundle();
					// A missing "detail" is passed on as an empty string, never as null.
					b.putString("detail", Utils.getStringFromJSON(returnedObject, "detail", ""));
					m.setData(b);
					m.what = 1;
					handler.sendMessage(m);
					return;
				}
				// Any non-empty errors array gives code 3, and the messages are not passed on.
				handler.sendEmptyMessage(3);
				return;
			}
		}

		handler.sendEmptyMessage(2);
	}

}
