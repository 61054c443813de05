/*
 * Static wrappers that pass a string to the encrypt or decrypt method of a new DES object, built
 * with its default constructor or with a key. Every exception is swallowed and becomes a null
 * result, so callers must check for null rather than catch.
 */
package com.galvolix.sdk.utils;

public class EncryUtil {

    public static String encrypt(String data) {
        String encryData = null;
        try {
            encryData = new DES().encrypt(data);
        } catch (Exception e) {
        }
        return encryData;
    }
    
    /**
     * A key that the DES constructor or encrypt call rejects also yields null.
     */
    public static String encrypt(String data, String key) {
        String encryData = null;
        try {
            encryData = new DES(key).encrypt(data);
        } catch (Exception e) {
        }
        return encryData;
    }

    public static String decrypt(String data) {
        String result = null;
        try {
            result = new DES().decrypt(data);
        } catch (Exception e) {
        }
        return result;
    }

    public static String decrypt(String data, String key) {
        String result = null;
        try {
            result = new DES(key).decrypt(data);
        } catch (Exception e) {
        }
        return result;
    }
 
}
