package com.valnozo.shared;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valnozo.shared2.AppController;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Google Places nearby search; the results go to AppController.createGooglePlaces. Handler codes:
 * 1 success, 2 no answer, 3 no results, 6 with "error" for any other Google status.
 */
public class GoogleDataProviderFetchPlacesNearCoordinate extends Thread {

	private static final String TAG = "GoogleDataProviderFetchPlacesNearCoordinate";
	private final double latitude;
	private final double longitude;
	private final int radius;
	private final ArrayList<String> types;
	private final Handler handler;

	public GoogleDataProviderFetchPlacesNearCoordinate(double latitude, double longitude, int radius, ArrayList<String> types, Handler handler) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.types = types;
		this.handler = handler;
	}

	@Override
	public void run() {
		StringBuilder url = new StringBuilder(AppController.getContext().getString(R.string.googleMapsApiHost));
		url.append("/maps/api/place/nearbysearch/json?location=");
		url.append(latitude).append(",").append(longitude);
		url.append("&radius=").append(radius);
		if (types != null && !types.isEmpty()) {
			try {
				// several types are joined with "|"
				url.append("&type=").append(URLEncoder.encode(TextUtils.join("|", types), "utf-8"));
			} catch (Exception e) {
				Utils.error(TAG, "Trouble adding types", e);
			}
		}
		url.append("&key=").append(VersionSettings.sharedInstance(AppController.getContext()).getGoogleBrowserKey());

		JSONObject json = Utils.getJSONFromUrl(url.toString());
		if (json == null) {
			handler.sendEmptyMessage(2);
			return;
		}
		String status = Utils.getStringFromJSON(json, "status", "");
		if (status.equals("OK")) {
			// no types chosen: every place found, none matched to a type's pin
			AppController.sharedInstance().createGooglePlaces(json, types != null ? types : new ArrayList<String>());
			handler.sendEmptyMessage(1);
		} else if (status.equals("ZERO_RESULTS")) {
			handler.sendEmptyMessage(3);
		} else {
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("error", Utils.getStringFromJSON(json, "error_message", status));
			m.setData(b);
			m.what = 6;
			handler.sendMessage(m);
		}
	}

}
