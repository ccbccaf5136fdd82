/*
 * Builds a weather request for one trip, fetches the JSON reply and reports the outcome to the
 * caller's Handler as a message code. run() appends the action, trip id, member id, an encrypted
 * member UUID and a timestamp to the inherited secureUrlBuilder, then calls Utils.getJSONFromUrl.
 * If the reply has a true HasReachedMantic flag and a non-empty errors array, code 6 is sent with
 * the first error under "error". If it has the flag but an empty or absent weather array, code 3
 * is sent. Otherwise the whole reply is stored on AppController under the trip id and code 1 is
 * sent.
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

public class DataManagerGetWeather extends DataManager {

    private static String TAG = "DataManagerGetWeather";
    private final Activity parent;
    private final Handler handler;
    private final Context context;
    /**
     * Trip the weather is asked for; it is sent as the TripId parameter and is also the key under
     * which the reply is stored in AppController.
     */
    private long tripId;

    public DataManagerGetWeather(Activity parent, Handler handler, Context context, long tripId) {
        super();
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
        secureUrlBuilder.append(Enums.JSONAction.GetWeather.rawValue());
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(tripId);
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
        secureUrlBuilder.append("=");
        // If reading the member id throws, the error is logged and the MemberID parameter keeps an
        // empty value; the request still goes ahead.
        try {
            secureUrlBuilder.append(AppController.sharedInstance().memberId());
        } catch (Exception e) {
            Utils.error(TAG,"Trouble adding email",e);
        }
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
        secureUrlBuilder.append("=");
        try {
            // The UUID is encrypted and then URL-encoded, so any reserved characters in the
            // encrypted text reach the server intact inside the query string.
            secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()),"utf-8"));
        } catch (Exception e) {
            Utils.error(TAG,"Trouble adding email",e);
        }
        // The current time in milliseconds makes every request URL different, so two requests for
        // the same trip never share a URL.
        secureUrlBuilder.append("&rand=");
        secureUrlBuilder.append(new Date().getTime());
        Utils.debug(TAG, secureUrlBuilder.toString());
        // parse json
        JSONObject json = Utils.getJSONFromUrl(secureUrlBuilder.toString());
        if (json != null) {
            boolean hasReachedMantic = false;
            try {
                // A missing or non-boolean HasReachedMantic key makes getBoolean throw, and that
                // case is treated as false.
                hasReachedMantic = json.getBoolean("HasReachedMantic");
            } catch (JSONException e) {
                hasReachedMantic = false;
            }
            // When the flag is false or missing, 2 is sent to the handler.
            if (hasReachedMantic) {
                JSONArray weatherArray = null;
                JSONArray errors = null;
                try {
                    // When the key is absent, errors stays null and the reply moves on to the
                    // weather check instead of being reported as an error.
                    errors = json.getJSONArray("errors");
                } catch (JSONException e) {
                    errors = null;
                }

                if (errors != null && errors.length() > 0) {
                    if (errors != null && errors.length() > 0) {
                        Message m = new Message();
                        Bundle data = new Bundle();
                        try {
                            // Only the first entry of the errors array is forwarded to the
                            // handler, under the key "error", with message code 6.
                            data.putString("error", (String) errors.get(0));
                        } catch (JSONException e) {
                            data.putString("error", "");
                        }
                        m.setData(data);
                        m.what = 6;
                        handler.sendMessage(m);
                        return;
                    }
                } else {
                    try {
                        weatherArray = json.getJSONArray("weather");
                    } catch (JSONException e) {
                        weatherArray = null;
                    }
                    // An empty result is reported as code 3, separate from the code 2 used for a
                    // failed or unflagged reply, so the caller can tell "no data" from "no
                    // answer".
                    if (weatherArray == null || weatherArray.length() == 0) {
                        handler.sendEmptyMessage(3);
                    } else {
                        // The whole reply, not just the weather array, is stored before code 1 is
                        // sent, so a handler reacting to 1 can already read it from AppController.
                        AppController.sharedInstance().setWeatherJSON(json, tripId);
                        handler.sendEmptyMessage(1);
                    }
                }
            } else {
                handler.sendEmptyMessage(2);
            }
        } else {
            // A null result from getJSONFromUrl gets the same code 2 as a reply whose flag is
            // false.
            handler.sendEmptyMessage(2);
        }
    }
}
