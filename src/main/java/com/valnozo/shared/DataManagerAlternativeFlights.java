/*
 * Fetches alternative flights for one trip flight and reports the outcome to the caller's Handler
 * as message codes. run() appends the action, the trip flight id, the trip id and the member's
 * encrypted email, id and encrypted UUID to the inherited secureUrlBuilder. It then loads the JSON
 * response through Utils.getJSONFromUrl. run() appends to that builder without resetting it, so
 * running one instance twice would repeat every parameter. A response counts only when
 * HasReachedMantic is true; otherwise code 2 is sent.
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

public class DataManagerAlternativeFlights extends DataManager {

	private static String TAG = DataManagerAlternativeFlights.class
			.getSimpleName();
	private Activity parent;
	/**
	 * Gets code 1 with a jsonKey, 2 for no usable response, 3 when alternateServices is missing,
	 * or 6 with the first server error.
	 */
	private Handler handler;
	private Context context;
	private long tripFlightId;

	public DataManagerAlternativeFlights(Activity parentIn, Handler hIn,
			Context cIn, long tripFlightIdIn) {
		super();
		parent = parentIn;
		handler = hIn;
		context = cIn;
		tripFlightId = tripFlightIdIn;
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetAltFlights.rawValue());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripFlightId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(tripFlightId);

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(AppController.sharedInstance().tripID());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// The key and "=" are already in the URL, so if encryption or encoding throws, the email
		// goes out empty and only the log shows it.
		try {
			secureUrlBuilder.append(URLEncoder.encode(
					Utils.encrypt(AppController.sharedInstance().memberEmail()),
					"utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding member id", e);
		}

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(
					Utils.encrypt(AppController.sharedInstance().memberUUID()),
					"utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding uuid", e1);
		}

		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());

		JSONObject json = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		// now parse the json
		boolean success = false;
		if (json != null) {
			boolean reachedMantic = false;
			try {
				// A missing or non-boolean key throws; the swallowed exception leaves false, which
				// ends in code 2.
				reachedMantic = json.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}
			if (reachedMantic) {
				JSONArray errors = null;
				try {
					// A missing errors key leaves null, which counts as no errors.
					errors = json.getJSONArray("errors");
				} catch (JSONException e) {
				}
				if (errors != null && errors.length() > 0) {
					if (errors != null && errors.length() > 0) {
						Message msg = new Message();
						Bundle d = new Bundle();
						try {
							// Only the first error is forwarded; e.g. errors ["Flight closed"]
							// gives code 6 with error "Flight closed".
							d.putString("error", (String) errors.get(0));
						} catch (JSONException e) {
							d.putString("error", "");
						}
						msg.setData(d);
						msg.what = 6;
						handler.sendMessage(msg);
						return;
					}

				} else {
					JSONArray altFlightArray = Utils.getArrayFromJSON(json, "alternateServices");
					if (altFlightArray != null) {
						// Math.random() is in [0,1), so the key runs from "0" to "10000000"; e.g.
						// 0.4567891 gives "4567891".
						String tmpKey = "" + Math.round(Math.random() * 10000000);
						// The full response is stored under the key, and only the key goes in the
						// Message, so the data is read back from AppController.
						AppController.sharedInstance().setTempJSON(tmpKey, json);
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("jsonKey", tmpKey);
						msg.setData(b);
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						Utils.error(TAG, "alternative flights was nil");
						handler.sendEmptyMessage(3);
					}
					// Set on both branches, so a missing array sends code 3 without an extra code
					// 2.
					success = true;
				}
			}
		}
		if (success == false) {
			handler.sendEmptyMessage(2);
		}
	}
}
