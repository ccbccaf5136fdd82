package com.valnozo.shared2;

import android.app.Application;

/**
 * Sets the shared context before any activity or the push service needs it.
 */
public class ManticApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppController.setContext(this);
	}

}
