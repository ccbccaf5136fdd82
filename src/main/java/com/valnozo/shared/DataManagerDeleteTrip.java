/*
 * Asks the server to delete one trip, then refreshes the app's shared member state from the reply.
 * run() adds the delete action, the trip id and the encrypted member credentials to the inherited
 * secureUrlBuilder, then fetches JSON. When the reply carries a true HasReachedMantic and a member
 * object, it copies member details, trip lists, quadrats and contact settings into AppController
 * and VersionSettings. The handler receives 1 on success, 3 when member is missing and 2
 * otherwise. Any updates array is handed to UpdateFiles on a new thread after 1 has been sent.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerDeleteTrip extends DataManager{
	
	private static String TAG = "DataManagerDeleteTrip";
	private Activity parent;
	private Handler handler;
	private Context context;
	private String tripId;
	/**
	 * When true, each flag adds its own parameter, rbb or rbs, to the request; both can be sent
	 * together.
	 */
	private boolean asBooker, asSharee;

	public DataManagerDeleteTrip(Activity parent, Handler handler, Context context, String tripId, boolean asBooker, boolean asSharee){
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		// A null tripId leaves the field null, and StringBuilder.append later writes that as the
		// text null.
		if (tripId!=null)this.tripId = tripId;
		this.asBooker = asBooker;
		this.asSharee = asSharee;
	}
	
	@Override
	public void run()
	{
		// Every parameter starts with & because it is appended after whatever secureUrlBuilder
		// already holds.
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.DeleteTrip.rawValue());
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(tripId);
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		
		try {
			// The email is encrypted and then URL-encoded. If either step throws, the error is
			// logged, the value stays empty and the request is still sent.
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
		
		secureUrlBuilder.append("&rand=");
		// Milliseconds since the epoch, so URLs built at different times differ.
		secureUrlBuilder.append(new Date().getTime());
		String sss = secureUrlBuilder.toString();
		sss.replace("rbb=", "rbbWas=");
		
		// These flags go after rand, onto the String copy rather than onto the builder.
		if(asBooker){
			sss += "&rbb=true";
		}
		if(asSharee){
			sss += "&rbs=true";
		}
		
		JSONObject jObject = Utils.getJSONFromUrl(sss);
		// triedNet stays false when no reply arrived or the reply lacks a true HasReachedMantic;
		// the handler then gets 2.
		boolean triedNet = false;
		if (jObject != null) {
			
			boolean j = false;
			try {
				j = jObject.getBoolean("HasReachedMantic");
			} catch (JSONException e) {}
			if (j) {
				triedNet = true;
					
				JSONArray arr = null;
				JSONObject member = null;
				try {member = jObject.getJSONObject("member");} catch (JSONException e) {}
				if (member != null)
				{
					
					
					// Concatenation turns the stored id into text so it can be compared with the
					// String tripId; a stored 42 becomes "42" and matches tripId "42", clearing
					// the last-viewed reference to the trip being deleted.
					String lastViewedTrip = "" + AppController.sharedInstance().getLastViewedTripId() + "";
					if(lastViewedTrip.equals(tripId))AppController.sharedInstance().nullLastViewed();
					
					AppController.sharedInstance().setMemberDetails(member);
					// -1 marks a missing or unparsable id, so only values of 0 or more replace the
					// stored member id.
					long lTemp = -1;
					try {
						lTemp = member.getLong("id");
					} catch (JSONException e) {}
					if (lTemp>-1)AppController.sharedInstance().setMemberId(lTemp);
					
					if (!member.has("mUUID")){
						@SuppressWarnings("unchecked")
						Iterator<String> iterator = member.keys();
						while(iterator.hasNext()){iterator.next();}
					}
					
					if (member.has("subBrand")) {
						int i = -1;
						try {
							i = member.getInt("subBrand");
						} catch (JSONException e) {}
						// Same sentinel as the id: a subBrand of 0 is applied, a missing or
						// non-integer value is not.
						if (i > -1){
							Utils.debug(TAG, "setting subBrand to "+i);
							AppController.sharedInstance().setSubBrand(i);
						}
					}
					
					String s = null;
					try {
						s = member.getString("mUUID");
					} catch (JSONException e) {
						Utils.error(TAG, "issue with uuid", e);
					}
					if (s != null) {
						AppController.sharedInstance().setMemberUUID(s);
					}
					
					s = null;
					try {
						s = member.getString("email");
					} catch (JSONException e) {}
					// The whole reply is stored as the home JSON only when the member has an
					// email.
					if (s != null) {
						AppController.sharedInstance().setMemberEmail(s);
						AppController.sharedInstance().setHomeJSON(jObject);
					}
					
					// Each list setter is called even when its key is absent or is not an array,
					// and it then receives null.
					JSONArray jArray = null;
					try {jArray = jObject.getJSONArray("tripsCurrent");}catch (JSONException e) {}
					AppController.sharedInstance().setTripsListCurrent(jArray);
					
					jArray = null;
					try {jArray = jObject.getJSONArray("tripsPast");}catch (JSONException e) {}
					AppController.sharedInstance().setTripsListPast(jArray);
					
					jArray = null;
					try {jArray = jObject.getJSONArray("tripsShared");}catch (JSONException e) {}
					AppController.sharedInstance().setTripsListShared(jArray);

					jArray = null;
					try {jArray = jObject.getJSONArray("trips4booker");}catch (JSONException e) {}
					AppController.sharedInstance().setTripsListBooked(jArray);
					
					try {arr = jObject.getJSONArray("quadrats");}catch (JSONException e) {}
					
					JSONObject jObj = null;
					jObj = Utils.getObjectFromJSON(jObject, "contactUs");
					if(jObj != null)VersionSettings.sharedInstance(AppController.getContext()).setSpecialContacts(jObj);
					
					// Unlike the trip lists, quadrats are replaced only when the array is present.
					if (arr != null ) {
						AppController.sharedInstance().setQuadrats(arr);
					}
					// Success is signalled before the updates are looked at, so the handler does
					// not wait for UpdateFiles.
					handler.sendEmptyMessage(1);
					
					jArray = Utils.getArrayFromJSON(jObject, "updates");
		    		if(jArray != null){
		    			UpdateFiles uf = new UpdateFiles(jArray, parent);
		    			new Thread(uf).start();
		    		}
				} else {Utils.error(TAG, "member was nil");handler.sendEmptyMessage(3);}
			}
		}
		if (!triedNet) {handler.sendEmptyMessage(2);}
	}
}
