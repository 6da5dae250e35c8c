/*
 * Hashing and Base64 helpers, the first pair used to sign request URLs. getPHPBinaryMD5 and
 * getPHPBase64String work together: raw MD5 bytes are carried as Latin-1 text and turned back into
 * the same bytes before encoding. getMD5 gives a hex digest and getBase64String encodes UTF-8
 * bytes. On a missing algorithm or charset the error is printed and an empty result is returned.
 */
package com.welberex.statistics;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TextUtils {
    private static final String UTF8 = "UTF-8";
    private static final String LATIN1 = "ISO-8859-1";
    private static final String MD5 = "MD5";
    
    /**
     * Digest bytes are decoded as Latin-1 text, which maps each byte to one char and back, so that
     * getPHPBase64String re-encodes the same bytes. Returns "" if MD5 or a charset is unavailable.
     */
    public static String getPHPBinaryMD5(String inputString) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            byte[] inputStringBytes = inputString.getBytes(UTF8);
            digest.update(inputStringBytes);
            byte[] digestBytes = digest.digest();
            md5 = new String(digestBytes, LATIN1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return md5;
    }
    
    /**
     * Base64.DEFAULT ends its output with a newline, which the substring removes: "abc" encodes to
     * "YWJj\n" and comes back as "YWJj". DEFAULT also breaks lines every 76 characters, so inputs
     * over 57 bytes keep their inner newlines.
     */
    public static String getPHPBase64String(String encodingString) {
        String encodedString = "";
        try {
            byte[] encodingStringBytes = encodingString.getBytes(LATIN1);
            encodedString = Base64.encodeToString(encodingStringBytes, Base64.DEFAULT);
            encodedString = encodedString.substring(0, encodedString.length() - 1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedString;
    }
    
    /**
     * Signum 1 makes BigInteger read the digest as positive, and toString(16) drops leading zeros,
     * so the loop pads back to 32 hex digits; a digest starting with byte 0x0a first gives 31
     * digits starting "a", then "0a…".
     */
    public static String getMD5(String inputString) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            byte[] inputStringBytes = inputString.getBytes(UTF8);
            digest.update(inputStringBytes);
            byte[] messageDigest = digest.digest();
            BigInteger number = new BigInteger(1, messageDigest);
            md5 = number.toString(16);

            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return md5;
    }
    
    /**
     * Like getPHPBase64String but encodes UTF-8 bytes, so each non-ASCII character takes two or
     * more bytes before encoding.
     */
    public static String getBase64String(String encodingString) {
        String encodedString = "";
        try {
            byte[] encodingStringBytes = encodingString.getBytes(UTF8);
            encodedString = Base64.encodeToString(encodingStringBytes, Base64.DEFAULT);
            encodedString = encodedString.substring(0, encodedString.length() - 1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedString;
    }
    
}
