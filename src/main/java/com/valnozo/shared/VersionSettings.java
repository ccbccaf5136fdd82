/*
 * Holds one shared, lazily built set of app display and behaviour settings: date formats,
 * currencies, units, password rules, feature flags, menu entries and contact details. Each setting
 * starts from a constructor default, is then overwritten from Android resources, and finally from
 * a "Version" JSON file read through Utils, so the JSON value wins whenever it is present. A few
 * settings can also carry a user choice kept in preferences, and the getters for those return the
 * user choice first and the built-in value otherwise. Contact data is looked up in order: a
 * per-member special-contacts file, then the Version file, then the bundled assets copy.
 */
package com.valnozo.shared;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers reach the single instance through sharedInstance; the constructor is private, so there
 * is no other way to build one.
 */
public class VersionSettings {

    private static final String TAG = "VersionSettings";
    
    /**
     * Context from the first sharedInstance call, kept for the later resource reads in menuItems;
     * when it is null, menuItems returns an empty list.
     */
    private Context prContext;
    /**
     * Set once by sharedInstance and then reused for the life of the process.
     */
    private static VersionSettings prInstance;
    
    private String c2dmEmail;
    private String dateFormatDisplayShort;
    private String dateFormatDisplayLong;
    private String dateFormatDisplayShortWithTime;
    private String dateFormatForSendingDatesToServer;
    private String dateFormatForFlightList;
    private int updateDetailsStyle;
    private boolean usesAMPM;
    private boolean showsWhereAmI;
    private boolean showsFCO;
    private boolean showsAppInAppBranding;
    private boolean showsTripsBookedForOthers;
    private boolean showsSignUpIntroPage;
    private String defaultToCurrency;
    private String defaultFromCurrency;
    private String googlePlayLink;

    private Enums.Temperature preferredTemperatureScale;
    private String distanceUnits;
    private Boolean hideGoogleReviews;
    private Boolean showNewTrainSeg;

    private int minCharsInPassword;
    
    private boolean pwdNeedsUC;
    private boolean pwdNeedsNum;
    private String googleBrowserKey;
    private String googleAndroidKey;
    private boolean useStaticCheckinImage;
    
    private JSONArray contactsJSON;
    private String contactsBlurb;
    private String contactsBlurbImage;
    
    private int showTripGaps;
    private boolean showAltFlights;
    private boolean hasIconsOnFourSquares;
    
    /**
     * The us* fields cache user preferences read on demand; null means either not read yet or no
     * stored value, so a missing preference is looked up again on each call.
     */
    private Boolean usAMPM = null;
    private String usTempScale;
    private String usDistanceUnits;
    private Boolean usfsoc;

    private boolean appSettingForceSigninOnClose = false;
    /**
     * Public and mutable; getForceSignInOnMinimizeAfter treats any value above it as "ask the user
     * preference", so raising it also changes which stored values count as real settings.
     */
    public int forceSignInOnMinimizeMaxValue = 720;
    private int forceSignInOnMinimizeAfter = 721;  // Special default - causes later calculation to look up user preference

    /**
     * Special-contact values for the signed-in member; they take precedence over contactsJSON,
     * contactsBlurb and contactsBlurbImage in the contact getters.
     */
    private JSONArray specialContactsJSON;
    private String specialContactsBlurb = null;
    private String specialContactsBlurbImage = null;

    /**
     * Order matters: the field defaults come first, then loadFromXML overwrites them from
     * resources, then loadFromJSONFile overwrites again, so a key in the Version file beats both
     * the resource value and the default.
     */
    private VersionSettings(Context context) {
        c2dmEmail = "push-sender@app.example";
        dateFormatDisplayShort = "MMM dd, yyyy";
        dateFormatDisplayLong = "EEEE, MMMM dd, yyyy";
        dateFormatDisplayShortWithTime = "EEE, MMM dd yyyy";
        dateFormatForSendingDatesToServer = "yyyy-MM-dd";
        dateFormatForFlightList = "dd/MM/yyyy";
        updateDetailsStyle = 1;
        usesAMPM = true;
        showsWhereAmI = true;
        showsFCO = true;
        showsAppInAppBranding = true;
        showsTripsBookedForOthers = true;
        showsSignUpIntroPage = false;
        defaultToCurrency = "USD";
        defaultFromCurrency = "EUR";
        googlePlayLink = "";
        preferredTemperatureScale = Enums.Temperature.Fahrenheit;
        distanceUnits = "imperial";
        hideGoogleReviews = true;
        showNewTrainSeg = true;
        minCharsInPassword = 6;
        pwdNeedsUC = false;
        pwdNeedsNum = false;
        useStaticCheckinImage = false;
        showTripGaps = 2;
        showAltFlights = true;
        hasIconsOnFourSquares = true;
        
        // Stored before loading so that menuItems can use the same context later; loadFromXML
        // receives it directly.
        prContext = context;
        
        loadFromXML(context);
        loadFromJSONFile();
    }
    
    /**
     * Only the context passed on the very first call is used; later calls return the existing
     * instance and ignore their argument. With a null first context, resource loading is skipped
     * and the instance keeps the constructor defaults plus any JSON overrides.
     */
    public static VersionSettings sharedInstance(Context context) {
        if(prInstance == null) {
            prInstance = new VersionSettings(context);
        }
        
        return prInstance;
    }
    
    /**
     * A stored user choice overrides the app setting; appSettingForceSigninOnClose is only used
     * when no preference was found.
     */
    public boolean forceSigninOnClose() {
        if(usfsoc == null) {
            usfsoc = Utils.getBooleanPreference("USER_SETTING_FSIOC", null);
        }
        
        if(usfsoc != null) {
            return usfsoc;
        }
        else {
            return appSettingForceSigninOnClose;
        }
    }
    
    /**
     * Returns null when the user has never made a choice, which lets callers tell "unset" apart
     * from false.
     */
    public Boolean userSettingForceSigninOnClose() {
        if(usfsoc == null) {
            usfsoc = Utils.getBooleanPreference("USER_SETTING_FSIOC", null);
        }

        return usfsoc;
    }

    /**
     * Updates the cache and the stored preference together so the next read does not return a
     * stale value.
     */
    public void setUserSettingForceSigninOnClose(boolean fsioc) {
        usfsoc = fsioc;
        Utils.setBooleanPreference("USER_SETTING_FSIOC", null, fsioc);
    }
    
    /**
     * Each value read here replaces the constructor default; a null context leaves every default
     * as it was.
     */
    private void loadFromXML(Context context) {
    	if(context != null) { 
            c2dmEmail = context.getString(R.string.c2dmEmail);
            dateFormatDisplayShort = context.getString(R.string.dateFormatDisplayShort);
            dateFormatDisplayShortWithTime = context.getString(R.string.dateFormatDisplayShortWithTime);
            dateFormatDisplayLong = context.getString(R.string.dateFormatDisplayLong);
            dateFormatForSendingDatesToServer = context.getString(R.string.dateFormatForSendingDatesToServer);
            dateFormatForFlightList = context.getString(R.string.dateFormatForFlightList);
            updateDetailsStyle = context.getResources().getInteger(R.integer.updateDetailsStyle);

            usesAMPM = context.getResources().getBoolean(R.bool.usesAMPM);
            showsWhereAmI = context.getResources().getBoolean(R.bool.showsWhereAmI);
            showsAppInAppBranding = context.getResources().getBoolean(R.bool.showsAppInAppBranding);
            showsFCO = context.getResources().getBoolean(R.bool.showsFCO);
            showsTripsBookedForOthers = context.getResources().getBoolean(R.bool.showsTripsBookedForOthers);
            showsSignUpIntroPage = context.getResources().getBoolean(R.bool.showsSignUpIntroPage);
            
            defaultFromCurrency = context.getString(R.string.defaultFromCurrency);
            defaultToCurrency = context.getString(R.string.defaultToCurrency);
        
            googlePlayLink = context.getString(R.string.googlePlayLink);

            // Any resource value other than "Fahrenheit" (case ignored) selects Celcius; this
            // differs from the JSON step, which leaves the scale unchanged for unknown text.
            String tempScale = context.getString(R.string.preferredTemperatureScale);
            if (tempScale != null && tempScale.equalsIgnoreCase("Fahrenheit")) {
            	preferredTemperatureScale = Enums.Temperature.Fahrenheit;
            }
            else {
            	preferredTemperatureScale = Enums.Temperature.Celcius;
            }
            
            minCharsInPassword = context.getResources().getInteger(R.integer.minCharsInPassword);
            
            pwdNeedsUC = context.getResources().getBoolean(R.bool.passwordRequiresUpperCaseLetter);
            pwdNeedsNum = context.getResources().getBoolean(R.bool.passwordRequiresNumber);
            
            googleBrowserKey = context.getString(R.string.googleBrowserKey);
            googleAndroidKey = context.getString(R.string.googleAndroidKey);

            distanceUnits = context.getString(R.string.distanceUnits);
            
            appSettingForceSigninOnClose = context.getResources().getBoolean(R.bool.forceSigninOnClose);
            useStaticCheckinImage = context.getResources().getBoolean(R.bool.useStaticCheckinImage);
            showTripGaps = context.getResources().getInteger(R.integer.showTripGaps);
            showAltFlights = context.getResources().getBoolean(R.bool.showAltFlights);
            // A resource value above forceSignInOnMinimizeMaxValue makes
            // getForceSignInOnMinimizeAfter fall back to the stored user preference.
            forceSignInOnMinimizeAfter = context.getResources().getInteger(R.integer.forceSigninOnMinimizeAfter);
            hasIconsOnFourSquares = context.getResources().getBoolean(R.bool.hasIconsOnFourSquares);
            hideGoogleReviews = context.getResources().getBoolean(R.bool.hideGoogleReviews);
            showNewTrainSeg = context.getResources().getBoolean(R.bool.showNewTrainSeg);
        }
    }
 
    /**
     * Each Utils.get*FromJSON call passes the current field as its default, so a key missing from
     * the file keeps the resource or constructor value. Public, so calling it again re-applies the
     * file over whatever values the fields currently hold.
     */
    public void loadFromJSONFile() {
        // When this returns null, nothing below runs and every field keeps its earlier value.
        JSONObject json = Utils.getJSONFromFile("Version", "json", "", null, false);
           if(json != null) {
           	updateDetailsStyle = Utils.getIntFromJSON(json, "UpdateDetailsStyle", updateDetailsStyle);
           	usesAMPM = Utils.getBoolFromJSON(json, "UsesAMPM", usesAMPM);
           	showsWhereAmI = Utils.getBoolFromJSON(json, "ShowsWhereAmI", showsWhereAmI);
           	showsFCO = Utils.getBoolFromJSON(json, "ShowsFCO", showsFCO);
           	showsAppInAppBranding = Utils.getBoolFromJSON(json, "ShowsAppInAppBranding", showsAppInAppBranding);
           	showsTripsBookedForOthers = Utils.getBoolFromJSON(json, "ShowsBooksTripsForOthers", showsTripsBookedForOthers);
           	showsSignUpIntroPage = Utils.getBoolFromJSON(json, "ShowsSignUpIntroPage", showsSignUpIntroPage);
           	dateFormatForFlightList = Utils.getStringFromJSON(json, "DateFormatForFlightList", dateFormatForFlightList);
           	dateFormatForSendingDatesToServer = Utils.getStringFromJSON(json, "DateFormatForSendingDatesToServer", dateFormatForSendingDatesToServer);
           	dateFormatDisplayLong = Utils.getStringFromJSON(json, "DateFormatDisplayLong", dateFormatDisplayLong);
           	dateFormatDisplayShort = Utils.getStringFromJSON(json, "DateFormatDisplayShort", dateFormatDisplayShort);
           	dateFormatDisplayShortWithTime = Utils.getStringFromJSON(json, "DateFormatDisplayShortWithTime", dateFormatDisplayShortWithTime);
           	defaultFromCurrency = Utils.getStringFromJSON(json, "DefaultFromCurrency", defaultFromCurrency);
           	defaultToCurrency = Utils.getStringFromJSON(json, "DefaultToCurrency", defaultToCurrency);
        
           	googlePlayLink = Utils.getStringFromJSON(json, "GooglePlayLink", googlePlayLink);

           	// Read with a null default so that an absent key can be told apart; only "Fahrenheit"
           	// or "Celcius" (either case) change the scale, and any other text is ignored.
           	String tempscale = Utils.getStringFromJSON(json, "TemperatureScale", null);
            if(tempscale != null) {
                if(tempscale.equalsIgnoreCase("Fahrenheit")) {
                	preferredTemperatureScale = Enums.Temperature.Fahrenheit;
                }
                else if(tempscale.equalsIgnoreCase("Celcius")) {
                	preferredTemperatureScale = Enums.Temperature.Celcius;
                }
            }
            
            minCharsInPassword = Utils.getIntFromJSON(json, "MinCharsInPassword", minCharsInPassword);
            
            pwdNeedsUC = Utils.getBoolFromJSON(json, "PasswordRequiresUpperCaseLetter", pwdNeedsUC);
            pwdNeedsNum = Utils.getBoolFromJSON(json, "PasswordRequiresNumber", pwdNeedsNum);
            
            appSettingForceSigninOnClose = Utils.getBoolFromJSON(json, "ForceSignInOnClose", appSettingForceSigninOnClose);
            useStaticCheckinImage = Utils.getBoolFromJSON(json, "UseStaticCheckinImage", useStaticCheckinImage);
            
            distanceUnits = Utils.getStringFromJSON(json, "DistanceUnits", distanceUnits);
            
            // The JSON key is "ShowInTripGaps" while the resource is showTripGaps; both feed the
            // same field.
            showTripGaps = Utils.getIntFromJSON(json, "ShowInTripGaps", showTripGaps);

            forceSignInOnMinimizeAfter = Utils.getIntFromJSON(json, "ForceSignInOnMinimizeAfter", forceSignInOnMinimizeAfter);
            
            showAltFlights = Utils.getBoolFromJSON(json, "ShowAltFlights", showAltFlights);

            hasIconsOnFourSquares = Utils.getBoolFromJSON(json, "HasIconsOnFourSquares", hasIconsOnFourSquares);
           }
    }
    
    /**
     * Builds one map per visible menu entry with the keys text1, icon1, page and footer, taken
     * from parallel resource arrays that share the same index.
     */
    public ArrayList<HashMap<String,String>> menuItems() {
    	ArrayList<HashMap<String,String>> retVal = new ArrayList<HashMap<String,String>>();
    	
    	if(prContext != null) {
	    	Resources resources = prContext.getResources();
			TypedArray icons = resources.obtainTypedArray(R.array.menuIcons);
			TypedArray titles = resources.obtainTypedArray(R.array.menuTitles);
			TypedArray pages = resources.obtainTypedArray(R.array.menuActions);
			TypedArray footers = resources.obtainTypedArray(R.array.menuFooters);
			TypedArray showOnlyInTrips = resources.obtainTypedArray(R.array.menuShowOnlyInTrip);
			TypedArray showInOffline = resources.obtainTypedArray(R.array.menuShowInOfflineMode);
		
			// Only the first four arrays are compared; the two flag arrays are read with getInt
			// defaults instead, 1 for showOnlyInTrips and 0 for showInOffline.
			if (icons.length() != titles.length() || icons.length() != pages.length() || icons.length() != footers.length())
			{
				Utils.error(TAG, "Menu arrays don't match");
				// Recycled on this early return too, since Android expects every TypedArray
				// obtained to be recycled after use.
				recycleAll(icons, titles, pages, footers, showOnlyInTrips, showInOffline);
				return retVal;
			}
	
			// Without home data only the entry at index 0 is offered, whatever its flags say.
			if (AppController.sharedInstance().homeJSON() == null)
			{
				HashMap<String,String> hmap = new HashMap<String,String>();
				hmap.put("text1", titles.getString(0));
				hmap.put("icon1", icons.getString(0));
				hmap.put("page", pages.getString(0));
				hmap.put("footer", footers.getString(0));
				retVal.add(hmap);
			}
			else
			{
				for (int n=0; n<icons.length(); n++)
				{
					// An entry is shown when (the user is in a trip whose JSON is available, or
					// its show-only-in-trip flag is 0) and (the app is online, or its offline flag
					// is 1). Example: flags 1 and 0 while offline are rejected by the second test;
					// flags 0 and 1 while offline pass both tests.
					if (((AppController.sharedInstance().isInTrip() && 
							AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(),false) != null) ||
							showOnlyInTrips.getInt(n,1) == 0) &&
							(!AppController.sharedInstance().offlineMode() || showInOffline.getInt(n,0) == 1))
					{
						HashMap<String,String> hmap = new HashMap<String,String>();
						hmap.put("text1", titles.getString(n));
						hmap.put("icon1", icons.getString(n));
						hmap.put("page", pages.getString(n));
						hmap.put("footer", footers.getString(n));
						retVal.add(hmap);
					}
				}
			}
			recycleAll(icons, titles, pages, footers, showOnlyInTrips, showInOffline);
    	}
    	
		return retVal;
	}
    
    /**
     * Varargs helper so that both exits of menuItems release the same six arrays.
     */
    private static void recycleAll(TypedArray... arrays) {
    	for (TypedArray array : arrays) {
    		array.recycle();
    	}
    }
    
    /**
     * Caches the stored AM/PM choice; a null result means no user choice, and the preference is
     * read again on the next call.
     */
    public Boolean getUsAMPM(){
    	if(usAMPM == null) {
    		usAMPM = Utils.getBooleanPreference("USER_SETTING_AMPM", null);
    	}
    	
		return usAMPM;
	}

	/**
	 * Accepts null, which clears the cached choice so isUsesAMPM goes back to the app value.
	 */
	public void setUsAMPM(Boolean usAMPM){
		this.usAMPM = usAMPM;
		Utils.setBooleanPreference("USER_SETTING_AMPM", null, usAMPM);
	}

	/**
	 * The user choice, when present, wins over the usesAMPM value loaded from resources and JSON.
	 */
	public boolean isUsesAMPM() {
    	if(getUsAMPM() != null) {
    		return getUsAMPM();
    	}

        return usesAMPM;
    }
    
    /**
     * Cached like the other user settings; null means no stored choice.
     */
    public String userSettingTemperatureScale() {
        if(usTempScale == null) {
            usTempScale = Utils.getStringPreference("USER_SETTING_TEMPERATURE_SCALE", null);
        }
        
        return usTempScale;
    }
    
    public void setUserSettingTemperatureScale(String tempScale) {
        usTempScale = tempScale;
        Utils.setStringPreference("USER_SETTING_TEMPERATURE_SCALE", null, tempScale);
    }
    
    /**
     * A stored user scale overrides preferredTemperatureScale. Only a string equal to the
     * Fahrenheit abbreviation gives Fahrenheit; any other non-null string gives Celcius.
     */
    public Enums.Temperature getPreferredTemperatureScale(){
        String scaleString = userSettingTemperatureScale();
        if(scaleString != null) {
            if(scaleString.equals(Enums.Temperature.Fahrenheit.abbreviation())) {
                return Enums.Temperature.Fahrenheit;
            }
            else {
                return Enums.Temperature.Celcius;
            }
        }
		return preferredTemperatureScale;
	}

	/**
	 * Unlike the other user settings, this value lives only in memory; the setter below writes no
	 * preference, so it is null again in a new process.
	 */
	public String getUsDistanceUnits() {
		return usDistanceUnits;
	}

	public Boolean getHideGoogleReviews() {
		return hideGoogleReviews;
	}

	public Boolean isNewTrainSeg() {return showNewTrainSeg; }
	
	public void setUsDistanceUnits(String usDistanceUnits) {
		this.usDistanceUnits = usDistanceUnits;
	}
	
	/**
	 * Falls back from the in-memory user choice to the loaded distanceUnits and finally to
	 * "imperial" when both are null.
	 */
	public String getPreferredDistanceUnits(){
	    if(usDistanceUnits != null) {
	    	return usDistanceUnits;
	    }
	    if(distanceUnits != null) {
	    	return distanceUnits;
	    }
	    return "imperial";
    }
	
    /**
     * Lookup order: cached special contacts, then the member's SPECIAL_CONTACTS file, then the
     * cached or file-read Version contacts, then the assets copy. An empty special array is still
     * non-null and is returned as is.
     */
    public JSONArray getContactsJSON() {
        // While no special contacts are cached, every call reads the member's file again, so a
        // file saved later by setSpecialContacts is picked up without a restart.
        if(specialContactsJSON == null) {
            JSONObject json = Utils.getJSONFromFile("SPECIAL_CONTACTS", "json", AppController.sharedInstance().memberIdentifier(), null, false);
            if(json != null) {
            	specialContactsJSON = Utils.getArrayFromJSON(json, "Contacts");
            }
        }
        
        if(specialContactsJSON != null) {
        	return specialContactsJSON;
        }
        
    	// The Version array is cached once found; if neither source has one, both reads are
    	// repeated on the next call.
    	if(contactsJSON == null) {
    		JSONObject json = Utils.getJSONFromFile("Version", "json", "", null, false);
    		if(json != null) {
    			contactsJSON = Utils.getArrayFromJSON(json, "Contacts");
    		}
    	}
        
        if(contactsJSON == null) {
            JSONObject json = Utils.getJSONFromAssetsFile("Version", "json", null, null);
            if(json != null) {
            	contactsJSON = Utils.getArrayFromJSON(json, "Contacts");
            }
        }
        
        return contactsJSON;
    }
    
    /**
     * A null argument changes nothing; otherwise all three special fields are replaced, even with
     * null when their keys are missing.
     */
    public void setSpecialContacts(JSONObject json) {
    	if(json != null) {
    		specialContactsJSON = Utils.getArrayFromJSON(json, "Contacts");
    		specialContactsBlurb = Utils.getStringFromJSON(json, "ContactBlurb", null);
    		specialContactsBlurbImage = Utils.getStringFromJSON(json, "ContactBlurbImage", null);
    		
    		// The whole object is saved per member only when it has a Contacts array, so
    		// blurb-only data stays in memory and is not written to the file.
    		if(specialContactsJSON != null) {
        		Utils.saveJSONToFile(json, "SPECIAL_CONTACTS", "json", AppController.sharedInstance().memberIdentifier(), null, false);
    		}
    	}
    }
    
    /**
     * Checks only the in-memory array and does not read the file, so it returns false until
     * getContactsJSON or setSpecialContacts has filled it.
     */
    public boolean hasSpecialContacts() {
    	if(specialContactsJSON != null && specialContactsJSON.length() > 0) {
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Same precedence as getContactsJSON, applied to the ContactBlurb key: the member's special
     * blurb first, then the Version file, then the assets copy.
     */
    public String getContactUsBlurb() {
    	if(specialContactsBlurb == null) {
            JSONObject json = Utils.getJSONFromFile("SPECIAL_CONTACTS", "json", AppController.sharedInstance().memberIdentifier(), null, false);
            if(json != null) {
            	specialContactsBlurb = Utils.getStringFromJSON(json, "ContactBlurb", null);
            }
    	}
    	
    	if(specialContactsBlurb != null) {
    		return specialContactsBlurb;
    	}
    	
        // The assets copy is only consulted when the Version file yields no blurb; whatever is
        // found is cached in contactsBlurb.
        if(contactsBlurb == null) {
            JSONObject json = Utils.getJSONFromFile("Version", "json", "", null, false);
            if(json != null) {
            	contactsBlurb = Utils.getStringFromJSON(json, "ContactBlurb", null);
            }
            
            if(contactsBlurb == null) {
                json = Utils.getJSONFromAssetsFile("Version", "json", null, null);
                if(json != null) {
                	contactsBlurb = Utils.getStringFromJSON(json, "ContactBlurb", null);
                }
            }
        }
        
        return contactsBlurb;
    }
    
    /**
     * Mirrors getContactUsBlurb for the ContactBlurbImage key, with its own caches, so the image
     * and the blurb can come from different sources.
     */
    public String getContactUsBlurbImage() {
    	if(specialContactsBlurbImage == null) {
            JSONObject json = Utils.getJSONFromFile("SPECIAL_CONTACTS", "json", AppController.sharedInstance().memberIdentifier(), null, false);
            if(json != null) {
            	specialContactsBlurbImage = Utils.getStringFromJSON(json, "ContactBlurbImage", null);
            }
    	}
    	
    	if(specialContactsBlurbImage != null) {
    		return specialContactsBlurbImage;
    	}
    	
        if(contactsBlurbImage == null) {
            JSONObject json = Utils.getJSONFromFile("Version", "json", "", null, false);
            if(json != null) {
            	contactsBlurbImage = Utils.getStringFromJSON(json, "ContactBlurbImage", null);
            }
            
            if(contactsBlurbImage == null) {
                json = Utils.getJSONFromAssetsFile("Version", "json", null, null);
                if(json != null) {
                	contactsBlurbImage = Utils.getStringFromJSON(json, "ContactBlurbImage", null);
                }
            }
        }
        
        return contactsBlurbImage;
    }
    
    public String getC2dmEmail() {
		return c2dmEmail;
	}

	public String getDateFormatDisplayShort() {
		// For brand() 11 together with subBrand() 1 a fixed pattern replaces the loaded one; every
		// other combination uses the resource or JSON value. The same test appears in the other
		// date and currency getters below.
		if(VersionConstants.sharedinstance().brand() == 11 && AppController.sharedInstance().subBrand() == 1) {
			return "dd/MM/yyyy";
		}
		
		return dateFormatDisplayShort;
	}

	public String getDateFormatDisplayLong() {
		if(VersionConstants.sharedinstance().brand() == 11 && AppController.sharedInstance().subBrand() == 1) {
			return "EEEE dd/MM/yyyy";
		}
		
		return dateFormatDisplayLong;
	}

	public String getDateFormatDisplayShortWithTime() {
		if(VersionConstants.sharedinstance().brand() == 11 && AppController.sharedInstance().subBrand() == 1) {
			return "dd/MM/yyyy h:mm a";
		}
		
		return dateFormatDisplayShortWithTime;
	}

	public String getDateFormatForSendingDatesToServer() {
		return dateFormatForSendingDatesToServer;
	}

	public String getDateFormatForFlightList() {
		return dateFormatForFlightList;
	}

	public int getUpdateDetailsStyle() {
		return updateDetailsStyle;
	}

	public boolean isShowsWhereAmI() {
		return showsWhereAmI;
	}

	public boolean isShowsFCO() {
		return showsFCO;
	}

	public boolean isShowsAppInAppBranding() {
		return showsAppInAppBranding;
	}

	public boolean isShowsTripsBookedForOthers() {
		return showsTripsBookedForOthers;
	}

	public boolean isShowsSignUpIntroPage() {
		return showsSignUpIntroPage;
	}

	public String getDefaultToCurrency() {
		// The fixed currency codes for this brand combination ignore both the resource and the
		// JSON defaults.
		if(VersionConstants.sharedinstance().brand() == 11 && AppController.sharedInstance().subBrand() == 1) {
			return "USD";
		}
		
		return defaultToCurrency;
	}

	public String getDefaultFromCurrency() {
		if(VersionConstants.sharedinstance().brand() == 11 && AppController.sharedInstance().subBrand() == 1) {
			return "CAD";
		}
		
		return defaultFromCurrency;
	}

	public String getGooglePlayLink() {
		return googlePlayLink;
	}

	public int getMinCharsInPassword() {
		return minCharsInPassword;
	}

	public boolean isPasswordRequiresUpperCaseLetter() {
		return pwdNeedsUC;
	}

	public boolean isPasswordRequiresNumber() {
		return pwdNeedsNum;
	}

	public String getGoogleBrowserKey() {
		return googleBrowserKey;
	}
	
	public String getGoogleAndroidKey() {
		return googleAndroidKey;
	}

	public boolean isUseStaticCheckinImage() {
		return useStaticCheckinImage;
	}

	/**
	 * A value above the max means "not set by the app", so the user preference is read instead.
	 * Example: the default 721 is above 720, so the preference is read; if it is below 10, say 0,
	 * the field becomes 721 again and the next call repeats the lookup.
	 */
	public int getForceSignInOnMinimizeAfter() {
		if(forceSignInOnMinimizeAfter > forceSignInOnMinimizeMaxValue) {
			forceSignInOnMinimizeAfter = Utils.getIntPreference("USER_SETTING_FSIOM", null);
			// Values under 10 are treated as unset rather than returned, so callers only see 10 or
			// more, or a value above the max.
			if(forceSignInOnMinimizeAfter < 10) {
				forceSignInOnMinimizeAfter = forceSignInOnMinimizeMaxValue + 1;
			}
		}
		
		return forceSignInOnMinimizeAfter;
	}

	/**
	 * Writes the preference and the field together; a value above forceSignInOnMinimizeMaxValue
	 * makes the next get read the preference back.
	 */
	public void setForceSignInOnMinimizeAfter(int value) {
		Utils.setIntPreference("USER_SETTING_FSIOM", null, value);
		forceSignInOnMinimizeAfter = value;
	}

	public int getShowTripGaps() {
		return showTripGaps;
	}

	/**
	 * Compares the lower-cased device manufacturer against a fixed substring; a match returns
	 * false, any other manufacturer returns true.
	 */
	public static boolean canUseGooglemaps() {
		return Build.MANUFACTURER.toLowerCase().indexOf("amazon") > -1 ? false : true;
	}

	public boolean isShowAltFlights() {
		return showAltFlights;
	}

	public boolean isHasIconsOnFourSquares() {
		return hasIconsOnFourSquares;
	}

}
