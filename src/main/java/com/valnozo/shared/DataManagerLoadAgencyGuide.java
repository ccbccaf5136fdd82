/*
 * Requests a travel agent guide, which may be picked by a code, stores the reply on AppController
 * and tells a Handler the result. run() adds the member id, trip id, code (as aac), plain member
 * UUID and the rbs/rbb flags only when AppController holds them, then adds a timestamp and fetches
 * JSON from the built URL. With a true HasReachedMantic flag, a non-empty errors array yields code
 * 6 with the first error. A reply with no errors and a travelAgentGuide object is stored and
 * reported as code 1, with the code in the bundle. Everything else yields code 2.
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

public class DataManagerLoadAgencyGuide extends DataManager {

    private static String TAG = "DataManagerLoadAgencyGuide";
    private Activity parent;
    private Handler handler;
    private Context context;
    /**
     * May be null; then no aac parameter is sent and the success bundle's "code" value is null.
     */
    private String code;

    public DataManagerLoadAgencyGuide(Activity parent, Handler handler, Context context, String code) {
        super();
        this.parent = parent;
        this.handler = handler;
        this.context = context;
        this.code = code;
    }

    @Override
    public void run() {
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(Enums.JSONAction.GetTravelAgentGuide.rawValue());
        secureUrlBuilder.append("&");
        // Only member ids greater than -1, such as 0 or 42, are sent; an id of -1 leaves the
        // parameter out.
        if (AppController.sharedInstance().memberId() > -1) {
            secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
            secureUrlBuilder.append("=");
            try {
                secureUrlBuilder.append(AppController.sharedInstance().memberId());
            } catch (Exception e) {
                Utils.error(TAG,"Trouble adding memberId",e);
            }
        }
        // The trip id follows the same rule: it is added only when above -1.
        if (AppController.sharedInstance().tripID() > -1) {
            secureUrlBuilder.append("&");
            secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
            secureUrlBuilder.append("=");
            secureUrlBuilder.append(AppController.sharedInstance().tripID());
        }
        if (this.code != null) {
            secureUrlBuilder.append("&aac");
            secureUrlBuilder.append("=");
            // The code is appended without URL encoding, so it must contain only characters that
            // are allowed as-is in a query value.
            secureUrlBuilder.append(this.code);
        }
        if (AppController.sharedInstance().memberUUID() != null) {
            secureUrlBuilder.append("&");
            secureUrlBuilder.append(Enums.JSONParameter.MemberUUID.rawValue());
            secureUrlBuilder.append("=");
            // Unlike the weather and feedback requests, this one sends the UUID unencrypted under
            // MemberUUID, and only when it is non-null.
            secureUrlBuilder.append(AppController.sharedInstance().memberUUID());
        }
        // Each flag is added only when it is set on AppController; when false, the parameter is
        // left out rather than sent as false.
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
            if (hasReachedMantic) {
                JSONArray errors = null;
                try {
                    errors = json.getJSONArray("errors");
                } catch (JSONException e) {
                    errors = null;
                }
                // A non-empty errors array takes precedence over any guide data in the same reply.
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
                    // Success requires a travelAgentGuide object. A flag-true reply with no errors
                    // but without this object falls through to code 2.
                    JSONObject travelAgentGuide = Utils.getObjectFromJSON(json,"travelAgentGuide");
                    if (travelAgentGuide != null) {
                        // The full reply is stored together with the code and the parent activity
                        // before code 1 is sent, so the handler can read it from AppController.
                        AppController.sharedInstance().setAgencyguideJSON(json, this.code, parent);
                        Message m = new Message();
                        Bundle data = new Bundle();
                        // The requested code is sent back under "code", letting the handler match
                        // the reply to the guide it asked for.
                        data.putString("code", this.code);
                        m.setData(data);
                        m.what = 1;
                        this.handler.sendMessage(m);
                        return;
                    }
                }
            }
        }
        handler.sendEmptyMessage(2);
    }
}
