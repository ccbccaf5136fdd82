/*
 * Sends a user's feedback (name, email and free text) as query parameters, together with the
 * current trip and the member identifiers, and reports the result to a Handler. run() appends
 * everything to the inherited secureUrlBuilder, fetches JSON through Utils.getJSONFromUrl and
 * checks the HasReachedMantic flag. With the flag true, a reply without an "id" string gives code
 * 3, and a reply with one gives code 1, carrying the id in the message bundle under "id". Every
 * other path, including a null reply or a false flag, falls through to code 2.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerLeaveFeedback extends DataManager {

    private static String TAG = "DataManagerLeaveFeedback";
    private Activity parent;
    private Handler handler;
    private Context context;
    /**
     * name, details and email hold the caller's text and are sent URL-encoded as the fn, fd and fe
     * parameters.
     */
    private String name;
    private String details;
    private String email;

    public DataManagerLeaveFeedback(Activity parent, Handler handler, Context context, String name, String details, String email) {
        super();
        this.parent = parent;
        this.handler = handler;
        this.context = context;
        this.name = name;
        this.details = details;
        this.email = email;
    }

    @Override
    public void run() {
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(Enums.JSONAction.Feedback.rawValue());
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
        secureUrlBuilder.append("=");
        // The trip id comes from AppController's current trip, not from a constructor argument.
        secureUrlBuilder.append(AppController.sharedInstance().tripID());
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
        secureUrlBuilder.append("=");
        try {
            // The member's stored email is sent encrypted under EncryptedMemberEmail. This is
            // separate from the plain fe address that the caller passes in.
            secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()),"utf-8"));
        } catch (Exception e) {
            Utils.error(TAG,"Trouble adding email",e);
        }
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
        secureUrlBuilder.append("=");
        try {
            secureUrlBuilder.append(AppController.sharedInstance().memberId());
        } catch (Exception e) {
            Utils.error(TAG,"Trouble adding email",e);
        }
        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
        secureUrlBuilder.append("=");
        try {
            secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()),"utf-8"));
        } catch (Exception e) {
            Utils.error(TAG,"Trouble adding email",e);
        }
        secureUrlBuilder.append("&");
        secureUrlBuilder.append("fn");
        secureUrlBuilder.append("=");
        try {
            // UTF-8 URL encoding makes user text safe inside the query string; for example "Hi &
            // bye" becomes "Hi+%26+bye".
            secureUrlBuilder.append(URLEncoder.encode(name, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Utils.error(TAG, "trouble adding name", e);
        }
        secureUrlBuilder.append("&");
        secureUrlBuilder.append("fe");
        secureUrlBuilder.append("=");
        try {
            secureUrlBuilder.append(URLEncoder.encode(email, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Utils.error(TAG, "trouble adding email", e);
        }
        secureUrlBuilder.append("&");
        secureUrlBuilder.append("fd");
        secureUrlBuilder.append("=");
        try {
            secureUrlBuilder.append(URLEncoder.encode(details, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Utils.error(TAG, "trouble adding details", e);
        }
        // A millisecond timestamp keeps every feedback request URL distinct.
        secureUrlBuilder.append("&rand=");
        secureUrlBuilder.append(new Date().getTime());
        // parse json
        JSONObject json = Utils.getJSONFromUrl(secureUrlBuilder.toString());
        if (json != null) {
            boolean hasReachedMantic = false;
            try {
                // An absent or non-boolean flag counts as false, which leads to code 2 at the end
                // of run().
                hasReachedMantic = json.getBoolean("HasReachedMantic");
            } catch (JSONException e) {
                hasReachedMantic = false;
            }
            if (hasReachedMantic) {
                // null is passed as the fallback value, and a null result is reported as code 3.
                String id = Utils.getStringFromJSON(json, "id", null);
                if (id == null) {
                    handler.sendEmptyMessage(3);
                    return;
                } else {
                    Message m = new Message();
                    Bundle data = new Bundle();
                    // The id the server assigned travels in the Message's data bundle, so the
                    // handler reads it with getData().getString("id").
                    data.putString("id", id);
                    m.setData(data);
                    m.what = 1;
                    handler.sendMessage(m);
                    return;
                }
            }
        }
        // Reached only when the reply is null or the flag is false, because both flag-true
        // branches return earlier.
        handler.sendEmptyMessage(2);
    }
}
