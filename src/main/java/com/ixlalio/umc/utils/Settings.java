/*
 * Reads and writes user settings as key/value pairs in one private SharedPreferences file named by
 * SETTINGS_SHARED_PREFERENCE_FILENAME, so every getter and setter here shares the same store. Each
 * getter supplies its own default, which applies until the key is written: most flags default to
 * false, while analytics and incoming calls on mobile default to true. Setters use apply(), which
 * updates the in-memory preferences at once and writes to disk in the background, so a getter
 * called right afterwards already sees the new value. Besides plain values, the class keeps a set
 * of phone numbers that prefer secure calls and a Gson-serialised screen Point.
 */
package com.ixlalio.umc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

/**
 * Android shared preferences for common umc settings
 */
public class Settings {


    /**
     * These are key names inside the preference file. Renaming one orphans the values already
     * saved under the old name, and those settings then read back as the getter's default.
     */
    private static final String USE_CALLBACK_OVER_GSM = "callBackOnGSM";
    private static final String CALL_MODE_PREFERENCE = "callModePreference";
    private static final String ALLOW_INCOMING_CALLS_ON_MOBILE = "allowIncoming";
    private static final String LAST_TAB_VISITED_INDEX = "activityIndex";
    private static final String SETTINGS_SHARED_PREFERENCE_FILENAME = "SettingsSharedPreferences";
    private static final String SETTINGS_REPORT_ON_DEMAND_ID = "SettingsReportOnDemandId";
    /**
     * Duration is set to 1 day 24*3600*1000 =  86400000 ms
     */
    private static final long SETTINGS_REPORT_ON_DEMAND_DURATION = 86400000;
    private static final String SETTINGS_REPORT_ON_DEMAND_TIMESTAMP = "SettingsReportOnDemandTimestamp";

    /**
     * Set of contact numbers for which secure calls are preferred
     */
    private static final String SECURE_CALL_FREFERRED_SET = "securePrefferedSet";

    private static final String SETTINGS_PREF_THEME = "prefTheme";
    private static final String FLOATING_BUTTON_POSITION = "FLOATING_BUTTON_POSITION";
    private static final String ANALYTICS_ALLOWED = "analyticsAllowed";

    private static final String SECURE_CALLS_ON_WIFI = "SecureCallsOnWifi";
    private static final String SECURE_CALL_ON_4G = "SecureCallOn4G";

    /**
     * Theme codes stored by setPreferedTheme. getPreferedTheme returns THEME_APPLICATION (1) when
     * nothing is stored. The setter accepts any int, so values outside 1 to 3 are kept as given.
     */
    public static final int THEME_APPLICATION = 1;
    public static final int THEME_BLACK = 2;
    public static final int THEME_WHITE = 3;
    private static final String OVERLAY_CALL_BUTTON_ALLOWED = "overlayCallButtonPreference";
    private static final String OVERLAY_PRE_CALL_INFO_POPUP_ALLOWED = "overlayPreCallInfoPopupAllowed";

    /***
     * Enable developer options
     */
    private static final String DEVELOPER_OPTIONS_ALLOWED = "developerOptionsAllowed";


    /**
     * floating call button over current activity
     */
    public static boolean isOverlayCallButton(Context context) {
        // Defaults to false, so the overlay button stays off until setOverlayCallButton(context,
        // true) has run.
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        return pref.getBoolean(OVERLAY_CALL_BUTTON_ALLOWED, false);
    }

    /**
     * floating call button over current activity pre call info popup
     */
    public static boolean isOverlayPreCallInfoPopupAllowed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        return pref.getBoolean(OVERLAY_PRE_CALL_INFO_POPUP_ALLOWED, false);
    }

    public static void setOverlayCallButton(Context context, boolean value) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE).edit();
        sharedPref.putBoolean(OVERLAY_CALL_BUTTON_ALLOWED, value).apply();
    }

    /**
     * floating call button over current activity pre call info popup
     */
    public static void setOverlayPreCallInfoPopupAllowed(Context context, boolean value) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE).edit();
        sharedPref.putBoolean(OVERLAY_PRE_CALL_INFO_POPUP_ALLOWED, value).apply();
    }

    /**
     * Unlike the overlay flags, analytics is opt-out: this reads true until
     * setAnalyticsAllowed(context, false) is stored.
     */
    public static boolean isAnalyticsAllowed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        return pref.getBoolean(ANALYTICS_ALLOWED, true);
    }

    public static void setAnalyticsAllowed(Context context, boolean value) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE).edit();
        sharedPref.putBoolean(ANALYTICS_ALLOWED, value).apply();
    }

    /**
     * @return true if USE_CALLBACK_OVER_GSM is activated.
     */
    public static boolean isGSMCallBackActivated(Context context) {
        // Reads the USE_CALLBACK_OVER_GSM key and falls back to false when that key has never been
        // written.
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        return pref.getBoolean(USE_CALLBACK_OVER_GSM, false);
    }

    /**
     * @return call mode preference
     */
    public static String getCallModePreference(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        // Falls back to Strings.CALL_MODE_SMART_MODE ("SmartMode") when no mode is stored.
        return pref.getString(CALL_MODE_PREFERENCE, Strings.CALL_MODE_SMART_MODE);
    }

    public static void setCallModePreference(Context context, String callModePreference) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE).edit();
        // The value is not checked against the Strings.CALL_MODE_* constants. Under
        // SharedPreferences rules, putting null removes the key, so the getter then returns
        // SmartMode again.
        sharedPref.putString(CALL_MODE_PREFERENCE, callModePreference).apply();
    }

    /**
     * @param allow if incoming calls on mobile are allowed
     */
    public static void setIncomingCallOnMobileAllowed(Context context, boolean allow) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE).edit();
        sharedPref.putBoolean(ALLOW_INCOMING_CALLS_ON_MOBILE, allow).apply();
    }

    /**
     * @return true if incoming calls on mobile are allowed
     */
    public static boolean isIncomingCallOnMobileAllowed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        // Defaults to true, so incoming calls on mobile are allowed until they are explicitly
        // turned off.
        return pref.getBoolean(ALLOW_INCOMING_CALLS_ON_MOBILE, true);
    }

    /**
     * Enable Secure option per external number call
     *
     * @param enable       setting to set
     * @param callerNumber the contact target call
     */
    public static void setContactSecureCallPreferred(Context context, String callerNumber, boolean enable) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        // SharedPreferences forbids modifying the set that getStringSet returns, so it is copied
        // into a new HashSet before any change. The fresh instance also makes sure the editor
        // stores the new contents.
        Set<String> savedContacts = pref.getStringSet(SECURE_CALL_FREFERRED_SET, new HashSet<>());
        Set<String> contacts = new HashSet<>(savedContacts);

        // Adding a number that is already present, or removing one that is absent, leaves the set
        // unchanged, but it is still written back. Numbers are stored exactly as passed, so "+33 1
        // 23" and "+33123" are separate entries.
        if (enable) {
            contacts.add(callerNumber);
            context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE)
                    .edit()
                    .putStringSet(SECURE_CALL_FREFERRED_SET, contacts)
                    .apply();
        } else {
            contacts.remove(callerNumber);
            context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE)
                    .edit()
                    .putStringSet(SECURE_CALL_FREFERRED_SET, contacts)
                    .apply();
        }
    }

    /**
     * Access the shared preference of user secure choice per external call
     *
     * @param target validate is target preferred secure call
     * @return true if secure call is preferred for the target
     */
    public static boolean getContactSecureCallPreferred(Context context, String target) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        // Lookup is an exact string match against the stored set, which is empty when nothing was
        // saved. A number saved with different formatting returns false.
        Set<String> securePreferredContacts = pref.getStringSet(SECURE_CALL_FREFERRED_SET, new HashSet<>());
        return securePreferredContacts.contains(target);
    }

    public static void setFloatingButtonPosition(Context context, Point point) {
        // Gson stores the Point as JSON built from its x and y fields; for example, Point(120,
        // 480) becomes {"x":120,"y":480}.
        Gson gson = new Gson();
        String json = gson.toJson(point);

        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE).edit();
        sharedPref.putString(FLOATING_BUTTON_POSITION, json).apply();
    }


    public static Point getFloatingButtonPosition(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        Gson gson = new Gson();
        // When no position was ever saved, the stored string is null and Gson.fromJson returns
        // null, so callers must handle a null Point.
        String json = pref.getString(FLOATING_BUTTON_POSITION, null);
        return gson.fromJson(json, Point.class);
    }


    public static void setPreferedTheme(Context context, int pref) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE).edit();
        sharedPref.putInt(SETTINGS_PREF_THEME, pref).apply();
    }

    public static int getPreferedTheme(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        return pref.getInt(SETTINGS_PREF_THEME, THEME_APPLICATION);
    }

    /**
     * Store the last tab visited in the main activity
     *
     * @param softPhoneIndex tab visited; a negative value removes the stored index.
     */
    public static void setLatestTabNavigated(Context context, int softPhoneIndex) {
        // A negative index deletes the key instead of storing it. For example,
        // setLatestTabNavigated(context, -1) followed by getLatestTabNavigated returns 0.
        if (softPhoneIndex < 0) {
            context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE)
                    .edit()
                    .remove(LAST_TAB_VISITED_INDEX)
                    .apply();
        } else {
            context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE)
                    .edit()
                    .putInt(LAST_TAB_VISITED_INDEX, softPhoneIndex)
                    .apply();
        }
    }

    /**
     * Retrieve the last tab visited in the main activity
     *
     * @return last tab visited in the main activity
     */
    public static int getLatestTabNavigated(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        // 0 is returned both for a stored 0 and for no stored value, so callers cannot tell the
        // two apart.
        return pref.getInt(LAST_TAB_VISITED_INDEX, 0);
    }

    public static boolean isDeveloperOptionsAllowed(Context context) {
        // Developer options read false until setDeveloperOptionsAllowed(context, true) has stored
        // true.
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
        return pref.getBoolean(DEVELOPER_OPTIONS_ALLOWED, false);
    }

    public static void setDeveloperOptionsAllowed(Context context, boolean value) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Activity.MODE_PRIVATE).edit();
        sharedPref.putBoolean(DEVELOPER_OPTIONS_ALLOWED, value).apply();
    }


}
