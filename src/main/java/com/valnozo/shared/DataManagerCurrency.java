/*
 * Downloads currency rates and caches the whole response in AppController for later readers. run()
 * sends just the action and a time value, then checks HasReachedMantic and errors before looking
 * for a currencies array. On success the Handler gets an empty code 1, so the data itself is read
 * from AppController. Code 3 means no currencies array, 6 the first server error and 2 no usable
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

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerCurrency extends DataManager {
	
	private static String TAG = DataManagerCurrency.class.getSimpleName();
	private Activity parent;
	private Handler handler;
	private Context context;
	
	
	
	public DataManagerCurrency(Activity parentIn, Handler hIn, Context cIn) {
		super();
		parent = parentIn;
		handler = hIn;
		context = cIn;
	}



	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetCurrencyRates.rawValue());
		
		secureUrlBuilder.append("&rand=");
    	secureUrlBuilder.append(new Date().getTime());
		
		JSONObject json = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		
		//now parse the json
		boolean success = false;
	
		if (json != null) {
			boolean reachedMantic = false;
			try {
				reachedMantic = json.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}
			if (reachedMantic) {
				JSONArray errors = null;
				JSONArray currencies = null;

				try {
					// A missing errors key leaves null, which counts as no errors.
					errors = json.getJSONArray("errors");
				} catch (JSONException e) {
				
				}
				if (errors != null && errors.length() > 0) {
					if (errors != null && errors.length() > 0) {
						Message msg = new Message();
						Bundle d = new Bundle();
						try {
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
					currencies = Utils.getArrayFromJSON(json, "currencies");
					if (currencies != null) {
						// The full response, not just the currencies array, is stored before code
						// 1 is sent, so it is in place when the handler reacts.
						AppController.sharedInstance().setCurrencyJSON(json);
						handler.sendEmptyMessage(1);
					} else {
						Utils.error(TAG, "currencies was nil");
						handler.sendEmptyMessage(3);
					}
					// Set on both branches, so code 3 is not followed by code 2.
					success = true;
				}
			}
		}
		if (success == false) {
			handler.sendEmptyMessage(2);
		}
		
	}

}
