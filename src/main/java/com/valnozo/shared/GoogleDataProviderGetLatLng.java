package com.valnozo.shared;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valnozo.shared2.AppController;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Google geocoding of one address. The handler gets code 1 with the reply's temp JSON key in
 * "jsonKey", or 6 when no answer came back; both echo "address", "mapName", "type" and "html".
 */
public class GoogleDataProviderGetLatLng extends Thread {

	private static final String TAG = "GoogleDataProviderGetLatLng";
	private final String address;
	private final Handler handler;
	private final String mapName;
	private final String type;
	private final String html;

	public GoogleDataProviderGetLatLng(String address, Handler handler, String mapName, String type, String html) {
		this.address = address;
		this.handler = handler;
		this.mapName = mapName;
		this.type = type;
		this.html = html;
	}

	@Override
	public void run() {
		StringBuilder url = new StringBuilder(AppController.getContext().getString(R.string.googleMapsApiHost));
		url.append("/maps/api/geocode/json?address=");
		try {
			url.append(URLEncoder.encode(address, "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding address", e);
		}
		url.append("&key=").append(VersionSettings.sharedInstance(AppController.getContext()).getGoogleBrowserKey());

		JSONObject json = Utils.getJSONFromUrl(url.toString());
		Message m = new Message();
		Bundle b = new Bundle();
		b.putString("address", address);
		b.putString("mapName", mapName);
		b.putString("type", type);
		b.putString("html", html);
		if (json != null) {
			String jsonKey = "" + Math.round(Math.random() * 10000000);
			AppController.sharedInstance().setTempJSON(jsonKey, json);
			b.putString("jsonKey", jsonKey);
			m.what = 1;
		} else {
			m.what = 6;
		}
		m.setData(b);
		handler.sendMessage(m);
	}

}
