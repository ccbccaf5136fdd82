/*
 * Registers a new member and stores the returned member data in the AppController singleton. The
 * constructor trims every non-null argument. run appends the CreateMember action, the encrypted
 * email and password, and the first name. It adds the last name, mobile number and company name
 * only when they are non-null, then fetches JSON via Utils.getJSONFromUrl. The first server error
 * is sent as code 6, a missing member as 3, and a null or unreached reply as 2. On success it
 * stores the id, UUID, sub-brand and email, sends code 9 or 1 depending on activationNeeded, and
 * then builds the intro theme.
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

public class DataManagerSignUp extends DataManager{

	private static String TAG = "DataManagerSignUp";

	private final Activity parent;
	private final Handler handler;
	private final Context context;
	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String mobileNo;
	private String companyName;

	public DataManagerSignUp(Activity parent, Handler handler, Context context,
			String email,String password,String firstName,String lastName,String mobileNo,String companyName) {

		super();

		this.parent = parent;
		this.handler = handler;
		this.context = context;
		// Trimming applies only to non-null values, so " Ann " becomes "Ann" while null stays
		// null. Those nulls later decide which optional parameters are sent.
		if (email != null)
			this.email = email.trim();
		if (password != null)
			this.password = password.trim();
		if (firstName != null)
			this.firstName = firstName.trim();
		if (lastName != null)
			this.lastName = lastName.trim();
		if (mobileNo != null)
			this.mobileNo = mobileNo.trim();
		if (companyName != null)
			this.companyName = companyName.trim();



	}

	@SuppressWarnings("unused")
	public void run() {

		Message message;
		Bundle bundle;

		

		// Pack the request parameters into the URL.
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.CreateMember.rawValue());

		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// If encryption or encoding throws, the exception is logged and the key is still sent with
		// an empty value.
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(this.email), "utf-8"));
		}		
		catch (Exception ex) {
			Utils.error(TAG, "Trouble adding email", ex);
		}

		try {
			secureUrlBuilder.append("&");
			secureUrlBuilder.append(Enums.JSONParameter.EncryptedPassword.rawValue());
			secureUrlBuilder.append("=");
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(this.password), "utf-8"));
		}
		catch (Exception ex) {
			Utils.error(TAG, "Trouble adding password or memberId", ex);
		}
		
		// The first name is always sent. When it is null, URLEncoder.encode throws, the exception
		// is logged, and "&gn=" is left with no value.
		try {
			secureUrlBuilder.append("&gn=");
			secureUrlBuilder.append(URLEncoder.encode(this.firstName, "utf-8"));
		}
		catch (Exception ex) {
			Utils.error(TAG, "Trouble adding password or memberId", ex);
		}
		
		// The last name, mobile number and company name each add their short key only when
		// present, so a null field is left out completely.
		if (this.lastName != null) {
			try {
				secureUrlBuilder.append("&fn=");
				secureUrlBuilder.append(URLEncoder.encode(this.lastName, "utf-8"));
			}
			catch (Exception ex) {
				Utils.error(TAG, "Trouble adding password or memberId", ex);
			}
		}
		
		if (this.mobileNo != null) {
			try {
				secureUrlBuilder.append("&mn=");
				secureUrlBuilder.append(URLEncoder.encode(this.mobileNo, "utf-8"));
			}
			catch (Exception ex) {
				Utils.error(TAG, "Trouble adding password or memberId", ex);
			}
		}
		
		if (this.companyName != null) {
			try {
				secureUrlBuilder.append("&accName=");
				secureUrlBuilder.append(URLEncoder.encode(this.companyName, "utf-8"));
			}
			catch (Exception ex) {
				Utils.error(TAG, "Trouble adding compamy", ex);
			}
		}
		
		// Append the Request Id to the URL to ensure the request is seen as a new request.
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());

		JSONObject jsonData = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		// assume the call has not succeeded
		boolean error = true;
		
		// extract the data
		if (jsonData != null) {

			// see if the server was reached
			boolean b = false;
			try 
			{
				b = jsonData.getBoolean("HasReachedMantic");
			}
			catch (JSONException ex) {
			}

			if (b)
			{
				JSONArray array = null;
				try 
				{
					array = jsonData.getJSONArray("errors");
				}
				catch (JSONException ex) {
				}

				// A missing or empty 'errors' array counts as no errors.
				if (array != null && array.length() > 0) {

					// pass back the first error
					message = new Message();
					bundle = new Bundle();
					try {
						// The first error goes to the handler with what=6, or an empty string if
						// that entry cannot be read.
						bundle.putString("error",(String) array.get(0));
					}
					catch (JSONException ex) {
						bundle.putString("error","");
					}
					message.setData(bundle);
					message.what = 6;
					handler.sendMessage(message);
					
					// Returning skips the final check, so code 2 is not sent after code 6.
					return;
				}
				else
				{
					/*
					 * No errors: read the new member
					 */
						JSONObject member = null;
						try 
						{
							member = jsonData.getJSONObject("member");
						}
						catch (JSONException ex) {
						}
						
						
	
						if (member != null) {
							
							AppController.sharedInstance().setMemberDetails(member);
							
	
							// save member_id
							long member_id = -1;
							try {
								member_id = member.getLong("id");
							}
							catch (JSONException ex) {
							}
	
							if (member_id > -1) {
								AppController.sharedInstance().setMemberId(member_id);
							}
							
							// Attempt to extract the memberUUID
							String memberUUID = null;
							try {
								memberUUID = member.getString("mUUID");
							} catch (JSONException ex) {
								Utils.error(TAG,"issue with uuid",ex);
							}
	
							// A missing mUUID is logged above and leaves the stored UUID
							// unchanged.
							if (memberUUID != null)
								AppController.sharedInstance().setMemberUUID(memberUUID);
							
							
							if (member.has("subBrand")) {
								
								// A subBrand that is present but not an integer stays -1 and is
								// not stored.
								int subBrand = -1;
								
								try {
									subBrand = member.getInt("subBrand");
								}
								catch (JSONException ex) {
								}
								
								if (subBrand > -1) {
									Utils.debug(TAG,"setting subBrand to " + subBrand);
									AppController.sharedInstance().setSubBrand(subBrand);
								}
							}
							
	
							// save certain details for logging back in
							String email_addr = null;
							try {
								email_addr = member.getString("email");
							}
							catch (JSONException ex) {
							}
	
							// Only the email is stored here; no home data or trip lists are set
							// after sign-up.
							if (email_addr != null) {
								AppController.sharedInstance().setMemberEmail(email_addr);
	
	
							}
							
							// check if we need an activation
							boolean activationNeeded = Utils.getBoolFromJSON(jsonData, "activationNeeded", false);
							// The optional server message travels in both cases under 'extra'.
							// Without it, the handler gets an empty bundle.
							String extra = Utils.getStringFromJSON(jsonData,"message",null);
							
							
							if (activationNeeded)
							{
								
								// Pass back the message.
								message = new Message();
								// Code 9 tells the handler that the account still needs
								// activation.
								message.what = 9;
								bundle = new Bundle();
								if (extra != null)
									bundle.putString("extra", extra);
								message.setData(bundle);
								handler.sendMessage(message);
								
								
							}
							else
							{
							
								// Pass back the message.
								message = new Message();
								message.what = 1;
								bundle = new Bundle();
								if (extra != null)
									bundle.putString("extra", extra);
								message.setData(bundle);
								handler.sendMessage(message);
							}
							
							// appInApp
							
							JSONObject appInApp = null;
							// The intro theme is built only after the handler message is posted,
							// from appInApp when it is present.
							try {
								appInApp = jsonData.getJSONObject("appInApp");
							}
							catch (JSONException ex) {
							}
							
							if (appInApp != null) {
								VersionTheme.createCurrentIntroTheme(context,appInApp);
							}
							else {
								VersionTheme.createCurrentIntroTheme(context);				
							}
	
						}
						else {
							// A reached server with no member sends code 3. error is still cleared
							// below, so code 2 does not follow.
							Utils.error(TAG,"member was nil");
							handler.sendEmptyMessage(3);
						}
				}

				// Reached by both member branches, so code 2 remains only for a null reply or one
				// where HasReachedMantic is not true.
				error = false;
			}	
		}

		if (error) {
			// Notify the error
			handler.sendEmptyMessage(2);
		}
	}
}
