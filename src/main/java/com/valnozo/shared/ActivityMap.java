/*
 * Shows a destination pin from intent extras on a Google map and offers driving directions to it
 * from the device's location. onLocationChanged stores the origin and shows the directions menu
 * item only while the destination is under 1000 away; onMapReady stores the destination. Choosing
 * the item builds a Directions URL. DownloadTask fetches it off the UI thread and passes the text
 * to ParserTask. ParserTask fills the shared parser field, then renders the legs as an HTML table
 * in the slider and draws the route. A non-empty trafficDetails extra instead shows that HTML in
 * the slider with no options menu.
 */
package com.valnozo.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.maps.android.PolyUtil;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMap extends ManticActivity implements OnMapReadyCallback, LocationListener
{
    private final static String TAG = "ActivityMap";

    // variables
    private MenuItem directionsItem;

    // objects
    private MapFragment mapFragment;
    /**
     * Obtained in configureElements and again in doPermissions; onStop unregisters this activity
     * from it and onRestart registers it again.
     */
    private LocationManager locationManager;
    /**
     * Shared between ParserTask's background and UI steps: reset to null at each parse start and
     * replaced only when the response is valid JSON, so a null here means there is no route to
     * show.
     */
    private DirectionsJSONParser parser;
    private Button fullScreenButton;
    private LinearLayout slider;
    private Button closeButton;
    private WebView webView;

    // map
    GoogleMap mGoogleMap;

    // data
    private double latitude = 0.0;
    /**
     * Destination coordinates from the latitude and longitude extras; both stay 0.0 when the
     * extras are absent.
     */
    private double longitude = 0.0;
    /**
     * Device coordinates from the most recent fix passed to onLocationChanged.
     */
    private double cLatitude = 0.0;
    private double cLongitude = 0.0;
    /**
     * Title of the destination marker; also used as the screen title when the markerTitle extra is
     * given.
     */
    private String markerTitle = "";
    /**
     * Route origin, set on each location fix; directions() does nothing while this or
     * mMarkerPointDest is null.
     */
    private LatLng mMarkerPointFrom;
    /**
     * Route end, set in onMapReady, so directions cannot start before the map is ready.
     */
    private LatLng mMarkerPointDest;
    /**
     * Last rendered directions table; the full-screen button passes it to ActivityHTML, and it is
     * empty until a route has been parsed.
     */
    private String directionsHTML = "";
    /**
     * Set from the trafficDetails extra in onCreate and may be null. When non-empty, the slider
     * shows it, the options menu is not inflated and no directions can be requested.
     */
    private String trafficDetails = "";
    /**
     * Camera zoom for the destination, replaced by the zoom extra when one is given.
     */
    private float zoom = Enums.MapZoom.City.floatValue();
    /**
     * Name of a drawable resource used as the marker icon; onMapReady falls back to the default
     * icon when it cannot be used.
     */
    private String pin = "plain_pin";

    // flags
    private boolean directionItemsEnabled = false;

    // METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mTitle = "Map"; // incase no title passed

        theme = VersionTheme.currentTheme(getApplicationContext());

        String title = getIntent().getStringExtra("markerTitle");
        if (title != null)
        {
            markerTitle = title;
            mTitle = title;
        }

        String userPin = getIntent().getStringExtra("pin");
        if (userPin != null)
        {
            pin = userPin;
        }

        latitude = getIntent().getDoubleExtra("latitude", latitude);
        longitude = getIntent().getDoubleExtra("longitude", longitude);
        zoom = getIntent().getFloatExtra("zoom", zoom);
        // May be null when the extra is absent; every later check tests for null before testing
        // length.
        trafficDetails = getIntent().getStringExtra("trafficDetails");

        // The layout must be set before findElements looks up the map fragment and views, and
        // configureElements uses the views findElements assigns.
        setContentView(R.layout.activity_map);

        instantiateNavElements();
        findElements();
        configureElements(false);

        applyTheme();
    }

    /**
     * Location updates are removed here so the listener does not run while the activity is hidden;
     * onRestart registers again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
        }

        if (progressIndicator != null)
        {
            stopProgress(TAG);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Runs only when permission is already granted, so returning to the screen never prompts;
        // doPermissions(false) also applies the last known fix again.
        if (ContextCompat.checkSelfPermission(ActivityMap.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Register again for the location updates removed in onStop.
            doPermissions(false);
        }
    }

    @Override
    protected void findElements()
    {
        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, asynchronously, once the map is available; the values it uses
        // were already read from extras in onCreate.
        mapFragment.getMapAsync(this);
        webView = (WebView)findViewById(R.id.webView);
        slider = (LinearLayout)findViewById(R.id.slider);
        closeButton = (Button)findViewById(R.id.closeButton);
        fullScreenButton = (Button)findViewById(R.id.fullScreenButton);

        super.findElements();
    }

    @Override
    protected void configureElements(boolean listData)
    {
        super.configureElements(listData);

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // check and do permissions if necessary
        doPermissions(true);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                slider.setVisibility(View.GONE);
            }
        });

        fullScreenButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(ActivityMap.this, ActivityHTML.class);
                i.putExtra("html", directionsHTML);
                i.putExtra("title", mTitle);
                startActivityForResult(i, 201);
            }
        });

        // traffic details
        if ((trafficDetails != null) && (trafficDetails.length() > 0))
        {
            // Traffic mode: the slider shows the supplied HTML at once and the full-screen button
            // is hidden, since that button would open directionsHTML rather than this text.
            slider.setVisibility(View.VISIBLE);
            webView.loadData(trafficDetails, "text/html", "utf-8");
            fullScreenButton.setVisibility(View.GONE);
        }
    }

    /**
     * When fine location is granted, reads the last known fix, passes it to onLocationChanged and
     * registers for updates. Otherwise the first call (isInitial true) asks for the permission
     * with request code 101, and later calls show an error instead. An exception from the provider
     * calls is printed and swallowed and can leave updates unregistered.
     */
    private void doPermissions(boolean isInitial)
    {
        boolean gotDetails = false;

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With enabledOnly false, the best matching provider is returned even if it is currently
        // switched off.
        String provider = locationManager.getBestProvider(criteria, false);

        Location location = null;

        if (ContextCompat.checkSelfPermission(ActivityMap.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            if (isInitial==true)
            {
                ActivityCompat.requestPermissions(ActivityMap.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            }
            else
            {
                Utils.displayMessage(ActivityMap.this, getString(R.string.alert_title_Error), getString(R.string.alert_permissionDenied_Location));
            }
        }
        else
        {
            try
            {
                location = locationManager.getLastKnownLocation(provider);

                if (location == null)
                {
                    // Falls back to the network provider's cached fix when the chosen provider has
                    // none.
                    location = locationManager.getLastKnownLocation("network");
                }

                // Without traffic details the fix is applied before registering for updates; with
                // them it is applied afterwards by the check below, so either way a known fix
                // reaches onLocationChanged.
                if ((location != null) && ((this.trafficDetails == null) || (this.trafficDetails.length() < 1)))
                {
                    onLocationChanged(location);
                    gotDetails = true;
                }

                // Asks for updates at most every 120000 ms (two minutes), with no minimum
                // distance.
                locationManager.requestLocationUpdates(provider, 120000, 0, this);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if ((location != null) && (!gotDetails))
        {
            onLocationChanged(location);
        }
    }

    /**
     * Handles only request code 101 from doPermissions. A grant repeats setup with isInitial
     * false, so it cannot prompt again; a denial or an empty result (the request was interrupted)
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 101:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        doPermissions(false);
                    }
                    return;
                }

        }
    }

    private void applyTheme()
    {
        if (theme != null)
        {

        }
    }

    /**
     * When this callback is ready we can move the camera to a location
     * and change the zoom. We can also add a marker if we wish.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Kept for ParserTask, which later adds the route polyline to this map.
        mGoogleMap = googleMap;

        // Look up the pin drawable by its name.
        int pinResourceID = getResources().getIdentifier(pin, "drawable", getPackageName());
        try
        {
            mGoogleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .title(markerTitle)
                            .icon(BitmapDescriptorFactory.fromResource(pinResourceID))
            );
        }
        catch (Exception e)
        {
            // Possibly the resource image name specified is not valid. Just put out a marker with standard icon.
            mGoogleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .title(markerTitle)
            );
        }

        // Set current marker corr to retrieved
        mMarkerPointDest = new LatLng(latitude, longitude);

        // Animate the camera to the destination at the requested zoom.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), this.zoom));

        // Show the my-location layer if permission is granted.
        if (ContextCompat.checkSelfPermission(ActivityMap.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // setMyLocationEnabled requires the location permission, hence the check.
            mGoogleMap.setMyLocationEnabled(true);
        }

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            public void onMapClick(LatLng point)
            {
            }
        });
    }

    /**
     * Does nothing until both a location fix and the map have supplied their points; otherwise it
     * starts the download-then-parse chain whose last step updates the slider and the map.
     */
    public void directions()
    {
        if ((mMarkerPointFrom != null) && (mMarkerPointDest != null))
        {
            String url = getDirectionsUrl(mMarkerPointFrom, mMarkerPointDest);
            if (url != null)
            {
                DownloadTask downloadTask = new DownloadTask();

                // Start downloading json data from Google Directions API
                downloadTask.execute(url);
            }
        }
    }

    private void drawMarker(LatLng point)
    {
        // Creating an instance of MarkerOptions
        MarkerOptions markerOptions = new MarkerOptions();

        // Setiing latitude/longitude of the marker
        markerOptions.position(point);

        // Add a new marker
        mGoogleMap.addMarker(markerOptions);
    }

    /**
     * Returns null when either point is null. Example: origin (51.5, -0.12) and destination (51.6,
     * -0.1) give origin=51.5,-0.12&destination=51.6,-0.1&sensor=false. These are appended after
     * the host, path, API key, driving mode and the preferred units from VersionSettings.
     */
    private String getDirectionsUrl(LatLng origin,LatLng dest)
    {
        String url = null;

        if ((origin != null) && (dest != null))
        {
            // Origin of route
            String str_origin = "origin="+origin.latitude+","+origin.longitude;

            // Destination of route
            String str_dest = "destination="+dest.latitude+","+dest.longitude;

            // Building the parameters to the web service
            String parameters = str_origin+"&"+str_dest+"&sensor=false";

            // Building the url to the web service
            url = getString(R.string.googleMapsApiHost) + "/maps/api/directions/json?&key=" + VersionSettings.sharedInstance(this.getApplicationContext()).getGoogleBrowserKey() + "&mode=driving&units=" + VersionSettings.sharedInstance(this.getApplicationContext()).getPreferredDistanceUnits() + "&"+parameters;
        }

        return url;
    }

    /**
     * A method to download json data from url
     */
    private String downloadUrl(String strUrl) throws IOException
    {
        // Returns the whole body with its line breaks removed. If anything fails before the body
        // is fully read, it returns an empty string, because data is assigned only after the loop;
        // the failure is logged, not thrown.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";

            while( ( line = br.readLine()) != null)
            {
                sb.append(line);
            }

            data = sb.toString();

            br.close();
        }
        catch (Exception e)
        {
            Utils.error(TAG, "", e);
        }
        finally
        {
            // Closing here covers both success and failure; an IOException from close is the only
            // exception this method lets out.
            if (iStream != null)
            {
                iStream.close();
            }
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        return data;
    }

    // Fetches data from url passed
    private class DownloadTask extends AsyncTask<String, Void, String>
    {
        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url)
        {
            // For storing data from web service
            String data = "";

            // Any exception leaves data empty, and the chain still continues to ParserTask.
            try
            {
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            }
            catch (Exception e)
            {
            }

            return data;
        }

        // Executes in UI thread, after the execution of doInBackground()
        @Override
        protected void onPostExecute(String result)
        {
            // Always starts ParserTask, even with an empty result; parsing an empty string fails,
            // parser stays null and nothing is shown.
            super.onPostExecute(result);

            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);
        }
    }

    /**
     * Builds a three-column table (instruction, distance, duration). Each leg gets a start-address
     * row spanning all columns, one row per step, and an end-address row with the leg's total
     * distance and duration. Legs or steps that are not JSON objects are skipped and missing
     * fields become empty cells; html_instructions is appended as is, so any markup in it is
     * rendered.
     */
    private String htmlForLegs(JSONArray legs)
    {
        StringBuilder html = new StringBuilder();

        html.append("<html><body><table style=\"width:90%\">");

        if (legs != null)
        {
            for (int i=0; i< legs.length(); i++)
            {
                JSONObject leg = null;
                try
                {
                    leg = legs.getJSONObject(i);
                }catch (JSONException e)
                {

                }

                if (leg != null)
                {
                    // get the start address
                    String startAddress = Utils.getStringFromJSON(leg, "start_address", "");
                    html.append("<tr><td style=\"padding:5pt;font-size:10pt;\" colspan=\"3\">");
                    html.append(startAddress);
                    html.append("</td></tr>");

                    // get the steps
                    JSONArray steps = Utils.getArrayFromJSON(leg, "steps");
                    if (steps != null)
                    {
                        for (int j=0; j<steps.length(); j++)
                        {
                            JSONObject step = null;
                            try
                            {
                                step = steps.getJSONObject(j);
                            }catch (JSONException e)
                            {

                            }
                            if (step != null)
                            {
                                html.append("<tr>");
                                html.append("<td style=\"padding:5pt;font-size:10pt;\">");
                                html.append(Utils.getStringFromJSON(step, "html_instructions", ""));
                                html.append("</td>");
                                html.append("<td style=\"padding:5pt;font-size:10pt;\">");
                                JSONObject distance = Utils.getObjectFromJSON(step, "distance");
                                if (distance != null)
                                {
                                    html.append(Utils.getStringFromJSON(distance, "text", ""));
                                }
                                html.append("</td>");
                                html.append("<td style=\"padding:5pt;font-size:10pt;\">");
                                JSONObject duration = Utils.getObjectFromJSON(step, "duration");
                                if (duration != null)
                                {
                                    html.append(Utils.getStringFromJSON(duration, "text", ""));
                                }
                                html.append("</td>");
                                html.append("</tr>");
                            }
                        }
                    }

                    // get the end address
                    String endAddress = Utils.getStringFromJSON(leg, "end_address", "");
                    html.append("<tr><td style=\"padding:5pt\" >");
                    html.append(endAddress);
                    html.append("</td>");
                    html.append("<td style=\"padding:5pt\">");
                    JSONObject distance = Utils.getObjectFromJSON(leg, "distance");
                    if (distance != null)
                    {
                        html.append(Utils.getStringFromJSON(distance, "text", ""));
                    }
                    html.append("</td>");
                    html.append("<td style=\"padding:5pt\">");
                    JSONObject duration = Utils.getObjectFromJSON(leg, "duration");
                    if (duration != null)
                    {
                        html.append(Utils.getStringFromJSON(duration, "text", ""));
                    }
                    html.append("</td></tr>");
                }
            }
        }

        html.append("</table></body></html>");

        return html.toString();
    }

    /**
     * A class to parse the Google Directions response in JSON format
     */
    private class ParserTask extends AsyncTask<String, Integer, String>
    {
        // Parsing the data in non-ui thread
        @Override
        protected String doInBackground(String... jsonData)
        {
            // Returns "success" whatever happens; onPostExecute decides what to show from the
            // parser field, not from this result.
            try
            {
                // Reset first so a parser left by an earlier request is never shown for this one.
                parser = null;

                JSONObject jObject = new JSONObject(jsonData[0]);

                // parser stays null unless the response parses as JSON, and onPostExecute reads
                // this field.
                parser = new DirectionsJSONParser();

                // Starts parsing data
                parser.parse(jObject);
            }
            catch(Exception e)
            {
                Utils.error(TAG, "", e);
            }
            return "success";
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread, so it may update the slider, web view and map.
            if (parser != null)
            {
                // get details
                JSONArray jLegs = parser.getjLegs();
                if (jLegs != null)
                {
                    for (int i=0; i<jLegs.length(); i++)
                    {
                        JSONObject jSteps = null;

                        try{ jSteps = jLegs.getJSONObject(i); }catch (JSONException e) {}

                        if (jSteps != null)
                        {
                            slider.setVisibility(View.VISIBLE);
                            // The table is built from the whole jLegs array rather than the
                            // current leg, so it shows every leg whenever any leg is a JSON
                            // object.
                            directionsHTML = htmlForLegs(jLegs);
                            webView.loadData(directionsHTML, "text/html", "utf-8");
                            fullScreenButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Each successful parse adds a new polyline, and lines from earlier requests are
                // not removed here.
                String encodedRoute = parser.getEncodedRoute();
                if (encodedRoute != null)
                {
                    // This will return the decoded line handled by the library
                    List<LatLng> latlngList = PolyUtil.decode(encodedRoute);
                    if (latlngList != null)
                    {
                        PolylineOptions polyLineOptions = new PolylineOptions();
                        polyLineOptions.addAll(latlngList);
                        // Width is in screen pixels.
                        polyLineOptions.width(4);
                        polyLineOptions.color(Color.BLUE);

                        mGoogleMap.addPolyline(polyLineOptions);
                    }
                }
            }
        }
    }

    // OVERRIDES
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // In traffic mode no menu is inflated, so directionsItem stays null and every later update
        // of it is skipped.
        if ((this.trafficDetails != null) && (this.trafficDetails.length() >= 1))
        {
            // We need no options menu here.
            return super.onCreateOptionsMenu(menu);
        }
        else
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.map_menu, menu);

            // Relies on the directions action being the first item of map_menu.
            directionsItem = menu.getItem(0);

            Drawable icon = directionsItem.getIcon();
            // Tints the inflated icon only for app-in-app themes.
            if ((theme != null) && (theme.isAppInApp()))
            {
                icon.setColorFilter(theme.getNavBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
            }

            // Until a fix under the distance limit arrives the item stays hidden;
            // onLocationChanged makes it visible.
            directionsItem.setEnabled(directionItemsEnabled);

            if (directionItemsEnabled)
            {
                directionsItem.setIcon(getResources().getDrawable(R.drawable.nav_directions));
            }
            else
            {
                directionsItem.setVisible(false);
            }
        }

        // The base class may add its own items; true is returned so the menu is shown regardless
        // of its result.
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if ((this.trafficDetails != null) && (this.trafficDetails.length() >= 1))
        {
            return super.onPrepareOptionsMenu(menu);
        }
        else
        {
            // Only the enabled state and icon are refreshed here; a hidden item is never made
            // visible by this method, only by onLocationChanged.
            if (directionsItem != null)
            {
                directionsItem.setEnabled(directionItemsEnabled);

                if (directionItemsEnabled)
                {
                    directionsItem.setIcon(getResources().getDrawable(R.drawable.nav_directions));
                }
                else
                {
                    directionsItem.setVisible(false);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Test for menu items
        if (item.getItemId() == R.id.action_directions)
        {
            directions();
            return true;
        }

        // This triggers nav menu if this is appropriate for nav elements
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the last known fix from doPermissions and with each update while registered.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        this.cLatitude = location.getLatitude();
        this.cLongitude = location.getLongitude();

        // Set current marker to current location
        this.mMarkerPointFrom = new LatLng(this.cLatitude, this.cLongitude);

        // get distance between destination and current location
        double distance = DistanceCalculator.distance(this.cLatitude, this.cLongitude, this.latitude, this.longitude, "K");
        // The distance comes from DistanceCalculator with unit argument "K", and below 1000
        // enables directions. Example: 850 enables and shows the item, while exactly 1000 or 1200
        // disables and hides it.
        if (distance < 1000)
        {
            this.directionItemsEnabled = true;
        }
        else
        {
            this.directionItemsEnabled = false;
        }

        // Set direction item visibility and icon
        if ((directionsItem != null) && (this.directionItemsEnabled))
        {
            // The item is changed directly because the menu may already be built; if it is not
            // yet, onCreateOptionsMenu reads directionItemsEnabled instead.
            directionsItem.setEnabled(this.directionItemsEnabled);
            directionsItem.setIcon(getResources().getDrawable(R.drawable.nav_directions));
            directionsItem.setVisible(true);
        }
        else if ((directionsItem != null) && (!this.directionItemsEnabled))
        {
            directionsItem.setEnabled(this.directionItemsEnabled);
            directionsItem.setVisible(false);
        }
    }

    /**
     * Required by LocationListener; status and provider on/off events are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}
}
