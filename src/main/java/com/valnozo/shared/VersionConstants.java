package com.valnozo.shared;

import com.valnozo.shared2.AppController;

/**
 * Version-dependent settings, read from the app resources.
 */
public class VersionConstants {

	/**
	 * Created lazily on the first sharedinstance() call. It holds only the GraphQL URL override;
	 * every other value is read from resources on each call.
	 */
	private static VersionConstants instance = null;
	private String graphQLURL;
	
	private VersionConstants()
	{
		
	}
	
	public static VersionConstants sharedinstance()
	{
		if( instance == null)
		{
			instance = new VersionConstants();
		}
		return instance;
	}
	
	// ----------------------------------------------------------------------
	// Brand
	// ----------------------------------------------------------------------
	
	public int brand()
	{
		// Nothing is cached, so each call reflects the resources of the current application
		// context.
		return AppController.getContext().getResources().getInteger(R.integer.version_brand);
	}

	public int subBrand()
	{
		return AppController.getContext().getResources().getInteger(R.integer.version_sub_brand);
	}

	/**
	 * @return	a string representation of a convenient version # (for the UI)
	 */
	public String appVersion()
	{
		return AppController.getContext().getResources().getString(R.string.version_app_version);
	}
	
	public String appVersionExtension()
	{
		return AppController.getContext().getResources().getString(R.string.version_app_version_extension);
	}
	
	/**
	 * @return whether this brand uses FCM
	 */
	public boolean isFCmBrand()
	{
		return AppController.getContext().getResources().getBoolean(R.bool.is_fcm_brand);
	}

	/**
	 * @return whether trips are deleted when the viewer is the booker
	 */
	public boolean isDeleteTripsIfBooker()
	{
		return AppController.getContext().getResources().getBoolean(R.bool.delete_booker_trips);
	}

	/**
	 * @return whether shared trips with the same name are deleted along with a trip
	 */
	public boolean isDeleteTripsIfShared()
	{
		return AppController.getContext().getResources().getBoolean(R.bool.delete_shared_trips);
	}	

	/**
	 * @return if the new travelguide choice is to be used
	 */
	public boolean isUseNewTravelGuideChoice()
	{
		return AppController.getContext().getResources().getBoolean(R.bool.use_new_travelguide_choice);
	}
	
	/**
	 * @return if the new trip list is to be used
	 */
	public boolean isUseNewTripList()
	{
		return AppController.getContext().getResources().getBoolean(R.bool.use_new_trip_list);
	}
	
	
	
	// ----------------------------------------------------------------------
	// Environment
	// ----------------------------------------------------------------------
	
	/**
	 * @return	The domain to use for web services for this environment
	 */
	public String serverWebDomain()
	{
		return AppController.getContext().getResources().getString(R.string.serverWebDomain);
	}

	/**
	 * @return	a secure URL string represents the base URL for web services
	 */
	public String serverSecureBaseURL()
	{
		return AppController.getContext().getResources().getString(R.string.serverSecureBaseURL);
	}
	
	// ----------------------------------------------------------------------
	// GraphQL
	// ----------------------------------------------------------------------
	
	public String getGraphQLURL()
	{
		// A URL set through setGraphQLURL takes precedence over the resource value; setting it
		// back to null restores the resource value.
		if(graphQLURL == null)
		{
			return AppController.getContext().getResources().getString(R.string.graphQLURL);
		}
		else
		{
			return graphQLURL;
		}
	}
	
	/**
	 * Kept only in this in-memory instance, so the override is gone once the process restarts.
	 */
	public void setGraphQLURL(String targetURL)
	{
		graphQLURL = targetURL;
	}
}
