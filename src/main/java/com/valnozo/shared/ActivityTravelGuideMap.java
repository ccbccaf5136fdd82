/*
 * Shows the shared places as map markers. From a marker's info window the user can open that
 * place's details or ask for driving directions from the current location. Once fine-location
 * permission is granted, location comes first from the last known fix and then from periodic
 * updates, and each fix becomes the route origin. A directions request runs in two background
 * steps: DownloadTask fetches the directions JSON, then ParserTask parses it, fills a side panel
 * with an HTML table of steps and draws the route as a polyline. Stopping the screen ends location
 * updates and clears the shared place list.
 */
package com.valnozo.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.maps.android.PolyUtil;
import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTravelGuideMap extends ManticActivity implements OnMapReadyCallback, LocationListener {

	private static final String TAG = "ActivityTravelMap";

	/* layout elements */
	private MapFragment mapFragment;
	private WebView webView;
	private LinearLayout slider;
	private Button closeButton;
	private Button fullScreenButton;
	private LinearLayout mainView;

	/* data elements */
	private double latitude = 0, longitude = 0, cLatitude = 181, cLongitude = 181;
	@SuppressWarnings("unused")
	private String markerTitle = "";
	/**
	 * Built by ParserTask, shown in the side panel and handed to the full-screen view; it is empty
	 * until a route is parsed.
	 */
	private String directionsHTML = "";
	private float zoom = Enums.MapZoom.City.floatValue();
	private String pin = "plain_pin";
	/**
	 * Set true once any location fix arrives, and pushed to directionsItem whenever that item
	 * exists.
	 */
	private boolean directionItemsEnabled = false;
	/**
	 * Set on the download's background thread when the response contains ZERO_RESULTS, then read
	 * and reset by ParserTask on the UI thread.
	 */
	private boolean noDirections = false;
	private MenuItem directionsItem;

	private ArrayList<GooglePlace> googlePlaces;
	/**
	 * Lets the info-window adapter and the Details option find the place behind a marker. Only
	 * markers created with a resolved pin icon are entered.
	 */
	private HashMap<Marker, GooglePlace> markerMap = new HashMap<Marker, GooglePlace>();
	
	/* helper elements */
	private DirectionsJSONParser parser;
	PolylineOptions lineOptions = null;
	Polyline polyline = null;
	/**
	 * mMarkerPointFrom is the route origin and is replaced on every location fix.
	 */
	private LatLng mMarkerPointFrom, mMarkerPointDest;
	/**
	 * Set when an info window is tapped and read by onContextItemSelected.
	 */
	private Marker selectedMarker;
	GoogleMap mGoogleMap;
	private LocationManager locationManager;
	
	/**
	 * Opening the context menu on mainView works only because configureElements registered
	 * mainView for context menus.
	 */
	private GoogleMap.OnInfoWindowClickListener mapListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			selectedMarker = marker;

			openContextMenu(mainView);
		}
	};

	private Handler detailsHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only message code 1 with a "jsonKey" opens the place screen; any other message is
			// ignored here.
			if (msg.what == 1) {
				String jsonKey = msg.getData().getString("jsonKey");
				if (jsonKey != null) {
					Intent i = new Intent(ActivityTravelGuideMap.this, ActivityGooglePlace.class);
					i.putExtra("jsonKey", jsonKey);
					startActivityForResult(i, 201);
				}
			}
		}
	};

	/* flow control methods */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = "Map";
		theme = VersionTheme.currentTheme(getApplicationContext());
		// Intent extras override the defaults; a missing zoom falls back to city level.
		latitude = getIntent().getDoubleExtra("latitude", latitude);
		longitude = getIntent().getDoubleExtra("longitude", longitude);
		zoom = getIntent().getFloatExtra("zoom", zoom);
		googlePlaces = AppController.sharedInstance().getGooglePlaces();
		setContentView(R.layout.activity_travel_guide_map);
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (locationManager != null)
			locationManager.removeUpdates(this);
		if (progressIndicator != null)
			stopProgress(TAG);
		AppController.sharedInstance().clearGooglePlaces();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop removed the location updates, so they are registered again here when permission
		// is held. Passing false avoids a second permission request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			doPermissions(false);
	}

	/* instance methods */
	@Override
	protected void findElements() {
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// The map arrives later through onMapReady, which is where the markers and camera are set
		// up.
		mapFragment.getMapAsync(this);

		webView = (WebView) (findViewById(R.id.webView));
		slider = (LinearLayout) (findViewById(R.id.slider));
		closeButton = (Button) (findViewById(R.id.closeButton));
		fullScreenButton = (Button) (findViewById(R.id.fullScreenButton));
		mainView = (LinearLayout) (findViewById(R.id.mainView));
		super.findElements();
	}

	@Override
	protected void configureElements(boolean fromStateChange) {
		super.configureElements(fromStateChange);
		// Passing true asks for permission when it is missing; the answer comes back to
		// onRequestPermissionsResult with code 101.
		doPermissions(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				slider.setVisibility(View.GONE);
			}
		});
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ActivityTravelGuideMap.this, ActivityHTML.class);
				i.putExtra("html", directionsHTML);
				i.putExtra("title", mTitle);
				startActivityForResult(i, 201);
			}
		});
		// Required for openContextMenu(mainView) in the info-window listener to show the
		// Details/Directions menu.
		registerForContextMenu(mainView);
	}

	private void doPermissions(boolean check) {
		/* location permissions */
		locationManager = (LocationManager) (getSystemService(Context.LOCATION_SERVICE));
		Criteria criteria = new Criteria();
		// Empty criteria with enabledOnly false can return a provider that is switched off, which
		// is why a network fallback follows.
		String provider = locationManager.getBestProvider(criteria, false);
		/* location 'if permitted' stuff */
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// On the first pass permission is requested; on later passes the user gets an error
			// message instead.
			if (check)
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 101);
			else
				Utils.displayMessage(this, getString(R.string.alert_title_Error), getString(R.string.alert_permissionDenied_Location));
		} else {
			/* quick start in case gps turned off */
			Location location = locationManager.getLastKnownLocation(provider);
			// Falls back to the network provider's last fix when the best provider has none.
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				onLocationChanged(location);
				directionItemsEnabled = true;
				if (directionsItem != null)
					directionsItem.setEnabled(directionItemsEnabled);
			}
			// Requests an update at most every 120000 ms (two minutes), with no minimum distance.
			locationManager.requestLocationUpdates(provider, 120000, 0, this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 101: {
			// A denial or an empty result leaves location off without any message.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doPermissions(false);
			}
			return;
		}
		}
	}

	private void applyTheme() {
		VersionTheme theme = this.theme;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		mGoogleMap.setInfoWindowAdapter(new ManticInfoWindowAdapter(this, markerMap));
		mGoogleMap.setOnInfoWindowClickListener(mapListener);
		if (googlePlaces != null) {
			// showing caps the markers at the first 10 places in the list; the rest are skipped.
			int showing = 0;
			for (GooglePlace gp : googlePlaces) {
				if (showing < 10) {
					showing++;
					try {
						int id;
						// A type such as "cafe" looks up the drawable "cafe_pin", and an empty
						// type uses the plain pin. If anything in this block throws, including a
						// null type, the catch adds a default marker that is not entered in
						// markerMap.
						if (gp.getPlaceType().length() > 0)
							id = getResources().getIdentifier(gp.getPlaceType() + "_pin", "drawable", getPackageName());
						else
							id = getResources().getIdentifier(pin, "drawable", getPackageName());
						Marker m = mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(gp.getLatitude(), gp.getLongitude())).title(gp.getName()).icon(BitmapDescriptorFactory.fromResource(id)));
						markerMap.put(m, gp);
					} catch (Exception e) {
						  mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(gp.getLatitude(), gp.getLongitude())).title(gp.getName()));
					}
				}
			}
			
		}
		// The camera centres on the intent coordinates, not on the user's location.
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));

		/* show the user's location when permitted */
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mGoogleMap.setMyLocationEnabled(true);
		}

		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
			}
		});
	}

	public void directions(LatLng pt) {
		// Both a location fix and a destination are needed; otherwise a "no directions" message is
		// shown.
		if (mMarkerPointFrom != null && pt != null) {
			String url = getDirectionsUrl(mMarkerPointFrom, pt);
			if (url != null)
				new DownloadTask().execute(url);
		} else {
			Utils.displayMessage(this, AppStrings.getStringResourceByName("alert_title_Sorry", getApplicationContext()), AppStrings.getStringResourceByName("alert_no_directions", getApplicationContext()));
		}
	}

	@SuppressWarnings("resource")
	private String downloadUrl(String strUrl) throws IOException {
		// Every failure is caught and logged, so callers get an empty string rather than an
		// exception. The finally block still closes the stream and connection.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// The connection is wrapped by Firebase Performance so the request is measured.
			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuffer sb = new StringBuffer();
			String line = "";
			// readLine drops line breaks, so the lines are joined directly; JSON does not need
			// them.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();
			br.close();

		} catch (Exception e) {
			Utils.error(TAG, "", e);
		} finally {
			if (iStream != null)
				iStream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return data;
	}

	private class DownloadTask extends AsyncTask<String, Void, String> {

		// Downloading data in non-ui thread
		@Override
		protected String doInBackground(String... url) {

			// For storing data from web service
			String data = "";
			try {
				// Fetching the data from web service
				data = downloadUrl(url[0]);
			} catch (Exception e) {
			}
			// A failed download returns "", which has no ZERO_RESULTS marker. It then fails JSON
			// parsing in ParserTask and shows the error message.
			if (data.indexOf("ZERO_RESULTS") > -1)
				noDirections = true;
			return data;
		}

		// Executes in UI thread, after the execution of
		// doInBackground()
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			ParserTask parserTask = new ParserTask();

			// Invokes the thread for parsing the JSON data
			parserTask.execute(result);

		}
	}

	/** A class to parse the directions in JSON format */
	private class ParserTask extends AsyncTask<String, Integer, String> {

		// Parsing the data in non-ui thread
		@Override
		protected String doInBackground(String... jsonData) {

			try {
				// parser is a field written on this background thread and read later in
				// onPostExecute on the UI thread.
				JSONObject jObject = new JSONObject(jsonData[0]);

				parser = new DirectionsJSONParser();

				parser.parse(jObject);

			} catch (Exception e) {
				// Clearing parser on failure keeps an earlier route from being drawn again.
				parser = null;
				Utils.error(TAG, "", e);
				return null;
			}
			return "success";
		}

		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(String result) {
			// A ZERO_RESULTS reply shows the "Sorry" message before any parse failure would; a
			// parse failure alone shows the error message.
			if (noDirections) {
				Utils.displayMessage(ActivityTravelGuideMap.this, getString(R.string.alert_title_Sorry), getString(R.string.alert_no_directions));
				noDirections = false;
			} else if (result == null) {
				Utils.displayMessage(ActivityTravelGuideMap.this, getString(R.string.alert_title_Error), getString(R.string.alert_no_directions));
			}

			if (parser != null) {
				JSONArray legs = parser.getjLegs();
				if (legs != null) {
					// htmlForLegs covers every leg, so any one readable leg makes the panel
					// visible with the full table.
					for (int i = 0; i < legs.length(); i++) {
						JSONObject j = null;
						try {
							j = legs.getJSONObject(i);
						} catch (JSONException e) {
							j = null;
						}
						if (j != null) {
							slider.setVisibility(View.VISIBLE);
							directionsHTML = htmlForLegs(legs);
							webView.loadData(directionsHTML, "text/html", "utf-8");
						}
					}
				}
				String eRoute = parser.getEncodedRoute();
				if (eRoute != null) {
					List<LatLng> decodedPath = PolyUtil.decode(eRoute);
					if (decodedPath != null) {
						// The previous route is removed so that only one polyline is on the map at
						// a time.
						if (polyline != null)
							polyline.remove();
						// everything is ready so add the polyline to map
						lineOptions = new PolylineOptions();
						lineOptions.addAll(decodedPath);
						lineOptions.width(4);
						lineOptions.color(Color.BLUE);
						polyline = mGoogleMap.addPolyline(lineOptions);
					}
				}
			}
		}
	}

	/**
	 * Builds a three-column table for each leg. A start-address row spans all columns, then each
	 * step gets a row with its instruction, distance text and duration text, and an end-address
	 * row carries the leg's total distance and duration. Missing fields become empty cells.
	 */
	private String htmlForLegs(JSONArray legs) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body><table>");
		if (legs != null) {
			for (int i = 0; i < legs.length(); i++) {
				JSONObject j = null;
				try {
					j = legs.getJSONObject(i);
				} catch (JSONException e) {
					j = null;
				}
				if (j != null) {
					String startAddress = Utils.getStringFromJSON(j, "start_address", "");
					sb.append("<tr><td style=\"padding:5pt\" colspan=\"3\">");
					sb.append(startAddress);
					sb.append("</td></tr>");
					JSONArray steps = Utils.getArrayFromJSON(j, "steps");
					if (steps != null) {
						for (int k = 0; k < steps.length(); k++) {
							JSONObject step = null;
							try {
								step = steps.getJSONObject(k);
							} catch (JSONException e) {
								step = null;
							}
							if (step != null) {
								sb.append("<tr>");
								sb.append("<td style=\"padding:5pt\">");
								// Instructions are appended as-is, so any HTML tags inside them
								// render in the table.
								sb.append(Utils.getStringFromJSON(step, "html_instructions", ""));
								sb.append("</td>");
								sb.append("<td style=\"padding:5pt\">");
								JSONObject d = Utils.getObjectFromJSON(step, "distance");
								if (d != null)
									sb.append(Utils.getStringFromJSON(d, "text", ""));
								sb.append("</td>");
								sb.append("<td style=\"padding:5pt\">");
								d = Utils.getObjectFromJSON(step, "duration");
								if (d != null)
									sb.append(Utils.getStringFromJSON(d, "text", ""));
								sb.append("</td>");
								sb.append("</tr>");
							}
						}
					}
					String endAddress = Utils.getStringFromJSON(j, "end_address", "");
					sb.append("<tr><td style=\"padding:5pt\" >");
					sb.append(endAddress);
					sb.append("</td>");
					sb.append("<td style=\"padding:5pt\">");
					JSONObject d = Utils.getObjectFromJSON(j, "distance");
					if (d != null)
						sb.append(Utils.getStringFromJSON(d, "text", ""));
					sb.append("</td>");
					sb.append("<td style=\"padding:5pt\">");
					d = Utils.getObjectFromJSON(j, "duration");
					if (d != null)
						sb.append(Utils.getStringFromJSON(d, "text", ""));
					sb.append("</td></tr>");
				}
			}
		}
		sb.append("</table></body></html>");
		return sb.toString();
	}

	// Drawing marker on the map
	private void drawMarker(LatLng point) {
		// Creating an instance of MarkerOptions
		MarkerOptions markerOptions = new MarkerOptions();

		// Setting latitude and longitude for the marker
		markerOptions.position(point);

		// Adding marker on the Google Map
		mGoogleMap.addMarker(markerOptions);
	}

	/**
	 * Builds host +
	 * "/maps/api/directions/json?&key=…&mode=driving&units=…&origin=lat,lng&destination=lat,lng&sensor=false".
	 * An origin of 40.1, -3.5 becomes "origin=40.1,-3.5". The key and units come from
	 * VersionSettings.
	 */
	private String getDirectionsUrl(LatLng origin, LatLng dest) {

		if (origin == null || dest == null)
			return null;

		// Origin of route
		String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

		// Destination of route
		String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

		// Sensor parameter
		String sensor = "sensor=false";

		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest + "&" + sensor;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = getString(R.string.googleMapsApiHost) + "/maps/api/directions/" + output + "?&key=" + VersionSettings.sharedInstance(this.getApplicationContext()).getGoogleBrowserKey() + "&mode=driving&units=" + VersionSettings.sharedInstance(this.getApplicationContext()).getPreferredDistanceUnits() + "&" + parameters;

		return url;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Every fix replaces the route origin and enables directions.
		cLatitude = location.getLatitude();
		cLongitude = location.getLongitude();
		mMarkerPointFrom = new LatLng(cLatitude, cLongitude);
		directionItemsEnabled = true;
		if (directionsItem != null)
			directionsItem.setEnabled(directionItemsEnabled);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Select an option");
		// Items get ids 1 and 2, but selection is matched by title below, not by id.
		menu.add(0, 1, 0, getString(R.string.button_Details));
		menu.add(0, 2, 0, getString(R.string.title_Directions));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Matched by comparing the item's title with the string resource, so the menu titles and
		// these checks must use the same resources.
		if (String.valueOf(item.getTitle()).equals(getString(R.string.button_Details))) {
			if (selectedMarker != null) {
				GooglePlace gp = markerMap.get(selectedMarker);
				if (gp != null && gp.getPlace_id() != null) {
					startProgress(TAG);
					Toast.makeText(this, "loading details", Toast.LENGTH_SHORT).show();
					GoogleDataProviderFetchDetails dataProvider = new GoogleDataProviderFetchDetails(gp.getPlace_id(), detailsHandler);
					dataProvider.start();
				}
			}
		} else if (String.valueOf(item.getTitle()).equals(getString(R.string.title_Directions))) {
			if (selectedMarker != null)
				directions(selectedMarker.getPosition());
		} else {
			// Returning false leaves other menu items to be handled elsewhere.
			return false;
		}
		return true;
	}

}
