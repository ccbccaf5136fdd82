package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;

public class MainActivityTest extends AppTest {
	@Test
	public void launcherShowsSignInForm() throws Exception {
		Activity main = phone.launch();
		phone.printScreen();
		assertEquals(MainActivity.class, main.getClass());
		assertNotNull(phone.view("email_address_field"));
		assertNotNull(phone.view("password_field"));
		assertNotNull(phone.view("signin_button"));
	}
}
