/*
 * Sends each update descriptor in a JSON array to Utils.updateFileFromRemote, which fetches the
 * file for the host Activity. It then stores the highest version returned in AppController, but
 * only when that beats the stored update version.
 */
package com.valnozo.shared;

import android.app.Activity;

import com.valnozo.shared2.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFiles implements Runnable {

	// ---------------------------------------------------------
	// CONSTANTS
	// ---------------------------------------------------------
	
	// Tag for logging
	private static final String TAG = "UpdateFiles";

	
	// ---------------------------------------------------------
	// VARIABLES
	// ---------------------------------------------------------
	private JSONArray updates = null;
	/**
	 * Static, so constructing any instance replaces the Activity every instance uses.
	 */
	private static Activity activity = null;
	
	
	// ---------------------------------------------------------
	// METHODS
	// ---------------------------------------------------------
	public UpdateFiles(JSONArray updates, Activity hostActivity)
	{
		// Store reference to array
		this.updates = updates;
		
		// Store reference to host Activity
		UpdateFiles.activity = hostActivity;
	}
	
	@Override
	public void run()
	{
		if( updates != null )
		{
			try 
			{
				int maxVersion = -1;
				int version;
				
				for(int c = 0; c < updates.length(); c++ )
				{
					JSONObject single = null;
					try
					{
						single = updates.getJSONObject(c);
					}
			    	catch(JSONException e)
			    	{
			    		Utils.error(TAG, "", e);
			    	}
			    	
			    	// An element that is not an object is logged and skipped, and the loop moves
			    	// on to the rest.
			    	if( single != null )
			    	{
				    	String path = Utils.getStringFromJSON(single, "path", null);
				    	// Since isShared defaults to true, an entry without the key is treated as
				    	// shared.
				    	boolean isPrivate = !Utils.getBoolFromJSON(single, "isShared", true);
				    	String fileType = Utils.getStringFromJSON(single, "fileType", null);
				    	int fileVersion = Utils.getIntFromJSON(single, "version", -1);
				    	
				    	version = Utils.updateFileFromRemote(path, fileType, isPrivate, fileVersion, activity);
				    	
				    	if( version > maxVersion ) maxVersion = version;
			    	}
				}

				// For returned versions 3, 5, 2, maxVersion is 5: a stored 4 becomes 5, a stored 6
				// stays.
				if(maxVersion > AppController.sharedInstance().updateVersion())
				{    
				    AppController.sharedInstance().setUpdateVersion(maxVersion);
				}
			}
	    	catch(Exception e)
	    	{
	    		// Any other exception stops the remaining entries and skips the version update.
	    		Utils.error(TAG, "", e);
	    	}
		}
	}
}
