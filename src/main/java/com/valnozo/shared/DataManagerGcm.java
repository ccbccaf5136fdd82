/*
 * Reports the member's push-messaging state and token to the server. run() appends the update
 * action, the encrypted email, the member id, the encrypted UUID, the c2dmON flag and, when a
 * token was given, the token itself. After the request it sends the handler 1, whatever the reply
 * or failure.
 */
package com.valnozo.shared;

import android.os.Handler;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.net.URLEncoder;
import java.util.Date;

public class DataManagerGcm extends DataManager{
private static String TAG = "DataManagerGcm";
	
	private Handler handler;
	/**
	 * May be null; the token parameter is then left out entirely, while c2dmON is still sent.
	 */
	private String token;
	
	public DataManagerGcm(Handler handler, String token) {
		this.handler = handler;
		this.token = token;
	}
	
	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.UpdateGCM.rawValue());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		
		try {
			// A failed encryption or encoding is logged and leaves this value empty; the URL is
			// still built and sent.
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		
		try {
			secureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		
		secureUrlBuilder.append("&c2dmON=");
		// Sent as the literal text true or false, taken from AppController's current setting.
		if (AppController.sharedInstance().cd2mOn()) {
			secureUrlBuilder.append("true");
		} else {
			secureUrlBuilder.append("false");
		}
		
		if (token != null) {
			try {
				secureUrlBuilder.append("&");
				secureUrlBuilder.append(Enums.JSONParameter.GcmAuthenticationKey.rawValue());
				secureUrlBuilder.append("=");
				// The token is URL-encoded because it goes straight into the query string.
				secureUrlBuilder.append(URLEncoder.encode(token, "utf-8"));
			} catch (Exception e) {Utils.error(TAG, "Trouble adding token", e);}
		}
		
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		// The parsed reply is discarded, so a null result or a server error gives the same outcome
		// as success.
		Utils.getJSONFromUrl(secureUrlBuilder.toString());
		handler.sendEmptyMessage(1);
	}

}
