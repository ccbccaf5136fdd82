/*
 * Checks the sign-in validators of Utils on fixed samples: an e-mail must contain an @ with text
 * after it, and a password is refused for "Tr1", for one containing a space, and for null, which
 * gives false rather than an exception.
 */
package com.valnozo.shared;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the sign-in and account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void emailsAreValidatedByShape() {
		assertTrue(Utils.validateEmail("traveller@example.com"));
		assertFalse(Utils.validateEmail("traveller.example.com"));
		assertFalse(Utils.validateEmail("traveller@"));
		assertFalse(Utils.validateEmail(""));
	}

	@Test
	public void passwordsFollowTheBrandRules() {
		assertTrue(Utils.validatePassword("Travel123"));
		assertFalse(Utils.validatePassword("Tr1"));
		assertFalse(Utils.validatePassword("Travel 123"));
		assertFalse(Utils.validatePassword(null));
	}
}
