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
		server = StubServer.start(8765);
		restartApp();
	}

	/** A new process: the app's singletons cleared (stored preferences and files stay), a new phone. */
	protected void restartApp() throws Exception {
		for (String[] f : new String[][] {{"com.valnozo.shared2.AppController", "instance"}, {"com.valnozo.shared.VersionSettings", "prInstance"},
				{"com.valnozo.shared.VersionConstants", "instance"}, {"com.valnozo.shared.Measurements", "instance"},
				{"com.valnozo.shared.VersionTheme", "sharedTheme"}, {"com.valnozo.shared.VersionTheme", "sharedCurrentTheme"},
				{"com.valnozo.shared.VersionTheme", "sharedCurrentIntroTheme"}}) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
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

	protected Activity signIn(String email, String password) throws Exception {
		phone.launch();
		return act("type email_address_field " + email, "type password_field " + password, "tap signin_button");
	}

	protected String dialogText() {
		android.app.Dialog d = phone.dialog();
		android.widget.TextView message = d == null ? null : (android.widget.TextView) d.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	protected String text(String idName) {
		return ((android.widget.TextView) phone.view(idName)).getText().toString();
	}

	/** Every item of a list's adapter, also the rows scrolled out of sight. */
	protected String items(String listId) {
		android.widget.Adapter a = ((android.widget.AdapterView<?>) phone.view(listId)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			sb.append(a.getItem(i)).append('\n');
		}
		return sb.toString();
	}
}
