/*
 * Looks up cities whose names match typed text within one country. run() sends the member id, the
 * URL-encoded search text and the country id, then checks the reply. Server errors reach the
 * handler as 6 with the first message, and a cities array stores the whole reply under a random
 * key that is then sent with 1. A missing cities array gives 3, and a missing reply or a reply
 * without a true HasReachedMantic gives 2.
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

public class DataManagerGetCitiesLike extends DataManager{
	private static String TAG = "DataManagerGetCitiesLike";
	
	private Activity parent;
	private Handler handler;
	private Context context;
	/**
	 * Must not be null, because both the encoder and the fallback replace call dereference it.
	 */
	private String like;
	private long countryId;

	public DataManagerGetCitiesLike(Activity parent, Handler handler, Context context, String like, long countryId){
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.like = like;
		this.countryId = countryId;
	}
	
	@Override
	public void run(){
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetCitiesLike.rawValue());
		secureUrlBuilder.append("&");
		
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(AppController.sharedInstance().memberId());
		
		secureUrlBuilder.append("&like=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(like, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Fallback used only if UTF-8 is reported unsupported: it escapes spaces alone, so
			// "New York" becomes "New%20York".
			secureUrlBuilder.append(like.replace(" ", "%20"));
		}
		
		secureUrlBuilder.append("&countryId=");
		secureUrlBuilder.append(this.countryId);
		
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		
		JSONObject jObject = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		boolean triedNet = false;
		if (jObject!= null) {
			boolean j = false;
			try {j = jObject.getBoolean("HasReachedMantic");} catch (JSONException e) {}
			if(j){
				triedNet = true;
				JSONArray jArray = null;
				
				try {
					jArray = jObject.getJSONArray("errors");
				} catch (JSONException e) {}
				
				if (jArray != null && jArray.length() > 0) {
					
					if (jArray != null && jArray.length() > 0) {
						Message mes = new Message();
						Bundle b = new Bundle();
						try {
							// Only the first error is passed on; if it cannot be read, the bundle
							// gets an empty string.
							b.putString("error", (String) jArray.get(0));
						} catch (JSONException e) {
							b.putString("error", "");
						}
						mes.setData(b);
						mes.what = 6;
						handler.sendMessage(mes);
					}
				} else {
					JSONArray jA = Utils.getArrayFromJSON(jObject, "cities");
		    		if (jA != null) {
		    			Message mes = new Message();
						Bundle b = new Bundle();
						// The reply is too large to carry directly, so a key is drawn from 0 to
						// 10000000; a random 0.1234567 gives 1234567, stored as "1234567".
						String s = "" + Math.round((Math.random()*10000000));
						b.putString("jsonKey", s);
						mes.setData(b);
		    			// The whole reply, not just the cities array, is stored under the key that
		    			// the receiver reads from jsonKey.
		    			AppController.sharedInstance().setTempJSON(s, jObject);
		    			mes.what = 1;
		    			handler.sendMessage(mes);
		    			
		    		} else {Utils.error(TAG, "currencies was nil");handler.sendEmptyMessage(3);}
				}
			}
		}if (!triedNet) {handler.sendEmptyMessage(2);}

	}

}
