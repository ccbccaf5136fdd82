/*
 * Asks the server to resend an activation message for an encrypted email, using the inherited URL
 * builder. The handler gets 1 with the server's "resend_message" text under "message" only when
 * HasReachedMantic is true and that text is present. Every other outcome sends the same empty 2,
 * so the handler cannot tell which case failed.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valnozo.shared2.Enums;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerResendActivation extends DataManager {

	private Activity parent;
	private Handler handler;
	private Context context;

	private static String TAG = "DataManagerResendActivation";

	private String name;
	private String email;

	public DataManagerResendActivation(Activity parent, Handler handler, String email) {
		this.parent = parent;
		this.handler = handler;
		this.email = email;
	}

	@Override
	public void run() {

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		try {
			// Any exception while encrypting or encoding leaves the encrypted email parameter
			// empty, and the request is still sent.
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(email),
					"utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		
		// The action is sent as the literal pair a=72 rather than through Enums.JSONAction.
		secureUrlBuilder.append("&a=72");
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());

		JSONObject jsonObject = Utils.getJSONFromUrl(secureUrlBuilder
				.toString());

		if (jsonObject != null) {
			boolean hasReachedMantic = false;
			try {
				hasReachedMantic = jsonObject.getBoolean("HasReachedMantic");
			} catch (JSONException e) {

			}
			if (hasReachedMantic) {
	        	// A missing resend_message yields null here and leads to the empty 2 below.
	        	String msg = Utils.getStringFromJSON(jsonObject, "resend_message", null);
	        	if (msg != null) {
			        Message m = new Message();
			        Bundle b = new Bundle();
			        b.putString("message", msg);
			        m.setData(b);
			        m.what = 1;
			        handler.sendMessage(m);
			        return;
	        	}
	        	else {
			        // A message was not found in the json
			        handler.sendEmptyMessage(2);
			        return;
	        	}

	        }
	        else {
		        // The portal was not reached
		        handler.sendEmptyMessage(2);
		        return;
	        }
		}

		// No JSON was returned
		handler.sendEmptyMessage(2);
	}
}
