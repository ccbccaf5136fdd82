/*
 * Static helpers shared across the app's screens: debug-gated logging, JSON download and caching,
 * private and external file storage with optional AES encryption, preference access, image and
 * text resources fetched from local files, the server or bundled assets, dialogs and toasts,
 * string, date and phone checks, and builders that turn trip, invoice, airport and advisory JSON
 * into themed HTML pages. The resource loaders try tiers in a fixed order: memory or private files
 * first, then a URL made from the server domain plus brand and sub-brand folders, then packaged
 * assets or drawables. Whatever they download is written back to private storage, so the next call
 * finds it locally. Encrypted files and secure preferences go through encrypt and decrypt with one
 * shared key, so anything written by one must be read back by the other. Offline mode, brand
 * numbers and theme colours are read from singletons on each call; the class itself holds only
 * constants.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Short fixed action identifiers for adding, showing and deleting an itinerary item; any code
	 * that matches on these exact strings depends on their values staying the same.
	 */
	public static final String ACTION_ITINERARY_ITEM_ADD = "aiiadd";
	public static final String ACTION_ITINERARY_ITEM_DETAIL = "aiidet";
	public static final String ACTION_ITINERARY_ITEM_DELETE = "aiidel";
	/**
	 * Log tag for most messages here; several file helpers log under "JSONGetter" instead, and
	 * replaceHTMLEntities uses the literal string "TAG".
	 */
	private static final String TAG = "Utils";

	/**
	 * Transformation name passed to Cipher.getInstance with no mode or padding, so the provider's
	 * defaults for AES apply; encrypt and decrypt can only read each other's output under the same
	 * defaults.
	 */
	private static final String ALGORITHM = "AES";
	/**
	 * Sixteen bytes, so the SecretKeySpec built from them is an AES-128 key. Every encrypted file
	 * and secure preference depends on these exact bytes: changing them makes existing saved data
	 * fail to decrypt, which the readers below report as null.
	 */
	private static final byte[] keyValue = new byte[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '!' };

	/**
	 * Each logging wrapper forwards to android.util.Log only when Constants.debugMode is set, so
	 * with it off nothing is written at any level, errors included.
	 */
	public static void debug(String sTAG, String sMessage) {
		if (Constants.debugMode) {
			Log.d(sTAG, sMessage);
		}
	}
	
	public static void info(String sTAG, String sMessage) {
		if (Constants.debugMode) {
			Log.i(sTAG, sMessage);
		}
	}
	
	public static void warn(String sTAG, String sMessage) {
		if (Constants.debugMode) {
			Log.w(sTAG, sMessage);
		}
	}
	
	public static void error(String sTAG, String sMessage) {
		if (Constants.debugMode) {
			Log.e(sTAG, sMessage);
		}
	}
	
	/**
	 * A null throwable falls back to the two-argument Log.e, so the JSON getters further down can
	 * pass null when they have only a message.
	 */
	public static void error(String sTAG, String sMessage, Throwable throwable) {
		if (Constants.debugMode) {
			if (throwable != null) {
				Log.e(sTAG, sMessage, throwable);
			} else {
				Log.e(sTAG, sMessage);
			}
		}
	}
	
	/**
	 * Reads the stream line by line with the platform default charset and re-adds a newline after
	 * every line, so "a\nb" comes back as "a\nb\n" and CRLF endings become LF. The stream is
	 * closed here in finally, so callers must not reuse it; a read error is logged and whatever
	 * was read so far is returned.
	 */
	private static String convertStreamToString(InputStream inputStream) {
		BufferedReader bReader = new BufferedReader(new InputStreamReader(	inputStream));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		try {
			while ((line = bReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
		} catch (IOException e) {
			error(TAG, "", e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				error(TAG, "", e);
			}
		}	
		return stringBuilder.toString();
	}

	/**
	 * Downloads a URL and parses the whole body as one JSON object. A malformed URL, any I/O
	 * failure or a body that is not an object yields null after logging. The connection is wrapped
	 * by Firebase Performance instrumentation before it is opened for reading.
	 */
	public static JSONObject getJSONFromUrl(String aUrl) {
		JSONObject jObject = null;
		URL url = null;
		try {
			url = new URL(aUrl);
		} catch (MalformedURLException e) {
			error(TAG, "", e);
			error(TAG, e.getLocalizedMessage());
		}
		if (url != null) {
			URLConnection urlConnection;
			try {
				urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				// Relaxes StrictMode for the calling thread so this blocking network read is not
				// flagged even on the main thread; the permissive policy stays in force on that
				// thread after this method returns.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				String tempResult = convertStreamToString(in);
				info("JSONGetter", tempResult);
				// A body that is a JSON array rather than an object throws JSONException here,
				// which the catch below turns into null.
				jObject = new JSONObject(tempResult);
				info("JSONGetter", "<jsonobject>\n"+jObject.toString()+"\n</jsonobject>");
				in.close();
			}  catch (IOException e1) {
				error(TAG, "", e1);
				error(TAG, "Trouble gettingJSONFromUrl IOException",e1);
				return null;
			} catch (JSONException e) {
				error(TAG, "Trouble gettingJSONFromUrl JSONException",e);
				return null;
			} catch (Exception e) {
				error(TAG, "Trouble gettingJSONFromUrl " ,e);
				return null;
			}
		}
		return jObject;
	}
	
	/**
	 * Writes a JSON object to app-private storage and, for the trip, agency and airport payloads,
	 * first records an index entry in the shared offline dictionary. The file name is the trip
	 * name with non-alphanumerics removed, an underscore, the name and the extension: tripName
	 * "Rome Trip", name "tripData" and fileType "json" give RomeTrip_tripData.json. Returns true
	 * only when the bytes were written and the stream closed.
	 */
	public static boolean saveJSONToFile(JSONObject json, String name, String fileType, String tripName, Activity act, boolean encrypted) {
		StringBuffer stringBuffer = new StringBuffer();
		boolean isValueSaved = false;
		if (tripName != null && tripName.length() > 0) {
			stringBuffer.append(removeNonAlphaNumeric(tripName));
			stringBuffer.append("_");
		}
		stringBuffer.append(name);
		OfflineDictionary dict;
		long tripId;
		try {
			// Removes "uuid" from the caller's own object, not from a copy, so the caller sees the
			// key gone after this call.
			json.remove("uuid");
		} catch (Exception ee){}
		// The trip index is keyed by abstract.id; a missing abstract or an id of -1 skips indexing
		// but not the file write, and with act null nothing is indexed at all.
		if (name.equals("tripData")) {
			if (act != null) {
				JSONObject jsonAbstracts = Utils.getObjectFromJSON(json, "abstract");
				if (jsonAbstracts != null) {
					tripId = Utils.getLongFromJSON(jsonAbstracts, "id", -1);
					if (tripId > -1) {
						dict = AppController.sharedInstance().sharedOfflineDictionary(act);
						HashMap<String, String> tripInfo = dict.getEmptyTripDictionary();
						tripInfo.put("tId", ""+tripId);
						tripInfo.put("name", getStringFromJSON(jsonAbstracts, "userTripName", ""));
						tripInfo.put("comment", getStringFromJSON(jsonAbstracts, "tripName", ""));
						tripInfo.put("displayDate", getStringFromJSON(jsonAbstracts, "dateUni", ""));
						tripInfo.put("image", getStringFromJSON(jsonAbstracts, "image", ""));
						// fileName holds the base name without extension, the same base that the
						// read helpers rebuild from tripName and name.
						tripInfo.put("fileName", stringBuffer.toString());
						dict.setTripMap(""+tripId, tripInfo);
						AppController.sharedInstance().setOfflineDict(dict);
						isValueSaved = true;
					}
				}
			}
		}
		if (name.equals("agencyData")) {
			if (act != null) {
				String agencyCode = getStringFromJSON(json, "travelAgentCode", null);
				if (agencyCode != null) {
					dict = AppController.sharedInstance().sharedOfflineDictionary(act);
					HashMap<String, String> agencyInfo = dict.getEmptyAgencyDictionary();
					agencyInfo.put("code", agencyCode);
					agencyInfo.put("name", getStringFromJSON(json, "name", ""));
					String img = getStringFromJSON(json, "image", "");
					// Cuts at the last ".png" and drops everything after it, so "logo.png" becomes
					// "logo" and "a.png.bak" becomes "a".
					if (img.indexOf(".png") > -1) {
						img = img.substring(0, img.lastIndexOf(".png"));
					}
					agencyInfo.put("image", img);
					agencyInfo.put("fileName", stringBuffer.toString());
					dict.setAgencyMap(agencyCode, agencyInfo);
					AppController.sharedInstance().setOfflineDict(dict);
					isValueSaved = true;
				}
			}
		}
		if (name.equals("airportData")) {
			if (act != null) {
				String tId = getStringFromJSON(json, "tId", null);
				if (tId != null) {
					dict = AppController.sharedInstance().sharedOfflineDictionary(act);
					HashMap<String, String> airportInfo = dict.getEmptyAirportDictionary();
					airportInfo.put("tId", tId);
					String direction = getStringFromJSON(json, "direct", "");
					airportInfo.put("direction", direction);
					JSONObject jsonTerminal = getObjectFromJSON(json, "terminalGuide");
					if (jsonTerminal != null) {
						airportInfo.put("name", getStringFromJSON(jsonTerminal, "name", ""));
					}
					airportInfo.put("fileName", stringBuffer.toString());
					// Airport entries pass both the trip id and the direction to setAirportMap as
					// the key parts.
					dict.setAirportMap(tId, direction, airportInfo);
					AppController.sharedInstance().setOfflineDict(dict);
					isValueSaved = true;
				}
			}
		}
		// The dictionary is persisted once, after whichever branch updated it and before the data
		// file is written, so a later write failure leaves the index entry in place.
		if (isValueSaved) {
			AppController.sharedInstance().saveOfflineDictionary(act);
		}

		try {
			FileOutputStream fos = null;
			// Falls back to the application context when no Activity is given; with neither, fos
			// stays null and the method returns false.
			if (act != null) {
				fos = act.openFileOutput(stringBuffer.toString()+"."+fileType, Context.MODE_PRIVATE);
			} else if (AppController.getContext() != null) {
				fos = AppController.getContext().openFileOutput(stringBuffer.toString()+"."+fileType, Context.MODE_PRIVATE);
			}
			if (fos != null) {
				if (encrypted) {
					// Encrypted output is the Base64 text from encrypt, turned to bytes with the
					// platform default charset; getJSONFromFile with encrypted true reverses it.
					fos.write(encrypt(json.toString()).getBytes());
				} else {
					fos.write(json.toString().getBytes());
				}
				fos.close();
				info(TAG, "Saved data to "+stringBuffer);
				return true;
			}
		} catch (FileNotFoundException e) {
			error("JSONGetter", "saveJSONToFile failed", e);
		} catch (IOException e) {
			error("JSONGetter", "saveJSONToFile failed", e);
		} catch (Exception ee) {
			error("JSONGetter", "saveJSONToFile failed probably due to encryption problems", ee);
		}
		return false;
	}
	
	/**
	 * Saves an always-encrypted copy of the JSON under a directory named by the storeDirName
	 * string at the root of external storage, replacing any file of the same name built as in
	 * saveJSONToFile. Returns false when the directory is not both readable and writable or when
	 * any step throws.
	 */
	public static boolean saveJSONToExternalFile (JSONObject json, String name, String fileType, String tripName, Context context) {
		boolean isFileSaved = false;
		try {
		    File root = new File(Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.storeDirName));
		    if (!root.exists()) {
		    	// mkdir creates one level only and its result is not checked; the canRead and
		    	// canWrite test that follows decides whether to go on.
		    	root.mkdir();
		    }
		    if(root.canRead() && root.canWrite()){
				StringBuffer stringBuffer = new StringBuffer();
				if (tripName != null && tripName.length() > 0) {
					stringBuffer.append(removeNonAlphaNumeric(tripName));
					stringBuffer.append("_");
				}
				stringBuffer.append(name);
				try {
					json.remove("uuid");
				} catch (Exception ee){}
		        File gpxfile = new File(root, stringBuffer.toString()+"."+fileType);
		        if (gpxfile.exists()) {
		        	gpxfile.delete();
		        }
		        FileOutputStream fos = new FileOutputStream(gpxfile.getPath());
				fos.write(encrypt(json.toString()).getBytes());
				fos.close();
				isFileSaved = true;
		    }
		} catch (Exception e) {
			error(TAG,"Message: " + e.getMessage() + " Class: " + e.getClass(), e);
		}
		return isFileSaved;
	}


	/**
	 * Reads back a file written by saveJSONToExternalFile using the same directory and name rules,
	 * decrypting and then parsing it. Returns null when the directory or file is missing or
	 * unreadable, or when reading, decryption or parsing fails.
	 */
	public static JSONObject getJSONFromExternalFile(String name, String fileType, String tripName, Context context) {
		JSONObject json = null;
		// Set only after a successful parse, and gates the return value below.
		boolean isButtonVisible = false;
		try {
		    File root = new File(Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.storeDirName));
		    if (root.exists() && root.canRead()) {
				StringBuffer stringBuffer = new StringBuffer();
				if (tripName != null && tripName.length() > 0) {
					stringBuffer.append(removeNonAlphaNumeric(tripName));
					stringBuffer.append("_");
				}
				stringBuffer.append(name);
		        File gpxfile = new File(root, stringBuffer.toString()+"."+fileType);
		        if (gpxfile.exists() && gpxfile.canRead()) {
		        	FileInputStream fis = new FileInputStream(gpxfile.getPath());
		        	InputStreamReader isr = new InputStreamReader(fis);
		        	int c;
		        	StringBuffer fileString = new StringBuffer();
		        	// Reads one char at a time through the default charset decoder; Base64 text is
		        	// plain ASCII, so files this class wrote come back exactly.
		        	while ((c = isr.read()) != -1) {
		        		fileString.append((char)c);
		        	}
					fis.close();
					String decryptedString = Utils.decrypt(fileString.toString());
	        		json = new JSONObject(decryptedString);
		        	isButtonVisible = true;
		        }
		    }
		} catch (Exception e) {
			error(TAG,"Message: " + e.getMessage() + " Class: " + e.getClass(), e);
		}
		if (isButtonVisible) {
			return json;
		}
		return null;
	}
	
	/**
	 * Deletes a file from the external store directory. No extension is appended here, unlike the
	 * save and load helpers, so name must already include it: tripName "Rome Trip" with name
	 * "tripData.json" targets RomeTrip_tripData.json. Returns true only when the file existed, was
	 * readable and writable, and delete was called.
	 */
	public static boolean deleteExternalFile(String name, String tripName, Context context) {
		boolean isButtonVisible = false;
		try {
		    File root = new File(Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.storeDirName));
		    if (root.exists() && root.canRead()) {
				StringBuffer stringBuffer = new StringBuffer();
				if (tripName != null && tripName.length() > 0) {
					stringBuffer.append(removeNonAlphaNumeric(tripName));
					stringBuffer.append("_");
				}
				stringBuffer.append(name);
		        File gpxfile = new File(root, stringBuffer.toString());
		        if (gpxfile.exists() && gpxfile.canRead() && gpxfile.canWrite()) {
		        	gpxfile.delete();
		        	return true;
		        }
		    }
		} catch (Exception e) {
			error(TAG,"Message: " + e.getMessage() + " Class: " + e.getClass(), e);
		}
		return isButtonVisible;
	}
	
	/**
	 * Appends one HTML fragment holding the message and a short-format timestamp to the per-user
	 * alerts file; MODE_APPEND means retrieveMessages returns every saved fragment, oldest first,
	 * as one string.
	 */
	public static void saveMessage(String message, Activity act, String emailForActivity) {
		// Create html page  
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<div class=\"section\">");
		stringBuffer.append(message);
		stringBuffer.append("<div class=\"footnote\">");
		Date date = new Date();  
	    // The pattern comes from VersionSettings; an invalid pattern makes the SimpleDateFormat
	    // constructor throw IllegalArgumentException here, outside the try below, which guards
	    // only format.
	    SimpleDateFormat sdf=new SimpleDateFormat(VersionSettings.sharedInstance(act.getApplicationContext()).getDateFormatDisplayShort());
	    try {
	    	stringBuffer.append(sdf.format(date));
	    } catch (Exception e) {};
		stringBuffer.append("</div></div>");
		try {
			// The prefix comes from cleanEmailToCreateId, so a null email appends to a file named
			// just "_alerts.txt".
			FileOutputStream fos = act.openFileOutput(cleanEmailToCreateId(emailForActivity)+"_alerts.txt", Context.MODE_PRIVATE|Context.MODE_APPEND);
			fos.write(stringBuffer.toString().getBytes());
			fos.close();
			info(TAG, "Saved data to alerts.txt");
	    } catch (FileNotFoundException e) {
			error("JSONGetter", "saveJSONToFile failed", e);
	    } catch (IOException e) {
			error("JSONGetter", "saveJSONToFile failed", e);
	    }
	}
	
	private static String cleanEmailToCreateId(String userEmail) {
		if (userEmail == null) {
			return "";
		}
		String retVal;
		retVal = userEmail.replace('.', '_');
		retVal = retVal.replace('@', '_');
		return retVal;
	}
	
	/**
	 * Returns the whole per-user alerts file as text, or "" when it is missing or unreadable. The
	 * email is mangled inline the same way cleanEmailToCreateId does it, but a null email throws
	 * NullPointerException here instead of mapping to "", because only IOException is caught.
	 */
	public static String retrieveMessages (Activity act, String aEmail) {
		FileInputStream fis = null;
		try {
			aEmail = aEmail.replace('.', '_');
			aEmail = aEmail.replace('@', '_');
			fis = act.openFileInput(aEmail+"_alerts.txt");
        	InputStreamReader isr = new InputStreamReader(fis);
        	int c;
        	StringBuffer messageString = new StringBuffer();
        	// Char-by-char read with the default charset, matching the default-charset getBytes
        	// used by saveMessage.
        	while ((c = isr.read()) != -1) {
        		messageString.append((char)c);
        	}
        	return messageString.toString();
		} catch (IOException ee) {
		}
		return "";
	}

	/**
	 * Downloads one resource file into app-private storage and returns returnCode on success,
	 * letting the caller tell which update finished; -1 means nothing was stored. Images are
	 * decoded and re-saved as PNG under the name plus density suffix; any other type is saved as
	 * text under its own name and extension.
	 */
	public static int updateFileFromRemote(String fileName, String fileType, boolean isBrandedContent, int returnCode, Activity act) {
		// plist requests are refused before any network work and report -1 at once.
		if (fileType.equals("plist")) {
			return -1;
		}
		if (!AppController.sharedInstance().offlineMode()) {
			URL url = null;
			FileOutputStream fos = null;
			try {
				// The image test ignores case, but the saved name keeps fileType as given, so
				// "PNG" and "png" produce different local files.
				if (fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("gif")) {
					// so pick up that image
					String suffix = Utils.getIdiomForImages();
					String serverURL = VersionConstants.sharedinstance().serverWebDomain();
					String urlPath = serverURL+"/stream-service-member/app/resources/";
					if (isBrandedContent) {
						urlPath = urlPath + VersionConstants.sharedinstance().brand()+"/";
						urlPath = urlPath + VersionConstants.sharedinstance().subBrand()+"/";
					} else {
						urlPath = urlPath +"shared/";
					}
					// quadrats are held in their own folder
					if (fileName.indexOf("quadrat") > -1) {
						urlPath = urlPath +"quadrats/";
					}
					InputStream in= null;
					BufferedInputStream buffer=null;
					Bitmap bm = null;
					try {
						url = new URL(urlPath+fileName+suffix+"."+fileType);
						URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
						connection.connect();
						in = connection.getInputStream();
						buffer=new BufferedInputStream(in);
						// decodeStream returns null for a body that is not an image, which leaves
						// bm null and falls through to the -1 result.
						bm = BitmapFactory.decodeStream(buffer);
						buffer.close();
						in.close();
					} catch (IOException e) {
						error(TAG, "UpdateRemoteImage bm",e);
					}
					if (bm != null) {
						try {
							// Quality 10 has no effect on the file because storeImage writes PNG,
							// a lossless format whose encoder ignores quality.
							Utils.storeImage(act, bm, 10, fileName+suffix+"."+fileType);
						} catch (Exception ee) {
							error(TAG, ee.toString());
						}
						return returnCode;
					}
				} else {
					String serverURL = VersionConstants.sharedinstance().serverWebDomain();
					String urlPath = serverURL+"/stream-service-member/app/resources/";
					if (isBrandedContent) {
						urlPath = urlPath + VersionConstants.sharedinstance().brand()+"/";
						urlPath = urlPath + VersionConstants.sharedinstance().subBrand()+"/";
					} else {
						urlPath = urlPath +"shared/";
					}
					// quadrats are held in their own folder
					if (fileName.indexOf("quadrat") > -1) {
						urlPath = urlPath +"quadrats/";
					}
					try {
						url = new URL(urlPath+fileName+"."+fileType);
					} catch (MalformedURLException e) {
						error(TAG, "UpdateFileFromRemote problem with url", e);
					}
		    		if (url != null) {
						URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
						// Same thread-policy relaxation as getJSONFromUrl, needed because the read
						// below is synchronous.
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
						InputStream in = new BufferedInputStream(connection.getInputStream());
						String tempResult = convertStreamToString(in);
						try {
							// The text went through convertStreamToString, so the saved copy uses
							// LF endings and ends with a newline.
							fos = act.openFileOutput(fileName+"."+fileType, Context.MODE_PRIVATE);
							fos.write(tempResult.getBytes());
						} catch (Exception ee) {
							error(TAG, "problem saving remote non image file in UpdateFileFromRemote");
						} finally {
							if (fos != null) {
								fos.close();
							}
						}
						// Returned even when the local save failed, since that failure is only
						// logged above.
						return returnCode;
					}
		    	}
			}catch (IOException e1) {
				error(TAG, "Error updating file from remote", e1);
			}
		}
		// Reached only when nothing was stored (offline, failed image download, bad URL or I/O
		// error), and only then is VersionSettings asked to reload from its JSON file.
		if (fileName.equals("Version") && act != null) {
			VersionSettings.sharedInstance(act.getApplicationContext()).loadFromJSONFile();
		}
		return -1;
	}
	
	/**
	 * Builds a Places photo request on the host from the googleMapsApiHost string and fetches it
	 * through getRemoteImage with the same timeout. The size limits, the reference and the browser
	 * key are appended as given; in offline mode no request is made and null is returned.
	 */
	public static Bitmap getRemoteGooglePlaceImage(String googleReference, int maxWidth, int maxHeight, long timeout) {
		if (!AppController.sharedInstance().offlineMode()) {
			String urlPath =
				AppController.getContext().getString(R.string.googleMapsApiHost) + "/maps/api/place/photo?" +
				"maxwidth=" + maxWidth +
				"&maxheight=" + maxHeight +
				"&photoreference=" + googleReference +
				"&key=" + VersionSettings.sharedInstance(AppController.getContext()).getGoogleBrowserKey();

			return getRemoteImage(urlPath, timeout);
		}
		return null;
	}

	/**
	 * Starts a GetRemoteImageTask and blocks the calling thread, polling every 100 ms until the
	 * task reports completion or the accumulated sleep exceeds timeout. With timeout 1000 the
	 * checks run after 0, 100 and on to 1000 ms of sleep and give up at 1100, so the real wait can
	 * pass timeout by one step plus task time. Interruption or any other exception returns null.
	 */
	public static Bitmap getRemoteImage(String urlString, long timeout) {
		try {
			GetRemoteImageTask getRemoteImageTask = new GetRemoteImageTask(urlString);
			getRemoteImageTask.execute((byte[][])null);
			long timeWaited = 0l;
			while (!getRemoteImageTask.isComplete()){
				if (timeWaited > timeout) {
					return null;
				} else {
					Thread.sleep(100);
					timeWaited = timeWaited+100;
				}
			}
			return getRemoteImageTask.getBm();
		} catch (Exception ee) {
			return null;
		}
	}

	/**
	 * Shorthand that treats fileName as relative to the resources folder and allows the network
	 * tiers.
	 */
	public static Bitmap getImageFromLocalOrRemote(Activity act, String fileName, String fileType, boolean isBrandedContent, boolean useIdiom, long timeout) {
		return getImageFromLocalOrRemote(act, fileName, fileType, isBrandedContent, useIdiom, timeout, false, false);
	}
	public static Bitmap getImageFromLocalOrRemote(Activity act, String fileName, String fileType, boolean isBrandedContent, boolean useIdiom, long timeout, boolean isFQFilename, boolean bQuiet) {
		FileInputStream	fis = null;
		Bitmap bm = null;
		boolean success = false;

		String fileTypeW = "."+fileType;

		// A trailing ".png" on fileName when fileType is "png" is stripped so the extension is not
		// doubled.
		if (fileName.endsWith(fileTypeW)) {
			fileName = fileName.substring(0, fileName.lastIndexOf(fileTypeW));
		}

		String idiomForImages;
		if (useIdiom) {
			idiomForImages = Utils.getIdiomForImages();
		} else {
			idiomForImages = "";
		}
		// Slashes become underscores because private file names cannot contain path separators;
		// the remote URL and the drawable lookup still use the unchanged fileName.
		String correctedFilePathName = fileName.replace('/', '_');
		// The cache key leaves out the density suffix but includes the three flags: fileName
		// "icons/a", type png, branded, no idiom and not fully qualified give
		// "icons_a.png_truefalsefalse".
		bm = AppController.sharedInstance().bitmapStore.get(correctedFilePathName+"."+fileType+"_"+isBrandedContent+useIdiom+isFQFilename);
		if (bm != null) {
			return bm;
		}
		
		try {
			Utils.debug(TAG, "Attempting to open image from file "+correctedFilePathName+idiomForImages+"."+fileType);
			// openFileInput throws FileNotFoundException when no stored copy exists, which is the
			// normal path into the network tiers in the catch block.
			fis = act.openFileInput(correctedFilePathName+idiomForImages+fileTypeW);
			BufferedInputStream buffer=new BufferedInputStream(fis);
			bm = BitmapFactory.decodeStream(buffer);
			success = true;
			AppController.sharedInstance().bitmapStore.put(correctedFilePathName+"."+fileType+"_"+isBrandedContent+useIdiom+isFQFilename, bm);
			Utils.debug(TAG, "returning image from saved file "+correctedFilePathName);
			return bm;
		} catch (Exception ee) {
			if (!bQuiet && !AppController.sharedInstance().offlineMode()) {
				try {
					// try and get it from the web
					String serverUrl = VersionConstants.sharedinstance().serverWebDomain();
					String urlPath = serverUrl+"/stream-service-member/app/resources/";
					// A fully qualified name is appended to the service root instead of the
					// resources folder; the slash is added only when fileName lacks one, so
					// "/img/x" and "img/x" give the same URL.
					if (isFQFilename) {
						if (fileName.startsWith("/")) {
							urlPath = VersionConstants.sharedinstance().serverWebDomain() + "/stream-service-member";
						} else {
							urlPath = VersionConstants.sharedinstance().serverWebDomain() + "/stream-service-member/";
						}
					} else {
						if (isBrandedContent) {
							urlPath = urlPath + VersionConstants.sharedinstance().brand() + "/";
							urlPath = urlPath + VersionConstants.sharedinstance().subBrand() + "/";
						} else {
							urlPath = urlPath + "shared/";
						}
						// quadrats are held in their own folder
						if (fileName.startsWith("quadrat") && fileType.equalsIgnoreCase("png")) {
							urlPath = urlPath + "quadrats/";
						}
					}
					Utils.debug(TAG, urlPath+fileName+idiomForImages+"."+fileType);
					bm = getRemoteImage(urlPath+fileName+idiomForImages+fileTypeW, timeout);
					if (bm != null) {
						try {
							Utils.storeImage(act, bm, 10, correctedFilePathName+idiomForImages+fileTypeW);
						} catch (Exception eee) {
							error(TAG, eee.toString());
						}
						Utils.debug(TAG, "returning image from remote "+urlPath+fileName+idiomForImages+"."+fileType);
						AppController.sharedInstance().bitmapStore.put(correctedFilePathName+"."+fileType+"_"+isBrandedContent+useIdiom+isFQFilename, bm);
						return bm;
					} else {
						// not available at the right size, a smaller version may still exist
						if (idiomForImages.equals("@3x")) {
							// see if double is available
							bm = getRemoteImage(urlPath+fileName+"@2x"+fileTypeW, timeout);
							// On a @3x screen a missing @3x image falls back to the @2x file,
							// which is then saved under the @3x local name so later calls read it
							// from disk without asking the server again.
							if (bm != null) {
								try {
									Utils.storeImage(act, bm, 10, correctedFilePathName+idiomForImages+fileTypeW);
								} catch (Exception eee) {
									error(TAG, eee.toString());
								}
								Utils.debug(TAG, "returning image from remote wrong size "+urlPath+fileName+idiomForImages+"."+fileType);
								AppController.sharedInstance().bitmapStore.put(correctedFilePathName+"."+fileType+"_"+isBrandedContent+useIdiom+isFQFilename, bm);
								return bm;
							}
						}
					}
				} catch (Exception eee) {
					error(TAG, eee.toString());
				}
			}
			if (!success) {
				Drawable drawable = null;
				try {
					// getIdentifier returns 0 for a name with no drawable, and getDrawable(0)
					// throws, which leaves drawable null and ends in the null result.
					drawable = act.getResources().getDrawable(act.getResources().getIdentifier(fileName, "drawable", act.getPackageName()));
				} catch (Exception e) {}

				if (drawable != null) {
				
					// The identifier is looked up again to decode the resource as a Bitmap; the
					// Drawable above serves only as an existence check.
					bm = BitmapFactory.decodeResource(act.getResources(), act.getResources().getIdentifier(fileName, "drawable", act.getPackageName()));			
					Utils.debug("Utils", "returning image from local package "+fileName);
					return bm;
				} else {
					Utils.debug("Utils", "still null");
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a resource file's text, preferring a translation. With the app's "language" string
	 * set to "de", name "terms" and type "html", it tries termsde.html in private storage, on the
	 * server (saving what it downloads), then in the bundled assets, and only then terms.html
	 * through the same three sources. English or an empty language leaves the suffix empty, so
	 * both passes ask for the same file. Returns null when every source fails or yields nothing.
	 */
	public static String getStringFromLocalOrRemoteFile(Activity act, String name, String fileType, boolean isBrandedContent, long timeout) {
		FileInputStream	fis = null;
		String output = null;
		// set once remote content was fetched; a failure after that skips the bundled assets
		boolean remoteFetched = false;
		String journeyLanguage = "";
		String stringForLanguage = AppStrings.getStringResourceByName("language", AppController.getContext());
		if (stringForLanguage != null && stringForLanguage.length() > 0) {
			if (stringForLanguage.equals("en")) {
				// do nothing
			} else {
				journeyLanguage = stringForLanguage;
			}
		}
		// try local translated file
		try {
			// A local hit is returned as-is; the server is not asked for newer content.
			fis = act.openFileInput(name+journeyLanguage+"."+fileType);	
			return convertStreamToString(fis);
		} catch (FileNotFoundException ff) {
		}
		
		if (!AppController.sharedInstance().offlineMode()) {
			URL url = null;
			FileOutputStream fos = null;
			try {
				String serverUrl = VersionConstants.sharedinstance().serverWebDomain();
				String urlPath = serverUrl+"/stream-service-member/app/resources/";
				if (isBrandedContent) {
					urlPath = urlPath + VersionConstants.sharedinstance().brand() + "/";
					urlPath = urlPath + VersionConstants.sharedinstance().subBrand() + "/";
				} else {
					urlPath = urlPath + "shared/";
				}
				// quadrats are held in their own folder
				if (name.indexOf("quadrat") > -1) {
					urlPath = urlPath + "quadrats/";
				}
	    		// Only the server tier is skipped offline; the asset tiers further down still run.
	    		try {
	    			url = new URL(urlPath+name+journeyLanguage+"."+fileType);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
					error(TAG, e1.getLocalizedMessage());
				}
	    		if (url != null) {
					URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
					InputStream in = new BufferedInputStream(connection.getInputStream());
					String tempResult = convertStreamToString(in);
					remoteFetched = true;
					try {
						fos = act.openFileOutput(name+journeyLanguage+"."+fileType, Context.MODE_PRIVATE);
						fos.write(tempResult.getBytes());
					} catch (IOException ee) {
						error(TAG, "problem saving remote text file");
					} finally {
						if (fos != null) {
							fos.close();
						}
					}
					return tempResult;
				}
	    	}catch (Exception e1) {
				error(TAG, e1.toString());
			}
		}
	    
		StringBuilder st = new StringBuilder();

			BufferedReader br = null;
				// An asset read failure is only logged, leaving st empty so the method goes on to
				// the untranslated name.
				if (!remoteFetched) {
					String line = null;
					try {
						br = new BufferedReader(new InputStreamReader(act.getAssets().open(name+journeyLanguage+"."+fileType)));

						while ((line = br.readLine()) != null) {
						    st.append(line);
						    st.append("\n");
						}
					} catch (IOException e) {
						error(TAG, "getStringFormLocalOrRemoteFile", e);
					} finally {
						if (br != null) {
							try {br.close();} catch (IOException ee) {}
						}
					}
				}
	
				if (st.length() > 0) {
					output = st.toString();
				}
	
				if (output != null) {
					return output;
				}
			
				// if we didn't get a result lets get language default
				// try local file
				try {
					fis = act.openFileInput(name+"."+fileType);
					return convertStreamToString(fis);
				}
				catch (FileNotFoundException ff) {}
				
				// The second server fetch saves under the untranslated name, so while no
				// translated copy exists every call repeats the translated server request before
				// reaching it.
				if (!AppController.sharedInstance().offlineMode()) {
					URL url = null;
					FileOutputStream fos = null;
					try {
						String serverUrl = VersionConstants.sharedinstance().serverWebDomain();
						String urlPath = serverUrl+"/stream-service-member/app/resources/";
						if (isBrandedContent) {
							urlPath = urlPath + VersionConstants.sharedinstance().brand() + "/";
							urlPath = urlPath + VersionConstants.sharedinstance().subBrand() + "/";
						} else {
							urlPath = urlPath + "shared/";
						}
						// quadrats are held in their own folder
						if (name.indexOf("quadrat") > -1) {
							urlPath = urlPath + "quadrats/";
						}
			    		try {
			    			url = new URL(urlPath+name+"."+fileType);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
							error(TAG, e1.getLocalizedMessage());
						}
			    		if (url != null) {
							URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(policy);
							InputStream in = new BufferedInputStream(connection.getInputStream());
							String tempResult = convertStreamToString(in);
							remoteFetched = true;
							try {
								fos = act.openFileOutput(name+"."+fileType, Context.MODE_PRIVATE);
								fos.write(tempResult.getBytes());
							} catch (IOException ee) {
								error(TAG, "problem saving remote text file");
							} finally {
								if (fos != null) {
									fos.close();
								}
							}
							return tempResult;
						}
			    	}catch (Exception e1) {
						error(TAG, e1.toString());
					}
				}

				st = new StringBuilder();
				if (!remoteFetched) {
					String line = null;
					try {
						br = new BufferedReader(new InputStreamReader(act.getAssets().open(name+"."+fileType)));
						while ((line = br.readLine()) != null) {
						    st.append(line);
						    st.append("\n");
						}
					} catch (IOException e) {
						error(TAG, "getStringFormLocalOrRemoteFile", e);
					} finally {
						if (br != null) {
							try {br.close();} catch (IOException ee) {}
						}
					}
				}
	
				if (st.length() > 0) {
					output = st.toString();
				}

		return output;
	}
	
	/**
	 * Compresses the bitmap as PNG into a private file with the given name, overwriting any
	 * existing file. Open and write errors are logged rather than thrown, and the method returns
	 * true in every case.
	 */
	public static boolean storeImage(Activity act, Bitmap imageData, int quality, String filename){
		BufferedOutputStream bos;  
		try {
			BitmapFactory.Options bmpFactoryOptions= new BitmapFactory.Options();
			bmpFactoryOptions.inSampleSize=5;
			FileOutputStream fos = act.openFileOutput(filename, Context.MODE_PRIVATE);
			bos= new BufferedOutputStream(fos);  
			imageData.compress(Bitmap.CompressFormat.PNG, quality, bos);
			bos.flush();
			bos.close();  
		} catch (FileNotFoundException e) {
			error(TAG, "",e);
		} catch (IOException e) {
			error(TAG, "",e);
		} 
		return true;
	}
	
	/**
	 * Reads a JSON object bundled in the app's assets, named tripName_name.fileType or
	 * name.fileType. Unlike the private-file helpers, the trip name is used as given, without
	 * removing non-alphanumerics. A missing or empty asset, or text that is not a JSON object,
	 * gives null.
	 */
	public static JSONObject getJSONFromAssetsFile (String name, String fileType, String tripName, Activity act) {
		StringBuilder fileString = new StringBuilder();
		
		if (tripName != null && tripName.length() > 0) {
			name = tripName+"_"+name;
		}

		BufferedReader br = null;
		String line = null;
		try {
			if (act != null) {
				br = new BufferedReader(new InputStreamReader(act.getAssets().open(name+"."+fileType)));
			} else if (AppController.getContext() != null) {
				br = new BufferedReader(new InputStreamReader(AppController.getContext().getAssets().open(name+"."+fileType)));
			}
			while ((line = br.readLine()) != null) {
				fileString.append(line);
				fileString.append("\n");
			}
		} catch (IOException e) {
			error(TAG, "getStringFromAssetsFile", e);
		} finally {
			if (br != null) {
				try {br.close();} catch (IOException e) {}
			}
		}
		if (fileString.length() > 0) {
			try {
				JSONObject jObj = new JSONObject(fileString.toString());
				return jObj;
			} catch (JSONException e) {
				error(TAG, "",e);
			}
		}

		return null;
	}
	
	/**
	 * Reads a file written by saveJSONToFile from private storage, rebuilding the same name, and
	 * decrypts it first when encrypted is true. The flag must match how the file was saved:
	 * reading an encrypted file as plain fails to parse and the reverse fails to decode, both
	 * giving null. A missing file is logged and also gives null.
	 */
	public static JSONObject getJSONFromFile (String name, String fileType, String tripName, Activity act, boolean encrypted) {
		JSONObject json = null;
		FileInputStream fis;
		
		StringBuffer stringBuffer = new StringBuffer();
        try {
			if (tripName != null && tripName.length() > 0) {
				stringBuffer.append(removeNonAlphaNumeric(tripName));
				stringBuffer.append("_");
			}
			stringBuffer.append(name);
            
			fis = null;
			
			try {
				if (act != null) {
					fis = act.openFileInput(stringBuffer.toString()+"."+fileType);
				} else if (AppController.getContext() != null) {
					fis = AppController.getContext().openFileInput(stringBuffer.toString()+"."+fileType);
				}
			}catch (Exception ee) {
				error(TAG, "No such file as "+stringBuffer.toString()+"."+fileType, ee);
			}
			
			if (fis != null) {
			    InputStreamReader isr = new InputStreamReader(fis);                    
			    int c;
			    StringBuffer fileString = new StringBuffer();				   
			 
			    while ( (c = isr.read() ) != -1){
			        fileString.append((char) c);
			    }
				String tempString = fileString.toString();
				if (encrypted) {
					String decryptedString = Utils.decrypt(tempString);
					json = new JSONObject(decryptedString);
				} else {
					json = new JSONObject(tempString);
				}
			}
        } catch (Exception e) {
			error("JSONGetter", "getFromFile failed", e);
		}

		return json;
	}

	/**
	 * Keeps only characters that Character.isLetterOrDigit accepts, non-Latin letters and digits
	 * included: "Rome Trip #3" becomes "RomeTrip3". Null input throws NullPointerException.
	 */
	public static String removeNonAlphaNumeric(String aString) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i=0; i < aString.length(); i++) {
			if (Character.isLetterOrDigit(aString.charAt(i))) {
				stringBuffer.append(aString.charAt(i));
			}
		}
		return stringBuffer.toString();
	}
	
	/**
	 * The preference helpers use the default SharedPreferences of the Activity's application
	 * context or, when aActivity is null, of AppController's context; with neither, reads return
	 * their missing value and writes do nothing.
	 */
	public static String getStringPreference(String aKey, Activity aActivity) {
		String value = null;
		try {
			if (aActivity != null) {
				value = PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).getString(aKey, null);
			} else if (AppController.getContext() != null) {
				value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getString(aKey, null);
			}
			return value;
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Reads a value stored by setSecureStringPreference and decrypts it; a value stored as plain
	 * text, or encrypted under another key, fails to decrypt and yields null after logging.
	 */
	public static String getSecureStringPreference(String aKey, Activity aActivity) {
		try {
			String encryptedValue = null;
			if (aActivity != null) {
				encryptedValue = PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).getString(aKey, null);
			} else if (AppController.getContext() != null) {
				encryptedValue = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getString(aKey, null);
			}
			if (encryptedValue != null) {
				return decrypt(encryptedValue);
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
		return null;
	}
	
	public static void setStringPreference(String aKey, Activity aActivity, String aValue) {
		try {
			if (aActivity != null) {
				// commit writes synchronously and returns only after the value is on disk,
				// blocking the calling thread meanwhile.
				PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).edit().putString(aKey, aValue).commit();
			} else if (AppController.getContext() != null){
				PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putString(aKey, aValue).commit();
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
	}
	
	public static void setSecureStringPreference(String aKey, Activity aActivity, String aValue) {
		try {
			SharedPreferences sharedPref = null;
			if (aActivity != null) {
				sharedPref = PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext());
			} else if (AppController.getContext() != null) {
				sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.getContext());
			}
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				// encrypt returns null and "" unchanged, so those two values are stored
				// unencrypted.
				editor.putString(aKey, encrypt(aValue));
				editor.commit();
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
	}
	
	/**
	 * Booleans are kept as the strings "true" and "false" by setBooleanPreference, not with
	 * putBoolean, so they must be read back here. A key saved with putBoolean makes getString
	 * throw ClassCastException, which is caught and turned into null; a missing key also gives
	 * null.
	 */
	public static Boolean getBooleanPreference(String aKey, Activity aActivity) {
		String value = null;
		Boolean booleanValue = null;
		try {
			if (aActivity != null) {
				value = PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).getString(aKey, null);
				if (value == null) {
					return null;
				} else {
					try {
			            // new Boolean(String) is true only for "true" in any letter case, so any
			            // other stored text reads as false rather than null.
			            booleanValue = new Boolean(value).booleanValue();
			        } catch (Exception ee) {
			            return null;
			        }
				return booleanValue;
				}
			} else if (AppController.getContext() != null) {
				value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getString(aKey, null);
				if (value == null) {
					return null;
				} else {
					try {
			            booleanValue = new Boolean(value).booleanValue();
			        } catch (Exception ee) {
			        	return null;
			        }
				return booleanValue;
				}
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
		return null;
	}
	
	public static void setBooleanPreference(String aKey, Activity aActivity, boolean aValue) {
		try {
			String valueToSave = "false";
			if (aValue) {
				valueToSave = "true";
			}
			if (aActivity != null) {
				PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).edit().putString(aKey, valueToSave).commit();
			} else if (AppController.getContext() != null) {
				PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putString(aKey, valueToSave).commit();
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
	}
	
	public static void setIntPreference(String aKey, Activity aActivity, int aValue) {
		try {
			if (aActivity != null) {
				PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).edit().putInt(aKey, aValue).commit();
			} else if (AppController.getContext() != null) {
				PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putInt(aKey, aValue).commit();
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
	}
	
	/**
	 * -1 doubles as the missing marker, so a stored -1 cannot be told apart from no value.
	 */
	public static int getIntPreference(String aKey, Activity aActivity) {
		int value = -1;
		try {
			if (aActivity != null) {
				value = PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).getInt(aKey, -1);			
			} else if (AppController.getContext() != null) {
				value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getInt(aKey, -1);
			}
			return value;
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
		return -1;
	}

	public static void setLongPreference(String aKey, Activity aActivity, long aValue) {
		try {
			if (aActivity != null) {
				PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).edit().putLong(aKey, aValue).commit();
			} else if (AppController.getContext() != null) {
				PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putLong(aKey, aValue).commit();
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
	}
	
	/**
	 * Same -1 convention as getIntPreference, for long values.
	 */
	public static long getLongPreference(String aKey, Activity aActivity) {
		long value = -1;
		try {
			if (aActivity != null) {
				value = PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).getLong(aKey, -1);			
			} else if (AppController.getContext() != null) {
				value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getLong(aKey, -1);
			}
			return value;
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
		return -1;
	}
	
	/**
	 * Dates are stored as epoch milliseconds by setDatePreference; -1 or below counts as missing,
	 * so an instant before the epoch also comes back as null.
	 */
	public static Date getDatePreference(String aKey, Activity aActivity) {
		long value = -1;
		Date retVal = null;
		try {
			if (aActivity != null) {
				value = PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).getLong(aKey, -1);			
			} else if (AppController.getContext() != null) {
				value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getLong(aKey, -1);
			}
			if (value > -1) {
				retVal = new Date();
				retVal.setTime(value);
				return retVal;
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Unlike the other helpers this one has no try block and no null check on AppController's
	 * context, so any failure propagates to the caller.
	 */
	public static void removePreference(String key, Activity aActivity) {
		if (aActivity == null) {
			PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().remove(key).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).edit().remove(key).commit();
		}
	}
	
	/**
	 * A null aValue throws on getTime; that is caught and logged, and the stored value stays as it
	 * was.
	 */
	public static void setDatePreference(String aKey, Activity aActivity, Date aValue) {
		try {
			if (aActivity != null) {
				PreferenceManager.getDefaultSharedPreferences(aActivity.getApplicationContext()).edit().putLong(aKey, aValue.getTime()).commit();
			} else if (AppController.getContext() != null) {
				PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putLong(aKey, aValue.getTime()).commit();
			}
		} catch (Exception e) { 
			error(TAG, e.toString());
		}
	}
	
	public static void displayMessage(Activity activity, String title, String message) {
		displayMessage(activity, title, message, null);
	}
	
	/**
	 * Shows a modal alert with an optional tinted title, the message and one OK button; a null
	 * listener makes the button just dismiss. Any failure, such as showing on an Activity whose
	 * window is gone, is logged instead of thrown.
	 */
	public static void displayMessage(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
                try {
                	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                	if (title != null && title.length() > 0) {
                		Spannable spannableTitle = new SpannableString(title);
                		// The span covers the whole title, from index 0 to its length, with the
                		// app tint colour.
                		spannableTitle.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.appTintColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                		builder.setTitle(spannableTitle);
                	}
                    builder.setMessage(message);
                	builder.setPositiveButton(activity.getString(R.string.button_OK), listener);
    	            AlertDialog dialog = builder.show();
    	            // try and change title bar color
    	            int titleDividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
    	            // The platform's titleDivider id is looked up by name at run time; where no
    	            // such view exists the lookup yields null and the recolouring is skipped.
    	            View titleDivider = dialog.findViewById(titleDividerId);
    	            if (titleDivider != null) {
    	            	titleDivider.setBackgroundColor(activity.getResources().getColor(R.color.appTintColor));
    	            }
                } catch (Exception e) {
                	error(TAG, e.toString());
                }
	}	
	
	/**
	 * Same dialog pattern as displayMessage with the fixed offline message and an OK button that
	 * only dismisses.
	 */
	public static void displayOfflineMessage(Activity activity) {
        try {
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		String titleString = activity.getString(R.string.alert_title_Offline_mode);
    		Spannable spannableTitle = new SpannableString(titleString);
    		spannableTitle.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.appTintColor)), 0, titleString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setMessage(activity.getString(R.string.alert_Not_available_offline));
        	builder.setPositiveButton(activity.getString(R.string.button_OK), null);
            AlertDialog dialog = builder.show();

            // try and change title bar color
            int titleDividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) {
            	titleDivider.setBackgroundColor(activity.getResources().getColor(R.color.appTintColor));
            }
        } catch (Exception e) {
        	error(TAG, e.toString());
        }
	}
	
	/**
	 * Packs map display values into a Bundle under fixed keys; the integer E6 and double
	 * coordinates are stored side by side exactly as given, with no conversion between them.
	 */
	public static Bundle prepareBundleForMap(String title, String snippet, String flag, int latitudeE6, int longitudeE6, double latitude, double longitude, int zoom) {
		Bundle bundle = new Bundle();
		bundle.putString("maptitle", title);
		bundle.putString("snippet", snippet);
		bundle.putString("flag", flag);
		bundle.putInt("latitudeE6",latitudeE6);
		bundle.putInt("longitudeE6",longitudeE6);
		bundle.putDouble("longitude", longitude);
		bundle.putDouble("latitude", latitude);
		bundle.putInt("zoom",zoom);
		return bundle;
	}	
	
	/**
	 * Fixed-text variant of the dialog for connection failures, titled with the localised Sorry
	 * string.
	 */
	public static void displayCantConnectMessage(Activity activity) {
        try {
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		String titleString = activity.getString(R.string.alert_title_Sorry);
    		Spannable spannableTitle = new SpannableString(titleString);
    		spannableTitle.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.appTintColor)), 0, titleString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setMessage(activity.getString(R.string.alert_Cant_connect));
    		builder.setPositiveButton(activity.getString(R.string.button_OK), null);
            AlertDialog dialog = builder.show();
            // try and change title bar color
            int titleDividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) {
            	titleDivider.setBackgroundColor(activity.getResources().getColor(R.color.appTintColor));
            }
        } catch (Exception e) {
        	error(TAG, e.toString());
        }
	}
	
	/**
	 * Shows the saved-data connection message as a long toast rather than a dialog; toast failures
	 * are logged.
	 */
	public static void displayCantConnectSavedDataMessage(Activity activity) {
	    try {
	    	Toast t = Toast.makeText(activity, activity.getString(R.string.alert_Cant_connect_saved_data), Toast.LENGTH_LONG);
	    	t.show();
	    } catch (Exception e) {
	    	error(TAG, e.toString());
	    }
	}
	
	/**
	 * Shown only with Constants.debugMode on, and without the try block the other toast helpers
	 * use.
	 */
	public static void displayDebugMessage(Activity activity, String message) {
		if (Constants.debugMode) {
	    	Toast t = Toast.makeText(activity, message, Toast.LENGTH_LONG);
	    	t.show();
		}
	}
		
	/**
	 * Error dialog with the localised Error title, the given message and an OK button; failures
	 * are logged.
	 */
	public static void displayErrorMessage(Activity activity, String message) {
	        try {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		String titleString = activity.getString(R.string.alert_title_Error);
	    		Spannable spannableTitle = new SpannableString(titleString);
	    		spannableTitle.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.appTintColor)), 0, titleString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	            builder.setTitle(activity.getString(R.string.alert_title_Error));
	            builder.setMessage(message);
	    		builder.setPositiveButton(activity.getString(R.string.button_OK), null);
	            AlertDialog dialog = builder.show();
	            // try and change title bar color
	            int titleDividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
	            View titleDivider = dialog.findViewById(titleDividerId);
	            if (titleDivider != null) {
	            	titleDivider.setBackgroundColor(activity.getResources().getColor(R.color.appTintColor));
	            }
	        } catch (Exception e) {
	        	error(TAG, e.toString());
	        }
	}

	/**
	 * Validation errors use a long toast, the same as displayQuickMessage.
	 */
	public static void displayValidationError(Activity activity, String message) {
	    try {
	    	Toast t = Toast.makeText(activity, message, Toast.LENGTH_LONG);
	    	t.show();
	    } catch (Exception e) {
	    	error(TAG, e.toString());
	    }
	}
	
	public static void displayQuickMessage(Activity activity, String message) {
	    try {
	    	Toast t = Toast.makeText(activity, message, Toast.LENGTH_LONG);
	    	t.show();
	    } catch (Exception e) {
	    	error(TAG, e.toString());
	    }
	}
	
	/**
	 * The only toast helper here that uses the short duration.
	 */
	public static void displayQuickerMessage(Activity activity, String message) {
	    try {
	    	Toast t = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
	    	t.show();
	    } catch (Exception e) {
	    	error(TAG, e.toString());
	    }
	}

	/**
	 * True when dateLastChecked is null or lies more than minutesAgo minutes in the past: with
	 * minutesAgo 15 the limit is 900000 ms, so a check 901000 ms ago gives true and one exactly
	 * 900000 ms ago gives false. The limit is computed in int, so minutesAgo must not exceed 35791
	 * or the product wraps around. A future date gives a negative difference and false.
	 */
	public static boolean updateIsMoreThanAgo(Date dateLastChecked, int minutesAgo){
		if (dateLastChecked == null) {
			return true;
		}
		long timeAgo = new Date().getTime();
		long wayBack = timeAgo - dateLastChecked.getTime();
		timeAgo = Math.round(wayBack);
		if (timeAgo > (minutesAgo * 60 * 1000)) {
			return true;
		}
		return false;
	}

	/**
	 * Each JSON getter returns defaultValue when the key is absent or its value cannot be
	 * converted, logging the latter. org.json coerces where it can, so a stored "42" read with
	 * getLongFromJSON gives 42. A null jsonNode throws NullPointerException.
	 */
	public static String getStringFromJSON(JSONObject jsonNode, String key, String defaultValue) {
		if (jsonNode.has(key)) {
			try {
				defaultValue = jsonNode.getString(key);
			} catch (JSONException e1) {
				error(TAG, "error extracting string from JSONObject "+key, null);
			}
		}
		return defaultValue;
	}

	public static long getLongFromJSON(JSONObject jsonNode, String key, long defaultValue) {
		if (jsonNode.has(key)) {
			try {
				defaultValue = jsonNode.getLong(key);
			} catch (JSONException e1) {
				error(TAG, "error extracting long from JSONObject "+key, null);
			}
		}
		return defaultValue;
	}

	public static int getIntFromJSON(JSONObject jsonNode, String key, int defaultValue) {
		if (jsonNode.has(key)) {
			try {
				defaultValue = jsonNode.getInt(key);
			} catch (JSONException e1) {
				error(TAG, "error extracting int from JSONObject "+key, null);
			}
		}
		return defaultValue;
	}

	public static double getDoubleFromJSON(JSONObject jsonNode, String key, double defaultValue) {
		if (jsonNode.has(key)) {
			try {
				defaultValue = jsonNode.getDouble(key);
			} catch (JSONException e1) {
				error(TAG, "error extracting double from JSONObject "+key, null);
			}
		}
		return defaultValue;
	}

	public static boolean getBoolFromJSON(JSONObject jsonNode, String key, boolean defaultValue) {
		if (jsonNode.has(key)) {
			try {
				defaultValue = jsonNode.getBoolean(key);
			} catch (JSONException e1) {
				error(TAG, "error extracting boolean from JSONObject "+key, null);
			}
		}
		return defaultValue;
	}

	/**
	 * The object and array getters return null instead of a default, both for a missing key and
	 * for a value of another type.
	 */
	public static JSONObject getObjectFromJSON(JSONObject jsonNode, String key) {
		JSONObject jsonObject = null;
		if (jsonNode.has(key)) {
			try {
				jsonObject = jsonNode.getJSONObject(key);
			} catch (JSONException e1) {
				error(TAG, "error extracting object from JSONObject "+key, null);
			}
		}
		return jsonObject;
	}

	public static JSONArray getArrayFromJSON(JSONObject jsonNode, String key) {
		JSONArray jsonArray = null;
		if (jsonNode.has(key)) {
			try {
				jsonArray = jsonNode.getJSONArray(key);
			} catch (JSONException e1) {
				error(TAG, "error extracting Array from JSONObject "+key, null);
			}
		}
		return jsonArray;
	}

	/**** Method for Setting the Height of the ListView dynamically
	 **** from the measured heights of its items ****/
	public static  ViewGroup.LayoutParams getLayoutParams(ListView listView, SimpleAdapter listAdapter, boolean includeHeaderInCount) {
		// Computes a height showing every row at once: the measured height of each row plus one
		// divider between neighbours. Three 48 px rows with a 1 px divider give 146; with
		// includeHeaderInCount the first row is measured again and added, giving 194. The list's
		// own LayoutParams object is changed and returned, and it takes effect once passed to
		// setLayoutParams or a new layout pass runs; any exception gives null.
		int totalHeight = 0;
        try {
	        for (int i = 0; i < listAdapter.getCount(); i++) {
	            View listItem = listAdapter.getView(i, null, listView);
	            // measure(0, 0) passes UNSPECIFIED specs on both axes, so each row reports its
	            // natural height with no width limit, and rows whose text would wrap at the list's
	            // real width can measure shorter than they lay out.
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }
	        if (includeHeaderInCount) {
	            View listItem = listAdapter.getView(0, null, listView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        // With no rows the divider term turns negative: zero rows and a 1 px divider give -1,
	        // the value of MATCH_PARENT.
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        return params;
		} catch (Exception e) {
			return null;
		}
	}

	/**** Method for Setting the Height of the ListView dynamically
	 **** from the measured heights of its items ****/
	public static  ViewGroup.LayoutParams getLayoutParams(ListView listView, SimpleAdapter listAdapter, int headerHeight) {
		// Variant that adds a fixed header height in pixels instead of re-measuring a row; pass -1
		// or less to add nothing.
		int totalHeight = 0;
        try {
	        for (int i = 0; i < listAdapter.getCount(); i++) {
	            View listItem = listAdapter.getView(i, null, listView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }
	        if (headerHeight > -1) {
		        totalHeight += headerHeight;
	        }
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        return params;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Measures only group rows, each as if expanded, so child rows are never counted; includeFirst
	 * adds the first group's height once more.
	 */
	public static  ViewGroup.LayoutParams getLayoutParams(ExpandableListView listView, ExpandableListAdapter listAdapter, boolean includeFirst) {
		int totalHeight = 0;
        try {
	        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
	            View listItem = listAdapter.getGroupView(i, true, null, listView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }
	        if (includeFirst) {
	            View listItem = listAdapter.getGroupView(0, true, null, listView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
	        return params;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Zero-pads single digits 0 to 9: 5 gives "05", 12 gives "12", and negatives such as -3 stay
	 * "-3".
	 */
	public static String pad(int c) {
		if (c < 10 && c >=0) {
			return "0"+String.valueOf(c);
		}
		return String.valueOf(c);
	}

	/**
	 * Formats the given wall-clock fields in the default time zone with seconds and milliseconds
	 * cleared. month follows Calendar's zero-based numbering, so 0 is January, and out-of-range
	 * values roll over because GregorianCalendar is lenient by default: day 32 of month 0 becomes
	 * 1 February. Any failure yields "".
	 */
	public static String getFormattedString(SimpleDateFormat df, int year, int month, int day, int hour, int minute) {
		String retVal = "";
	    try {
	    	Calendar cal = new GregorianCalendar();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			retVal = df.format(cal.getTime());
	    } catch (Exception e) {}
		return retVal;
	}
	
	/**
	 * Reparses a date string from one pattern into another; unlike
	 * convertFromOneDateFormatToAnother, a parse failure gives "" instead of the input.
	 */
	public static String getFormattedDates(SimpleDateFormat sdfForm, SimpleDateFormat sdfTo, String date) {
		String outDate = "";
		Date outDateToUse;
		try {
			outDateToUse = sdfForm.parse(date);
			outDate = sdfTo.format(outDateToUse);
		} catch (Exception e) {
		}
		return outDate;
	}

	/**
	 * A null formatter or calendar throws inside the try and gives "".
	 */
	public static String getFormattedString(SimpleDateFormat df, Calendar cal) {
		String retVal = "";
		try {
			retVal = df.format(cal.getTime());
		} catch (Exception e) {}
		return retVal;
	}
	
	/**
	 * Counts whole-day steps from startDate until the copy is no longer before endDate, so partial
	 * days round up: 10:00 on day 1 to 09:00 on day 3 gives 2, and an endDate at or before
	 * startDate gives 0. The start is cloned so the caller's Calendar is not moved. A null
	 * startDate gives -1, and the loop runs once per day of the span.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
		long daysBetween = 0;
		try {
			Calendar date = (Calendar) startDate.clone();
		    while (date.before(endDate)) {
		        date.add(Calendar.DAY_OF_MONTH, 1);
		        daysBetween++;
		    }
		} catch (Exception e) {
			return -1;
		}
	    return daysBetween;
	}
	
    /**
     * Replaces decimal character references such as "&#233;" with that character when the code is
     * at or below alphaDivider and drops them otherwise: "caf&#233;" gives "café" with 255 and
     * "caf" with 127. Once "&#" is seen nothing is copied until the next ';', so with no later ';'
     * the rest is dropped; non-digits inside a reference are skipped and one with no digits is
     * removed. A '&' not followed by '#' is copied. Any exception returns the input unchanged.
     */
    public static String replaceHTMLEntities(String input, int alphaDivider) {
    	// alphaDivider is highest level unicode character that can be turned into an alphabetical character
    	try {
    		boolean isEntity = false;
    		StringBuffer outputString = new StringBuffer();
    		String entity = "";
    		for (int char_index = 0; char_index < input.length(); char_index++) {
                if (input.charAt(char_index) == '&' && input.charAt(char_index+1) == '#') {
                    isEntity = true;
                }
                if (!isEntity) {
                        outputString.append(input.charAt(char_index));
                }
                else if (Character.isDigit(input.charAt(char_index))) {
                        entity += input.charAt(char_index);
                }
                if (isEntity && input.charAt(char_index) == ';') {
                	try {
                		Integer number = Integer.valueOf(entity);
                		if (number <= alphaDivider) {
                			outputString.append((char)number.intValue());
                		}
                	} catch (NumberFormatException eee) {
                	}
  					entity = "";
                    isEntity = false;
            	}
            }
            return outputString.toString();
    	} catch (Exception e) {
    		error("TAG",e.getMessage());
    		return input;
    	}
    }

	public static boolean validateEmail(String userEmail) {
		// Validate user's email address.
		// Find location of @.

		try {	
			if (userEmail == null || userEmail.length() == 0) {
				return false;
			}
	
			int iAtSign = userEmail.indexOf("@");
			if (iAtSign == -1) {
				return false;
			}
			// Find location of last period (.).
			int iPeriod = userEmail.lastIndexOf(".");
			if (iPeriod == -1) {
				return false;
			}
			// Validate @ and period.
			if (iPeriod < iAtSign) {
				return false;
			}
			if (  iPeriod - iAtSign  == 1 ) {
				return false;
			}
			// Validate email address.
			// Iterate through valid characters.
			// Return true unless found to be invalid.

			for (int iCount = 0; iCount < userEmail.length(); iCount++) {
				if (userEmail.charAt(iCount) < '&'){
					return false;
				}
				if ((userEmail.charAt(iCount) > '9') &&
					(userEmail.charAt(iCount) < '@') &&
					(userEmail.charAt(iCount) != '=') &&
					(userEmail.charAt(iCount) != '?')) {
					return false;
				}
				if ((userEmail.charAt(iCount) > 'Z') &&
					(userEmail.charAt(iCount) < 'a') &&
					(userEmail.charAt(iCount) != '_')) {
					return false;
				}
				if (userEmail.charAt(iCount) > '~') {
					return false;
				}
				// The non-short-circuit | runs all four comparisons; the outcome is the same as
				// with ||.
				if ((userEmail.charAt(iCount) == '(') |
					(userEmail.charAt(iCount) == ')') |
					(userEmail.charAt(iCount) == '+') |
					(userEmail.charAt(iCount) == '|')) {
					return false;
				}
			}
		} catch (Exception e) {
        	error(TAG, e.toString());
		}
		
		return true;
	}
	
	/**
	 * Checks a password against VersionSettings: minimum length, a digit and an upper-case letter
	 * when those are required, and no spaces. With a minimum of 8 and both requirements,
	 * "Abcdefg1" passes and "abcdefg1" fails. null fails, but when AppController has no context
	 * every non-null password passes.
	 */
	public static boolean validatePassword(String passwordText) {
		if (passwordText == null) {
			return false;
		}
		if (AppController.getContext() != null) {
			VersionSettings settings = VersionSettings.sharedInstance(AppController.getContext());
			if (passwordText.length() < settings.getMinCharsInPassword()) {
				return false;
			}
			if (settings.isPasswordRequiresNumber()) {
				boolean hasNumber = false;
				for (int iCount = 0; iCount < passwordText.length(); iCount++) {
					if (Character.isDigit(passwordText.charAt(iCount))) {
						hasNumber = true;
						break;
					}
				}
				if (!hasNumber) {
					return false;
				}
			}
			if (settings.isPasswordRequiresUpperCaseLetter()) {
				boolean hasCapital = false;
				for (int iCount = 0; iCount < passwordText.length(); iCount++) {
					if (Character.isUpperCase(passwordText.charAt(iCount))) {
						hasCapital = true;
						break;
					}
				}
				if (!hasCapital) {
					return false;
				}
			}
			int space = passwordText.indexOf(' ');
			if (space > -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes spaces and dashes and adds '+' unless the number starts with '0' or '+', then
	 * accepts either the ukPattern form, 07 plus nine digits, or a non-zero digit followed by 9 to
	 * 12 digits with an optional '+'. "07123 456789" becomes "07123456789" and matches the first;
	 * "44 7123 456789" becomes "+447123456789" and matches the second. Null gives false.
	 */
	public static Boolean validMobileNo(String phoneNumber) {
        try {
        	if (phoneNumber == null) {
        		return false;
        	}
            phoneNumber = phoneNumber.replace(" ", "");
            phoneNumber = phoneNumber.replace("-", "");
            if (!phoneNumber.startsWith("0") && !phoneNumber.startsWith("+")) {
            	phoneNumber = "+"+phoneNumber;
            }
            Pattern ukPattern = Pattern.compile("^07\\d{9}$");
    		Pattern euPattern = Pattern.compile("^[+]?[1-9]\\d{9,12}$"); 
            Pattern austrianPattern = Pattern.compile ("^\\+43\\d{9,12}$");
                if (ukPattern.matcher(phoneNumber).matches()) {
                   return true;
                } else if (euPattern.matcher(phoneNumber).matches()) {
                    return true;
                } else if (austrianPattern.matcher(phoneNumber).matches()) {
                    return true;
                }
            return false;
        } catch(PatternSyntaxException exception) {
    		error(TAG, exception.toString());
        }
		return true;
    }
	/**
	 * Strips leading whitespace as matched by \s; null stays null.
	 */
	public static String ltrim(String source) {
		if (source == null) {
			return null;
		}
  		return source.replaceAll("^\\s+", "");
	}

	/**
	 * Strips trailing whitespace as matched by \s; null stays null.
	 */
	public static String rtrim(String source) {
		if (source == null) {
			return null;
		}
	    return source.replaceAll("\\s+$", "");
	}
	/**
	 * Collapses a run of two or more whitespace characters to one space only where word characters
	 * sit on both sides: "a   b" becomes "a b", but "a  , b" keeps the spaces before the comma and
	 * a single tab is left as it is.
	 */
	public static String itrim(String source) {
		if (source == null) {
			return null;
		}
	    return source.replaceAll("\\b\\s{2,}\\b", " ");
	}
	/**
	 * Trims both ends first and then collapses inner runs, so "  a   b  " gives "a b".
	 */
	public static String trim(String source) {
		if (source == null) {
			return null;
		}
	    return itrim(ltrim(rtrim(source)));
	}
	
	/**
	 * Lower-cases everything and upper-cases the first character: "hELLO World" gives "Hello
	 * world". An empty string makes charAt throw, which is caught, and "" comes back.
	 */
	public static String toSentenceCase (String phraseToConvert) {
		if (phraseToConvert == null) {
			return null;
		}
		try {
			phraseToConvert = phraseToConvert.toLowerCase();
			phraseToConvert =  Character.toUpperCase(phraseToConvert.charAt(0)) + phraseToConvert.substring(1);
		} catch (Exception e) {			
		}
		return phraseToConvert;
     }

	/**
	 * Capitalises the first character and each one after a space, lower-casing the rest. Only
	 * spaces start a word, so "NEW YORK-CITY" gives "New York-city" and a word after a tab stays
	 * lower-case.
	 */
	public static String toTitleCase (String phraseToConvert) {
		if (phraseToConvert == null) {
			return null;
		}
		try {
			phraseToConvert = phraseToConvert.toLowerCase();
			StringBuilder converted = new StringBuilder();
			boolean convertNext = true;
			for (int i = 0; i < phraseToConvert.length(); i++) {
			  char ch = phraseToConvert.charAt(i);
			  if (convertNext) {
			    ch = Character.toUpperCase(ch);       
			    convertNext = false;
			  }
			  converted.append(ch);
			  if (ch == ' ') {
			     convertNext = true;
			  }
			}
			phraseToConvert = converted.toString();
		} catch (Exception e) { 
		}
		return phraseToConvert;
	 }
	
	/**
	 * Title-cases only text already equal to its own upper-casing: "LONDON" gives "London", while
	 * "London" and "Le Havre" are left untouched. Text with no letters also passes the test and
	 * comes out unchanged.
	 */
	public static String toTitleCaseIfAllUpper(String phraseToConvert) {
		if (phraseToConvert == null) {
			return null;
		}
		String phraseCopy = phraseToConvert.toUpperCase();
		if (phraseCopy.equals(phraseToConvert)) {
			return toTitleCase(phraseToConvert);
		}
		return phraseToConvert;
	}

	/**
	 * Encrypts the text's default-charset bytes with AES under the fixed key and returns them as
	 * Base64 text through the package's Base64 helper; null and "" come back unchanged. Cipher
	 * setup failures surface as the declared Exception.
	 */
	public static String encrypt(String Data) throws Exception {
		if (Data != null && Data.length() > 0) {
			Key key = generateKey();
			Cipher c = Cipher.getInstance(ALGORITHM);
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] encVal = c.doFinal(Data.getBytes());
			String encryptedValue = Base64.encodeBytes(encVal);
			return encryptedValue;
		}
		return Data;
	}

	/**
	 * Reverses encrypt: Base64-decodes, decrypts with the same key and default transformation, and
	 * decodes the plaintext as UTF-8. A wrong key, damaged text or plain input throws, and every
	 * caller in this class catches that and treats it as missing data.
	 */
	public static String decrypt(String encryptedData) throws Exception {
		Key key = generateKey();
		Cipher c = Cipher.getInstance(ALGORITHM);
		c.init(Cipher.DECRYPT_MODE, key);
		byte[] decordedValue = Base64.decode(encryptedData);
		byte[] decValue = c.doFinal(decordedValue);
		String decryptedValue = new String(decValue,"UTF-8");
		return decryptedValue;
	}

	/**
	 * Builds a new key object from keyValue on each call; nothing is cached between calls.
	 */
	private static Key generateKey() throws Exception {
		Key key = new SecretKeySpec(keyValue, ALGORITHM);
		return key;
	}

	/**
	 * Reformats a date string between two SimpleDateFormat patterns, for example from "yyyy-MM-dd"
	 * to "dd/MM/yyyy". If parsing fails or any argument is null the input comes back unchanged; an
	 * invalid pattern throws IllegalArgumentException from the constructor, which is not caught.
	 */
	public static String convertFromOneDateFormatToAnother(String fromFormat, String toFormat, String date) {
		if (date == null || fromFormat == null || toFormat == null) {
			return date;
		}
		final SimpleDateFormat sdfFrom = new SimpleDateFormat(fromFormat);
		final SimpleDateFormat sdfTo = new SimpleDateFormat(toFormat);

		// Default date if parsing goes wrong
		Date dateToUse;
		String dateForDisplay = date;
		try {

			dateToUse = sdfFrom.parse(date);

			dateForDisplay = sdfTo.format(dateToUse);
		} catch (final ParseException e) {
		}

		return dateForDisplay;
	}
	/**
	 * Turns AM/PM text into 24-hour form, detecting the marker anywhere in the string: "1:30 PM"
	 * gives "13:30", "12:15 AM" gives "00:15" and "12:00 PM" stays "12:00". Minutes are the two
	 * characters after the first colon; anything after them, the marker included, is dropped. Text
	 * without a marker or colon, or with a non-numeric hour, is returned as is.
	 */
	public static String convertAMPMTo24Hour(String inputTime) {
		try {
			if (inputTime.contains("AM") || inputTime.contains("PM")) {
				int colonPos = inputTime.indexOf(":");
				if (colonPos != -1) {
					String hours = inputTime.substring(0, colonPos);
					String minutes = inputTime.substring(colonPos + 1, colonPos + 3);
					if (inputTime.contains("PM")) {
						Integer hoursInt = Integer.valueOf(hours);
						if (hoursInt < 12) {
							hours = ""+(hoursInt+12);
						}
					} else if (Integer.valueOf(hours) == 12) {
						hours = "00";
					}
					return hours+":"+minutes;
				}
			}
		} catch (Exception e) {}
		return inputTime;
	}

	/**
	 * Converts "HH:mm" text to 12-hour form: "14:05" gives "2:05 PM", "00:30" gives "12:30 AM",
	 * "12:10" gives "12:10 PM", and "09:00" keeps its leading zero as "09:00 AM" because the hour
	 * text is reused unless it changes. Input already carrying AM or PM, or failing to parse, is
	 * returned as is.
	 */
	public static String convert24HourToAMPM(String inputTime) {
		try {
			if (!inputTime.contains("AM") && !inputTime.contains("PM")) {
				int colonPos = inputTime.indexOf(":");
				if (colonPos != -1) {
					String hours = inputTime.substring(0, colonPos);
					String minutes = inputTime.substring(colonPos + 1, colonPos + 3);
					Integer hoursInt = Integer.valueOf(hours);
					String AMPM = "PM";
					if (hoursInt <= 11) {
						AMPM = "AM";
					}
					if (hoursInt > 12) {
						hours = "" + (hoursInt - 12);
					} else if (hoursInt == 0) {
						hours = "12";
					}

					return hours+":"+minutes+" "+AMPM;
				}
			}
		} catch (Exception e) {}
		return inputTime;
	}

	public static String getIdiomForImages() {
		float fValue = AppController.getContext().getResources().getDisplayMetrics().density;
    	if (fValue > 2.0) {
    		return "@3x";
    	} else if (fValue > 1.0) {
    		return "@2x";
    	}
		return "";
	}

    /**
     * Maps an itinerary type, compared exactly and case-sensitively, to its icon; "car_park" and
     * "parking" share one icon, as do "train" and "trainEvolvi", and any other value gets
     * icon_other. A null type throws NullPointerException.
     */
    public static Drawable drawableForItineraryType(String type, Context context) {
        if (type.equals("bus")) {
            return context.getResources().getDrawable(R.drawable.icon_bus);
        }
        if (type.equals("car_hire")) {
            return context.getResources().getDrawable(R.drawable.icon_car_hire);
        }
        if (type.equals("car_park")) {
            return context.getResources().getDrawable(R.drawable.icon_parking);
        }
        if (type.equals("cruise")) {
            return context.getResources().getDrawable(R.drawable.icon_cruise);
        }
        if (type.equals("event")) {
            return context.getResources().getDrawable(R.drawable.icon_event);
        }
        if (type.equals("ferry")) {
            return context.getResources().getDrawable(R.drawable.icon_ferry);
        }
        if (type.equals("flight")) {
            return context.getResources().getDrawable(R.drawable.icon_flight);
        }
        if (type.equals("hotel")) {
            return context.getResources().getDrawable(R.drawable.icon_hotel);
        }
        if (type.equals("limo")) {
            return context.getResources().getDrawable(R.drawable.icon_limo);
        }
        if (type.equals("parking")) {
            return context.getResources().getDrawable(R.drawable.icon_parking);
        }
        if (type.equals("restaurant")) {
            return context.getResources().getDrawable(R.drawable.icon_restaurant);
        }
        if (type.equals("taxi")) {
            return context.getResources().getDrawable(R.drawable.icon_taxi);
        }
        if (type.equals("train")) {
            return context.getResources().getDrawable(R.drawable.icon_train);
        }
        if (type.equals("trainEvolvi")) {
            return context.getResources().getDrawable(R.drawable.icon_train);
        }
        if (type.equals("travel_insurance")) {
            return context.getResources().getDrawable(R.drawable.icon_travel_insurance);
        }
		if (type.equals("meeting")) {
			return context.getResources().getDrawable(R.drawable.icon_meeting);
		}
        return context.getResources().getDrawable(R.drawable.icon_other);
    }

	/**
	 * Formats zero-padded "HH:mm", or "hh:mm AM/PM" when convertToAMPM is set: 13:05 gives "01:05
	 * PM", 0:00 gives "12:00 AM" and 12:30 gives "12:30 PM". Negative input gives "", and the two
	 * flags turn 23:59 or 0:00 into "". Values are not range-checked, so an hour of 25 prints as
	 * "25" in 24-hour form.
	 */
	public static String timeString(int hours, int minutes, boolean dontShowLastMinute, boolean dontShowMidnight, boolean convertToAMPM) {
		StringBuilder st = new StringBuilder();
		if (hours < 0 || minutes < 0){
			return "";
		}
		if (dontShowLastMinute && hours == 23 && minutes == 59) {
			return st.toString();
		}
		if (dontShowMidnight && hours == 0 && minutes == 0) {
			return st.toString();
		}
		if (convertToAMPM) {
			String durationRep="AM";
			if (hours >= 12) {
				durationRep = "PM";
			}
			if (hours > 12) {
				hours = hours -12;
			} else if (hours == 0) {
				hours = 12;
			}
			if (hours < 10)
				st.append("0");
			st.append(hours);
			st.append(":");
			if (minutes < 10)
				st.append("0");
			st.append(minutes);
			st.append(" ");
			st.append(durationRep);
		} else {
			if (hours < 10){
				st.append("0");
			}
			st.append(hours);
			st.append(":");
			if (minutes < 10){
				st.append("0");
			}
			st.append(minutes);
		}
		return st.toString();
	}

	/**
	 * Returns the text with leading and trailing spaces and control characters removed by
	 * String.trim; null stays null.
	 */
	public static String stringFromEditable(Editable e) {
		if (e == null) {
			return null;
		}
		return e.toString().trim();
	}

	/**
	 * Wraps text in a page with the theme's CSS inside a "desc" div; the text is inserted as raw
	 * HTML, not escaped.
	 */
	public static String buildStandardHTMLPage(Activity act, VersionTheme versionTheme, String text) {
		String page = "<html><head><style>"+versionTheme.css()+"</style></head><body><div class=\"desc\">"
			+ text
			+ "</div></body></html>";
		return page;
	}

	/**
	 * Renders invoice JSON shaped {names:[{title, clientReference, recordLocator, keys:[{key,
	 * value, newSection, subs:[{key, value}]}], total:{key, value}}]} as one titled, bordered
	 * table per name. Names without a title are skipped whole, rows lacking a key or value are
	 * skipped, and all text goes in as raw HTML. A null jsonPage gives an empty themed page.
	 */
	public static String buildInvoiceHTMLPageFromJSON(Activity act, VersionTheme versionTheme, JSONObject jsonPage) {
		StringBuilder pageBuilder = new StringBuilder("<html><head><style>");
		pageBuilder.append(versionTheme.css());
		pageBuilder.append("</style></head><body><div class=\"desc\" style=\"padding: 0 0 0 0\">");

		String sectionSeparatorColor = VersionTheme.colorToHex(versionTheme.getSeparatorColorStandard());
		int iBrand = VersionConstants.sharedinstance().brand();
		// Brand 11 draws its section separators white instead of in the theme separator colour.
		if (iBrand == 11) {
			sectionSeparatorColor="#ffffff";
		}

		if (jsonPage != null) {
			JSONArray jsonNames = Utils.getArrayFromJSON(jsonPage, "names");
			if (jsonNames != null) {
				for (int iCount = 0; iCount < jsonNames.length(); iCount++) {
					JSONObject jsonName = null;
					try {
						jsonName = jsonNames.getJSONObject(iCount);
					} catch (JSONException e) {
						// no action, empty entry
					}
					if (jsonName != null) {
						String title = Utils.getStringFromJSON(jsonName, "title", null);
						String subTitle = Utils.getStringFromJSON(jsonName, "clientReference", null);
						String subTitle2 = Utils.getStringFromJSON(jsonName, "recordLocator", null);
						if (title != null) {
							pageBuilder.append("<div class=\"title\" style=\"margin-bottom: 0;font-size:12pt;\">");
							pageBuilder.append(title);
							if (subTitle != null) {
								pageBuilder.append("<br/>");
								pageBuilder.append(act.getString(R.string.subtitle_client_reference));
								pageBuilder.append(": ");
								pageBuilder.append(subTitle);
							}
							if (subTitle2 != null) {
								pageBuilder.append("<br/>");
								pageBuilder.append(act.getString(R.string.subtitle_record_locator));
								pageBuilder.append(": ");
								pageBuilder.append(subTitle2);
							}
							pageBuilder.append("</div>");
							pageBuilder.append("<table style=\"width:100%; background-color:");
							pageBuilder.append(VersionTheme.colorToHex(versionTheme.getBackgroundColorForStandardRectangle()));
							pageBuilder.append(";border: 1pt solid ");
							pageBuilder.append(sectionSeparatorColor);
							pageBuilder.append("\">");
							JSONArray jsonEntries = Utils.getArrayFromJSON(jsonName, "keys");
							if (jsonEntries != null) {
								for (int jCount = 0; jCount < jsonEntries.length(); jCount++) {
									JSONObject jsonEntry = null;
									try {
										jsonEntry = jsonEntries.getJSONObject(jCount);
									} catch (JSONException e) {
										// no action, empty entry
									}
									if (jsonEntry != null) {
										String key = Utils.getStringFromJSON(jsonEntry, "key", null);
										String value = Utils.getStringFromJSON(jsonEntry, "value", null);
										if (key != null && value != null) {
											// newSection puts a separator row above this entry.
											boolean newSection = Utils.getBoolFromJSON(jsonEntry, "newSection", false);
											if (newSection) {
												pageBuilder.append("<tr><td colspan=\"2\" style=\"border-bottom: 1pt solid ");
												pageBuilder.append(sectionSeparatorColor);
												pageBuilder.append("\"></td></tr>");
											}
											pageBuilder.append("<tr><td style=\"font-size:11pt; padding: 3pt; text-align: left; color:");
											pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTextColorForFormLabels()));
											pageBuilder.append(";\">");
											pageBuilder.append(key);
											pageBuilder.append("</td><td style=\"font-size:11pt; padding: 3pt; text-align: right; color:");
											pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTextColorForStandardScreen()));
											pageBuilder.append(";\">");
											pageBuilder.append(value);
											pageBuilder.append("</td></tr>");
											JSONArray subValues = Utils.getArrayFromJSON(jsonEntry, "subs");
											if (subValues != null) {
												for (int kCount = 0; kCount < subValues.length(); kCount++) {
													JSONObject subValue = null;
													try {
														subValue = subValues.getJSONObject(kCount);
													} catch (JSONException e) {
														// no action, empty entry
													}
													if (subValue != null) {
														key = Utils.getStringFromJSON(subValue, "key", null);
														value = Utils.getStringFromJSON(subValue, "value", null);
														if (key != null && value != null) {
															// A sub-entry keyed "Notes" shows only its value,
															// centred across both columns.
															if (key.equals("Notes")) {
																pageBuilder.append("<tr><td colspan=\"2\" style=\"font-size:11pt; padding: 3pt; text-align: center; color:");
																pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTextColorForStandardScreen()));
																pageBuilder.append(";\">");
																pageBuilder.append(value);
																pageBuilder.append("</td></tr>");
															} else {
																pageBuilder.append("<tr><td style=\"font-size:11pt; padding: 3pt; text-align: left; color:");
																pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTextColorForFormLabels()));
																pageBuilder.append(";\">");
																pageBuilder.append(key);
																pageBuilder.append("</td><td style=\"font-size:11pt; padding: 3pt; text-align: right; color:");
																pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTextColorForStandardScreen()));
																pageBuilder.append(";\">");
																pageBuilder.append(value);
																pageBuilder.append("</td></tr>");
															}
														}
													}
												}
											}
										}
									}
								}
							}
							JSONObject jsonTotal = Utils.getObjectFromJSON(jsonName, "total");
							if (jsonTotal != null) {
								// The label defaults to "Total", but a total without a value is
								// skipped; when shown it gets a separator row above and bold text.
								String key = Utils.getStringFromJSON(jsonTotal, "key", "Total");
								String value = Utils.getStringFromJSON(jsonTotal, "value", null);
								if (key != null && value != null) {
									pageBuilder.append("<tr><td colspan=\"2\" style=\"border-bottom: 1pt solid ");
									pageBuilder.append(sectionSeparatorColor);
									pageBuilder.append("\"></td></tr>");
									pageBuilder.append("<tr><td style=\"font-size:11pt; font-weight: bold; padding: 3pt; text-align: left; color:");
									pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTextColorForFormLabels()));
									pageBuilder.append(";\">");
									pageBuilder.append(key);
									pageBuilder.append("</td><td style=\"font-size:11pt; font-weight: bold; padding: 3pt; text-align: right; color:");
									pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTextColorForStandardScreen()));
									pageBuilder.append(";\">");
									pageBuilder.append(value);
									pageBuilder.append("</td></tr>");
								}
							}
							pageBuilder.append("</table>");
						}
					}
				}
			}
		}
		pageBuilder.append("</div></body></html>");
		return pageBuilder.toString();
	}

	/**
	 * Builds an airport info page from optional parts, each null part left out; opening hours and
	 * telephone get localised labels, and imageUrl becomes an img src.
	 */
	public static String buildAirportHTMLPage(Activity act, VersionTheme versionTheme, String name, String description, String openingHours, String telephone, String imageUrl, int descMultiplier, int openingHoursFontSize){
		String page = "<html><head><style>"+versionTheme.css()+"</style></head><body>";
		if (name != null) {
			page = page + "<div class=\"title\">";
			page = page + name;
			page = page + "</div>";
		}
		if (description != null) {
			page = page + "<div class=\"desc\">";
			page = page + description;
			page = page + "</div>";
		}
		if (openingHours != null) {
			page = page + "<div class=\"openHours\">";
			page = page + act.getString(R.string.subtitle_Opening_hours);
			page = page + ": ";
			page = page + openingHours;
			page = page + "</div>";
		}
		if (telephone != null) {
			page = page + "<div class=\"telephone\">";
			page = page + act.getString(R.string.subtitle_Telephone);
			page = page + ": ";
			page = page + telephone;
			page = page + "</div>";
		}
		if (imageUrl != null) {
			page = page + "<div class=\"mainImage\"><img src=\"";
			page = page + imageUrl;
			page = page + "\"/>";
			page = page + "</div>";
		}

		page = page + "</body></html>";
		return page;
	}

	/**
	 * Builds a travel-advisory page from {countries:[{countryName, acknowledgement, summary,
	 * alerts:[{title, body}], parts:[{title, body}]}]}. With more than one country a list of
	 * in-page links comes first, each pointing at the anchor placed in that country's heading;
	 * spaces become underscores on both sides, so "New Zealand" links "#New_Zealand" to name
	 * "New_Zealand". Alerts and parts render alike; an item without a body is skipped and a
	 * missing title becomes empty.
	 */
	public static String buildHTMLForFCOTravelAdvisory(JSONObject jsonObject, VersionTheme versionTheme) {
		String page = "<html><head><style>"+versionTheme.css()+"</style></head><body>";
		// country headings first
		JSONArray jsonArray = Utils.getArrayFromJSON(jsonObject, "countries");
		if (jsonArray != null) {
			// A single country gets no link list.
			if (jsonArray.length() > 1) {
				// multiple countries so display a pick list at top of page
				for (int iCount = 0; iCount < jsonArray.length(); iCount++) {
					JSONObject jsonEntry = null;
					try {
						jsonEntry = jsonArray.getJSONObject(iCount);
					} catch (JSONException e) {
						// no action, empty entry
					}
					if (jsonEntry != null) {
						String countryName = Utils.getStringFromJSON(jsonEntry, "countryName", null);
						if (countryName != null) {
							page = page + "<div class=\"desc\">";
							page = page + "<a href=\"#" + countryName.replace(' ', '_') + "\">" + countryName + "</a>";
							page = page + "</div>";
						}
					}
				}
			}
			// now all the countries details
			for (int iCount = 0; iCount < jsonArray.length(); iCount++) {
				JSONObject jsonEntry = null;
				try {
					jsonEntry = jsonArray.getJSONObject(iCount);
				} catch (JSONException e) {
					// no action, empty entry
				}
				if (jsonEntry != null) {
					// Each country gets its own bottom-margin block, even when all its fields are
					// missing.
					page = page + "<div style='margin-bottom: 10pt'>";
					String countryName = Utils.getStringFromJSON(jsonEntry, "countryName", null);
					if (countryName != null) {
						page = page + "<div class=\"title\">";
						page = page + countryName;
						page = page + "<a name=\"" + countryName.replace(' ', '_') + "\">&nbsp;</a>";
						page = page + "</div>";
					}
					String acknowledgement = Utils.getStringFromJSON(jsonEntry, "acknowledgement", null);
					if (acknowledgement != null) {
						page = page + "<div class=\"desc\">";
						page = page + acknowledgement;
						page = page + "</div>";
					}
					String summary = Utils.getStringFromJSON(jsonEntry, "summary", null);
					if (summary != null) {
						page = page + "<div class=\"desc\">";
						page = page + summary;
						page = page + "</div>";
					}
					JSONArray jsonSubArray = Utils.getArrayFromJSON(jsonEntry, "alerts");
					if (jsonSubArray != null) {
						for (int jCount = 0; jCount < jsonSubArray.length(); jCount++) {
							JSONObject jsonSubEntry = null;
							try {
								jsonSubEntry = jsonSubArray.getJSONObject(jCount);
							} catch (JSONException e) {
								// no action, empty entry
							}
							if (jsonSubEntry != null) {
								String title = Utils.getStringFromJSON(jsonSubEntry, "title", "");
								String body = Utils.getStringFromJSON(jsonSubEntry, "body", null);
								if (body != null) {
									page = page + "<div class=\"subTitle\">";
									page = page + title;
									page = page + "</div>";
									page = page + "<div class=\"desc\">";
									page = page + body;
									page = page + "</div>";
								}
							}
						}
					}
					jsonSubArray = Utils.getArrayFromJSON(jsonEntry, "parts");
					if (jsonSubArray != null) {
						for (int jCount = 0; jCount < jsonSubArray.length(); jCount++) {
							JSONObject jsonSubEntry = null;
							try {
								jsonSubEntry = jsonSubArray.getJSONObject(jCount);
							} catch (JSONException e) {
								// no action, empty entry
							}
							if (jsonSubEntry != null) {
								String title = Utils.getStringFromJSON(jsonSubEntry, "title", "");
								String body = Utils.getStringFromJSON(jsonSubEntry, "body", null);
								if (body != null) {
									page = page + "<div class=\"subTitle\">";
									page = page + title;
									page = page + "</div>";
									page = page + "<div class=\"desc\">";
									page = page + body;
									page = page + "</div>";
								}
							}
						}
					}
					page = page + "</div>";
				}
			}
		}

		page = page + "</body></html>";
		return page;
	}

	/**
	 * Builds one itinerary item's page: an optional title taken from the item's "value", then,
	 * only when "dateUni" is present, a row with the type icon, date and timeframe, followed by a
	 * table of the sub-items. Without dateUni the sub-items are not rendered either. Brand and
	 * sub-brand numbers decide whether the icon gets a tinted background or a CSS filter.
	 */
	public static String buildItineraryItemHTML(JSONObject jsonSubItine, VersionTheme versionTheme, String parentKeyName) {
		StringBuilder pageBuilder = new StringBuilder("<html><head><style>"+versionTheme.css()+"</style></head><body>");

		// Get key
		String key = Utils.getStringFromJSON(jsonSubItine, "value", null);
     	if (key != null && key.length() > 0) {
     		// Don't display key if it matches or starts with parentKeyName
     		String trimmedKey = key.trim();
     		String trimmedParentKeyName = "";
     		if (parentKeyName != null) {
     			trimmedParentKeyName = parentKeyName.trim();
     		}
     		if (!trimmedKey.equals(trimmedParentKeyName) && !trimmedKey.startsWith(trimmedParentKeyName)) {
				pageBuilder.append("<div class=\"title\">");
				pageBuilder.append(trimmedKey);
				pageBuilder.append("</div>");
			} else {
     			// need empty head at top of row if no title
				pageBuilder.append("<div style=\"height:5pt\"></div>");
			}
     	} else {
 			// need empty head at top of row if no title
			pageBuilder.append("<div style=\"height:5pt\"></div>");
     	}

     	// Add date and timeframe
     	String dateUni = Utils.getStringFromJSON(jsonSubItine, "dateUni", null);
     	String type = Utils.getStringFromJSON(jsonSubItine, "type", null);
     	String timeframe = Utils.getStringFromJSON(jsonSubItine, "timeframe", null);
		if (dateUni != null) {
			pageBuilder.append("<div class=\"desc\"><table><tr>");
			if (type != null) {
				pageBuilder.append("<td style=\"padding: 3pt;");
				// Any type containing "train" in any letter case uses the one train icon, so
				// "trainEvolvi" loads icon_train.png.
				if (type.toLowerCase().indexOf("train") > -1) {
					type = "train";
				}
				// icon background tint, except for brand/sub-brand combinations that tint the icon itself
				if (versionTheme.getIconTintColor() != VersionTheme.nullColor &&
					VersionConstants.sharedinstance().brand() != 12 &&
					VersionConstants.sharedinstance().brand() != 9 &&
					!(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6) &&
					!(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5) &&
					!(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) &&
					!(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 0) &&
					!(VersionConstants.sharedinstance().brand() == 20 && VersionConstants.sharedinstance().subBrand() == 0) &&
					!(VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 1) &&
					!(VersionConstants.sharedinstance().brand() == 5 && VersionConstants.sharedinstance().subBrand() == 0)) {
					// Of the combinations excluded above, all but brand 12 and brand 20 sub-brand
					// 0 get a CSS filter on the icon below instead; a theme whose icon tint is
					// nullColor never gets the background.
					pageBuilder.append("background-color:");
					pageBuilder.append(VersionTheme.colorToHex(versionTheme.getIconTintColor()));
					pageBuilder.append(";");
				}
				pageBuilder.append("\"><img src=\"file:///android_asset/icon_"+type+".png\" style=\"width:32pt;height:32pt;");
				if (VersionConstants.sharedinstance().brand() == 16 && VersionConstants.sharedinstance().subBrand() == 1) {
					pageBuilder.append("filter: sepia(100%) brightness(0.4) saturate(0%) hue-rotate(180deg);");
				} else if (VersionConstants.sharedinstance().brand() == 9) {
					pageBuilder.append("filter: sepia(100%) brightness(0.25) saturate(2000%) hue-rotate(160deg);");
				} else if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6) {
					pageBuilder.append("filter: sepia(100%) brightness(0.4) saturate(0%) hue-rotate(180deg);");
				} else if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5) {
					pageBuilder.append("filter: sepia(100%) brightness(0.55) saturate(1551%) hue-rotate(108deg);");
				} else if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
					pageBuilder.append("filter: sepia(100%) brightness(0.2) saturate(4301%) hue-rotate(161deg);");
				} else if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 0) {
					pageBuilder.append("filter: sepia(100%) brightness(0.5) saturate(5601%) hue-rotate(139deg);");
				} else if (VersionConstants.sharedinstance().brand() == 5 && VersionConstants.sharedinstance().subBrand() == 0) {
					pageBuilder.append("filter: sepia(96%) brightness(1.0) saturate(101%) hue-rotate(210deg);");
				}
				pageBuilder.append("\"/></td>");
			}
			pageBuilder.append("<td style=\"padding: 3pt;color:");
			pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel3Color()));
			pageBuilder.append("\">");
			pageBuilder.append(dateUni);
			if (timeframe != null) {
				pageBuilder.append(" ");
				pageBuilder.append(timeframe);
			}
			pageBuilder.append("</td></tr></table></div>");


			// Has this item got sub items?  These form the body of the cell
			JSONArray jsonSubItems = Utils.getArrayFromJSON(jsonSubItine, "itinerarySubItems");
			if (jsonSubItems != null) {
		     	String separatorColor = VersionTheme.colorToHex(versionTheme.getSeparatorColorStandard());
				pageBuilder.append("<div style=\"background-color:white\"><table style=\"width:100%;border: 0px; border-collapse: collapse;\">");
				for (int jCount=0; jCount < jsonSubItems.length(); jCount++) {
					JSONObject jsonSubItem = null;
					try {
						jsonSubItem = jsonSubItems.getJSONObject(jCount);
					} catch (JSONException e) {
						// no actionn, empty entry
					}
					if (jsonSubItem != null) {
						String subValue = Utils.getStringFromJSON(jsonSubItem, "value", null);
						String subSubType = Utils.getStringFromJSON(jsonSubItem, "subType", null);
						// Latitude and Longitude sub-items are never shown, and sub-items lacking
						// a value or subType are skipped.
						if (subValue != null && subSubType != null && !subSubType.equals("Latitude") && !subSubType.equals("Longitude")) {
							// Telephone values become tel: links, more_link values become a link
							// labelled "manage/cancel", and everything else is plain text with
							// word breaking so long values wrap.
							if (subSubType.equals("telephone")) {
    							subValue.trim();
								pageBuilder.append("<tr><td style=\"background-color:white\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()));
								pageBuilder.append("\">");
								pageBuilder.append(subSubType);
								pageBuilder.append("</td></tr><tr><td style=\"background-color:white\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid ");
								pageBuilder.append(separatorColor);
								pageBuilder.append(";font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()));
								pageBuilder.append("\"><a href=\"tel:");
								pageBuilder.append(subValue);
								pageBuilder.append("\">");
								pageBuilder.append(subValue);
								pageBuilder.append("</a></td></tr>");
							} else if (subSubType.equals("more_link")) {
								pageBuilder.append("<tr><td style=\"background-color:white;\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()));
								pageBuilder.append("\">");
								pageBuilder.append(subSubType);
								pageBuilder.append("</td></tr><tr><td style=\"background-color:white\"><div style=\"width:10pt\"></div></td><td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid ");
								pageBuilder.append(separatorColor);
								pageBuilder.append(";font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()));
								pageBuilder.append("\"><a href=\"");
								pageBuilder.append(subValue);
								pageBuilder.append("\">manage/cancel</a></td></tr>");
							} else {
								pageBuilder
									.append(
										"<tr><td style=\"background-color:white\"><div style=\"width:5pt\"></div></td>" +
									"<td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:" +
										VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()) +
									"\">" +
										subSubType +
									"</td></tr>" +
									"<tr><td style=\"background-color:white\"><div style=\"width:10pt\"></div></td>" +
									"<td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid " + separatorColor + ";" +
										"font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:" +
										VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()) +
									";overflow-wrap: break-word; word-wrap: break-word; word-break: break-word;\">" +
										subValue +
									"</td></tr>");

							}
						}
					}
				}
				pageBuilder.append("</table></div>");
			}
		}

		pageBuilder.append("</body></html>");
    	// The full page is logged, in debug mode only.
    	Utils.debug(TAG, pageBuilder.toString());
		return pageBuilder.toString();
	}

	/**
	 * Builds a train item page: sub-items are first sorted by subType_plain into named fields, a
	 * centred card shows company and train number, date, from and to cities, times and seat or
	 * duration, and a second table lists the sub-items whose subType_plain the card did not claim.
	 * visitedPages collects the claimed keys, and footnotes follow at the end.
	 */
	public static String buildItineraryTrainItemHTML(JSONObject jsonSubItine, VersionTheme versionTheme) {
		// White unless the theme sets a standard screen background colour.
		String backgroundColor = "#ffffff";
		int iTextColor = versionTheme.getBackgroundColorForStandardScreen();
		if (iTextColor != VersionTheme.nullColor) {
			backgroundColor = VersionTheme.colorToHex(iTextColor);
		}
		StringBuilder pageBuilder;
		int iBrand = VersionConstants.sharedinstance().brand();
		int iSubBrand = VersionConstants.sharedinstance().subBrand();
		String backgroundImage = null;
		String idiomForBackgrounds = Utils.getIdiomForImages();
		if (iBrand == 6 && iSubBrand == 5) {
			backgroundImage = "background"+idiomForBackgrounds+".png";
		} else if (iBrand == 6 && iSubBrand == 4) {
			backgroundImage = "background_faded"+idiomForBackgrounds+".png";
		} else if (iBrand == 6 && iSubBrand == 6) {
			backgroundImage = "cityscape_faded"+idiomForBackgrounds+".png";
		} else if (iBrand == 6 && iSubBrand == 3) {
			backgroundImage = "btafirst_background"+idiomForBackgrounds+".png";
		}
		pageBuilder = new StringBuilder("<html><head><style>"+versionTheme.css(backgroundColor, backgroundImage)+"</style></head><body>");
	   	ArrayList<String> visitedPages = new ArrayList<>();
     	String duration = null;
     	String refNumber = null;
     	String seat = null;
     	String train = null;
     	String company = null;
     	String dateDeparture = null;
     	String city1 = null;
     	String city2 = null;
     	String dateArrival = null;

		// Has this item got sub items?  These form the body of the cell
		JSONArray jsonSubItems = Utils.getArrayFromJSON(jsonSubItine, "itinerarySubItems");
		if (jsonSubItems != null) {
			for (int iCount=0; iCount < jsonSubItems.length(); iCount++) {
				JSONObject jsonSubItem = null;
				try {
					jsonSubItem = jsonSubItems.getJSONObject(iCount);
				} catch (JSONException e) {
					// no actionn, empty entry
				}
				if (jsonSubItem != null) {
					String subValue = Utils.getStringFromJSON(jsonSubItem, "value", null);
					String plainSubType = Utils.getStringFromJSON(jsonSubItem, "subType_plain", null);
					// Matching is on subType_plain, so a later sub-item of the same kind
					// overwrites an earlier one.
					if (plainSubType.equals("duration")) {
						duration = subValue;
					} else if (plainSubType.equals("reference")) {
						refNumber = subValue;
					} else if (plainSubType.equals("arrivalDate")) {
						dateArrival = subValue;
					} else if (plainSubType.equals("to")) {
						city2 = subValue;
					} else if (plainSubType.equals("departureDate")) {
						dateDeparture = subValue;
					} else if (plainSubType.equals("from")) {
						city1 = subValue;
					} else if (plainSubType.equals("trainNo")) {
						train = subValue;
					} else if (plainSubType.equals("company")) {
						company = subValue;
					} else if (plainSubType.equals("seat")) {
						seat = subValue;
					}
				}
			}
		}

	   	if (company != null) {
	   		visitedPages.add("company");
	   	} else {
	   		company = "";
	   	}
	   	if (train != null) {
	   		visitedPages.add("trainNo");
	   		// The train number follows a space, so company "X" with train "123" gives "X 123", and
	   		// no company gives " 123".
	   		company = company + " " + train;
	   	}

	   	// Top summary section
	  	double screenWidth = Measurements.sharedInstance(AppController.getContext()).getScreenWidthDP();
	  	String style2 = "";
	  	// Card width follows screen width in dp: 320 or less gives 90%, 640 or more gives 50%,
	  	// anything between gives 80%, so 411 dp gives 80%.
	  	if (screenWidth <= 320) {
	  		style2 = style2 + "90%";
	  	} else if (screenWidth >= 640) {
	  		style2 = style2 + "50%";
	  	} else {
	  		style2 = style2 + "80%";
	  	}
	  	String borderColor = backgroundColor;
	  	// Only brand 16 draws a visible card border; the others use the page background colour for
	  	// it.
	  	if (iBrand == 16) {
	  		borderColor = VersionTheme.colorToHex(versionTheme.getTableCellBorderColorNonClickable());
	  	}

		pageBuilder.append("<div style=\"width:");
	  	pageBuilder.append(style2);
	  	pageBuilder.append(";overflow:hidden;");
	  	pageBuilder.append("background-color:white;border:1px solid ");
	  	pageBuilder.append(borderColor);
	  	pageBuilder.append("; margin-bottom:8pt;margin-top: 4pt;margin-left:auto;margin-right:auto;");
		pageBuilder.append("\"><div style=\"margin-left:8pt;margin-right:8pt;margin-top:8pt;margin-bottom:8pt;background-color:white;border: 1pt solid white;\">");
	   	if (dateDeparture != null) {
	   		visitedPages.add("departureDate");
	   		String dateTime = dateDeparture.trim();
	   		String l1b = "";
	   		String separators = " ";
	   		// The departure value is split on single spaces; with four tokens such as a weekday,
	   		// day, month and "10:45", the first three form the heading and the last is shown as
	   		// the time further down. A one-token value gives neither heading nor time.
	   		String[] tokens = dateTime.split(separators);
	   		if (tokens.length > 1) {
	   			l1b = tokens[tokens.length-1];
		   		String l1a = tokens[0];
		   		for (int iCount = 0; iCount < tokens.length; iCount++) {
		   			if (iCount > 0 && iCount < tokens.length-1) {
		   				l1a = l1a + " "+tokens[iCount];
		   			}
		   		}
				pageBuilder.append("<div style=\"margin: 0 0 0 0;text-align:center;font-weight:bold;font-size:13pt;\">");
				pageBuilder.append(l1a);
				pageBuilder.append("</div>");
	   		}
	   	}

	   	pageBuilder.append("<div style=\"margin: 3pt 0 0 0;text-align:center;font-weight:normal;font-size:13pt;\">"+company+"</div>");
	   	if (refNumber != null) {
			pageBuilder.append("<div style=\"margin: 4pt 0 8pt 0;font-weight:normal;font-size:11pt;color:"+VersionTheme.colorToHex(versionTheme.getTableCellLabel3Color())+"\">"+refNumber+"</div>");
	   	}

	   	pageBuilder.append("<table style=\"width:100%;\">");

	   		pageBuilder.append("<tr>");
			pageBuilder.append("<td style=\"text-align:center;vertical-align:middle;font-size:12pt;padding-right:5pt;width:41%\">");
			pageBuilder.append("<div style=\"width:60pt; text-align:center;margin-left:auto; margin-right: auto;\">");
				if (city1 != null) {
					// City names in all capitals are title-cased; mixed-case names are kept as
					// sent.
					String newCity1 = toTitleCaseIfAllUpper(city1);
					visitedPages.add("from");
					pageBuilder.append(newCity1);
				}
	   		pageBuilder.append("</div></td><td style=\"text-align:center;vertical-align:middle;\">");
	   			pageBuilder.append("<img src=\"file:///android_asset/train.png\" style=\"width:32pt;height:32pt;\"/>");

	   		pageBuilder.append("</td>");
			pageBuilder.append("<td style=\"text-align:center;vertical-align:middle;font-size:12pt;padding-left:5pt;width:41%\">");
			pageBuilder.append("<div style=\"width:60pt;text-align: center;margin-left:auto; margin-right: auto;\">");
				if (city2 != null) {
					String newCity2 = toTitleCaseIfAllUpper(city2);
					visitedPages.add("to");
					pageBuilder.append(newCity2);
				}
			pageBuilder.append("</div></td></tr>");

			pageBuilder.append("<tr><td style=\"text-align:center;vertical-align:middle;font-size:11pt;width:41%;\">");
				// The time is the last space-separated token of the departure value, matching the
				// split done for the heading.
				if (dateDeparture != null) {
					String dateTime = dateDeparture.trim();
					String l1b = "";
					String separators = " ";
					String[] tokens = dateTime.split(separators);
					if (tokens.length > 1) {
						l1b = tokens[tokens.length-1];
					}
					pageBuilder.append(l1b);
				}
			pageBuilder.append("<td style=\"text-align:center;\">");
				// Seat takes the middle cell when present; duration is marked handled only when
				// there is no seat.
				if (seat != null) {
			   		visitedPages.add("seat");
					pageBuilder.append("<div style=\"text-align-center;font-size:10pt;margin-top:5pt;;margin-left:auto; margin-right: auto;\">Seat</div>");
					pageBuilder.append("<div style=\"text-align-center;font-size:10pt;margin-left:auto; margin-right: auto;\">");
											pageBuilder.append(seat);
					pageBuilder.append("</div>");
				} else if (duration != null) {
			   		visitedPages.add("duration");
					pageBuilder.append("<div style=\"text-align-center;font-size:9pt;margin-top:5pt;;margin-left:auto; margin-right: auto;\">Duration</div>");
					pageBuilder.append("<div style=\"text-align-center;font-size:10pt;margin-left:auto; margin-right: auto;\">");
					pageBuilder.append("</div>");
				}
			pageBuilder.append("</td><td style=\"text-align:center;vertical-align:middle;font-size:11pt;width:41%;\">");
			// Arrival time is the last space-separated token, shown only when the value has at
			// least two tokens.
			if (dateArrival != null) {
				String dateTime = dateArrival.trim();
				String l1b = "";
				String separators = " ";
				String[] tokens = dateTime.split(separators);
				if (tokens.length > 1) {
					l1b = tokens[tokens.length-1];
					pageBuilder.append("<div>");
					pageBuilder.append(l1b);
					pageBuilder.append("</div>");
				}
		   	}
			pageBuilder.append("</td></tr>");
		pageBuilder.append("</table>");
		pageBuilder.append("</div></div>");

		// now add subitems not already handled
		if (jsonSubItems != null) {
		     	String separatorColor = VersionTheme.colorToHex(versionTheme.getSeparatorColorStandard());
				pageBuilder.append("<div style=\"background-color:white\"><table style=\"width:100%;border: 0px; border-collapse: collapse;\">");
				for (int jCount=0; jCount < jsonSubItems.length(); jCount++) {
					JSONObject jsonSubItem = null;
					try {
						jsonSubItem = jsonSubItems.getJSONObject(jCount);
					} catch (JSONException e) {
						// no actionn, empty entry
					}
					if (jsonSubItem != null) {
						String subValue = Utils.getStringFromJSON(jsonSubItem, "value", null);
						String subSubType = Utils.getStringFromJSON(jsonSubItem, "subType", null);
						String plainSubType = Utils.getStringFromJSON(jsonSubItem, "subType_plain", null);
						// Sub-items whose subType_plain the card claimed are skipped; the rest
						// render as in buildItineraryItemHTML, but without its Latitude and
						// Longitude filter.
						if (!visitedPages.contains(plainSubType)) {
							if (subSubType.equals("telephone")) {
		    					subValue.trim();
								pageBuilder.append("<tr><td style=\"background-color:white\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()));
								pageBuilder.append("\">");
								pageBuilder.append(subSubType);
								pageBuilder.append("</td></tr><tr><td style=\"background-color:white\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid ");
								pageBuilder.append(separatorColor);
								pageBuilder.append(";font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()));
								pageBuilder.append("\"><a href=\"tel:");
								pageBuilder.append(subValue);
								pageBuilder.append("\">");
								pageBuilder.append(subValue);
								pageBuilder.append("</a></td></tr>");
							} else if (subSubType.equals("more_link")) {
								pageBuilder.append("<tr><td style=\"background-color:white;\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()));
								pageBuilder.append("\">");
								pageBuilder.append(subSubType);
								pageBuilder.append("</td></tr><tr><td style=\"background-color:white\"><div style=\"width:10pt\"></div></td><td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid ");
								pageBuilder.append(separatorColor);
								pageBuilder.append(";font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()));
								pageBuilder.append("\"><a href=\"");
								pageBuilder.append(subValue);
								pageBuilder.append("\">manage/cancel</a></td></tr>");
							} else {
								pageBuilder.append("<tr><td style=\"background-color:white\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()));
								pageBuilder.append("\">");
								pageBuilder.append(subSubType);
								pageBuilder.append("</td></tr><tr><td style=\"background-color:white\"><div style=\"width:10pt\"></div></td><td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid ");
								pageBuilder.append(separatorColor);
								pageBuilder.append(";font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()));
								pageBuilder.append(";overflow-wrap: break-word; word-wrap: break-word; word-break: break-word;\">");
								pageBuilder.append(subValue);
								pageBuilder.append("</td></tr>");
							}
						}
					}
				}
				pageBuilder.append("</table></div>");
		}

		// Footnotes come from the item itself, each non-null value in its own small white block.
		JSONArray jsonFootnotes = Utils.getArrayFromJSON(jsonSubItine, "footnotes");
		if (jsonFootnotes != null) {
	    	Utils.debug(TAG, jsonFootnotes.toString());
			for (int iCount=0; iCount < jsonFootnotes.length(); iCount++) {
				JSONObject jsonFootnote = null;
				try {
					jsonFootnote = jsonFootnotes.getJSONObject(iCount);
				} catch (JSONException e) {
					// no actionn, empty entry
				}
				if (jsonFootnote != null) {
					String footNoteVal = Utils.getStringFromJSON(jsonFootnote, "value", null);
					if (footNoteVal != null) {
						pageBuilder.append("<div style=\"font-size:8pt; padding: 10pt; background-color: #ffffff;\">");
						pageBuilder.append(footNoteVal);
						pageBuilder.append("</div>");
					}
				}
			}
		}

		pageBuilder.append("</body></html>");
    	String returnString = pageBuilder.toString();
    	Utils.debug(TAG, returnString);
		return returnString;
	}


	/**
	 * Builds a ferry or cruise item page on the same card layout as the train page. Departure and
	 * arrival times and origin and destination come from the item's own fields, while reference,
	 * company, from and to city codes and cabin class come from sub-items by subType_plain,
	 * ignoring segment remarks. The icon is ferry.png or cruise.png from the assets, chosen by the
	 * item's type.
	 */
	public static String buildItineraryFerryItemHTML(JSONObject jsonSubItine, VersionTheme versionTheme) {
		String type = Utils.getStringFromJSON(jsonSubItine, "type", "");
		String backgroundColor = "#ffffff";
		int iTextColor = versionTheme.getBackgroundColorForStandardScreen();
		if (iTextColor != VersionTheme.nullColor) {
			backgroundColor = VersionTheme.colorToHex(iTextColor);
		}
		StringBuilder pageBuilder;
		int iBrand = VersionConstants.sharedinstance().brand();
		int iSubBrand = VersionConstants.sharedinstance().subBrand();
		String backgroundImage = null;
		String idiomForBackgrounds = Utils.getIdiomForImages();
		if (iBrand == 6 && iSubBrand == 5) {
			backgroundImage = "background"+idiomForBackgrounds+".png";
		} else if (iBrand == 6 && iSubBrand == 4) {
			backgroundImage = "background_faded"+idiomForBackgrounds+".png";
		} else if (iBrand == 6 && iSubBrand == 6) {
			backgroundImage = "cityscape_faded"+idiomForBackgrounds+".png";
		} else if (iBrand == 6 && iSubBrand == 3) {
			backgroundImage = "btafirst_background"+idiomForBackgrounds+".png";
		}
		pageBuilder = new StringBuilder("<html><head><style>"+versionTheme.css(backgroundColor, backgroundImage)+"</style></head><body>");
	   	ArrayList<String> visitedPages = new ArrayList<>();

     	String dateTimeDep = Utils.getStringFromJSON(jsonSubItine, "depTime", null);
     	String dateTimeArr = Utils.getStringFromJSON(jsonSubItine, "arrTime", null);
     	String boardingCity = Utils.getStringFromJSON(jsonSubItine, "origin", null);
     	String exitingCity = Utils.getStringFromJSON(jsonSubItine, "destination", null);

     	// Get sub items we need
     	String refNumber = null;
     	String company = null;
     	String fromCityCode = null;
     	String toCityCode = null;
     	String cabinClass = null;
		JSONArray jsonSubItems = Utils.getArrayFromJSON(jsonSubItine, "itinerarySubItems");
     	if (jsonSubItems != null) {

     		for (int iCount=0; iCount < jsonSubItems.length(); iCount++) {
		    	JSONObject jsonSubItem = null;
		    	try {
		    		jsonSubItem = jsonSubItems.getJSONObject(iCount);
		    	} catch (JSONException e) {
		    		// no actionn, empty entry
		    	}
		    	if (jsonSubItem != null) {
					String subValue = Utils.getStringFromJSON(jsonSubItem, "value", null);
		     	    String subType_plain = Utils.getStringFromJSON(jsonSubItem, "subType_plain", null);
		    		// segmentRemark sub-items never fill card fields, but they are not marked
		    		// visited, so they still reach the detail table below.
		    		if (!subType_plain.equals("segmentRemark")) {
				    	if (subType_plain.equals("reference")) {
				    		refNumber = subValue;
				    	} else if (subType_plain.equals("toCity")) {
				    		toCityCode = subValue;
				    	} else if (subType_plain.equals("fromCity")) {
							fromCityCode = subValue;
				    	} else if (subType_plain.equals("company")) {
				    		company = subValue;
				    	} else if (subType_plain.equals("cabinOrSeatType")) {
				    		cabinClass = subValue;
				    	}
		    		}
		    	}
		    }
	   	}

	   	if (company != null) {
	   		visitedPages.add("company");
	   	} else {
	   		company = "";
	   	}

	   	// Top summary section
	  	double screenWidth = Measurements.sharedInstance(AppController.getContext()).getScreenWidthDP();
	  	String style2 = "";
	  	if (screenWidth <= 320) {
	  		style2 = style2 + "90%";
	  	} else if (screenWidth >= 640) {
	  		style2 = style2 + "50%";
	  	} else {
	  		style2 = style2 + "80%";
	  	}
	  	String borderColor = backgroundColor;
	  	if (iBrand == 16) {
	  		borderColor = VersionTheme.colorToHex(versionTheme.getTableCellBorderColorNonClickable());
	  	}

		pageBuilder.append("<div style=\"width:");
	  	pageBuilder.append(style2);
	  	pageBuilder.append(";overflow:hidden;");
	  	pageBuilder.append("background-color:white;border:1px solid ");
	  	pageBuilder.append(borderColor);
	  	pageBuilder.append("; margin-bottom:8pt;margin-top: 4pt;margin-left:auto;margin-right:auto;");
		pageBuilder.append("\"><div style=\"margin-left:8pt;margin-right:8pt;margin-top:8pt;margin-bottom:8pt;background-color:white;border: 1pt solid white;\">");

	   	pageBuilder.append("<div style=\"margin: 3pt 0 0 0;text-align:center;font-weight:normal;font-size:13pt;\">"+company+"</div>");

	   	if (refNumber != null) {
			pageBuilder.append("<div style=\"margin: 4pt 0 8pt 0;font-weight:normal;font-size:11pt;color:"+VersionTheme.colorToHex(versionTheme.getTableCellLabel3Color())+"\">"+refNumber+"</div>");
	   	}

	   	pageBuilder.append("<table style=\"width:100%;\">");

	   		pageBuilder.append("<tr>");
			// The first row holds origin and destination in small type; the second holds the city
			// codes in larger type around the vessel icon.
			pageBuilder.append("<td style=\"text-align:center;vertical-align:middle;font-size:8pt;padding-right:5pt;width:41%\">");
			pageBuilder.append("<div style=\"width:60pt; text-align:center;margin-left:auto; margin-right: auto;\">");
				if (boardingCity != null) {
					String newCity1 = toTitleCaseIfAllUpper(boardingCity);
					visitedPages.add("origin");
					pageBuilder.append(newCity1);
				}
	   		pageBuilder.append("</div></td><td style=\"text-align:center;vertical-align:middle;\">&nbsp;");

	   		pageBuilder.append("</td>");
			pageBuilder.append("<td style=\"text-align:center;vertical-align:middle;font-size:8pt;padding-left:5pt;width:41%\">");
			pageBuilder.append("<div style=\"width:60pt;text-align: center;margin-left:auto; margin-right: auto;\">");
				if (exitingCity != null) {
					String newCity2 = toTitleCaseIfAllUpper(exitingCity);
					visitedPages.add("destination");
					pageBuilder.append(newCity2);
				}
			pageBuilder.append("</div></td></tr>");

			pageBuilder.append("<tr>");
			pageBuilder.append("<td style=\"text-align:center;vertical-align:middle;font-size:12pt;padding-right:5pt;width:41%\">");
			pageBuilder.append("<div style=\"width:60pt; text-align:center;margin-left:auto; margin-right: auto;\">");
			if (fromCityCode != null) {
				String newCity1 = toTitleCaseIfAllUpper(fromCityCode);
				visitedPages.add("from");
				pageBuilder.append(newCity1);
			}
			pageBuilder.append("</div></td><td style=\"text-align:center;vertical-align:middle;\"><img src=\"file:///android_asset/");
			if (type.equals("ferry")) {
				pageBuilder.append("ferry");
			} else if (type.equals("cruise")) {
				pageBuilder.append("cruise");
			}
			pageBuilder.append(".png\" style=\"width:32pt;height:32pt;\"/>");
			pageBuilder.append("</td>");
			pageBuilder.append("<td style=\"text-align:center;vertical-align:middle;font-size:12pt;padding-left:5pt;width:41%\">");
			pageBuilder.append("<div style=\"width:60pt;text-align: center;margin-left:auto; margin-right: auto;\">");
			if (toCityCode != null) {
				String newCity2 = toTitleCaseIfAllUpper(toCityCode);
				visitedPages.add("to");
				pageBuilder.append(newCity2);
			}
			pageBuilder.append("</div></td></tr>");

	   		pageBuilder.append("<tr>");

			pageBuilder.append("<td style=\"text-align:center;vertical-align:middle;font-size:11pt;width:41%;\">");
				if (dateTimeDep != null) {
					pageBuilder.append(dateTimeDep);
					visitedPages.add("deptime");
				} else if ("" != null) {
					pageBuilder.append("");
				}
			pageBuilder.append("<td style=\"text-align:center;\">");
				// Cabin class fills the middle cell and is recorded under the "seat" key.
				if (cabinClass != null) {
			   		visitedPages.add("seat");
					pageBuilder.append("<div style=\"text-align-center;font-size:10pt;margin-left:auto; margin-right: auto;\">");
			pageBuilder.append(cabinClass);
					pageBuilder.append("</div>");
				}
			pageBuilder.append("</td><td style=\"text-align:center;vertical-align:middle;font-size:11pt;width:41%;\">");
			if (dateTimeArr != null) {
				pageBuilder.append("<div>");
				pageBuilder.append(dateTimeArr);
				pageBuilder.append("</div>");
		   	}
			pageBuilder.append("</td></tr>");
		pageBuilder.append("</table>");
		pageBuilder.append("</div></div>");

		// now add subitems not already handled
		if (jsonSubItems != null) {
		     	String separatorColor = VersionTheme.colorToHex(versionTheme.getSeparatorColorStandard());
				pageBuilder.append("<div style=\"background-color:white\"><table style=\"width:100%;border: 0px; border-spacing:0; border-collapse: collapse;\">");
				for (int jCount=0; jCount < jsonSubItems.length(); jCount++) {
					JSONObject jsonSubItem = null;
					try {
						jsonSubItem = jsonSubItems.getJSONObject(jCount);
					} catch (JSONException e) {
						// no actionn, empty entry
					}
					if (jsonSubItem != null) {
						String subValue = Utils.getStringFromJSON(jsonSubItem, "value", null);
						String subSubType = Utils.getStringFromJSON(jsonSubItem, "subType", null);
						String plainSubType = Utils.getStringFromJSON(jsonSubItem, "subType_plain", null);
						// Sub-items not claimed by the card render as in buildItineraryItemHTML,
						// without its Latitude and Longitude filter.
						if (!visitedPages.contains(plainSubType)) {
							if (subSubType.equals("telephone")) {
		    					subValue.trim();
								pageBuilder.append("<tr><td style=\"background-color:white\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()));
								pageBuilder.append("\">");
								pageBuilder.append(subSubType);
			pageBuilder.append("</td></tr><tr><td style=\"background-color:white\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid ");
								pageBuilder.append(separatorColor);
			pageBuilder.append(";font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()));
								pageBuilder.append("\"><a href=\"tel:");
								pageBuilder.append(subValue);
			pageBuilder.append("\">");
			pageBuilder.append(subValue);
								pageBuilder.append("</a></td></tr>");
							} else if (subSubType.equals("more_link")) {
								pageBuilder.append("<tr><td style=\"background-color:white;\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()));
								pageBuilder.append("\">");
								pageBuilder.append(subSubType);
							pageBuilder.append("</td></tr><tr><td style=\"background-color:white\"><div style=\"width:10pt\"></div></td><td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid ");
								pageBuilder.append(separatorColor);
							pageBuilder.append(";font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()));
							pageBuilder.append("\"><a href=\"");
							pageBuilder.append(subValue);
							pageBuilder.append("\">manage/cancel</a></td></tr>");
							} else {
					    		pageBuilder.append("<tr><td style=\"background-color:white; border: 0px solid white;\"><div style=\"width:5pt\"></div></td><td style=\"background-color:white;border:0;font-size:9pt;padding: 3pt 3pt 0 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel2Color()));
								pageBuilder.append("\">");
								pageBuilder.append(subSubType);
								pageBuilder.append("</td></tr><tr><td style=\"background-color:white\"><div style=\"width:10pt\"></div></td><td style=\"background-color:white;border-top: 0;border-left: 0;border-right: 0;border-bottom: 1px solid ");
								pageBuilder.append(separatorColor);
								pageBuilder.append(";font-size:12pt;padding: 1pt 3pt 3pt 3pt;color:");
								pageBuilder.append(VersionTheme.colorToHex(versionTheme.getTableCellLabel1Color()));
								pageBuilder.append(";overflow-wrap: break-word; word-wrap: break-word; word-break: break-word;\">");
								pageBuilder.append(subValue);
							pageBuilder.append("</td></tr>");
							}
						}
					}
				}
				pageBuilder.append("</table></div>");
		}

		pageBuilder.append("</body></html>");
    	String returnString = pageBuilder.toString();
    	Utils.debug(TAG, returnString);
		return returnString;
	}


	/**
	 * Hides the soft keyboard for the focused view's window; when nothing has focus a new
	 * unattached View is used, whose window token is null.
	 */
	public static void hide_keyboard(Activity activity) {
	    InputMethodManager inputManager =
	        (InputMethodManager) activity.
	            getSystemService(Context.INPUT_METHOD_SERVICE);

	    // Check if no view has focus
	    View currentFocus = activity.getCurrentFocus();
	    if (currentFocus == null) {
	    	currentFocus = new View(activity);
	    }

	    inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
	}

	/**
	 * Converts the in-app map for a new trip into request JSON: tripId (a non-Long value is sent
	 * as -1, a missing one is left out), tripName, and flights and items arrays holding only the
	 * listed keys of each map. Keys with null values are omitted, and empty or missing lists add
	 * no array. A null map gives an empty object; a non-String tripName throws ClassCastException.
	 */
	public static JSONObject createJSONFromTripToAdd(HashMap<String, Object> tripMap) {
		JSONObject json = new JSONObject();
		if (tripMap != null) {
			Long tripIdLong;
			try {
				tripIdLong = (Long)tripMap.get("tripId");
			} catch (Exception e) {
				tripIdLong = new Long(-1l);
			}
	        if (tripIdLong != null) {	        				
	            try {
					json.put("tripId", tripIdLong.longValue());
				} catch (JSONException e) {
					error(TAG, "json error", e);
				}
	        }
	        String tripName;
			tripName = (String)tripMap.get("tripName");
	        if (tripName != null) {
	            try {
					json.put("tripName", tripName);
				} catch (JSONException e) {
					error(TAG, "json error", e);
				}
	        }
	        // The cast checks only the ArrayList type; elements that are not HashMaps fail later
	        // in the for loop with an uncaught ClassCastException.
	        ArrayList<HashMap<String, String>> newFlights = null;
	        try {
	        	newFlights = (ArrayList<HashMap<String, String>>) tripMap.get("flights");
	        } catch (Exception e) {}
	        if (newFlights != null && !newFlights.isEmpty()) {
	        	JSONArray jsonArray = new JSONArray();
	        	for (HashMap<String, String> map : newFlights) {
					JSONObject newNode = new JSONObject();
					try {
	    	        	String value = map.get("arrPortIATA");
	    	        	if (value != null) {
	    	        		newNode.put("arrPortIATA", value);
	    	        	}
	    	        	value = map.get("depPortIATA");
	    	        	if (value != null) {
	    	        		newNode.put("depPortIATA", value);
	    	        	}
	    	        	value = map.get("depPortName");
	    	        	if (value != null) {
	    	        		newNode.put("depPortName", value);
	    	        	}
	    	        	value = map.get("arrPortName");
	    	        	if (value != null) {
	    	        		newNode.put("arrPortName", value);
	    	        	}
	    	        	value = map.get("depDateServer");
	    	        	if (value != null) {
	    	        		newNode.put("depDateServer", value);
	    	        	}
	    	        	value = map.get("serviceNo");
	    	        	if (value != null) {
	    	        		newNode.put("serviceNo", value);
	    	        	}
					} catch (JSONException e) {
						error(TAG, "problem creating flight JSON", e);
					}
					jsonArray.put(newNode);
	        	}
				try {
					json.put("flights", jsonArray);
				} catch (JSONException e) {
					error(TAG, "json error", e);
				}
			}
	        ArrayList<HashMap<String, String>> newItems = null;
	        try {
	        	newItems= (ArrayList<HashMap<String, String>>) tripMap.get("items");
	        } catch (Exception e) {}
	        if (newItems != null && !newItems.isEmpty()) {
	        	JSONArray jsonArray = new JSONArray();
				for (HashMap<String, String> map : newItems) {
					JSONObject newNode = new JSONObject();
					try {
	    	        	String value = map.get("name");
	    	        	if (value != null) {
	    	        		newNode.put("name", value);
	    	        	}
	    	        	value = map.get("address");
	    	        	if (value != null) {
	    	        		newNode.put("address", value);
	    	        	}
	    	        	value = map.get("telephone");
	    	        	if (value != null) {
	    	        		newNode.put("telephone", value);
	    	        	}
	    	        	value = map.get("reference");
	    	        	if (value != null) {
	    	        		newNode.put("reference", value);
	    	        	}
	    	        	value = map.get("to");
	    	        	if (value != null) {
	    	        		newNode.put("to", value);
	    	        	}
	    	        	value = map.get("from");
	    	        	if (value != null) {
	    	        		newNode.put("from", value);
	    	        	}
	    	        	value = map.get("details");
	    	        	if (value != null) {
	    	        		newNode.put("details", value);
	    	        	}
	    	        	value = map.get("startDateServer");
	    	        	if (value != null) {
	    	        		newNode.put("startDateServer", value);
	    	        	}
	    	        	value = map.get("endDateServer");
	    	        	if (value != null) {
	    	        		newNode.put("endDateServer", value);
	    	        	}
	    	        	value = map.get("cityId");
	    	        	if (value != null) {
	    	        		newNode.put("cityId", value);
	    	        	}
	    	        	value = map.get("cityIdDest");
	    	        	if (value != null) {
	    	        		newNode.put("cityIdDest", value);
	    	        	}
						value = map.get("type");
						if (value != null) {
							newNode.put("type", value);
						}
					} catch (JSONException e) {
						error(TAG, "problem creating item JSON", e);
					}
					jsonArray.put(newNode);
	        	}
				try {
					json.put("items", jsonArray);
				} catch (JSONException e) {
					error(TAG, "json error", e);
				}
			}
		}
		return json;
	}

	/**
	 * Collects member email, UUID and id, trip id, the server date format, brand and sub-brand
	 * into one JSON object under the Enums key names. Brand comes from VersionConstants but
	 * sub-brand from AppController. A failing put stops the filling at that key, and the keys
	 * added so far are returned.
	 */
	public static JSONObject createMetaData() {
		JSONObject json = new JSONObject();
		try {
			json.put(Enums.JSONParameter.MemberEmail.rawValue(), AppController.sharedInstance().memberEmail());
			json.put(Enums.JSONParameter.MemberUUID.rawValue(), AppController.sharedInstance().memberUUID());
			json.put(Enums.JSONParameter.MemberID.rawValue(), AppController.sharedInstance().memberId());
			json.put(Enums.JSONParameter.TripId.rawValue(), AppController.sharedInstance().tripID());
			json.put(Enums.JSONParameter.DateFormat.rawValue(), VersionSettings.sharedInstance(AppController.getContext()).getDateFormatForSendingDatesToServer());
			json.put(Enums.JSONParameter.Brand.rawValue(), VersionConstants.sharedinstance().brand());
			json.put(Enums.JSONParameter.SubBrand.rawValue(), AppController.sharedInstance().subBrand());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Builds the query prefix for server calls: the secure base URL directly followed by brand,
	 * sub-brand, lang for English or German only, uv, three fixed true flags, and the default time
	 * zone id URL-encoded, so "Europe/London" becomes "Europe%2FLondon". The base URL must
	 * therefore end where a parameter can begin, such as after '?'.
	 */
	public static String baseURL(boolean forGETCall) {
		StringBuilder st = new StringBuilder();
		st.append(VersionConstants.sharedinstance().serverSecureBaseURL());
		st.append(Enums.JSONParameter.Brand.rawValue());
		st.append("=");
		st.append(VersionConstants.sharedinstance().brand());
		st.append("&");
		st.append(Enums.JSONParameter.SubBrand.rawValue());
		st.append("=");
		st.append(AppController.sharedInstance().subBrand());

		// only English and German are passed on as language
		String lang = Locale.getDefault().getLanguage();
		// Other device languages send no lang parameter at all.
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
			st.append("&");
			st.append("lang");
			st.append("=");
			st.append(lang);
		}

		st.append("&");
		st.append("uv");
		st.append("=");
		st.append(AppController.sharedInstance().updateVersion());

		st.append("&tJ=true&fcm=true&iix=true");

		try {
			TimeZone tm = TimeZone.getDefault();
			if(tm!=null){
	        	String tzId = tm.getID();
	        	if(tzId!=null){
	        		st.append("&");
			   		st.append("tz");
			   		st.append("=");
			   		st.append(URLEncoder.encode(tzId, "utf-8"));
	        	}
        	}
		} catch(UnsupportedEncodingException e) {}
		return st.toString();
	}

	/**
	 * Request code for the Play services resolution dialog, returned to the Activity's result
	 * callback so it can tell that result apart.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Returns true only when Google Play services is available. A user-recoverable problem shows
	 * the platform's resolution dialog; any other problem logs and finishes the calling Activity.
	 * Both cases return false.
	 */
	public static boolean checkPlayServices(Activity act) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				// This log call goes straight to Log.i, bypassing the debugMode gate used
				// elsewhere.
				Log.i(TAG, "This device is not supported.");
				act.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Keeps only digits and puts a single '+' in front: "(01) 234-5678" gives "+012345678", and
	 * "+44 7123" gives "+447123" with no second plus. Null throws NullPointerException.
	 */
	public static String cleanMobileNumber(String mobileNumber) {
		StringBuilder retval = new StringBuilder("+");
		for (int iCount = 0; iCount < mobileNumber.length(); iCount++) {
			if (Character.isDigit(mobileNumber.charAt(iCount))) {
				retval.append(mobileNumber.charAt(iCount));
			}
		}
		return retval.toString();
	}

	/**
	 * The length includes the leading '+', so 8 to 15 digits pass: "0123 456 789" cleans to
	 * "+0123456789", 11 characters, and is valid.
	 */
	public static boolean isValidMobileNumber(String mobileNumber){
		mobileNumber = cleanMobileNumber(mobileNumber);
		if (mobileNumber.length() < 9 || mobileNumber.length() > 16) {
			return false;
		}
		for (int iCount = 0; iCount < mobileNumber.length(); iCount++) {
			if (!Character.isDigit(mobileNumber.charAt(iCount)) && mobileNumber.charAt(iCount) != '+') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same test with a looser lower bound: 3 to 15 digits after the '+'.
	 */
	public static boolean isValidPhoneNumber(String phoneNumber){
		phoneNumber = Utils.cleanMobileNumber(phoneNumber);
		if (phoneNumber.length() < 4 || phoneNumber.length() > 16) {
			return false;
		}
		for (int iCount = 0; iCount < phoneNumber.length(); iCount++) {
			if (!Character.isDigit(phoneNumber.charAt(iCount)) && phoneNumber.charAt(iCount) != '+') {
				return false;
			}
		}
		return true;
	}

	/**
	 * States are matched in order: pressed gets the pressed colour, not pressed gets normal, and
	 * the empty final set is the catch-all that also maps to normal.
	 */
	public static ColorStateList createColorStateList(int normal, int pressed) {
	    return new ColorStateList(
	            new int[][] {new int[] {android.R.attr.state_pressed},
	                    new int[] { -android.R.attr.state_pressed},
	                    new int[] {
	                    }
	            },
	            new int[] {pressed, normal, normal}
	        );
	}

	/**
	 * Samples rows from fromRow to toRow fifths of the height at every 48th column and returns
	 * true when more than half the samples have luma below 170 on the 0 to 255 scale. With height
	 * 500, middleIsDark scans rows 200 to 299. Luma is 0.299 R + 0.587 G + 0.114 B truncated, so
	 * pure red (76) and pure green (149) count as dark and white (255) does not.
	 */
	public static boolean isDark(Bitmap bitmap, int fromRow, int toRow) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int luma;

		int incrementerHoriz = 48;

		long totalPixels = 0;
		long darkPixels = 0;
		double maxLuma = 0;
		double minLuma = 255;

		int rowIncrement = (height / 5);
		int minRow = fromRow * rowIncrement;
		int maxRow = toRow * rowIncrement;
		// sample pixels across
		for (int yCount = minRow; yCount < maxRow; yCount++) {
			for (int xCount = 0; xCount < width; xCount = xCount+incrementerHoriz) {
				int pixelColor = bitmap.getPixel(xCount, yCount);
				// Alpha is ignored, so a fully transparent black pixel counts as dark.
				double r = (pixelColor >> 16) & 0xff;
				double g = (pixelColor >> 8) & 0xff;
				double b = pixelColor & 0xff;
				totalPixels++;
				luma = (int)((0.299 * r) + (0.587 * g) + (0.114 * b));
				if (luma > maxLuma) {
					maxLuma = luma;
				}
				if (luma < minLuma) {
					minLuma = luma;
				}
				if (luma < 170) {
					darkPixels++;
				}
			}
		}
    	Utils.debug("isDark", "there are "+darkPixels+" out of "+totalPixels);
		double percentDarkRequired = 0.5;
		// With no samples, as when a height under 5 makes every band empty, 0/0 gives NaN, which
		// compares false, so the result is false.
		float pc = (float)darkPixels/(float)totalPixels;
		if (pc > percentDarkRequired) {
			return true;
		}
		return false;
	}

	/**
	 * Bands are fifths of the height: top is the first fifth, middle the third and bottom the
	 * fifth.
	 */
	public static boolean middleIsDark(Bitmap bitmap){
		return Utils.isDark(bitmap, 2, 3);
	}

	public static boolean topIsDark(Bitmap bitmap) {
		return Utils.isDark(bitmap, 0, 1);
	}

	public static boolean bottomIsDark(Bitmap bitmap) {
		return Utils.isDark(bitmap, 4, 5);
	}


	/**
	 * Reads contacts that have an email address, groups the Data rows by contact id, and stores
	 * {contacts:[{name, email}]} in AppController using each contact's first email. Returns the
	 * localised permission-denied message when READ_CONTACTS is not granted, otherwise null.
	 * Without permission an empty contacts array is still stored, replacing any earlier list.
	 */
	public static String loadContacts(Activity act) {

		List<AddressBookContact> contacts = new LinkedList<>();
		LongSparseArray<AddressBookContact> mapContacts = new LongSparseArray<>();

		final String[] projection = new String[] {		      
				ContactsContract.Data.MIMETYPE,
				ContactsContract.Data.CONTACT_ID, 
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.DATA1,
				ContactsContract.Data.DATA2,
		};

		final String selection = ContactsContract.Data.MIMETYPE + " in (?, ?)";

		final String[] selectionArgs = new String[] {
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
		};

		// Rows come sorted by the alternative sort key, and contacts keep the order in which their
		// first email row appears.
		final String sortOrder = ContactsContract.RawContacts.SORT_KEY_ALTERNATIVE;

		String messageError = null;

		String permission = "android.permission.READ_CONTACTS";

		int res = ContextCompat.checkSelfPermission(act, permission);

		if (res == PackageManager.PERMISSION_GRANTED)   {

			// The query yields one row per data item, so a contact with two emails appears in two
			// rows.
			Cursor cursor = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

			final int Mimecol = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
			final int IDcol = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			final int namecol = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			final int datacol = cursor.getColumnIndex(ContactsContract.Data.DATA1);
			final int kindcol = cursor.getColumnIndex(ContactsContract.Data.DATA2);

			AddressBookContact con;
			while (cursor.moveToNext()) {
				long id = cursor.getLong(IDcol);

				// LongSparseArray keeps one AddressBookContact per contact id, so further email
				// rows add to the same object.
				con = mapContacts.get(id);
				if (con == null) {
					String name = cursor.getString(namecol);
					con = new AddressBookContact(id, name, act.getResources());
					mapContacts.put(id, con);
				}
				cursor.getInt(kindcol);
				String data = cursor.getString(datacol);

				String mime = cursor.getString(Mimecol);
				if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
					con.addEmail(data);
					// A contact whose display name is just its email gets an empty name, so the
					// address is not shown twice; empty names are still exported.
					if (data.equals(con.getName())) {
						con.setName("");
					}
				}

				// contains on a LinkedList is a linear scan, so building the list costs time
				// quadratic in the number of contacts.
				if (con.getEmails() != null && con.getEmails().size() > 0 && !contacts.contains(con)) {
					contacts.add(con);
				}

			}

			cursor.close();


		} else {

			messageError = act.getString(R.string.alert_permissionDenied_Contact);
		}

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		if (contacts.size() > 0) {
			for (int i = 0; i < contacts.size(); i++) {
				AddressBookContact entry = null;
				try {
					entry = contacts.get(i);
				} catch (Exception e) {}
				if (entry != null) {
					ArrayList<String> emails = entry.getEmails();
					String name = entry.getName();
					if (name != null && emails != null && emails.size() > 0) {

						String email = emails.get(0);
						JSONObject jsonEntry = new JSONObject();
						try {
							jsonEntry.put("name", name);
							jsonEntry.put("email", email);
							jsonArray.put(jsonEntry);
						} catch (JSONException e) {
							error(TAG, e.getMessage());
						}
					}
				}
			}
		}
		try {
			jsonObject.put("contacts", jsonArray);
		} catch (JSONException e) {
			error(TAG,e.getMessage());
		}
		AppController.sharedInstance().setContactsJSON(jsonObject);
		return messageError;
	}
		
}
