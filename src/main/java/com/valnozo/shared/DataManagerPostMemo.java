/*
 * Builds a URL-encoded form body from the memo arguments and from brand, member and trip values
 * read from shared singletons, then POSTs it from this thread. It turns the JSON reply into a
 * single handler message. The caller sets every input through the constructor and starts the
 * thread, and run does all the work. The handler is the only output, and the connection is
 * disconnected in finally on every path that opened it.
 */
package com.valnozo.shared;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread that posts a memo create or delete form to /mp/appjson and reports the result
 * to handler. The handler gets what=1 with "message", or what=6 with "error" (6 wins if both are
 * present), or an empty 6 on any exception, including a reply that cannot be parsed as
 * JSON.
 */
public class DataManagerPostMemo extends Thread {

	private final static String TAG = "DataManagerPost";
	/**
	 * Receives the one result message that run sends. It is used from this background thread, so
	 * the Handler must be bound to a looper that can take messages from other threads.
	 */
	Handler handler;

	String content;
	long id;
	/**
	 * The flag is always sent, as delete=true or delete=false, so the server never sees the
	 * parameter missing.
	 */
	boolean delete;
	
	public DataManagerPostMemo(String content, long id, boolean delete, Handler handler) {
		this.content = content;
		this.id = id;
		this.delete = delete;
		this.handler = handler;
	}

	@Override
	public void run() {
		StringBuilder postValuesBuilder = new StringBuilder();
		postValuesBuilder.append(Enums.JSONParameter.Brand.rawValue());
		postValuesBuilder.append("=");
		postValuesBuilder.append(VersionConstants.sharedinstance().brand());
		
		postValuesBuilder.append("&");
		postValuesBuilder.append(Enums.JSONParameter.SubBrand.rawValue());
		postValuesBuilder.append("=");
		postValuesBuilder.append(AppController.sharedInstance().subBrand());
		
		// Only English and German add a lang pair. A default language of "fr" sends no lang
		// parameter at all, and the comparison ignores case.
		String lang = Locale.getDefault().getLanguage();
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
			postValuesBuilder.append("&lang=");
			postValuesBuilder.append(lang);
		}
		
		postValuesBuilder.append("&");
		postValuesBuilder.append(Enums.JSONParameter.Action.rawValue());
		postValuesBuilder.append("=");
		postValuesBuilder.append(Enums.JSONAction.Memo.rawValue());
		
		postValuesBuilder.append("&content=");
		// UTF-8 is a charset every Java platform must support, so this catch is not expected to
		// run. A null content makes URLEncoder throw out of run before the request try block, so
		// no handler message is sent.
		try {
			postValuesBuilder.append(URLEncoder.encode(content, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			Utils.error(TAG, "Trouble adding content", e1);
		}
		
		postValuesBuilder.append("&memoId=");
		postValuesBuilder.append(this.id);
		
		if (delete) {
			postValuesBuilder.append("&delete=true");
		}
		else {
			postValuesBuilder.append("&delete=false");
		}


		postValuesBuilder.append("&");
		postValuesBuilder.append(Enums.JSONParameter.MemberEmail.rawValue());
		postValuesBuilder.append("=");
		// Any failure here, including a null email, leaves the parameter name with an empty value,
		// and the request is still sent.
		try {
			postValuesBuilder.append(URLEncoder.encode(
					AppController.sharedInstance().memberEmail(), "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}

        postValuesBuilder.append("&");
		postValuesBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		postValuesBuilder.append("=");
		try {
			// The member id is appended as it is, without URL encoding.
			postValuesBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding memberId", e);
		}

        postValuesBuilder.append("&");
		postValuesBuilder.append(Enums.JSONParameter.MemberUUID.rawValue());
		postValuesBuilder.append("=");
		try {
			postValuesBuilder.append(URLEncoder.encode(
					AppController.sharedInstance().memberUUID(), "utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding uuid", e);
		}

        postValuesBuilder.append("&");
		postValuesBuilder.append(Enums.JSONParameter.TripId.rawValue());
		postValuesBuilder.append("=");
		postValuesBuilder.append(AppController.sharedInstance().tripID());

		// The current time in milliseconds since the epoch, so bodies built at different times
		// differ.
		postValuesBuilder.append("&rand=");
		postValuesBuilder.append(new Date().getTime());

		Utils.debug(TAG, VersionConstants.sharedinstance().serverWebDomain() + "/mp/appjson");
		Utils.debug(TAG, postValuesBuilder.toString());
		URL url;
		HttpURLConnection connection = null;
		try {
			// Create connection
			url = new URL(VersionConstants.sharedinstance().serverWebDomain() + "/mp/appjson");
			// The Firebase Performance wrapper returns a URLConnection, and the cast holds for an
			// http or https domain.
			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url
					.openConnection());
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			// Content-Length must count UTF-8 bytes, not characters. A body "a=é" is 3 characters
			// but 4 bytes, and any unencoded values such as brand could contain such characters.
			byte[] postData = postValuesBuilder.toString().getBytes("utf-8");
			connection.setRequestProperty("Content-Length",
					Integer.toString(postData.length));
			connection.setUseCaches(false);
			connection.connect();
			// The whole body is written and closed before getResponseCode below, which waits for
			// the server's reply.
			OutputStream d = connection.getOutputStream();
			d.write(postData);
			d.flush();
			d.close();

			StringBuilder responseBuilder = new StringBuilder();
			// A non-200 reply leaves responseBuilder empty. The JSON parse below then fails,
			// innerJSON stays null and the handler gets an empty 6.
			if (connection.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "utf-8"));
				String line = "";
				// Every line gets a trailing newline, which does not affect JSON parsing.
				while ((line = reader.readLine()) != null) {
					responseBuilder.append(line + "\n");
				}
				reader.close();
				Utils.debug(TAG, ""+ responseBuilder.toString());

			}
			else {
				Utils.debug(TAG, connection.getResponseMessage());
			}
			JSONObject innerJSON = null;

			// An empty body from a non-200 reply also throws here, so the empty 6 sent in this
			// catch is the only message for that run.
			try {
				innerJSON = new JSONObject(responseBuilder.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(6);
			}
			

			if (innerJSON != null) {
				Utils.debug(TAG, innerJSON.toString());
				// The error text is the first element when "errors" is an array, as in
				// {"errors":["Bad"]} giving "Bad". Otherwise it is read with getString on the same
				// key, as in {"errors":"Bad"}. An empty array fails at getString(0) and falls
				// through to that getString.
				JSONArray jsonErrorsArray = null;
		        try {
					jsonErrorsArray = innerJSON.getJSONArray("errors");
				} catch (JSONException e) {
					
				}

		        String jsonErrors = null;
        		if (jsonErrorsArray != null) {
		        	try {
		        		jsonErrors = jsonErrorsArray.getString(0);
		        	}
		        	catch (JSONException je) {
					
		        	}
        		}

		        String errors = null;
        		if (jsonErrors == null) {
			        try {
				        errors = innerJSON.getString("errors");
        	    	} 
        	    	catch (JSONException e) {
						
        	    	}
        		}
        		else {
        			errors = jsonErrors;
        		}

        		String msg = null;
		        try {
					msg = innerJSON.getString("message");
				} 
				catch (JSONException e) {
						
				}

				// If the reply has neither "message" nor "errors", what stays at Message's default
				// of 0 and an empty bundle is sent.
				Message m = new Message();
				Bundle b = new Bundle();
				if (msg != null) {
        			b.putString("message", msg);
        			m.what = 1;
        		}

        		// When both keys are present, the bundle carries both "message" and "error" under
        		// what=6.
        		if (errors != null) {
        			b.putString("error", errors);
        			m.what = 6;
        		} 
				m.setData(b);
				handler.sendMessage(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(6);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
