package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.valnozo.shared2.AppController;

import org.json.JSONObject;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

public class AccountTest extends AppTest {
	private static final String TESS = "traveller@example.com";

	private String string(int id) {
		return phone.top().getString(id);
	}

	private JSONObject lastMail() {
		return server.mails.get(server.mails.size() - 1);
	}

	private boolean checked(String id) {
		return ((Checkable) phone.view(id)).isChecked();
	}

	/** Whether a shown view of the screen in front has exactly this text. */
	private boolean shows(View v, String text) {
		if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private boolean shows(String text) {
		return shows(phone.top().getWindow().getDecorView(), text);
	}

	private Activity myDetails() throws Exception {
		signIn(TESS, "Travel123");
		return act("menu Menu", "dialog My details");
	}

	@Test
	public void registerActivateAndSignIn() throws Exception {
		phone.launch();
		assertEquals(ActivitySignUpIntro.class, act("tap register_button").getClass());
		act("tap signUpButton", "type firstNameField Nina", "type lastNameField Newton", "type emailField nina@example.com",
				"type passwordField Secret12", "tap signUpButton");
		assertTrue(dialogText().startsWith(string(R.string.alert_Activate_email)));
		assertEquals(MainActivity.class, act("dialog OK").getClass());
		assertEquals("Newton", server.member("nina@example.com").getString("familyName"));

		String body = lastMail().getString("body");
		HttpURLConnection link = (HttpURLConnection) new URL(body.substring(body.indexOf("http"), body.indexOf(" to activate"))).openConnection();
		assertEquals(200, link.getResponseCode());
		Activity home = act("type email_address_field nina@example.com", "type password_field Secret12", "tap signin_button");
		assertEquals(ActivityFourSquaresWithIcons.class, home.getClass());
	}

	@Test
	public void signUpChecksFormThenServerRefusesTakenEmail() throws Exception {
		phone.launch();
		act("tap register_button", "tap signUpButton", "tap signUpButton");
		assertEquals(string(R.string.alert_First_name_missing) + "\n" + string(R.string.alert_Email_missing) + "\n" + string(R.string.alert_Password_missing), dialogText());
		act("dialog OK", "type firstNameField Tess", "type emailField tess@example", "type passwordField abc", "tap signUpButton");
		assertEquals(string(R.string.alert_Email_invalid) + "\n" + string(R.string.alert_Password_missing) + " (at least 6 characters)\n", dialogText());
		act("dialog OK", "type emailField " + TESS, "type passwordField Other123", "tap signUpButton");
		assertEquals("An account already exists for traveller@example.com.", dialogText());
		assertEquals(ActivitySignUp.class, phone.top().getClass());
		assertEquals("Travel123", server.member(TESS).getString("password"));
	}

	@Test
	public void forgotPasswordMailsItAndReturnsToSignIn() throws Exception {
		phone.launch();
		act("type email_address_field sam@example.com", "tap forgot_password_button");
		assertEquals("sam@example.com", text("emailField"));
		act("tap submitButton");
		assertEquals("We have e-mailed your password to sam@example.com.", dialogText());
		assertEquals(MainActivity.class, act("dialog OK").getClass());
		assertEquals("sam@example.com", lastMail().getString("to"));
	}

	@Test
	public void forgotPasswordChecksEmailThenShowsServerAnswerOrNoConnection() throws Exception {
		phone.launch();
		act("tap forgot_password_button", "tap submitButton");
		assertEquals(string(R.string.alert_Email_missing), dialogText());
		act("dialog OK", "type emailField sam@example", "tap submitButton");
		assertEquals(string(R.string.alert_Email_invalid), dialogText());
		act("dialog OK", "type emailField nobody@example.com", "tap submitButton");
		assertEquals("We could not find an account for nobody@example.com.", dialogText());
		server.stop();
		act("dialog OK", "tap submitButton");
		assertEquals(string(R.string.alert_Cant_connect), dialogText());
		assertEquals(ActivityForgotPassword.class, phone.top().getClass());
	}

	@Test
	public void updatedDetailsComeBackInNextSignIn() throws Exception {
		myDetails();
		assertEquals("Tess", text("firstNameField"));
		act("type firstNameField Tessa", "type mobileField +44 7700 900999", "tap submitButton");
		assertEquals(string(R.string.alert_Update_details), dialogText());
		assertEquals("+447700900999", server.member(TESS).getString("mobile"));

		act("dialog OK", "back", "back");
		assertEquals(-1, AppController.sharedInstance().memberId());
		act("type email_address_field " + TESS, "type password_field Travel123", "tap signin_button", "menu Menu", "dialog My details");
		assertEquals("Tessa", text("firstNameField"));
		assertEquals("+447700900999", text("mobileField"));
	}

	@Test
	public void updateDetailsChecksFieldsThenServerRefusesTakenEmail() throws Exception {
		myDetails();
		act("type firstNameField", "tap submitButton");
		assertEquals(string(R.string.alert_First_name_missing), dialogText());
		act("dialog OK", "type firstNameField Tess", "type emailField", "tap submitButton");
		assertEquals(string(R.string.alert_Email_missing), dialogText());
		act("dialog OK", "type emailField tess@example", "tap submitButton");
		assertEquals(string(R.string.alert_Email_invalid), dialogText());
		act("dialog OK", "type emailField sam@example.com", "type mobileField 0770", "tap submitButton");
		assertEquals(string(R.string.alert_Mobile_invalid), dialogText());
		act("dialog OK", "type mobileField", "tap submitButton");
		assertEquals("An account already exists for sam@example.com.", dialogText());
		assertEquals("+447700900123", server.member(TESS).getString("mobile"));
	}

	@Test
	public void changedPasswordSignsOutAndOnlyNewOneWorks() throws Exception {
		myDetails();
		act("type currentPasswordField Travel123", "type newPasswordField NewPass99", "type confirmPasswordField NewPass99", "tap passwordButton");
		assertEquals(string(R.string.alert_Update_password), dialogText());
		assertEquals(MainActivity.class, act("dialog OK").getClass());
		assertEquals("", text("email_address_field"));

		act("type email_address_field " + TESS, "type password_field Travel123", "tap signin_button");
		assertEquals("The e-mail address or password is not correct.", dialogText());
		Activity home = act("dialog OK", "type password_field NewPass99", "tap signin_button");
		assertEquals(ActivityFourSquaresWithIcons.class, home.getClass());
	}

	@Test
	public void changePasswordChecksFieldsAndCurrentPassword() throws Exception {
		myDetails();
		act("tap passwordButton");
		assertEquals(string(R.string.alert_Password_missing) + " (" + string(R.string.label_Password_current) + ")", dialogText());
		act("dialog OK", "type currentPasswordField Travel123", "type newPasswordField abc", "tap passwordButton");
		assertEquals(string(R.string.alert_Password_missing) + " (at least 6 characters)\n", dialogText());
		act("dialog OK", "type newPasswordField NewPass99", "tap passwordButton");
		assertEquals(string(R.string.alert_Password_missing) + " (" + string(R.string.label_Password_confirm_new) + ")", dialogText());
		act("dialog OK", "type confirmPasswordField NewPass98", "tap passwordButton");
		assertEquals(string(R.string.alert_Passwords_not_matching), dialogText());
		act("dialog OK", "type currentPasswordField Wrong123", "type confirmPasswordField NewPass99", "tap passwordButton");
		assertEquals(string(R.string.alert_Update_password_failure), dialogText());
		assertEquals("Travel123", server.member(TESS).getString("password"));
	}

	@Test
	public void settingsAreKeptAndChangeWhatScreensShow() throws Exception {
		signIn(TESS, "Travel123");
		act("menu Menu", "dialog Settings");
		assertEquals(ActivitySettings.class, phone.top().getClass());
		act("tap settings_pushSwitch");
		assertNull(server.pushTokens.get(1L));
		act("tap settings_pushSwitch");
		assertEquals(AppController.sharedInstance().getMC2dmKey(), server.pushTokens.get(1L));

		act("back", "tap button0", "tap tab2", "row tripList 0");
		assertTrue(shows("41\u00b0F") && shows("03:00 PM"));
		act("back", "back", "menu Menu", "dialog Settings", "tap settings_celsiusSwitch", "tap settings_ampmSwitch", "tap settings_forceSigninSwitch",
				"back", "tap button0", "tap tab2", "row tripList 0");
		assertTrue(shows("5\u00b0C") && shows("15:00"));

		restartApp();
		assertEquals(MainActivity.class, phone.launch().getClass());
		act("type password_field Travel123", "tap signin_button");
		act("menu Menu", "dialog Settings");
		assertTrue(checked("settings_celsiusSwitch"));
		assertTrue(checked("settings_forceSigninSwitch"));
		assertFalse(checked("settings_ampmSwitch"));
	}

	@Test
	public void offlineModeOpensSavedTripsWithoutServer() throws Exception {
		signIn(TESS, "Travel123");
		act("tap button2", "back", "tap button0", "row tripList 0", "dialog OK", "back", "back", "menu Menu", "dialog Settings", "tap settings_offlineSwitch");
		server.stop();
		restartApp();
		assertEquals(ActivityOfflineTripList.class, phone.launch().getClass());
		assertTrue(shows("London & Paris"));
		assertEquals(ActivityTimeline.class, act("row listView 0").getClass());
		assertTrue(shows("The Strand Palace"));
		assertEquals(ActivityAgencyGuide1.class, act("back", "row listView 1").getClass());
		assertTrue(shows("Travel policy"));
		act("back", "menu action_settings");
		assertTrue(checked("settings_offlineSwitch"));

		act("back", "back", "tap signin_button");
		assertFalse(AppController.sharedInstance().offlineMode());
	}

	@Test
	public void returnToSignInSignsOutAndResult912SignsInAgain() throws Exception {
		signIn(TESS, "Travel123");
		act("back");
		assertEquals(-1, AppController.sharedInstance().memberId());
		restartApp();
		assertEquals(MainActivity.class, phone.launch().getClass());

		act("type email_address_field " + TESS, "type password_field Travel123", "tap signin_button");
		act("tap button0", "row tripList 0", "dialog OK", "tap Edit", "type nameField London and Paris", "tap justNameButton", "tap submitButton", "dialog OK");
		assertEquals(ActivityTripList2.class, phone.top().getClass());
		assertEquals(ActivityFourSquaresWithIcons.class, act("back").getClass());
		assertEquals(1, AppController.sharedInstance().memberId());
	}
}
