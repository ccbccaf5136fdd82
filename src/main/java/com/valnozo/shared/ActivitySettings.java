/*
 * Shows six switches loaded from VersionSettings and AppController and writes each one back the
 * moment it is toggled. A single shared listener handles all six and tells them apart by identity.
 * The push switch also starts DataManagerGcm with the stored key, and its handler ignores the
 * reply. Theme colours are applied to the switch labels after configuration.
 */
package com.valnozo.shared;

import android.os.Bundle;
import android.os.Handler;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.Enums;
import com.valnozo.shared2.ManticActivity;

/**
 * User settings. Each switch is saved as soon as it changes; the push switch is also sent to the
 * server with DataManagerGcm.
 */
public class ActivitySettings extends ManticActivity {

	private static final String TAG = "ActivitySettings";

	/**
	 * Looked up in findElements; configureElements and applyTheme depend on these being set first.
	 */
	private Switch forceSigninSwitch, ampmSwitch, celsiusSwitch, metricSwitch, offlineSwitch, pushSwitch;

	// DataManagerGcm always answers 1, which needs no action
	private final Handler gcmHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.settings_title);

		if (AppController.sharedInstance().isInTrip())
			theme = VersionTheme.currentTheme(getApplicationContext());
		else
			theme = VersionTheme.currentIntroTheme(getApplicationContext());

		setContentView(R.layout.activity_settings);
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) stopProgress(TAG);
	}

	@Override
	protected void findElements() {
		forceSigninSwitch = (Switch) findViewById(R.id.settings_forceSigninSwitch);
		ampmSwitch = (Switch) findViewById(R.id.settings_ampmSwitch);
		celsiusSwitch = (Switch) findViewById(R.id.settings_celsiusSwitch);
		metricSwitch = (Switch) findViewById(R.id.settings_metricSwitch);
		offlineSwitch = (Switch) findViewById(R.id.settings_offlineSwitch);
		pushSwitch = (Switch) findViewById(R.id.settings_pushSwitch);
		super.findElements();
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);

		VersionSettings settings = VersionSettings.sharedInstance(getApplicationContext());
		forceSigninSwitch.setChecked(settings.forceSigninOnClose());
		ampmSwitch.setChecked(settings.isUsesAMPM());
		// Celsius shows as on only for that exact enum value; any other scale shows as off.
		celsiusSwitch.setChecked(settings.getPreferredTemperatureScale() == Enums.Temperature.Celcius);
		// Any stored unit other than "metric" shows the switch as off.
		metricSwitch.setChecked(settings.getPreferredDistanceUnits().equals("metric"));
		offlineSwitch.setChecked(AppController.sharedInstance().offlineMode());
		pushSwitch.setChecked(AppController.sharedInstance().cd2mOn());

		// Listeners are attached after the initial setChecked calls, so loading the stored values
		// does not write them back or send a push update.
		forceSigninSwitch.setOnCheckedChangeListener(switchListener);
		ampmSwitch.setOnCheckedChangeListener(switchListener);
		celsiusSwitch.setOnCheckedChangeListener(switchListener);
		metricSwitch.setOnCheckedChangeListener(switchListener);
		offlineSwitch.setOnCheckedChangeListener(switchListener);
		pushSwitch.setOnCheckedChangeListener(switchListener);
	}

	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			VersionSettings settings = VersionSettings.sharedInstance(getApplicationContext());
			if (buttonView == forceSigninSwitch) {
				settings.setUserSettingForceSigninOnClose(checked);
			} else if (buttonView == ampmSwitch) {
				settings.setUsAMPM(checked);
			} else if (buttonView == celsiusSwitch) {
				// The scale is stored as its abbreviation, not as the enum itself.
				settings.setUserSettingTemperatureScale(checked ? Enums.Temperature.Celcius.abbreviation() : Enums.Temperature.Fahrenheit.abbreviation());
			} else if (buttonView == metricSwitch) {
				// Writes the same "metric" string that configureElements compares against; off
				// stores "imperial".
				settings.setUsDistanceUnits(checked ? "metric" : "imperial");
			} else if (buttonView == offlineSwitch) {
				AppController.sharedInstance().setOfflineMode(checked);
			} else if (buttonView == pushSwitch) {
				// The local flag is stored first, then DataManagerGcm is started with the stored
				// key, once for each toggle.
				AppController.sharedInstance().setC2DMOn(checked);
				new DataManagerGcm(gcmHandler, AppController.sharedInstance().getMC2dmKey()).start();
			}
		}
	};

	private void applyTheme() {
		if (theme != null) {
			// The same label colour is used for all six switches.
			int color = theme.getTextColorForFormLabels();
			forceSigninSwitch.setTextColor(color);
			ampmSwitch.setTextColor(color);
			celsiusSwitch.setTextColor(color);
			metricSwitch.setTextColor(color);
			offlineSwitch.setTextColor(color);
			pushSwitch.setTextColor(color);
		}
	}
}
