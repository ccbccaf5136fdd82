/*
 * Asks the server to start a password reset for an encrypted email, taken from the argument or
 * from the stored member email when the argument is null. It reads the JSON reply in priority
 * order and sends one handler message. An errors array gives 6 with "error", a
 * "vtForgotPasswordLink" gives 1 with that link, and a "message" gives 1 or 3 with "msg". A
 * "success" status with neither of those gives an empty 1, and anything else gives 2.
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

public class DataManagerRequestPassword extends DataManager {

	private Activity parent;
	private Handler handler;
	private Context context;
	private static String TAG = "DataManagerCurrency";
	/**
	 * Null means the email is read from AppController instead.
	 */
	private String email;

	public DataManagerRequestPassword(Activity parent, Handler handler, Context context, String email) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.email = email;
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.RequestPassword.rawValue());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail
				.rawValue());
		secureUrlBuilder.append("=");
		// Any exception while encrypting or encoding leaves the encrypted email parameter empty,
		// and the request is still sent.
		try {
			if (email == null) {
				secureUrlBuilder.append(URLEncoder.encode(
						Utils.encrypt(AppController.sharedInstance()
								.memberEmail()), "utf-8"));
			} else {
				secureUrlBuilder.append(URLEncoder.encode(
						Utils.encrypt(email), "utf-8"));
			}
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}

		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());

		JSONObject returnedObject = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		boolean mentionedEmail = false;

		if (returnedObject != null) {

			boolean validSubscription = false;
			try {
				validSubscription = returnedObject.getBoolean("HasReachedMantic");
			} 
			catch (JSONException e) {
				
			}

			if (validSubscription) {
				JSONArray jsonErrorsArray = null;
		        try {
					jsonErrorsArray = returnedObject.getJSONArray("errors");
				} catch (JSONException e) {
					
				}
		        
		        if (jsonErrorsArray != null && jsonErrorsArray.length() > 0) {
					// echo error to screen
					if (jsonErrorsArray != null
							&& jsonErrorsArray.length() > 0) {
						Message m = new Message();
						Bundle b = new Bundle();
						try {
							b.putString("error",
									(String) jsonErrorsArray.get(0));
						} catch (JSONException e) {
							b.putString("error", "");
						}
						m.setData(b);
						m.what = 6;
						handler.sendMessage(m);
						return;
					}

				}
		        
				// The match is exact and case-sensitive, so a status of "Success" leaves
				// mentionedEmail false.
				String statusStr = Utils.getStringFromJSON(returnedObject, "status", "");
				if(statusStr.equals("success")) {
					mentionedEmail = true;
				}
		        
				// The link is checked before the message, so a reply with both sends only the
				// link, under what=1.
				String vurl = Utils.getStringFromJSON(returnedObject, "vtForgotPasswordLink", null);
				if (vurl != null) {
					Message m = new Message();
					Bundle b = new Bundle();

					b.putString("vtForgotPasswordLink", vurl);
					m.setData(b);
					m.what = 1;
					this.handler.sendMessage(m);
					return;
				}
				
				String msg = Utils.getStringFromJSON(returnedObject, "message",	null);
				
				if (msg != null) {
					Message m = new Message();
					Bundle b = new Bundle();
	
					// The bundle key here is "msg", so the handler must read that key.
					b.putString("msg", msg);
					m.setData(b);
					if (mentionedEmail)
						m.what = 1; // email was recognized
					else
						m.what = 3; // user input issue
					this.handler.sendMessage(m);
					return;
				}
			}
			
			// mentionedEmail can only be true when HasReachedMantic was true, so a false or
			// missing HasReachedMantic always ends in 2.
			if (mentionedEmail) {
				handler.sendEmptyMessage(1);
				return;
			}
			
			// The json could not be used, or the subscription is not valid
			handler.sendEmptyMessage(2);
			return;
		}
	
		// No JSON was sent
		handler.sendEmptyMessage(2);

	}

}
