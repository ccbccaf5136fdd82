/*
 * Keeps one process-wide store of the signed-in member's state and cached data: member details,
 * trip lists, trip, weather, currency, airport and agency JSON, the offline dictionary,
 * last-viewed trip flags and shown alerts and memos. Many values follow one pattern: a getter
 * fills an empty field (null or -1) from a preference or JSON file on first use, and a setter
 * updates the field and writes it back. Many file and preference keys start with
 * memberIdentifier(), which is built from the stored email, so the email decides whose data is
 * read or written. Trip, weather, currency, airport and agency data carry last-updated dates, and
 * getters called with allowUpdated return null for stale data so callers can fetch new copies.
 * signOut saves the offline dictionary, clears the member and replaces the instance.
 */
package com.valnozo.shared2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;

import com.valnozo.shared.GooglePlace;
import com.valnozo.shared.OfflineDictionary;
import com.valnozo.shared.R;
import com.valnozo.shared.Utils;
import com.valnozo.shared.VersionConstants;
import com.valnozo.shared.VersionTheme;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppController {

	private final static String TAG="AppController";
	
	public static String sharedVersion = "2019_27";
	
	public String eventsURL;
	public JSONArray countriesJSON;
	
	//details for the offline downloads
	private OfflineDictionary offlineDict;
	public JSONArray countries(){
		return countriesJSON;
	}
	
	/**
	 * Accepts the dictionary only when it belongs to the member returned by memberId(). Otherwise
	 * it logs an error and keeps the current one, so another member's dictionary cannot replace
	 * it.
	 */
	public void setOfflineDict(OfflineDictionary selected){
		if (selected.getMemberId()==memberId()){
			this.offlineDict = selected;
		}else{
			//this is the wrong member
			Utils.error(TAG, "Trying to save someone elses offlineDict - wah wah wah wah wah wah wah");
		}
	}
	
	/**
	 * Returns the cached dictionary when it matches memberId(). Otherwise it reads the dictionary
	 * with Java object streams from the app's private file named by the member id plus
	 * "offline.bin", so member 42 reads "42offline.bin".
	 */
	public OfflineDictionary sharedOfflineDictionary(Activity activity){
		if (offlineDict==null|| offlineDict.getMemberId()!=memberId()){
			try (FileInputStream fileIn = activity.openFileInput(memberId()+"offline.bin");
					ObjectInputStream in = new ObjectInputStream(fileIn)){
				offlineDict= (OfflineDictionary) in.readObject();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// When nothing was loaded, a new empty dictionary for the current member is kept in
		// memory. It is not written to disk until saveOfflineDictionary runs.
		if (offlineDict==null){
			//no dictionary
			offlineDict = new OfflineDictionary(memberId());
		}
		return offlineDict;
	}
	
	/**
	 * Serialises the in-memory dictionary to the same per-member file that sharedOfflineDictionary
	 * reads, and MODE_PRIVATE replaces any earlier contents. Does nothing when no dictionary has
	 * been loaded or set.
	 */
	public void saveOfflineDictionary(Activity activity){
		if(offlineDict != null){
			ObjectOutputStream out = null;
			try {
				FileOutputStream fileOut = activity.openFileOutput(memberId()+ "offline.bin", Context.MODE_PRIVATE);
				
				out = new ObjectOutputStream(fileOut);
				out.writeObject(offlineDict);
			} catch (IOException i) {
				i.printStackTrace();
			}finally{
				if(out != null){
					try {
						// Closing the object stream also closes the file stream beneath it.
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * True when the current member's dictionary holds at least one trip, agency or airport.
	 * Loading goes through sharedOfflineDictionary, so a member with no saved file gets an empty
	 * dictionary and false.
	 */
	public boolean hasOfflineData(Activity activity){
		OfflineDictionary offlineDict = sharedOfflineDictionary(activity);
    	if(offlineDict!=null){
    		if(offlineDict.trips()!= null && offlineDict.trips().size()>0){
    			return true;
    		}
    		if(offlineDict.agencies()!= null && offlineDict.agencies().size()>0){
    			return true;
    		}
    		if(offlineDict.airports()!= null && offlineDict.airports().size()>0){
    			return true;
    		}
    	}
    	return false;
	}
	
	private static AppController instance;
    
    /**
     * Creates the single instance on first use. setSubBrand(-1) also writes -1 to the member's
     * sub-brand preference, so subBrand() falls back to the VersionConstants default until a real
     * sub-brand is set.
     */
    public static AppController sharedInstance ()
    {
        if(instance==null){
            instance=new AppController();
            instance.setSubBrand(-1);
        }
        return instance;
    }
    
    //a reference to the current activity
    public Activity currentActivity;
    //a reference to the current intent
    public Intent currentIntent;
	
    //stores the common app context
	private static Context context;
	
	public static Context getContext() {
		return context;
    }
	
	/**
	 * The context is static, so it survives the instance replacement in signOut. updateVersion,
	 * the theming in tripJSON and signOut all read it.
	 */
	public static void setContext(Context c) {
		context = c;
    }
	
    public String aac;
    
    //cal Dictionary
    private HashMap <String, String> calDict; 
    
    //last updated dates for currency
    private Date cLastUpdated;
    
    //current location
    private Location cLocation;
    
    //last updated dates for tripslists
    private Date tlLastUpdated;
    
    //update version
    private int uVersion;
    
    //currency json
    private JSONObject crJSON;
    
    //temporary json stored by name
    private HashMap <String, JSONObject> tempJSON;
    
    //quadrats json
    private JSONArray qJSON;
    
    //home json
    private JSONObject hJSON;
    
    //trip lists json
    private JSONArray tListCurrent, tListPast, tListShared, tListBooked;
    
    //weather json
    private HashMap <Long, JSONObject> wJSON;
    
    //ignored trip gaps
    private HashMap <Long, String> igTG;
    //trip json
    private HashMap <Long, JSONObject> tJSON;
    /**
     * Per-trip last-updated dates cached from preferences, keyed by the same trip ids as tJSON.
     */
    private HashMap <Long, Date> tLastUpdated;
    
    //flight json
    private HashMap <Long, JSONObject> fJSON;
    private HashMap <Long, Date> fLastUpdated;
    
    //member details json
    private JSONObject mDetails;
    
    //airport details json
    private HashMap <String, JSONObject> aJSON;
    
    //agency guide details json
    private HashMap <String, JSONObject> agJSON;
    
    //weather last updated dates
    private HashMap <Long, Date> wLastUpdated;
    
    //airport last updated dates
    private HashMap <String, Date> aLastUpdated;
    
    //agency guide last updated dates
    private HashMap <String, Date> agLastUpdated;
    
    //member ID
    private long mId=-1;
    
    //member email
    private String mEmail;
    
    //member welcome name
    private String lsName;
    private String lsEmail;
    
    //member UUID
    private String mUUId;
    private String mC2dmKey;
    
    private String pushToken;
    
    //offline mode
    private Boolean offMode;
    
    //logout mode
    private Boolean lOut;
    
    //branded welcome logo path
    private String welcomeLogoPath;
    
    //pause time
    private Long pausedTime;
    
    //push flag and whether in trip mode or not
    private Boolean pushOn;
    private boolean inTrip;
    
    //current trip id
    private long tId=-1;
    
    //keep track of last viewed trip across restarts
    private Long lvTripId;
    private Boolean lvAsShared;
    private Boolean lvAsBooker;
    
    //sub-brand, read from preferences when unset
    private int sB;
    
    //keep track of last message alerts and memos shown
    private ArrayList<Long> shownMA;
    /**
     * Null until loaded from the current trip's preference. setTripID resets it to null so the
     * next trip's list is read.
     */
    private ArrayList<String> shownMemos;
    
    //to track if have changed offline mode this time
    public boolean justChangedOfflineMode;
   
    //to keep track of last chosen country/city for a trip to add
    public long tripToAddLastCountry;
    public long tripToAddLastCity;
    public String tripToAddLastCityLike;
    public GregorianCalendar tripToAddLastDate;
    
    public HashMap<String, Object> tripToAdd;
    
    //stored bitmaps
    public HashMap <String, Bitmap>bitmapStore;
    
    //bitmap cache
    private HashMap <String, Bitmap> bitmapCache;
    
    public boolean signedOut;
    
    public boolean tripViewedAsShared;
    public boolean tripViewedAsBooker;
    
    private ArrayList<GooglePlace> googlePlaces;
    
    
    /**
     * The -1 and null values mean "not loaded yet", so the getters read preferences on first use.
     * The maps are created here so lookups need no null checks.
     */
    private AppController(){
    	tripToAddLastCountry=-1;
    	tripToAddLastCity=-1;
    	justChangedOfflineMode=false;
    	signedOut=false;
    	tripViewedAsShared=false;
    	tripViewedAsBooker=false;
    	sB=-1;
    	googlePlaces = new ArrayList<GooglePlace>();
    	
    	inTrip=false;
    	tId=-1;
    	mId=-1;
    	lvTripId=null;
    	lvAsShared=null;
    	lvAsBooker=null;
    	uVersion=-1;
    	//to keep track of message alerts shown
    	shownMA=null;
    	shownMemos=null;
    	lOut=false;
    	fJSON = new HashMap<Long, JSONObject>();
    	tJSON = new HashMap<Long, JSONObject>();
    	wJSON = new HashMap<Long, JSONObject>();
    	aJSON = new HashMap<String, JSONObject>();
    	agJSON = new HashMap<String, JSONObject>();
    	igTG =  new HashMap<Long, String>();
    	wLastUpdated = new HashMap<Long, Date>();
    	aLastUpdated = new HashMap<String, Date>();
    	agLastUpdated = new HashMap<String, Date>();
    	tLastUpdated = new HashMap<Long, Date>();
    	fLastUpdated = new HashMap<Long, Date>();
    	tempJSON=new HashMap<String, JSONObject>();
    	bitmapStore=new HashMap<String, Bitmap>();
    	bitmapCache=new HashMap<String, Bitmap>();

    }
   
    //signs out: saves offline data, clears the member and resets the controller
	public static void signOut(Activity calledFrom){
		//if there is a current instance, save its offline data and clear the member
		if(instance!=null){
			// instance is non-null here, so sharedInstance returns the existing object rather than
			// making a new one.
			AppController ac=AppController.sharedInstance();
			
			ac.saveOfflineDictionary(calledFrom);
			ac.setMemberEmail(null);
			ac.setMemberId(-1);
		}
		// Unlike sharedInstance, this replacement is built without setSubBrand(-1), so no
		// sub-brand preference is written. Its lazily loaded fields start empty and are re-read
		// for the next member.
		instance=new AppController();
		// Both themes are rebuilt with the static context, which the new instance still sees.
		VersionTheme.createCurrentIntroTheme(getContext());
		VersionTheme.createCurrentTheme(getContext());
	}
	
	/**
	 * offMode is a Boolean so null can mean "not read yet". An absent preference reads as false
	 * but leaves the field null, so the next call asks the preference again.
	 */
	public boolean offlineMode(){
		if (offMode==null){
			offMode=Utils.getBooleanPreference("WORK_OFFLINE", null);
		}
		if (offMode==null){
			return false;
		}else{
			return offMode;
		}
	}
	/**
	 * Updates the cache and the preference together so later reads agree, including after a
	 * restart.
	 */
	public void setOfflineMode(boolean offlineMode){
		offMode=new Boolean(offlineMode);
		Utils.setBooleanPreference("WORK_OFFLINE", null, offlineMode);
	}

	
	
	public boolean isInTrip(){
		return inTrip;
	}
	/**
	 * Leaving a trip sets tId back to -1. The next tripID() then re-reads the stored _TRIP_ID
	 * preference instead of returning the old id.
	 */
	public void setInTrip(boolean inTrip){
		this.inTrip=inTrip;
		if(!inTrip) tId=-1;
	}
	public boolean isLoggedOut(){
		if (lOut==null){
			lOut=Utils.getBooleanPreference("LOGGED_OUT", null);
		}
		if(lOut==null) return false;
		return lOut;
	}
	public void setLoggedOut(boolean loggedOut){
		lOut=new Boolean(loggedOut);
		Utils.setBooleanPreference("LOGGED_OUT", null, loggedOut);
	}
	
	/**
	 * The value is cached only once it is non-null, so a missing preference is read again on each
	 * call.
	 */
	public String memberEmail(){
		if(mEmail==null){
			mEmail=Utils.getStringPreference("MEMBER_EMAIL", null);
		}
		return mEmail;
	}
	/**
	 * Other per-member keys are built from this email through memberIdentifier(), so changing it
	 * switches which files and preferences are used.
	 */
	public void setMemberEmail(String memberEmail){
		mEmail=memberEmail;
		Utils.setStringPreference("MEMBER_EMAIL", null, memberEmail);
	}
	
	//branded welcome logo path
	public void setWelcomeLogoPath(String logoPath){
		welcomeLogoPath=logoPath;
		Utils.setStringPreference("WELCOME_LOGO_PATH", null, logoPath);
	}
	
	public String getWelcomeLogoPath(){
		if(welcomeLogoPath==null){
			welcomeLogoPath=Utils.getStringPreference("WELCOME_LOGO_PATH", null);
		}
		return welcomeLogoPath;
	}
	
	public String memberUUID(){
		if(mUUId==null){
			mUUId=Utils.getStringPreference("MEMBER_UUID", null);
		}
		return mUUId;
	}
	public void setMemberUUID(String memberUUID){
		mUUId=memberUUID;
		Utils.setStringPreference("MEMBER_UUID", null, memberUUID);
	}
	
	public String getMC2dmKey(){
		if(mC2dmKey==null){
			mC2dmKey=Utils.getStringPreference("MEMBER_C2DM", null);
		}
		return mC2dmKey;
	}
	public void setMC2dmKey(String mC2dmKey){
		this.mC2dmKey=mC2dmKey;
		Utils.setStringPreference("MEMBER_C2DM", null, mC2dmKey);
	}
	
	/**
	 * -1 is the not-loaded sentinel. A stored -1, such as the one signOut writes, is therefore
	 * re-read on every call.
	 */
	public long memberId(){
		if(mId==-1){
			mId=Utils.getLongPreference("MEMBER_ID", null);
		}
		return mId;
	}
	public void setMemberId(long memberId){
		mId=memberId;
		Utils.setLongPreference("MEMBER_ID", null, mId);
	}

	/**
	 * This file is keyed by the raw email, not by memberIdentifier(). When there is no email, an
	 * empty identifier is used.
	 */
	public JSONObject memberDetails(){
		if(mDetails==null){
			String memberIdentifier = memberEmail();
			if(memberIdentifier == null)memberIdentifier="";
			mDetails=Utils.getJSONFromFile("memberData", "json", memberIdentifier, null, true);
		}
		return mDetails;
	}
	public void setMemberDetails(JSONObject memberDetails){
		mDetails=memberDetails;
		String memberIdentifier = memberEmail();
		if(memberIdentifier == null)memberIdentifier="";
		Utils.saveJSONToFile(memberDetails, "memberData", "json", memberIdentifier, null, true);
	}

	/**
	 * Cached after the first load. The file is keyed by memberIdentifier() and is the same
	 * homeData file that the trip list and quadrat getters read.
	 */
	public JSONObject homeJSON(){
		String identifier=memberEmail();
		if(hJSON==null){
			identifier=memberIdentifier();
			hJSON=Utils.getJSONFromFile("homeData", "json", identifier, null, true);
		}
		return hJSON;
	}

	/**
	 * Saves the whole home object. The trip list getters read their arrays from this file, so it
	 * also seeds them after a restart.
	 */
	public void setHomeJSON(JSONObject homeJSON){
		hJSON=homeJSON;
		Utils.saveJSONToFile(homeJSON, "homeData", "json", memberIdentifier(), null, true);

	}
	
	//push notifications on/off, read from preferences when unset
	public boolean cd2mOn(){
		if(pushOn==null){
			pushOn=Utils.getBooleanPreference("MEMBER_C2DM_ON", null);
		}
		
		if(pushOn==null) return false;
		return pushOn;
	}
	public void setC2DMOn(boolean pushOn){
		this.pushOn=pushOn;
		Utils.setBooleanPreference("MEMBER_C2DM_ON", null, pushOn);
	}
	
	
	//email based prefix used for per-member files and preferences
	public String memberIdentifier(){
		if(memberEmail()!=null){
			return memberEmail().replace('@', '_').replace('.', '_')+"_";
		}
		return "";
	}
	/**
	 * Read once from the tripsCurrent array of the home file. A missing file leaves null, and a
	 * missing key is logged and leaves null, so both cases retry on the next call.
	 */
	public JSONArray tripsListCurrent(){
		if(tListCurrent==null){
			JSONObject tListJSON = Utils.getJSONFromFile("homeData", "json", memberIdentifier(), null, true);
			if(tListJSON!=null){
				try {
					tListCurrent = tListJSON.getJSONArray("tripsCurrent");
				} catch (JSONException e) {
					Utils.error(TAG, "", e);
				}
			}
		}
		return tListCurrent;
	}
	
	/**
	 * Updates memory only; the home file itself is written through setHomeJSON.
	 */
	public void setTripsListCurrent(JSONArray tltripsCurrent){
		tListCurrent=tltripsCurrent;
	}
	
	/**
	 * Loads lazily in the same way as tripsListCurrent, from the tripsPast key.
	 */
	public JSONArray tripsListPast(){
		if(tListPast==null){
			JSONObject tListJSON = Utils.getJSONFromFile("homeData", "json", memberIdentifier(), null, true);
			if(tListJSON!=null){
				try {
					tListPast = tListJSON.getJSONArray("tripsPast");
				} catch (JSONException e) {
					Utils.error(TAG, "", e);
				}
			}
		}
		return tListPast;
	}

	public void setTripsListPast(JSONArray tltripsPast){
		tListPast=tltripsPast;
	}
	
	/**
	 * Loads lazily in the same way as tripsListCurrent, from the tripsShared key.
	 */
	public JSONArray tripsListShared(){
		if(tListShared==null){
			JSONObject tListJSON = Utils.getJSONFromFile("homeData", "json", memberIdentifier(), null, true);
			if(tListJSON!=null){
				try {
					tListShared = tListJSON.getJSONArray("tripsShared");
				} catch (JSONException e) {
					Utils.error(TAG, "", e);
				}
			}
		}
		return tListShared;
	}

	public void setTripsListShared(JSONArray tltripsShared){
		tListShared=tltripsShared;
	}
	
	/**
	 * Loads lazily in the same way as tripsListCurrent, from the trips4booker key.
	 */
	public JSONArray tripsListBooked() {
		if(tListBooked==null){
			JSONObject tListJSON = Utils.getJSONFromFile("homeData", "json", memberIdentifier(), null, true);
			if(tListJSON!=null){
				try {
					tListBooked = tListJSON.getJSONArray("trips4booker");
				} catch (JSONException e) {
					Utils.error(TAG, "", e);
				}
			}
		}
		return tListBooked;
	}
	

	public void setTripsListBooked(JSONArray tripsListBooked){
		tListBooked=tripsListBooked;
	}
	
	/**
	 * The bundled DefaultQuadrats asset is used only when the home file is missing. A home file
	 * without a quadrats key logs an error and returns null.
	 */
	public JSONArray quadrats(){
		if(qJSON==null){
			JSONObject quadJSON = Utils.getJSONFromFile("homeData", "json", memberIdentifier(), null, true);
			if(quadJSON!=null){
				try {
					qJSON = quadJSON.getJSONArray("quadrats");
				} catch (JSONException e) {
					Utils.error(TAG, "", e);
				}
			}else{
				//nothing saved, get defaults
				quadJSON = Utils.getJSONFromAssetsFile("DefaultQuadrats", "json", null, null);
				if(quadJSON!=null){
					try {
						qJSON = quadJSON.getJSONArray("quadrats");
					} catch (JSONException e) {
						Utils.error(TAG, "", e);
					}
				}
			}
		}
		return qJSON;
	}

	/**
	 * Memory only, like the trip list setters.
	 */
	public void setQuadrats(JSONArray q){
		qJSON=q;
	}
	
	/**
	 * Stores the trip in memory and in a per-member file. The file key joins memberIdentifier(),
	 * the trip id and underscores, so prefix "a_b_c_com_" and trip 42 give "a_b_c_com__42_". The
	 * trip is then stamped as updated now, so tripNeedsUpdating stays false for ten minutes.
	 */
	public void setTripJSON(JSONObject afJSON, long tripID, Activity calledFrom){
		tJSON.put(tripID, afJSON);
		Utils.saveJSONToFile(afJSON, "tripData", "json", memberIdentifier()+"_"+tripID+"_", calledFrom, true);
		setTripLastUpdated(tripID, null);
	}
	
	//returns null when allowUpdated is set and the trip data is out of date
	public JSONObject tripJSON(long tripId, boolean allowUpdated){
		return tripJSON(tripId, allowUpdated, false);
	}
	/**
	 * Returns null for negative ids, and also for stale data when allowUpdated is true, so the
	 * caller can fetch again. With allowUpdated false, the cached copy is returned however old it
	 * is.
	 */
	public JSONObject tripJSON(long tripId, boolean allowUpdated, boolean applyThemeOverride){
		
		JSONObject returnTripJSON=null;
		if (tripId>-1){
			if (!(allowUpdated && tripNeedsUpdating(tripId))){
				// A missing file puts null into the map, so the next call tries the file again.
				if(tJSON.get(new Long(tripId))==null){
					//separate trip data for each user
					tJSON.put(new Long(tripId), Utils.getJSONFromFile("tripData", "json", memberIdentifier()+"_"+tripId+"_", null, true));
				}
				
				returnTripJSON=tJSON.get(new Long(tripId));
				// When applyThemeOverride is set, every call rebuilds the current theme, using the
				// trip's appInApp object when it is present.
				if(applyThemeOverride){
					//applies the trip's in-app theme when present, otherwise the default theme
					JSONObject appInAppValues = null;
					try {
						if(returnTripJSON!=null) appInAppValues = returnTripJSON.getJSONObject("appInApp");
					} catch (JSONException e) {
						//do nothing, just means the theme has not been set for this trip
					}
					
					if(appInAppValues!=null){
						Utils.debug(TAG, "createCurrentTheme from tripJSON");
						VersionTheme.createCurrentTheme(context, appInAppValues);
					}else{
						VersionTheme.createCurrentTheme(context);
					}
				}
			}
		}
		return returnTripJSON;
	}
	
	/**
	 * Uses the stored trip id and skips the staleness check.
	 */
	public JSONObject currentTripJSON(){
		if (tripID()>-1){
			return tripJSON(tripID(), false);
		}
		return null;
	}
	
	/**
	 * Reads abstract.ticketing from the current trip. A missing key throws JSONException, which is
	 * logged and gives null.
	 */
	public String getInvoice(){
		JSONObject currentTrip = currentTripJSON();
		if(currentTrip != null){
			try{
				JSONObject bookingAbstract = currentTrip.getJSONObject("abstract");
				if(bookingAbstract!=null) return bookingAbstract.getString("ticketing");
			}catch(JSONException je){
				Utils.error(TAG, "get Invoice failed - "+ je.getMessage());
			}
		}
		return null;
	}
	/**
	 * Works like getInvoice but returns the ticketingJSON object instead of the string.
	 */
	public JSONObject getInvoiceJSON(){
		JSONObject currentTrip = currentTripJSON();
		if(currentTrip != null){
			try{
				JSONObject bookingAbstract = currentTrip.getJSONObject("abstract");
				if(bookingAbstract!=null) return bookingAbstract.getJSONObject("ticketingJSON");
			}catch(JSONException je){
				Utils.error(TAG, "get Invoice failed - "+ je.getMessage());
			}
		}
		return null;
	}
	
	//trip data is refreshed every 10 minutes
	private boolean tripNeedsUpdating(long tripID){
		Date lU=tripLastUpdated(tripID);
		// 10*60*1000 = 600,000 ms. Data stamped 11 minutes ago (660,000 ms) is stale, and a trip
		// that was never stamped is always stale.
		if(lU==null|| (new Date().getTime()-lU.getTime()>=10l*60l*1000l)){
			return true;
		}
		return false;
	}
	/**
	 * Removing both the cached date and its preference makes tripNeedsUpdating true on the next
	 * check. Callers passing allowUpdated then get null and refetch.
	 */
	public void nullTripLastUpdated(long tripID, Activity calledFrom){
		try{
			tLastUpdated.remove(new Long(tripID));
			Utils.removePreference(memberIdentifier()+"_"+tripID+ "_TRIP_LAST_UPDATED", calledFrom);
		}catch(Exception e){
			Utils.error(TAG, "failed to nullTripLastUpdated for "+tripID, e);
		}
	}
	/**
	 * A null date stamps the current time. The preference key is per member and trip, so the date
	 * survives restarts.
	 */
	private void setTripLastUpdated(long tripID, Date lastUpdated){
		Date now=new Date();
		Date lU=lastUpdated;
		if (lastUpdated==null){
			lU=now;
		}
		tLastUpdated.put(new Long(tripID), lU);
		Utils.setDatePreference(memberIdentifier()+"_"+tripID+ "_TRIP_LAST_UPDATED",null, lU);
	}
	/**
	 * Only non-null preference values are cached, so an unstamped trip is looked up again on each
	 * call.
	 */
	private Date tripLastUpdated(long tripID){
		if (tLastUpdated.get(new Long(tripID))==null){
			Date lastUpdated=Utils.getDatePreference(memberIdentifier()+"_"+tripID+ "_TRIP_LAST_UPDATED",null);
			if (lastUpdated!=null){
				tLastUpdated.put(new Long(tripID), lastUpdated);
			}
		}
		return tLastUpdated.get(new Long(tripID));
	}
	
	//TRIP JSON ENDS
	
	//WEATHER JSON

	public void setWeatherJSON(JSONObject afJSON, long tripID){
		wJSON.put(tripID, afJSON);
		Utils.saveJSONToFile(afJSON, "weatherData", "json", tripID+"_", null, true);
		setWeatherLastUpdated(tripID, null);
	}
	/**
	 * Follows the same rules as tripJSON: null for negative ids, and null for stale data when
	 * allowUpdated is true.
	 */
	public JSONObject weatherJSON(long tripID, boolean allowUpdated){
		JSONObject returnWeatherJSON=null;
		if (tripID>-1){
			if (!(allowUpdated && weatherNeedsUpdating(tripID))){
				if(wJSON.get(new Long(tripID))==null){
					wJSON.put(new Long(tripID), Utils.getJSONFromFile("weatherData", "json", tripID+"_", null, true));
				}
				returnWeatherJSON=wJSON.get(new Long(tripID));
			}
		}
		return returnWeatherJSON;
	}

	
	public boolean weatherNeedsUpdating(long tripID){
		Date lU=weatherLastUpdated(tripID);
		// 2*60*60*1000 = 7,200,000 ms, so weather goes stale after two hours.
		if(lU==null|| (new Date().getTime()-lU.getTime()>=2*60l*60l*1000l)){
			return true;
		}
		return false;
	}
	public void setWeatherLastUpdated(long tripID, Date lastUpdated){
		Date now=new Date();
		Date lU=lastUpdated;
		if (lastUpdated==null){
			lU=now;
		}
		wLastUpdated.put(new Long(tripID), lU);
		Utils.setDatePreference(tripID+"_WEATHER_LAST_UPDATED",null, lU);
	}
	public Date weatherLastUpdated(long tripID){
		if (wLastUpdated.get(new Long(tripID))==null){
			Date lastUpdated=Utils.getDatePreference(tripID+"_WEATHER_LAST_UPDATED",null);
			if (lastUpdated!=null){
				wLastUpdated.put(new Long(tripID), lastUpdated);
			}
		}
		return wLastUpdated.get(new Long(tripID));
	}
	//WEATHER JSON ENDS
	
	//CURRENCY JSON
	public void setCurrencyJSON(JSONObject afJSON){
		//only save when the currencies array is present
		JSONArray currencies=Utils.getArrayFromJSON(afJSON, "currencies");
		if(currencies!=null){
			crJSON=afJSON;
			Utils.saveJSONToFile(afJSON, "currency", "json", null, null, true);
			setCurrencyLastUpdated(null);
		}
	}
	/**
	 * Shares crJSON with defaultCurrencyJSON. Once the defaults are loaded into it, this returns
	 * them without reading the saved file.
	 */
	public JSONObject currencyJSON(boolean allowUpdated){
		JSONObject returnCurrencyJSON=null;
		if (!(allowUpdated && currencyNeedsUpdating())){
			
			if(crJSON==null){
				crJSON=Utils.getJSONFromFile("currency", "json", null, null, true);
			}
			
			returnCurrencyJSON=crJSON;
		}
		return returnCurrencyJSON;
	}
	//falls back to the bundled default currencies when none are loaded
	public JSONObject defaultCurrencyJSON(){
		if(crJSON==null){
			crJSON = Utils.getJSONFromAssetsFile("DefaultCurrencies", "json", null, null);
		}
		return crJSON;
	}


	public boolean currencyNeedsUpdating(){
		Date lU=currencyLastUpdated();
		// 60*60*24*1000 = 86,400,000 ms, so currency data goes stale after one day.
		if(lU==null || lU==null|| (new Date().getTime()-lU.getTime()>=60l*60l*24l*1000l)){
			return true;
		}
		return false;
	}
	/**
	 * A null date stamps the current time; setCurrencyJSON calls it this way after saving.
	 */
	public void setCurrencyLastUpdated(Date lastUpdated){
		Date now=new Date();
		Date lU=lastUpdated;
		if (lastUpdated==null){
			lU=now;
		}
		cLastUpdated=lU;
		Utils.setDatePreference("CURRENCY_LAST_UPDATED",null, lU);
	}
	public Date currencyLastUpdated(){
		if (cLastUpdated==null){
			Date lastUpdated=Utils.getDatePreference("CURRENCY_LAST_UPDATED",null);
			if (lastUpdated!=null){
				cLastUpdated=lastUpdated;
			}
		}
		return cLastUpdated;
	}

	//CURRENCY JSON ENDS
	
	//UPDATE VERSION
	public int updateVersion(){
		// -1 means unset. When no preference exists, this falls back to the bundled updateVersion
		// resource without storing it, and stays -1 if no context has been set.
		if(uVersion==-1){
			uVersion=Utils.getIntPreference("UPDATE_VERSION", null);
		}
		if(uVersion==-1){
			if(getContext()!=null){
				uVersion=getContext().getResources().getInteger(R.integer.updateVersion);
			}
		}
		return uVersion;
	}
	public void setUpdateVersion(int version){
		uVersion=version;
		Utils.setIntPreference("UPDATE_VERSION", null, uVersion);
	}
	//END UPDATE VERSION
	
	//TRIP ID
	public long tripID(){
		// The key carries the member prefix, so each member has a separate current trip. -1 means
		// unread, so a stored -1 is re-read on each call.
		if (tId==-1){
			tId=Utils.getLongPreference(memberIdentifier()+"_TRIP_ID", null);
		}
		return tId;
	}

	/**
	 * Clearing shownMemos and shownMA makes the shown lists reload from the new trip's preference
	 * keys. It also records this trip as last viewed, together with its shared and booker flags.
	 */
	public void setTripID(long tripId, boolean isShared, boolean isBooker){
		tId=tripId;			
		shownMemos=null;
		shownMA=null;
		Utils.setLongPreference(memberIdentifier()+"_TRIP_ID",null,tripId);
		setLastViewedTripId(tripId);
		lvAsBooker=new Boolean(isBooker);
		lvAsShared=new Boolean(isShared);
		Utils.setBooleanPreference(memberIdentifier()+"_LAST_VIEWED_AS_BOOKER", null, lvAsBooker);
		Utils.setBooleanPreference(memberIdentifier()+"_LAST_VIEWED_AS_SHARED", null, lvAsShared);
		
	}
	
	//falls back to the version's default sub-brand when none is stored
	public int subBrand(){
		// A stored -1, such as the one sharedInstance writes, keeps sB at -1. The preference is
		// then re-read and the default returned on every call.
		if(sB==-1){
			sB=Utils.getIntPreference(memberIdentifier()+"_SUB_BRAND", null);
			
			Utils.debug(TAG, "subBrand retrieved as "+sB);
		}
		if (sB==-1){
			return VersionConstants.sharedinstance().subBrand();
		}
		return sB;
	}
	
	/**
	 * The key depends on memberIdentifier(), so the email current at the time of the call decides
	 * which member's value is written.
	 */
	public void setSubBrand(int subBrand){
		sB=subBrand;
		Utils.debug(TAG, "setting subBrand in AppController to "+sB);
		Utils.setIntPreference(memberIdentifier()+"_SUB_BRAND", null, sB);
		
	}
	

	//AIRPORT JSON

	public JSONObject airportJSON(long subBrand, String code, boolean allowUpdated){
		JSONObject returnAirportJSON=null;
		if (!(allowUpdated && airportNeedsUpdating(subBrand, code))){
			
			returnAirportJSON=aJSON.get(subBrand+code);
			if(returnAirportJSON==null){
				returnAirportJSON=Utils.getJSONFromFile("airportData", "json", subBrand+code, null, true);
				if(returnAirportJSON!=null)aJSON.put(subBrand+code, returnAirportJSON);
			}
		}
		return returnAirportJSON;
	}
	public boolean airportNeedsUpdating(long subBrand, String code){
		Date lU=airportLastUpdated(subBrand, code);
		//not updated we'll say every 24 hours
		if(lU==null|| (new Date().getTime()-lU.getTime()>=2*60l*60l*24l*500l)){
			return true;
		}
		return false;
	}
	/**
	 * Stamps the current time, so airportNeedsUpdating stays false for a day.
	 */
	public void setAirportJSON(JSONObject airportJSON, long subBrand, String code, Activity callingActivity){
		aJSON.put(subBrand+code, airportJSON);
		Utils.saveJSONToFile(airportJSON, "airportData", "json", subBrand+code, callingActivity, true);
		setAirportLastUpdated(subBrand, code);
	}
	
	public void setAirportLastUpdated(long subBrand, String code){
		Date now=new Date();
		aLastUpdated.put(subBrand+code, now);
		Utils.setDatePreference(subBrand+code+"AIRPORT_LAST_UPDATED",null, now);
	}
	public Date airportLastUpdated(long subBrand, String code){
		Date lastUpdated=aLastUpdated.get(subBrand+code);
		if(lastUpdated==null){
			lastUpdated=Utils.getDatePreference(subBrand+code+"AIRPORT_LAST_UPDATED",null);
			if(lastUpdated!=null)aLastUpdated.put(subBrand+code,lastUpdated);
		}
		return lastUpdated;
	}
	
	//END AIRPORT JSON
	
	//AGENCY GUIDE JSON

		public JSONObject agencyGuideJSON(String agencyGuideDataString, boolean allowUpdated){
			JSONObject returnAgencyGuideJSON=null;
			if (!(allowUpdated && agencyGuideNeedsUpdating(agencyGuideDataString))){
				
				returnAgencyGuideJSON=agJSON.get(agencyGuideDataString);
				if(returnAgencyGuideJSON==null){
					returnAgencyGuideJSON=Utils.getJSONFromFile("agencyData", "json", agencyGuideDataString, null, true);
					if(returnAgencyGuideJSON!=null)agJSON.put(agencyGuideDataString, returnAgencyGuideJSON);
				}
			}
			return returnAgencyGuideJSON;
		}
		public boolean agencyGuideNeedsUpdating(String agencyGuideDataString){
			Date lU=agencyGuideLastUpdated(agencyGuideDataString);
			//not updated we'll say every 24 hours
			if(lU==null|| (new Date().getTime()-lU.getTime()>=60l*60l*24l*1000l)){
				return true;
			}
			return false;
		}
		/**
		 * Writes memory and file, then stamps the current time, so agencyGuideNeedsUpdating stays
		 * false for a day.
		 */
		public void setAgencyguideJSON(JSONObject agencyGuideJSON, String agencyGuideDataString, Activity callingActivity){
			agJSON.put(agencyGuideDataString, agencyGuideJSON);
			Utils.saveJSONToFile(agencyGuideJSON, "agencyData", "json", agencyGuideDataString, callingActivity, true);
			setAgencyGuideLastUpdated(agencyGuideDataString);
		}
		
		public void setAgencyGuideLastUpdated(String agencyGuideDataString){
			Date now=new Date();
			agLastUpdated.put(agencyGuideDataString, now);
			Utils.setDatePreference(agencyGuideDataString+"AGENCY_GUIDE_LAST_UPDATED",null, now);
		}
		public Date agencyGuideLastUpdated(String agencyGuideDataString){
			Date lastUpdated=agLastUpdated.get(agencyGuideDataString);
			if(lastUpdated==null){
				lastUpdated=Utils.getDatePreference(agencyGuideDataString+"AGENCY_GUIDE_LAST_UPDATED",null);
				if(lastUpdated!=null)agLastUpdated.put(agencyGuideDataString,lastUpdated);
			}
			return lastUpdated;
		}
		
		//END AGENCY GUIDE JSON
	
	
	//FLIGHT JSON
	//kept in memory only
	public void setFlightJSON(long itemId, JSONObject flightJSON){
		fJSON.put(new Long(itemId), flightJSON);
	}

	public JSONObject getFlightJSON(long itemId){
		return fJSON.get(new Long(itemId));
	}
	//FLIGHT JSON ENDS
	
	
	public void setTempJSON(String jName, JSONObject calling){
		tempJSON.put(jName, calling);
	}
	
	public JSONObject getTempJSON(String jName){
		return tempJSON.get(jName);
	}
	public void removeTempJSON(String jName){
		if(tempJSON.containsKey(jName)){
			tempJSON.remove(jName);
		}
	}
	
	//google places built from a places search result
	public ArrayList<GooglePlace> getGooglePlaces(){
		// Returns the field itself. clearGooglePlaces empties a list a caller already holds, while
		// createGooglePlaces swaps in a new list and leaves held references unchanged.
		return googlePlaces;
	}
	/**
	 * Rebuilds the list from the results array, passing keyWords to each GooglePlace. A missing or
	 * empty results array leaves an empty list.
	 */
	public void createGooglePlaces(JSONObject googlePlacesJSON, ArrayList<String> keyWords){
		googlePlaces=new ArrayList<GooglePlace>();
		JSONArray googlePlaceResults = Utils.getArrayFromJSON(googlePlacesJSON, "results");

		if(googlePlaceResults!=null && googlePlaceResults.length()>0){
			for(int index=0;index<googlePlaceResults.length();index++){
				JSONObject googlePlaceJSON;
				try {
					googlePlaceJSON = googlePlaceResults.getJSONObject(index);
					GooglePlace gp = new GooglePlace(googlePlaceJSON, keyWords);
					googlePlaces.add(gp);
				} catch (JSONException e) {
					//skip entries that are not objects
				}
			}
		}
	}
	public void clearGooglePlaces(){
		googlePlaces.clear();
	}
	//IGNORETRIPGAPS
	public String ignoreTGs(){
		// Returns the pipe-joined ignored-gap string for the current trip, loading it from its
		// preference when it is not cached. Returns an empty string when there is no trip or
		// nothing is stored.
		if (tripID()>-1){
			
			if (igTG.isEmpty()|| igTG.get(tripID())==null){
				String tg=Utils.getStringPreference(tripID()+"IGNORE_TRIP_GAPS",null);
				if (tg!=null){
					igTG.put(tripID(), tg);
				}
			}
			if (igTG.get(tripID())!=null){

				return igTG.get(tripID());
			}
		}

		return "";
	}
	/**
	 * Appends with a pipe separator and saves the result, so "a" plus "b" gives "a|b". Does
	 * nothing without a current trip, and makes no duplicate check.
	 */
	public void addIgnoreTG(String toAdd){
		if(tripID()>-1){
			String ignoreNodes=ignoreTGs();
			String tAdd=toAdd;
			if (ignoreNodes.length()!=0){
				tAdd=ignoreNodes+"|"+toAdd;
			}
			igTG.put(tripID(), tAdd);
			Utils.setStringPreference(tripID()+"IGNORE_TRIP_GAPS",null, tAdd);
		}	
	}
	//end IGNORETRIPGAPS
	
	public Long getPausedTime(){
		return pausedTime;
	}
	
	public void setPausedTime(Long pausedTime){
		this.pausedTime = pausedTime;
	}
	
	/**
	 * Stored under the member prefix, so each member keeps its own last viewed trip.
	 */
	private void setLastViewedTripId(long lvTripId){
		this.lvTripId=new Long(lvTripId);
		Utils.setLongPreference(memberIdentifier()+"_LAST_VIEWED", null, lvTripId);
	}
	/**
	 * Only ids above -1 are cached. After nullLastViewed stores -1, this returns -1.
	 */
	public long getLastViewedTripId(){
		if(lvTripId==null){
			long tfp=Utils.getLongPreference(memberIdentifier()+"_LAST_VIEWED", null);
			if (tfp>-1){
				lvTripId=new Long(tfp);
			}
		}
		if(lvTripId==null)return -1;
		return lvTripId;
	}
	public boolean lastViewedAsShared(){
		if(lvAsShared==null){
			lvAsShared=Utils.getBooleanPreference(memberIdentifier()+"_LAST_VIEWED_AS_SHARED", null);
		}
		if(lvAsShared!=null)return lvAsShared;
		return false;
	}
	public boolean lastViewedAsBooker(){
		if(lvAsBooker==null){
			lvAsBooker=Utils.getBooleanPreference(memberIdentifier()+"_LAST_VIEWED_AS_BOOKER", null);
		}
		if(lvAsBooker!=null)return lvAsBooker;
		return false;
	}
	/**
	 * The id preference is overwritten with -1 while the flag preferences are removed. Both leave
	 * the getters returning -1 and false.
	 */
	public void nullLastViewed(){
		setLastViewedTripId(-1);
		lvAsShared=null;
		Utils.removePreference(memberIdentifier()+"_LAST_VIEWED_AS_SHARED", null);
		lvAsBooker=null;
		Utils.removePreference(memberIdentifier()+"_LAST_VIEWED_AS_BOOKER", null);
		
	}
	
	/**
	 * Appends the alert id to the current trip's shown list and saves the whole list as a
	 * comma-separated string, so [5, 9] plus 12 saves "5,9,12". No duplicate check is made, so a
	 * repeated id is stored twice.
	 */
	public void addShownMessageAlert(long myId, Activity calledFrom){
		ArrayList<Long> myShownMAPreSave = new ArrayList<Long>();
		if(this.shownMA==null){
			// The list is loaded lazily, once per trip, from the current trip's comma-separated
			// preference. Unparseable entries are logged and skipped.
			String shownMessageAlerts=Utils.getStringPreference(tripID()+"_MESSAGE_ALERTS", calledFrom);
			if (shownMessageAlerts!=null && shownMessageAlerts.length()>0){
				this.shownMA = new ArrayList<Long>();
				String[] isMultiple;
				if(shownMessageAlerts.indexOf(",")>-1){
					isMultiple = shownMessageAlerts.split(",");
				}else{
					isMultiple = new String[1];
					isMultiple[0] = shownMessageAlerts.trim();
				}
				for(int i=0;i<isMultiple.length;i++){
					try{
						Long idPreSave = Long.valueOf(isMultiple[i].trim());
						this.shownMA.add(idPreSave);
					}catch(NumberFormatException e){
						Utils.error(TAG, "shown message alerts saved in wrong format", e);
					}
				}
			}
		}
		// When nothing was stored, the empty list made above becomes the new list.
		if(this.shownMA!=null){
			myShownMAPreSave = this.shownMA;
		}
		myShownMAPreSave.add(new Long(myId));
		this.shownMA = myShownMAPreSave;
		
		StringBuilder sb = new StringBuilder();
		for(Long shown:this.shownMA){
			sb.append(shown.longValue());
			sb.append(",");
		}
		String stringToSet=sb.toString();
		// Strips the trailing comma left by the loop.
		if(stringToSet.endsWith(",")){
			stringToSet = stringToSet.substring(0, stringToSet.lastIndexOf(","));
		}
		Utils.setStringPreference(tripID()+"_MESSAGE_ALERTS", calledFrom, stringToSet);
	}
	
	/**
	 * Loads the list in the same way as addShownMessageAlert, then searches it linearly. With no
	 * stored list the result is false.
	 */
	public boolean hasMessageAlertBeenShown(long alertId, Activity calledFrom){
		if(this.shownMA==null){
			String shownMessageAlerts=Utils.getStringPreference(tripID()+"_MESSAGE_ALERTS", calledFrom);
			if (shownMessageAlerts!=null && shownMessageAlerts.length()>0){
				this.shownMA = new ArrayList<Long>();
				String[] isMultiple;
				// A single id has no comma, so it is wrapped in a one-element array instead of
				// being split.
				if(shownMessageAlerts.indexOf(",")>-1){
					isMultiple = shownMessageAlerts.split(",");
				}else{
					//just one - or a mistake in the passed shownMessageAlerts
					isMultiple = new String[1];
					isMultiple[0] = shownMessageAlerts.trim();
				}
				for(int i=0;i<isMultiple.length;i++){
					try{
						Long idPreSave = Long.valueOf(isMultiple[i].trim());
						this.shownMA.add(idPreSave);
					}catch(NumberFormatException e){
						Utils.error(TAG, "shown message alerts saved in wrong format", e);
					}
				}
			}
		}
		if (this.shownMA!=null){
			for (Long shown:this.shownMA){
				if (shown.longValue()==alertId) return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same scheme as addShownMessageAlert, but ids are kept as trimmed strings under the
	 * trip's _MEMOS key. A comma inside an id would split it into two entries on reload.
	 */
	public void addShownMemo(String myId, Activity calledFrom){
		ArrayList<String> myShownMemosPreSave = new ArrayList<String>();
		if(this.shownMemos==null){
			String shownMemos=Utils.getStringPreference(tripID()+"_MEMOS", calledFrom);
			if (shownMemos!=null && shownMemos.length()>0){
				this.shownMemos = new ArrayList<String>();
				String[] isMultiple;
				if(shownMemos.indexOf(",")>-1){
					isMultiple = shownMemos.split(",");
				}else{
					isMultiple = new String[1];
					isMultiple[0] = shownMemos.trim();
				}
				for(int i=0;i<isMultiple.length;i++){
					try{
						String idPreSave = isMultiple[i].trim();
						this.shownMemos.add(idPreSave);
					}catch(NumberFormatException e){
						Utils.error(TAG, "shown message alerts saved in wrong format", e);
					}
				}
			}
		}
		if(this.shownMemos==null) this.shownMemos = new ArrayList<String>();
		myShownMemosPreSave = this.shownMemos;
		myShownMemosPreSave.add(myId);
		
		StringBuilder sb = new StringBuilder();
		for(String shown:myShownMemosPreSave){
			sb.append(shown);
			sb.append(",");
		}
		String stringToSet=sb.toString();
		if(stringToSet.endsWith(",")){
			stringToSet = stringToSet.substring(0, stringToSet.lastIndexOf(","));
		}
		Utils.setStringPreference(tripID()+"_MEMOS", calledFrom, stringToSet);
		
	}
	/**
	 * Compares with equals, so ids must match exactly after the trimming applied on load.
	 */
	public boolean hasMemoBeenShown(String memoId, Activity calledFrom){
		if(this.shownMemos==null){
			String shownMemos=Utils.getStringPreference(tripID()+"_MEMOS", calledFrom);
			if (shownMemos!=null && shownMemos.length()>0){
				this.shownMemos = new ArrayList<String>();
				String[] isMultiple;
				if(shownMemos.indexOf(",")>-1){
					isMultiple = shownMemos.split(",");
				}else{
					//just one - or a mistake in the passed shownMemos
					isMultiple = new String[1];
					isMultiple[0] = shownMemos.trim();
				}
				for(int i=0;i<isMultiple.length;i++){
					try{
						String idPreSave = isMultiple[i].trim();
						this.shownMemos.add(idPreSave);
					}catch(NumberFormatException e){
						Utils.error(TAG, "shown message alerts saved in wrong format", e);
					}
				}
			}
		}
		if (this.shownMemos!=null){
			for (String shown:this.shownMemos){
				if (shown.equals(memoId)) return true;
			}
		}
		return false;
	}

	//CONTACTS JSON
	private JSONObject contactsJSON;
	public JSONObject getContactsJSON(){
		return contactsJSON;
	}
	/**
	 * cJSON must not be null, because toString is called on it for the debug log. Contacts are
	 * kept in memory only.
	 */
	public void setContactsJSON(JSONObject cJSON){
		contactsJSON=cJSON;
		Utils.debug(TAG, cJSON.toString());
	}
	//END CONTACTS JSON
	
	//BITMAP CACHE
	
	
	public void addToBitmapCache(String key, Bitmap image){
        if (bitmapCache==null){
        	bitmapCache = new HashMap<String, Bitmap>();
        }
        bitmapCache.put(key, image);
    }
    
    /**
     * Returns null on a miss; the debug line logs only hits.
     */
    public Bitmap getBitmapFromCache(String key){
        if (bitmapCache==null){
        	bitmapCache = new HashMap<String, Bitmap>();
        }
        Bitmap b = bitmapCache.get(key);
        if(b!=null){
        	Utils.debug("ManticAdapterTriplist", "Returning image from cache "+key);
        }
        return b;
    }
    
  //END BITMAP CACHE
    
}
