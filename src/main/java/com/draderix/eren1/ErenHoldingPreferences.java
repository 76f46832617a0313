/*
 * Keeps the PARO login state, profile fields, the GCM registration flag and a tip-of-the-day
 * choice in the default SharedPreferences, one key per value, through typed static read and write
 * helpers. Writes use apply(), so they reach disk asynchronously while later reads in the process
 * see them at once. String values default to empty, and an empty value marks absence: isLoggedIn
 * depends on a non-empty user id, and logOutFromParo clears values by writing empty strings rather
 * than removing keys.
 */
package com.draderix.eren1;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class ErenHoldingPreferences {

    /**
     * PARO points
     */
    public static String getPoints(Context context) {
        return readString(context, "points", "");
    }

    public static void setPoints(Context context, String points) {
        write(context, "points", points);
    }

    /**
     * PARO user name and surname
     */
    public static String getNameSurname(Context context) {
        return readString(context, "nameSurname", "");
    }

    public static void setNameSurname(Context context, String nameSurname) {
        write(context, "nameSurname", nameSurname);
    }
    /**
     * PARO user id
     */
    public static String getUserId(Context context) {
        String userId = readString(context, "userId", "");
        // If the stored id contains the closing tag, only the text before it is kept and written
        // back, so later reads find no tag; for example "12345</MUSTERIID>" becomes "12345".
        int musterIdTagIndex = userId.indexOf("</MUSTERIID>");
        // An index of 0 means the tag is at the very start, which leaves an empty id.
        if (musterIdTagIndex >= 0) {
            userId = userId.substring(0, musterIdTagIndex);
            setUserId(context, userId);
        }
        return userId;
    }

    /**
     * Private, so outside code sets an id only through logInToParo, which stores the phone number
     * with it.
     */
    private static void setUserId(Context context, String userId) {
        write(context, "userId", userId);
    }

    public static boolean isLoggedIn(Context context) {
        // Goes through getUserId, so checking login state may also rewrite the stored id.
        return !TextUtils.isEmpty(getUserId(context));
    }

    public static void logInToParo(Context context, String userId, String phoneNumber) {
        setParoNumber(context, phoneNumber);
        setUserId(context, userId);
    }

    /**
     * Clears the phone number, user id and photo path; points and name are left as stored.
     */
    public static void logOutFromParo(Context context) {
        setParoNumber(context, "");
        setUserId(context, "");
        setPhotoFilePath(context, "");
    }

    /**
     * PARO photo file path
     */
    public static String getPhotoFilePath(Context context) {
        return readString(context, "photoFilePath", "");
    }

    public static void setPhotoFilePath(Context context, String photoFilePath) {
        write(context, "photoFilePath", photoFilePath);
    }

    /**
     * PARO PhoneNumber
     */
    public static String getParoNumber(Context context) {
        return readString(context, "ParoPhoneNumber", "");
    }

    public static void setParoNumber(Context context, String phoneNumber) {
        write(context, "ParoPhoneNumber", phoneNumber);
    }

    /**
     * GCM Registration
     */
    public static boolean getGcmRegistered(Context context) {
        return readBoolean(context, "GcmRegistered", false);
    }

    /**
     * Only ever stores true; no method in this class sets the flag back to false.
     */
    public static void setGcmRegistered(Context context) {
        write(context, "GcmRegistered", true);
    }

    /**
     * Tip Of The Day
     */
    public static int getDontShowTipOfTheDayId(Context context) {
        // Returns -1 when no tip id has been stored.
        return readInt(context, "dontShowTipOfTheDayId", -1);
    }

    public static void setDontShowTipOfTheDayId(Context context, int value) {
        write(context, "dontShowTipOfTheDayId", value);
    }

    /**
     * Each key must be read with the type it was written with, because SharedPreferences throws
     * ClassCastException on a mismatch.
     */
    private static boolean readBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    private static void write(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    private static void write(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    private static int readInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    private static String readString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    private static void write(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

}
