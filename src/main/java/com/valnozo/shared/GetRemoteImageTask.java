/*
 * Fetches one URL through an instrumented connection and decodes the stream into a bitmap. The
 * bitmap and a completion flag are kept in volatile fields that another thread reads through
 * isComplete and getBm.
 */
package com.valnozo.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one bitmap. Utils.getRemoteImage polls isComplete() on the calling thread, often the
 * UI thread, so the result and the flag are set in doInBackground, not in onPostExecute.
 */
public class GetRemoteImageTask extends AsyncTask<byte[], Void, Bitmap> {

	private static final String TAG = "GetRemoteImageTask";
	private final String urlString;
	private volatile Bitmap bm;
	/**
	 * Written after bm, so a reader that sees true also sees the final bitmap.
	 */
	private volatile boolean complete = false;

	public GetRemoteImageTask(String urlString) {
		this.urlString = urlString;
	}

	@Override
	protected Bitmap doInBackground(byte[]... params) {
		try {
			URL url = new URL(urlString);
			URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			connection.connect();
			InputStream in = connection.getInputStream();
			BufferedInputStream buffer = new BufferedInputStream(in);
			try {
				// decodeStream returns null for data it cannot decode, and no exception is thrown
				// in that case.
				bm = BitmapFactory.decodeStream(buffer);
			} finally {
				buffer.close();
				in.close();
			}
		} catch (Exception e) {
			// Any failure is only logged: bm stays null and complete is still set, so pollers stop
			// waiting.
			Utils.error(TAG, "Trouble getting " + urlString, e);
		}
		complete = true;
		return bm;
	}

	public boolean isComplete() {
		return complete;
	}

	public Bitmap getBm() {
		return bm;
	}

}
