/*
 * Sign-in tests that check a seeded member reaches the home tiles, a wrong password keeps the form
 * with an error dialog, an unactivated member can resend activation mail, and a stored member is
 * signed in again on the next launch.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class SignInTest extends AppTest {
	@Test
	public void seededMemberReachesHomeWithServerTiles() throws Exception {
		Activity home = signIn("traveller@example.com", "Travel123");
		assertEquals(ActivityFourSquaresWithIcons.class, home.getClass());
		assertEquals("My trips", text("button0text"));
		assertEquals("Agency guide", text("button2text"));
		assertEquals("Contact us", text("button3text"));
	}

	@Test
	public void wrongPasswordShowsServerErrorAndKeepsForm() throws Exception {
		// On failure, signIn returns the MainActivity that is still showing.
		Activity main = signIn("traveller@example.com", "Wrong999");
		assertEquals(MainActivity.class, main.getClass());
		assertNotNull(dialogText());
		assertEquals("traveller@example.com", text("email_address_field"));
	}

	@Test
	public void unactivatedMemberCanResendActivation() throws Exception {
		signIn("new@example.com", "Newbie123");
		assertTrue(dialogText().contains("activate"));
		int before = server.mails.size();
		act("dialog Resend email");
		// Resending must add exactly one mail on the server.
		assertEquals(before + 1, server.mails.size());
	}

	@Test
	public void nextStartSignsStoredMemberIn() throws Exception {
		signIn("traveller@example.com", "Travel123");
		// The member signed in before the restart should go straight to home when the app
		// launches.
		restartApp();
		assertEquals(ActivityFourSquaresWithIcons.class, phone.launch().getClass());
	}
}
