/*
 * Signs a member in and loads their account data into the AppController singleton and
 * VersionSettings. run builds a GetMemberAndTrips request from the given email and password, or
 * from the stored email, UUID and member id when those arguments were null. It then fetches JSON
 * via Utils.getJSONFromUrl. On a reached server with no errors it stores the member record, id,
 * sub-brand, UUID, email, home data, four trip lists, quadrats, logo path and contact details. It
 * then sends code 1, builds the intro theme and may start a thread for update files. A server-side
 * error instead sends code 6 with the first error text.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerSignIn extends DataManager{

	private static String TAG = "DataManagerSignIn";

	private final Activity parent;
	private final Handler handler;
	private final Context context;
	/**
	 * Stays null when the constructor gets null, which makes run fall back to the stored member
	 * email.
	 */
	private String email;
	/**
	 * A null password selects the UUID and member-id path in run; a non-null one selects the
	 * encrypted-password path.
	 */
	private String password;

	public DataManagerSignIn(Activity parent, Handler handler, Context context,
			String email,String password) {

		super();

		this.parent = parent;
		this.handler = handler;
		this.context = context;
		// The email is kept as given while the password is trimmed, so " pw " becomes "pw".
		if (email != null)
			this.email = email;
		if (password != null)
			this.password = password.trim();

	}

	@SuppressWarnings("unused")
	public void run() {

		Message message;
		Bundle bundle;

		

		// Pack the request parameters into the URL.
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetMemberAndTrips.rawValue());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		try {
			// if we don't have the email, then encrypt the memberEmail 
			// (which would be held if the autologin initiated the authorization)
			if (this.email == null) {
				secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8"));
			}
			// Otherwise just use the email directly
			else {
				secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(this.email), "utf-8"));
			}
		}		
		catch (Exception ex) {
			Utils.error(TAG, "Trouble adding email", ex);
		}

		try {
			// if we don't have the password, then authenticate with the memberUUID and member id
			if (this.password == null) {

				// The UUID parameter is left out entirely when no UUID is stored, but the member
				// id is always sent on this path.
				if (AppController.sharedInstance().memberUUID() != null) {
					secureUrlBuilder.append("&");
					secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
					secureUrlBuilder.append("=");
					try {
						secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
					}		
					catch (Exception ex) {
						Utils.error(TAG, "Trouble adding uuid", ex);
					}
				}
				secureUrlBuilder.append("&");
				secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
				secureUrlBuilder.append("=");
				// The empty-string concatenation turns the id into text before it is encoded.
				secureUrlBuilder.append(URLEncoder.encode((""+AppController.sharedInstance().memberId()), "utf-8"));
			}
			else
			{
				// With a password, only the encrypted password is sent here; the UUID and member
				// id are not added.
				secureUrlBuilder.append("&");
				secureUrlBuilder.append(Enums.JSONParameter.EncryptedPassword.rawValue());
				secureUrlBuilder.append("=");
				secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(this.password), "utf-8"));
			}

		}
		catch (Exception ex) {
			Utils.error(TAG, "Trouble adding password or memberId", ex);
		}

		// Append the Request Id to the URL to ensure the request is seen as a new request.
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());

		// The URL carries credentials, so it is not logged.
		Utils.debug(TAG,"sending sign in request");

		JSONObject jsonData = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		// whether we have handled a response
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
					// A missing 'errors' key throws and leaves array null, which is handled the
					// same as an empty error list.
					array = jsonData.getJSONArray("errors");
				}
				catch (JSONException ex) {
				}

				/*
				 * Errors back
				 */
				
				if (array != null && array.length() > 0) {

					// pass back the first error
					message = new Message();
					bundle = new Bundle();
					try {
						// Only the first entry reaches the handler, with what=6. If it cannot be
						// read, the bundle carries an empty string.
						bundle.putString("error",(String) array.get(0));
					}
					catch (JSONException ex) {
						bundle.putString("error","");
					}
					message.setData(bundle);
					message.what = 6;
					handler.sendMessage(message);
					
					// Returning here skips the final check, so code 2 never follows code 6.
					return;

				}
				else
				{
					/*
					 * No errors: read the member and trips
					 */

					JSONObject member = null;
					try 
					{
						member = jsonData.getJSONObject("member");
					}
					catch (JSONException ex) {
					}
					
					

					if (member != null) {
						
						// The whole member object is stored first; the fields below are then read
						// from it one by one.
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

						// walk the keys when there is no memberUUID
						if (!member.has("mUUID")) {
							@SuppressWarnings("unchecked")
							Iterator<String> iter = member.keys();
							while (iter.hasNext()) {
								iter.next();
							}
						}

						if (member.has("subBrand")) {
							
							// A subBrand that is present but not an integer stays -1 and is not
							// stored.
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
						

						// Attempt to extract the memberUUID
						String memberUUID = null;
						try {
							// getString throws when mUUID is absent. The exception is logged and
							// any previously stored UUID is kept.
							memberUUID = member.getString("mUUID");
						} catch (JSONException ex) {
							Utils.error(TAG,"issue with uuid",ex);
						}

						if (memberUUID != null) {
							AppController.sharedInstance().setMemberUUID(memberUUID);
						}

						// save certain details for logging back in
						String email_addr = null;
						try {
							email_addr = member.getString("email");
						}
						catch (JSONException ex) {
						}

						// The whole reply is stored as home data only when the member record has
						// an email.
						if (email_addr != null) {
							AppController.sharedInstance().setMemberEmail(email_addr);

							// assign home
							AppController.sharedInstance().setHomeJSON(jsonData);
						}

						JSONArray tripsArrayCurrent = null;
						try {
							tripsArrayCurrent = jsonData.getJSONArray("tripsCurrent");
						}
						catch (JSONException ex) {
						}
						// Each trip-list setter is called even when its key is missing, and
						// receives null in that case.
						AppController.sharedInstance().setTripsListCurrent(tripsArrayCurrent);
						

						JSONArray tripsArrayPast = null;
						try {
							tripsArrayPast = jsonData.getJSONArray("tripsPast");
						}
						catch (JSONException ex) {
						}
						AppController.sharedInstance().setTripsListPast(tripsArrayPast);
						

						JSONArray tripsArrayShared = null;
						try {
							tripsArrayShared = jsonData.getJSONArray("tripsShared");
						}
						catch (JSONException ex) {
						}
						AppController.sharedInstance().setTripsListShared(tripsArrayShared);
						

						JSONArray tripsArrayBooked = null;
						try {
							tripsArrayBooked = jsonData.getJSONArray("trips4booker");
						}
						catch (JSONException ex) {
						}
						AppController.sharedInstance().setTripsListBooked(tripsArrayBooked);

						JSONArray quadratsArray = null;
						try {
							quadratsArray = jsonData.getJSONArray("quadrats");
						}
						catch (JSONException ex) {
						}
						// Quadrats, unlike the trip lists, are only set when the reply contains
						// them.
						if (quadratsArray != null)
							AppController.sharedInstance().setQuadrats(quadratsArray);

						// Extract the welcome logo path from the returned data.
						String welcomeLogoPath = null;
						try {
							welcomeLogoPath = jsonData.getString("welcomeLogoPath");
						}
						catch (JSONException ex) {
						}
						// A missing logo path is written as null, which replaces any earlier
						// value.
						if (welcomeLogoPath != null)
							AppController.sharedInstance().setWelcomeLogoPath(welcomeLogoPath);
						else
							AppController.sharedInstance().setWelcomeLogoPath(null);

						// Extract the contact details from the data pack.
						JSONObject contactDetails = Utils.getObjectFromJSON(jsonData,"contactUs");
						// Contact details go to VersionSettings rather than AppController, and
						// only when the reply has a 'contactUs' object.
						if (contactDetails != null) {
							VersionSettings.sharedInstance(AppController.getContext()).setSpecialContacts(contactDetails);
						}

						// Notify the success
						handler.sendEmptyMessage(1);

						// create theme
						JSONObject appInApp = null;
						try {
							appInApp = jsonData.getJSONObject("appInApp");
						}
						catch (JSONException ex) {
						}

						// The theme is built from appInApp when the reply has it, otherwise by the
						// overload that takes only the context.
						if (appInApp != null) {
							VersionTheme.createCurrentIntroTheme(context,appInApp);
						}
						else {
							VersionTheme.createCurrentIntroTheme(context);				
						}
						
						
						// and attempt to extract any updated files
						if (jsonData.has("updates")) {

							JSONArray updateFiles = Utils.getArrayFromJSON(jsonData, "updates");
							if (updateFiles != null) {
								// UpdateFiles runs on a new thread, so run returns without waiting
								// for the update files.
								UpdateFiles uF = new UpdateFiles(updateFiles,parent);
								Thread thread = new Thread(uF);
								thread.start();

							}
						}

					}
					else {
						// A reached server with no member sends code 3. error is still cleared
						// below, so code 2 does not follow.
						Utils.error(TAG,"member was nil");
						handler.sendEmptyMessage(3);
					}
				}

				// Both the member and the no-member branches reach here, leaving code 2 only for a
				// null or unreached reply.
				error = false;
			}	
		}

		if (error) {
			// Notify the error
			handler.sendEmptyMessage(2);
		}
	}
}
