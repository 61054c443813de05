/*
 * Checks that EncryUtil round-trips plain, non-ASCII and empty text with its default key and with
 * a given key. Output uses only the Base64 alphabet, two keys give different ciphers, and
 * undecodable input or null gives null.
 */
package com.galvolix.sdk.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EncryUtilTest {

	@Test
	public void textComesBackWithTheDefaultKeyAndWithAGivenOne() {
		for (String text : new String[] { "hello, world", "单机对战 游戏", "" }) {
			String cipher = EncryUtil.encrypt(text);
			assertNotEquals(text, cipher);
			// The + in the pattern requires at least one character, so even empty text must
			// encrypt to non-empty output.
			assertTrue(cipher.matches("[A-Za-z0-9+/=]+"));
			assertEquals(text, EncryUtil.decrypt(cipher));
			assertEquals(text, EncryUtil.decrypt(EncryUtil.encrypt(text, "key-one-1"), "key-one-1"));
		}
		assertNotEquals(EncryUtil.encrypt("same text", "key-one-1"), EncryUtil.encrypt("same text", "key-two-2"));
	}

	@Test
	public void wrongInputGivesNullOrNotTheText() {
		assertNull(EncryUtil.decrypt("not made by encrypt!"));
		assertNull(EncryUtil.decrypt("QUJD"));
		assertNull(EncryUtil.encrypt(null));
		String cipher = EncryUtil.encrypt("secret text", "key-one-1");
		// A wrong key has to give something other than the text, not necessarily null.
		assertNotEquals("secret text", EncryUtil.decrypt(cipher, "key-two-2"));
	}
}
