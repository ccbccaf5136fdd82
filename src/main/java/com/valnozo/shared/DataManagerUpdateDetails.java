/*
 * Runs on its own thread. run() adds the encrypted member e-mail, the member id and the encrypted
 * UUID to the base URL, then each non-null profile field, and makes one request. When
 * HasReachedMantic is true, the reply is checked for errors first and only then for a "member"
 * object. That object replaces the stored member details in AppController and may also update the
 * stored e-mail. The outcome reaches the caller's handler as a single message.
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

/**
 * Saves the member's name, mobile, e-mail and company. The caller is identified as in
 * DataManagerChangePassword; the fields go as in DataManagerSignUp, the new e-mail as "email".
 * Handler codes: 6 with "error", 1 when the updated member came back, 3 when it did not, 2 when
 * there is no usable answer.
 */
public class DataManagerUpdateDetails extends DataManager {

	private static String TAG = "DataManagerUpdateDetails";

	private final Activity parent;
	private final Handler handler;
	private final Context context;
	private String firstName;
	private String lastName;
	private String mobileNo;
	private String email;
	private String companyName;

	// The slots the caller fills with null are not sent.
	public DataManagerUpdateDetails(Activity parent, Handler handler, Context context,
			String firstName, String unused5, String lastName, String unused7, String unused8, String unused9,
			String unused10, String unused11, String unused12, String unused13,
			String mobileNo, String email, String companyName) {

		super();

		this.parent = parent;
		this.handler = handler;
		this.context = context;
		// Values are trimmed once here, so "  Ann " is sent as "Ann". An empty string is not null,
		// so it is still sent as an empty parameter.
		if (firstName != null)
			this.firstName = firstName.trim();
		if (lastName != null)
			this.lastName = lastName.trim();
		if (mobileNo != null)
			this.mobileNo = mobileNo.trim();
		if (email != null)
			this.email = email.trim();
		if (companyName != null)
			this.companyName = companyName.trim();
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.UpdateDetails.rawValue());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		try {
			// The e-mail is encrypted with Utils.encrypt and then URL-encoded; any failure is
			// logged and leaves the value empty.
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
			Utils.error(TAG, "Trouble adding memberId", e);
		}

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding uuid", e);
		}

		// The keys gn, fn, mn, email and accName carry the first name, last name, mobile, new
		// e-mail and company; null fields are left out entirely.
		appendOptional("gn", firstName);
		appendOptional("fn", lastName);
		appendOptional("mn", mobileNo);
		appendOptional("email", email);
		appendOptional("accName", companyName);

		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		JSONObject json = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		if (json != null) {
			boolean reachedMantic = false;
			try {
				// A missing or non-boolean key leaves reachedMantic false, which leads to code 2.
				reachedMantic = json.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}
			if (reachedMantic) {
				JSONArray errors = Utils.getArrayFromJSON(json, "errors");
				// Errors take precedence over a returned member: when both come back, only the
				// first error is reported and nothing is stored.
				if (errors != null && errors.length() > 0) {
					Message msg = new Message();
					Bundle d = new Bundle();
					try {
						d.putString("error", (String) errors.get(0));
					} catch (JSONException e) {
						// If the first entry cannot be read, code 6 is sent with an empty error
						// text.
						d.putString("error", "");
					}
					msg.setData(d);
					msg.what = 6;
					handler.sendMessage(msg);
					return;
				}
				JSONObject member = Utils.getObjectFromJSON(json, "member");
				if (member != null) {
					// The stored e-mail keys the member file and identifies later calls.
					String memberEmail = Utils.getStringFromJSON(member, "email", null);
					// A member without "email" keeps the e-mail already stored.
					if (memberEmail != null) {
						AppController.sharedInstance().setMemberEmail(memberEmail);
					}
					// Applied only after the errors check has passed.
					AppController.sharedInstance().setMemberDetails(member);
					handler.sendEmptyMessage(1);
				} else {
					// Reached when there are no errors but no member object either; nothing is
					// stored.
					handler.sendEmptyMessage(3);
				}
				return;
			}
		}

		// Also reached when HasReachedMantic is false or missing.
		handler.sendEmptyMessage(2);
	}

	/** Appends "&name=value" URL-encoded; null values are left out. */
	private void appendOptional(String name, String value) {
		if (value != null) {
			try {
				// The key is written before encoding, so an encoding failure leaves "&name=" with
				// no value.
				secureUrlBuilder.append("&" + name + "=");
				secureUrlBuilder.append(URLEncoder.encode(value, "utf-8"));
			} catch (Exception e) {
				Utils.error(TAG, "Trouble adding " + name, e);
			}
		}
	}

}
