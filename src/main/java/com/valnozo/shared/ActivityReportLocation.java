/*
 * Gets a position fix and lets the user send it together with an optional typed address.
 * doPermissions asks for fine location on the first configuration, then reads the last known fix
 * and registers this activity for updates. onLocationChanged writes cLatitude and cLongitude,
 * which the send button reads. The send handler rejects the 181 sentinel, shows progress and
 * starts DataManagerReportLocation, whose result codes come back through handler. Updates are
 * removed in onStop and registered again in onRestart only when permission is already granted.
 */
package com.valnozo.shared;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnozo.shared2.ManticActivity;

/**
 * Sends the current position, with an optional address, through DataManagerReportLocation.
 */
public class ActivityReportLocation extends ManticActivity implements LocationListener {

	private static final String TAG = "ActivityReportLocation";

	private TextView instructionLabel;
	private TextView addressLabel;
	private EditText addressField;
	private Button sendButton;

	// 181 marks an unknown position
	private double cLatitude = 181;
	/**
	 * Real latitudes stay within ±90 and longitudes within ±180, so a value above 180 can only be
	 * the sentinel.
	 */
	private double cLongitude = 181;

	/**
	 * Set in doPermissions and null until then, which is why onStop checks it.
	 */
	private LocationManager locationManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.reportLocation_title);

		theme = VersionTheme.currentTheme(getApplicationContext());

		setContentView(R.layout.activity_report_location);
		instantiateNavElements();

		findElements();
		configureElements(false);
		applyTheme();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (locationManager != null) locationManager.removeUpdates(this);
		if (progressIndicator != null) stopProgress(TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Without permission nothing is registered again, and no denial message is shown when the
		// user returns to the screen.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			doPermissions(false);
		}
	}

	@Override
	protected void findElements() {
		instructionLabel = (TextView) findViewById(R.id.reportLocation_instructionLabel);
		addressLabel = (TextView) findViewById(R.id.reportLocation_addressLabel);
		addressField = (EditText) findViewById(R.id.reportLocation_addressField);
		sendButton = (Button) findViewById(R.id.reportLocation_sendButton);
		super.findElements();
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		doPermissions(true);
		sendButton.setOnClickListener(buttonListener);
	}

	private void doPermissions(boolean firstTime) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Because enabledOnly is false, the best provider is returned even if it is disabled.
		String bestProvider = locationManager.getBestProvider(new Criteria(), false);
		Location location = null;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Request code 101 is matched in onRequestPermissionsResult. On a later call without
			// permission, the user sees the denial message instead of a second prompt.
			if (firstTime) ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 101);
			else Utils.displayMessage(this, getString(R.string.alert_title_Error), getString(R.string.alert_permissionDenied_Location));
		} else {
			location = locationManager.getLastKnownLocation(bestProvider);
			if (location == null) {
				// Falls back to the network provider's last fix when the best provider has none.
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// Asks for updates with a minimum interval of 2 × 60 × 1000 = 120000 ms and a minimum
			// distance of 0 m.
			locationManager.requestLocationUpdates(bestProvider, 2 * 60 * 1000, 0, this);
		}

		if (location != null) {
			// A cached fix fills the coordinates at once, so sending works before the first update
			// arrives.
			onLocationChanged(location);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 101) {
			// A denied or cancelled request (empty results) leaves the coordinates at 181 and
			// registers nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doPermissions(false);
			}
		}
	}

	private Button.OnClickListener buttonListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Either coordinate still at 181 means no fix has arrived yet.
			if (cLatitude > 180 || cLongitude > 180) {
				Utils.displayMessage(ActivityReportLocation.this, getString(R.string.alert_title_Error), getString(R.string.reportLocation_no_fix));
				return;
			}
			startProgress(TAG);
			// The address is sent as typed, and empty if left blank; the send runs on its own
			// thread.
			new DataManagerReportLocation(ActivityReportLocation.this, handler, getApplicationContext(), cLatitude, cLongitude, addressField.getText().toString()).start();
		}
	};

	// 1 = success, 2 = no connection, 3 = failed, 6 = server error
	protected final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress started by the send button is stopped for every code, including codes
			// not handled below.
			stopProgress(TAG);
			if (msg.what == 1) {
				Utils.displayMessage(ActivityReportLocation.this, getString(R.string.alert_title_Success), getString(R.string.reportLocation_sent));
			} else if (msg.what == 2) {
				Utils.displayCantConnectMessage(ActivityReportLocation.this);
			} else if (msg.what == 3) {
				Utils.displayMessage(ActivityReportLocation.this, getString(R.string.alert_title_Error), getString(R.string.reportLocation_failed));
			} else if (msg.what == 6) {
				Utils.displayErrorMessage(ActivityReportLocation.this, msg.getData().getString("error"));
			}
		}
	};

	private void applyTheme() {
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			addressLabel.setTextColor(theme.getTextColorForFormLabels());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the latest fix is kept; its accuracy and provider are not looked at.
		cLatitude = location.getLatitude();
		cLongitude = location.getLongitude();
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
}
