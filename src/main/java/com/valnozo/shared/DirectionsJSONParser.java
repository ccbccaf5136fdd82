package com.valnozo.shared;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the legs and the encoded overview polyline of the first route out of a Directions reply.
 * Both stay null when there is no route.
 */
public class DirectionsJSONParser {

	private static final String TAG = "DirectionsJSONParser";
	private JSONArray jLegs;
	private String encodedRoute;

	public void parse(JSONObject jObject) {
		JSONArray routes = Utils.getArrayFromJSON(jObject, "routes");
		if (routes != null && routes.length() > 0) {
			try {
				JSONObject route = routes.getJSONObject(0);
				jLegs = Utils.getArrayFromJSON(route, "legs");
				JSONObject overview = Utils.getObjectFromJSON(route, "overview_polyline");
				if (overview != null) {
					encodedRoute = Utils.getStringFromJSON(overview, "points", null);
				}
			} catch (JSONException e) {
				Utils.error(TAG, "Trouble reading route", e);
			}
		}
	}

	public JSONArray getjLegs() {
		return jLegs;
	}

	public String getEncodedRoute() {
		return encodedRoute;
	}

}
