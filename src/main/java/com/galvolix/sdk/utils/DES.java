/*
 * Encrypts and decrypts UTF-8 strings with DES and moves the cipher bytes to and from Base64 text.
 * The key is built once in the constructor, and each call creates its own Cipher.
 */
package com.galvolix.sdk.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text, the cipher text as Base64. A key is at least 8 bytes;
 * the first 8 are used.
 */
public class DES {

	private static final String DEFAULT_KEY = "GalvoLixKey";
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final SecretKey mKey;

	public DES() throws Exception {
		this(DEFAULT_KEY);
	}

	public DES(String key) throws Exception {
		// DESKeySpec throws InvalidKeyException when the UTF-8 bytes of the key number fewer than
		// 8.
		mKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(UTF_8)));
	}

	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, mKey);
		// NO_WRAP keeps the Base64 on one line with no line breaks; the DEFAULT decoding in
		// decrypt reads it back.
		return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF_8)), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, mKey);
		return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), UTF_8);
	}
}
