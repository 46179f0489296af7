/*
 * Encrypts and decrypts strings with AES under a key derived from the device's unique ID. The pass
 * is fetched lazily on first use. buildKey hashes it with SHA-256 into a 32-byte key, and
 * buildCipher makes a cipher for either direction. Ciphertext travels as Base64 without line
 * breaks, and each public method returns null when any step fails.
 */
package com.ralleren.tvslide4droid;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TVCrypto
{
    private static final String TAG = "TVCrypto";

    /**
     * One pass serves both directions, so text encrypted before resetID changes the pass cannot be
     * decrypted after it.
     */
    public static String DEFAULT_PASS = "";
    public static final String KEY_ALGORITHM = "AES";
    public static final String CIPHER_ALGORITHM = "AES";
    public static final String PASS_HASH_ALGORITHM = "SHA-256";

    public static void resetID()
    {
        DEFAULT_PASS = TVUtils.getUniqueDeviceID();
    }

    private static void setID()
    {
        if( DEFAULT_PASS.isEmpty() )
            DEFAULT_PASS = TVUtils.getUniqueDeviceID();
    }

    public static String encrypt( String src )
    {
        setID();
        try
        {
            // Text is encoded as UTF-8 before encryption and decoded the same way in decrypt, so
            // non-ASCII characters round-trip.
            return Base64.encodeToString( buildCipher( DEFAULT_PASS, Cipher.ENCRYPT_MODE ).doFinal( src.getBytes( "UTF8" ) ), Base64.NO_WRAP );
        }
        catch( Exception ex )
        {
            TVLog.w( TAG+"/encrypt", ex.getMessage() );
        }
        return ( null );
    }

    public static String decrypt( String dst )
    {
        setID();
        try
        {
            // Malformed Base64 or a failed decryption throws and ends in the catch below, which
            // returns null.
            byte[] decrypted = buildCipher( DEFAULT_PASS, Cipher.DECRYPT_MODE ).doFinal( Base64.decode( dst, Base64.NO_WRAP ) );
            return ( new String( decrypted, "UTF8" ) );
        }
        catch( Exception ex )
        {
            TVLog.w( TAG+"/decrypt", ex.getMessage() );
        }
        return ( null );
    }

    private static Cipher buildCipher( String passPhrase, int mode ) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException
    {
        Cipher ci = Cipher.getInstance( CIPHER_ALGORITHM );
        ci.init( mode, buildKey( passPhrase ) );
        return ci;
    }

    private static Key buildKey( String passPhrase ) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest digest = MessageDigest.getInstance( PASS_HASH_ALGORITHM );
        // String.valueOf turns a null pass into the text "null" instead of throwing; the 32-byte
        // SHA-256 digest gives a 256-bit AES key.
        digest.update( String.valueOf( passPhrase ).getBytes( "UTF8" ) );
        return new SecretKeySpec( digest.digest(), KEY_ALGORITHM );
    }
}
