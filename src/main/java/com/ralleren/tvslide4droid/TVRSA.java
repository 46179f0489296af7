package com.ralleren.tvslide4droid;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5 padding) of the texts exchanged with the server and the other players.
 *
 * The keys are not part of the application: they are read, at each call, from two files of the
 * settings directory (TVPrefs.prefsPath, beside TVSlide.ini), PEM or bare Base64:
 * <ul>
 * <li>tvrsa_public.pem - public key, X.509 SubjectPublicKeyInfo ("BEGIN PUBLIC KEY"), for encrypt</li>
 * <li>tvrsa_private.pem - private key, PKCS#8 ("BEGIN PRIVATE KEY"), for decrypt</li>
 * </ul>
 * Without the key file (or with a text the key doesn't fit), the call returns null and logs why.
 *
 * An encrypted text is the Base64 (no line breaks) of the RSA blocks of the UTF-8 text, the
 * text being cut into pieces that fit one block each.
 */
public class TVRSA
{
	private static final String TAG = "TVRSA";
	public static final String PUBLIC_KEY_FILE = "tvrsa_public.pem";
	public static final String PRIVATE_KEY_FILE = "tvrsa_private.pem";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	// Bytes that PKCS#1 v1.5 padding takes in a block
	private static final int PADDING_SIZE = 11;

	/**
	 * Encrypted form of text, null when it can't be encrypted (no public key).
	 */
	public static String encrypt(String text)
	{
		if (text == null)
			return null;
		Key key = loadKey(PUBLIC_KEY_FILE, false);
		if (key == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			int blockSize = keySize(key) - PADDING_SIZE;
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int off = 0;
			do {
				int length = Math.min(blockSize, data.length - off);
				out.write(cipher.doFinal(data, off, length));
				off += length;
			} while (off < data.length);
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			TVLog.e(TAG, "Encryption failed: " + e.toString());
			return null;
		}
	}

	/**
	 * Text of an encrypted form, null when it can't be decrypted (no private key, not an
	 * encrypted text, or not for this key).
	 */
	public static String decrypt(String encrypted)
	{
		if (encrypted == null || encrypted.isEmpty())
			return null;
		Key key = loadKey(PRIVATE_KEY_FILE, true);
		if (key == null)
			return null;
		try {
			byte[] data = Base64.decode(encrypted.trim(), Base64.DEFAULT);
			int blockSize = keySize(key);
			if (data.length == 0 || data.length % blockSize != 0)
			{
				TVLog.w(TAG, "Not an encrypted text for this key");
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int off = 0; off < data.length; off += blockSize)
				out.write(cipher.doFinal(data, off, blockSize));
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			TVLog.w(TAG, "Decryption failed: " + e.toString());
			return null;
		}
	}

	private static int keySize(Key key)
	{
		return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	private static Key loadKey(String fileName, boolean isPrivate)
	{
		String path = TVPrefs.prefsPath + fileName;
		if (!new File(path).exists())
		{
			TVLog.w(TAG, "No key file " + path);
			return null;
		}
		String text = TVUtils.loadTextFile(path);
		if (text == null)
		{
			TVLog.w(TAG, "Unable to read " + path);
			return null;
		}
		try {
			String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			byte[] der = Base64.decode(base64, Base64.DEFAULT);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			return isPrivate ? factory.generatePrivate(new PKCS8EncodedKeySpec(der))
					: factory.generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			TVLog.e(TAG, "Invalid key in " + path + ": " + e.toString());
			return null;
		}
	}
}
