/*
 * Collects a name and bay for a parking reminder and sends them, optionally with the current
 * position, through DataManagerAddParkingReminder, reporting the outcome through a message
 * handler. Location fixes come from the system LocationManager once fine-location permission is
 * granted. Each fix stores the coordinates and reveals the location switch, which starts hidden.
 * The submit listener starts the progress indicator and only the handler stops it when the data
 * manager replies. Updates are removed in onStop and requested again in onRestart if permission is
 * held.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnozo.shared2.ManticActivity;

public class ActivityParking extends ManticActivity implements LocationListener {

	private static final String TAG = "ActivityParking";

	private TextView instructionLabel;
	private TextView nameLabel;
	private TextView bayLabel;
	private TextView locationLabel;
	
	private EditText nameField;
	private EditText bayField;
	
	private Switch locationSwitch;
	
	private Button submitButton;
	
	// 181 marks an unknown position
	private double cLatitude = 181;
	/**
	 * 181 lies outside both valid ranges, latitude -90 to 90 and longitude -180 to 180, so it
	 * cannot match a real fix.
	 */
	private double cLongitude = 181;
	
	private LocationManager locationManager = null;
	
	/**
	 * Still false when onCreate runs configureElements, so the switch and its label start hidden;
	 * onLocationChanged sets it and shows them.
	 */
	private boolean locationEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.title_Parking_reminder);

		theme = VersionTheme.currentTheme(getApplicationContext());
		
		setContentView(R.layout.activity_parking);
		instantiateNavElements();  // this should be called straight after setContentView
		
		findElements();
		configureElements(false);
		applyTheme();
	}
	
    @Override
    protected void onStop() {
        super.onStop();
    	
    	// Stops location updates while the screen is hidden; onRestart registers them again.
    	if (locationManager != null) locationManager.removeUpdates(this);

        if (progressIndicator != null) stopProgress(TAG);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Passes firstTime false; with the granted check above, only the branch that reads the
        // location and requests updates runs.
        if (locationManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            doPermissions(false);
        }
    }

	@Override
	protected void findElements() {
		
		instructionLabel = (TextView) findViewById(R.id.instructionLabel);
		nameLabel = (TextView) findViewById(R.id.nameLabel);
		bayLabel = (TextView) findViewById(R.id.bayLabel);
		locationLabel = (TextView) findViewById(R.id.locationLabel);
		
		nameField = (EditText) findViewById(R.id.nameField);
		bayField = (EditText) findViewById(R.id.bayField);
		
		locationSwitch = (Switch) findViewById(R.id.locationSwitch);
		
		submitButton = (Button) findViewById(R.id.submitButton);
		
		super.findElements();
	}

	@Override
	protected void configureElements(boolean postSlideup) {		
		super.configureElements(postSlideup);
		
		if (!locationEnabled) {
			locationSwitch.setVisibility(View.GONE);
			locationLabel.setVisibility(View.GONE);

		}
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    Criteria criteria = new Criteria();
	    locationManager.getBestProvider(criteria, false);

		// The first call may prompt for permission; the answer arrives in
		// onRequestPermissionsResult with request code 101.
		doPermissions(true);

		locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

			}
		});

		submitButton.setOnClickListener(buttonListener);
		
		closeKeyboard();
	}

	private void doPermissions(boolean firstTime) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// With enabledOnly false, the provider named may be switched off.
		String bestProvider = locationManager.getBestProvider(criteria, false);
		Location location = null;

		if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
			if (firstTime) ActivityCompat.requestPermissions( this, new String[] {  Manifest.permission.ACCESS_FINE_LOCATION  }, 101 );
			else Utils.displayMessage(this, getString(R.string.alert_title_Error), getString(R.string.alert_permissionDenied_Location));
		} else {
			// Falls back to the network provider's cached fix when the best provider has none.
			location = locationManager.getLastKnownLocation(bestProvider);

			if (location == null) {
			    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// Minimum interval is 2 × 60 × 1000 = 120000 ms, two minutes, with no minimum
			// distance.
			locationManager.requestLocationUpdates(bestProvider, 2 * 60 * 1000,  0, this);
		}

		// A cached fix is applied at once, so the switch can appear before the first live update.
		if (location != null) {
			onLocationChanged(location);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 101:
				// An empty grantResults means the request was interrupted; a denial or
				// interruption does nothing here.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doPermissions(false);
				}
				break;
		}
	}

	private Button.OnClickListener buttonListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			closeKeyboard();
			
			startProgress(TAG);
			
			// With the switch off or never shown, 181/181 is sent, so the reminder carries the
			// unknown-position marker even if a fix exists.
			if (locationSwitch.isChecked()) {
				
				DataManagerAddParkingReminder manager = new DataManagerAddParkingReminder(ActivityParking.this, handler, getApplicationContext(), nameField.getText().toString(), bayField.getText().toString(), cLatitude, cLongitude);
				manager.start();
				
			} else {
				
				DataManagerAddParkingReminder manager = new DataManagerAddParkingReminder(ActivityParking.this, handler, getApplicationContext(), nameField.getText().toString(), bayField.getText().toString(), 181, 181);
				manager.start();
				
			}
		
		}
	};
	
	//-----------------------------------------
	// Handlers
	//-----------------------------------------

	// 1 = success, 2 = no connection, 3 = failed
	protected final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Stops the progress the submit listener started, before any alert is shown.
			stopProgress(TAG);
			
			if (msg.what == 1) {

				Bundle bundle = msg.getData();
				// The detail text replaces ~REPLACE~ in the success string.
				String resultsString = bundle.getString("detail");
				Utils.displayMessage(ActivityParking.this, getString(R.string.alert_title_Success), getString(R.string.alert_Parking_reminder).replace("~REPLACE~", resultsString));

			} else if (msg.what == 2) {

				Utils.displayCantConnectMessage(ActivityParking.this);
			
			} else if (msg.what == 3) {

				Utils.displayMessage(ActivityParking.this, getString(R.string.alert_title_Error), getString(R.string.alert_Parking_reminder_failed));

			}
		}
	};
	
	//----------------------------------------
	// Theme
	//----------------------------------------
	
	private void applyTheme() {
		
		if (theme != null) {
			
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			
			nameLabel.setTextColor(theme.getTextColorForFormLabels());
			bayLabel.setTextColor(theme.getTextColorForFormLabels());
			locationLabel.setTextColor(theme.getTextColorForFormLabels());
		}
		
	}
	
	//-----------------------------------------
	// Location listener
	//-----------------------------------------
	
	@Override
	public void onLocationChanged(Location location) {
		// Each fix overwrites the stored position, so a submit uses the latest one.
		cLatitude= location.getLatitude();
		cLongitude= location.getLongitude();
		
		locationEnabled = true;
		setLocationSwitch(true);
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

	/**
	 * Passing false changes nothing; the switch is never hidden again once shown.
	 */
	public void setLocationSwitch(boolean enabled) {
		 if (enabled) {
			 locationSwitch.setEnabled(true);
			 locationSwitch.setVisibility(View.VISIBLE);
			 locationLabel.setVisibility(View.VISIBLE);
		 }
	}
	
	/**
	 * Does nothing when no view has focus, as there is no window token to hide the keyboard from.
	 */
	private void closeKeyboard() {
       View	view = this.getCurrentFocus();
       if (view != null) {  
           InputMethodManager	imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
           imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
       }
	}
}
