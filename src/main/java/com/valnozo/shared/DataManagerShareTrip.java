/*
 * Sends one share-trip request for the current trip and reports the outcome to a Handler. The
 * constructor stores a recipient name and email. run appends these to the inherited
 * secureUrlBuilder along with the action, trip id, encrypted member email, member id, encrypted
 * member UUID and a timestamp. It then fetches JSON with Utils.getJSONFromUrl and turns the reply
 * into handler codes. The trip and member values are read from the AppController singleton, so
 * they must be set before run is called.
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

public class DataManagerShareTrip extends DataManager{

	private static String TAG = "DataManagerShareTrip";

	private Activity parent;
	private Handler handler;
	private Context context;
	private String name;
	private String email;

	public DataManagerShareTrip(Activity parent, Handler handler, Context context,
			String name,String email) {

		super();

		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.name = name;
		this.email = email;

	}

	/**
	 * A successful reply sends what=1 with the server's 'message' text in the bundle. A reached
	 * server with no message sends 3 and then 2. A null reply, or one where HasReachedMantic is
	 * missing or false, sends only 2.
	 */
	public void run() {

		Message message;
		Bundle bundle;

		// Only the what=1 path clears this flag, so every other path ends with code 2.
		boolean error = true;

		// Pack the request parameters into the URL.
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.ShareTrip.rawValue());
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(AppController.sharedInstance().tripID());


		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// The key and '=' are already appended, so if encryption or encoding throws, the parameter
		// is still sent with an empty value.
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8"));
		}		
		catch (Exception ex) {
			Utils.error(TAG, "Trouble adding email", ex);
		}


		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		try {
			// The member id goes in as is, without encryption or URL encoding, unlike the email
			// and UUID.
			secureUrlBuilder.append(AppController.sharedInstance().memberId());
		}		
		catch (Exception ex) {
			Utils.error(TAG, "Trouble adding email", ex);
		}


		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		}		
		catch (Exception ex) {
			Utils.error(TAG, "Trouble adding member email", ex);
		}


		// The recipient name and email are URL-encoded but not encrypted, and are sent under the
		// literal keys 'name' and 'email'.
		secureUrlBuilder.append("&name=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG,"trouble adding name",e);
		}

		secureUrlBuilder.append("&email=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(email, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG,"trouble adding email",e);
		}

		// Append the Request Id to the URL to ensure the request is seen as a new request.
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());

		JSONObject jsonData = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		// extract the data
		if (jsonData != null) {

			// see if the server was reached
			boolean b = false;
			try 
			{
				// getBoolean throws when the key is absent or not boolean-like. That leaves b
				// false, and the request is treated as failed.
				b = jsonData.getBoolean("HasReachedMantic");
			}
			catch (JSONException ex) {
			}

			if (b)
			{

				// send message
				String step = Utils.getStringFromJSON(jsonData,"message",null);
				if (step != null)
				{
					// Pass back the message.
					message = new Message();
					bundle = new Bundle();
					bundle.putString("message",step);
					message.setData(bundle);
					message.what = 1;
					handler.sendMessage(message);

					error = false;
				}	
				else
				{
					// error is still true here, so code 2 is also sent after this code 3.
					handler.sendEmptyMessage(3);
				}
			}	
		}

		if (error) {
			// Notify the error
			handler.sendEmptyMessage(2);
		}
	}
}
