package com.valnozo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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

	@Test
	public void credentialsAreAesBase64AsTheServerReadsThem() throws Exception {
		String sent = Utils.encrypt("traveller@example.com");
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(StandardCharsets.US_ASCII), "AES"));
		assertEquals("traveller@example.com", new String(aes.doFinal(java.util.Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8));
		assertEquals("traveller@example.com", Utils.decrypt(sent));
	}
}
