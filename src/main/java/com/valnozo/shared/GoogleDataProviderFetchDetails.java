package com.valnozo.shared;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valnozo.shared2.AppController;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Google Place Details for one place id. The reply is stored as temp JSON and handed over with
 * code 1 and its "jsonKey"; code 2 when no answer came back.
 */
public class GoogleDataProviderFetchDetails extends Thread {

	private static final String TAG = "GoogleDataProviderFetchDetails";
	private final String placeId;
	private final Handler handler;

	public GoogleDataProviderFetchDetails(String placeId, Handler handler) {
		this.placeId = placeId;
		this.handler = handler;
	}

	@Override
	public void run() {
		StringBuilder url = new StringBuilder(AppController.getContext().getString(R.string.googleMapsApiHost));
		url.append("/maps/api/place/details/json?place_id=");
		try {
			url.append(URLEncoder.encode(placeId, "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding place id", e);
		}
		url.append("&key=").append(VersionSettings.sharedInstance(AppController.getContext()).getGoogleBrowserKey());

		JSONObject json = Utils.getJSONFromUrl(url.toString());
		if (json == null) {
			handler.sendEmptyMessage(2);
			return;
		}
		String jsonKey = "" + Math.round(Math.random() * 10000000);
		AppController.sharedInstance().setTempJSON(jsonKey, json);
		Message m = new Message();
		Bundle b = new Bundle();
		b.putString("jsonKey", jsonKey);
		m.setData(b);
		m.what = 1;
		handler.sendMessage(m);
	}

}
