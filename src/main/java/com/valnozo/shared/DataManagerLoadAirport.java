/*
 * Fetches an airport guide for one terminal and travel direction in the current trip, stores it on
 * AppController and reports the result to a Handler. run() appends the trip id, terminal id,
 * direction, plain member UUID, the optional rbs/rbb flags and a timestamp to the inherited
 * secureUrlBuilder, then reads JSON with Utils.getJSONFromUrl. With a true HasReachedMantic flag,
 * a non-empty errors array yields code 6 with the first error, and a reply carrying an iata string
 * is stored and reported as code 1. Any other outcome yields code 2.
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

public class DataManagerLoadAirport extends DataManager {

    private static String TAG = "DataManagerCurrency";
    private Activity parent;
    private Handler handler;
    private Context context;
    /**
     * terminalId and direction are sent as request parameters and are passed again to
     * setAirportJSON when the reply is stored.
     */
    private long terminalId;
    private String direction;

    public DataManagerLoadAirport(Activity parent, Handler handler, Context context, long terminalId, String direction) {
        super();
        this.parent = parent;
        this.handler = handler;
        this.context = context;
        this.terminalId = terminalId;
        this.direction = direction;
    }

    @Override
    public void run() {
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(Enums.JSONAction.GetAirportGuide.rawValue());
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(AppController.sharedInstance().tripID());
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.TerminalId.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(terminalId);
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.Direction.rawValue());
        secureUrlBuilder.append("=");
        // The direction is appended without URL encoding, and StringBuilder writes a null
        // direction as the text "null".
        secureUrlBuilder.append(direction);
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.MemberUUID.rawValue());
        secureUrlBuilder.append("=");
        // Unlike in the agency guide request, the UUID is added without a null check, so a null
        // UUID is also sent as "null".
        secureUrlBuilder.append(AppController.sharedInstance().memberUUID());
        if (AppController.sharedInstance().tripViewedAsShared) {
            secureUrlBuilder.append("&rbs=true");
        }
        if (AppController.sharedInstance().tripViewedAsBooker) {
            secureUrlBuilder.append("&rbb=true");
        }
        secureUrlBuilder.append("&rand=");
        secureUrlBuilder.append(new Date().getTime());
        // parse json
        JSONObject json = Utils.getJSONFromUrl(secureUrlBuilder.toString());
        if (json != null) {
            boolean hasReachedMantic = false;
            try {
                hasReachedMantic = json.getBoolean("HasReachedMantic");
            } catch (JSONException e) {
                hasReachedMantic = false;
            }
            // An absent or non-boolean flag counts as false and leads straight to code 2.
            if (hasReachedMantic) {
                JSONArray errors = null;
                try {
                    errors = json.getJSONArray("errors");
                } catch (JSONException e) {
                    errors = null;
                }
                // When the reply carries errors, they win over any airport data; the first one is
                // sent with code 6.
                if (errors != null && errors.length() > 0) {
                    if (errors != null && errors.length() > 0) {
                        Message m = new Message();
                        Bundle data = new Bundle();
                        try {
                            data.putString("error", (String) errors.get(0));
                        } catch (JSONException e) {
                            data.putString("error", "");
                        }
                        m.setData(data);
                        m.what = 6;
                        this.handler.sendMessage(m);
                        return;
                    }
                } else {
                    // The iata string is the success marker: a flag-true, error-free reply without
                    // it falls through to code 2.
                    String iata = Utils.getStringFromJSON(json,"iata",null);
                    if (iata != null) {
                        // The whole reply is stored under the terminal and direction before code 1
                        // is sent, so the handler can read it from AppController.
                        AppController.sharedInstance().setAirportJSON(json, terminalId, direction, parent);
                        handler.sendEmptyMessage(1);
                        return;
                    }
                }
            }
        }
        handler.sendEmptyMessage(2);
    }
}
