/*
 * Sends a change-password request for the signed-in member and reports the result to the caller's
 * Handler. run() appends the action and the member's encrypted email, id and encrypted UUID to the
 * inherited secureUrlBuilder, adds the old and new passwords when given, and fetches the JSON
 * response. A usable answer also passes the response's member object to AppController. Code 1
 * means the server status was SUCCESS, 3 any other status, 6 a server error and 2 no usable
 * response.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerChangePassword extends DataManager {
	private static String TAG = DataManagerChangePassword.class.getSimpleName();
	private Activity parent;
	private Handler handler;
	private Context context;
	/**
	 * Sent as oP and left out of the query when null or empty.
	 */
	String currentPassword;
	/**
	 * Sent as nP under the same rule.
	 */
	String newPassword;

	public DataManagerChangePassword(Activity parentIn, Handler hIn,
			Context cIn, String currentPasswordIn, String newPassIn) {
		super();
		parent = parentIn;
		handler = hIn;
		context = cIn;
		currentPassword = currentPasswordIn;
		newPassword = newPassIn;
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.ChangePassword.rawValue());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// If encryption or encoding throws, the email key stays in the query with an empty value
		// and only the log records it.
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
			Utils.error(TAG, "Trouble adding memberId", e);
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

		// An empty or null password is omitted entirely rather than sent as an empty value, so the
		// server sees no oP key.
		if (currentPassword != null && currentPassword.length() > 0) {
			secureUrlBuilder.append("&oP=");
			try {
				// URL-encoded so characters such as & or = inside a password cannot split or end
				// the parameter.
				secureUrlBuilder.append(URLEncoder.encode(currentPassword,
						"utf-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, "trouble appending parameter", e);
			}
		}

		if (newPassword != null && newPassword.length() > 0) {
			secureUrlBuilder.append("&nP=");
			try {
				secureUrlBuilder.append(URLEncoder.encode(newPassword, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, "trouble appending parameter", e);
			}
		}

		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		JSONObject json = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		// now parse the json
		if (json != null) {
			boolean reachedMantic = false;
			try {
				// A missing or non-boolean HasReachedMantic throws; the swallowed exception leaves
				// false and leads to code 2.
				reachedMantic = json.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}
			if (reachedMantic) {
				JSONArray errors = null;
				try {
					errors = json.getJSONArray("errors");
				} catch (JSONException e) {

				}
				if (errors != null && errors.length() > 0) {
					if (errors != null && errors.length() > 0) {
						Message msg = new Message();
						Bundle d = new Bundle();
						try {
							// Only the first error goes under "error"; a JSONException falls back
							// to an empty string.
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
					// A missing status defaults to "", which is not "SUCCESS", so it ends in code
					// 3.
					String status = Utils.getStringFromJSON(json, "status", "");
					boolean res = status.equals("SUCCESS");
					// The member object is handed to AppController whether or not the status was
					// SUCCESS.
					JSONObject member = Utils.getObjectFromJSON(json, "member");
					if (json != null) {
						AppController.sharedInstance().setMemberDetails(member);
					}
					if (res) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(3);
					}
					// Both outcome branches return, so code 2 below is reached only when the
					// response was null or HasReachedMantic was not true.
					return;
				}
			}
		}

		handler.sendEmptyMessage(2);
	}

}
