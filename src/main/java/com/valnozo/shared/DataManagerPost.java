/*
 * Posts a JSON body to the service on its own thread and turns the reply into Handler messages.
 * When an action is given, run() adds a metadata object from Utils.createMetaData with the action
 * under "a". The URL is Utils.baseURL(true) unless a non-empty urlString was supplied. The body is
 * read only on HTTP 200 and parsed as JSON: for type "pdfs" a status of "OK" gives code 1 and
 * anything else gives code 6 with the "errors" text. For other types, metadata.success chooses
 * between code 1, with a trip created or updated message, and code 6.
 */
package com.valnozo.shared;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valnozo.shared2.AppController;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerPost extends Thread {
    private static final String TAG = "DataManagerPost";
    /**
     * This is the request body. run() puts the metadata key into this same object, so the caller's
     * instance is changed.
     */
    JSONObject json;
    String action;
    Handler handler;
    /**
     * Empty when built with the three-argument constructor; only the value "pdfs" switches to
     * status-based reply handling.
     */
    String type;
    /**
     * A null or empty value selects the default base URL.
     */
    String urlString;

    public DataManagerPost(JSONObject json, String action, Handler handler) {
        super();
        this.json = json;
        this.action = action;
        this.handler = handler;
        this.type = "";
        this.urlString = null;
    }

    public DataManagerPost(JSONObject json, String action, Handler handler, String type, String urlString) {
        super();
        this.json = json;
        this.action = action;
        this.handler = handler;
        this.type = type;
        this.urlString = urlString;
    }

    public void run() {
        JSONObject jObj = null;
        JSONObject metaData = null;

        // add appropriate metadata
        if (this.action != null) {
            metaData = Utils.createMetaData();
            try {
                metaData.put("a", this.action);
            } catch (JSONException e) {
                Utils.error(TAG,e.getMessage());
            }
            try {
                this.json.put("metadata", metaData);
            } catch (JSONException e) {
                Utils.error(TAG,e.getMessage());
            }
        }
        URL url = null;
        HttpURLConnection connection = null;
        try {
            if (urlString == null || urlString.length() == 0) {
                url = new URL(Utils.baseURL(true));
            } else {
                url = new URL(urlString);
            }
            // instrument wraps the connection for Firebase Performance network tracing; the
            // returned connection is still used as an HttpURLConnection.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();

            OutputStream out = connection.getOutputStream();
            DataOutputStream wr = new DataOutputStream(out);
            String testJSON = this.json.toString();
            // The body is sent as the UTF-8 bytes of the JSON text.
            wr.write(testJSON.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            boolean success = false;
            boolean edit = false;
            long tripId = -1;

            StringBuilder sBuilder = new StringBuilder();
            // A status other than 200 leaves sBuilder empty; parsing "" then throws, jObj stays
            // null and code 6 is sent.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                InputStreamReader is1 = new InputStreamReader(in, "utf-8");
                BufferedReader reader = new BufferedReader(is1);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a trailing newline, which the JSON parser ignores as
                    // whitespace.
                    sBuilder.append(line + "\n");
                }
                reader.close();
                Utils.debug(TAG, "" + sBuilder.toString());
            } else {
                Utils.debug(TAG, connection.getResponseMessage());
            }
            try {
                jObj = new JSONObject(sBuilder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jObj != null) {
                if (type != null && type.equals("pdfs")) {
                    // The comparison is exact and case-sensitive, so a status such as "ok" counts
                    // as a failure.
                    if (Utils.getStringFromJSON(jObj, "status", "").equals("OK")) {
                        handler.sendEmptyMessage(1);
                    } else {
                        // The errors text goes under "errors", unlike the single "error" key used
                        // by the GET requests.
                        String errors = Utils.getStringFromJSON(jObj, "errors", "");
                        Message m = new Message();
                        Bundle data = new Bundle();
                        data.putString("errors", errors);
                        m.setData(data);
                        m.what = 6;
                        handler.sendMessage(m);
                    }
                } else {
                    metaData = Utils.getObjectFromJSON(jObj, "metadata");
                    String message = "";
                    if (metaData != null) {
                        // When metadata is missing, success stays false and the reply ends as code
                        // 6.
                        success = Utils.getBoolFromJSON(metaData, "success", false);
                        edit = Utils.getBoolFromJSON(metaData, "edited", false);
                        tripId = Utils.getLongFromJSON(metaData, "tripId", -1);
                    }

                    if (success) {
                        // The English text is used only when AppController has no Context;
                        // otherwise the localized string resource replaces it.
                        message = "Successfully created trip";
                        if (AppController.getContext() != null)
                            message = AppController.getContext().getString(R.string.alert_successfully_created_trip);
                        // If edited is also true, the update wording replaces the create wording;
                        // for example success=true with edited=true gives the updated-trip
                        // message.
                        if (edit) {
                            message = "Successfully updated trip";
                            if (AppController.getContext() != null)
                                message = AppController.getContext().getString(R.string.alert_successfully_updated_trip);
                        }
                        Message m = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", message);
                        m.setData(data);
                        m.what = 1;
                        handler.sendMessage(m);
                    } else {
                        // A failed save sends code 6 with no data bundle, so the handler gets no
                        // reason text on this path.
                        handler.sendEmptyMessage(6);
                    }
                }
            } else {
                handler.sendEmptyMessage(6);
            }
            wr.close();

        } catch (IOException io) {
            // An IOException from connecting, writing or reading ends in code 6, and the finally
            // block still disconnects.
            io.printStackTrace();
            handler.sendEmptyMessage(6);
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on failure and on
                // an early JSON error.
                connection.disconnect();
            }
        }
    }

}
