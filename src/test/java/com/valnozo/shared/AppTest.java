package com.valnozo.shared;

import android.app.Activity;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import stubdevice.Phone;
import stubserver.StubServer;

/**
 * Base of the job tests: a fresh stand-in server and stand-in phone per test, and the app's
 * process-wide singletons cleared as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;
	protected Phone phone;

	@Before
	public void startPhone() throws Exception {
		for (String[] f : new String[][] {{"com.valnozo.shared2.AppController", "instance"}, {"com.valnozo.shared.VersionSettings", "prInstance"},
				{"com.valnozo.shared.VersionConstants", "instance"}, {"com.valnozo.shared.Measurements", "instance"},
				{"com.valnozo.shared.VersionTheme", "sharedTheme"}, {"com.valnozo.shared.VersionTheme", "sharedCurrentTheme"},
				{"com.valnozo.shared.VersionTheme", "sharedCurrentIntroTheme"}}) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		server = StubServer.start(8765);
		phone = new Phone(System.getProperty("phone.verbose") != null ? System.out : new PrintStream(OutputStream.nullOutputStream()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Activity act(String... lines) throws Exception {
		for (String line : lines) {
			if (!phone.run(line)) {
				throw new IllegalArgumentException(line);
			}
		}
		phone.printScreen();
		return phone.top();
	}

	protected String text(String idName) {
		return ((android.widget.TextView) phone.view(idName)).getText().toString();
	}
}
