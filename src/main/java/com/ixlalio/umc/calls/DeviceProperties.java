/*
 * Gathers device and app properties into an instance and serializes it to JSON with Gson.
 * getAsJson first fills the fields through getProperties and throws when no push token is stored.
 * Static helpers keep the user's login and phone number in one private shared-preferences file,
 * and a change of login wipes the stored number. The application version string is looked up once
 * and cached in a static field.
 */
package com.ixlalio.umc.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvevik.vera.swyx.tools.PreferencesManagerImpl;
import com.ixlalio.umc.utils.common.Logger;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

public class DeviceProperties {

    /**
     * Gson skips static fields by default, so these two never appear in the JSON output.
     */
    private static String DEVICE_ID;
    private static String userAgent;

    public boolean allowIncomingCallMobileApp;
    public String callModePreference;

    private static final String APPLICATION_NAME = "vera-android";
    private static final String MOBILE_APPNAME = "UMCA";
    private static final String KEY_STORAGE_FILE_PHONENUMBER = "upn-storage";
    private static final String KEY_PHONE_NUMBER_BY_USER = "upn";
    private static final String KEY_LOGIN_BY_USER = "ulo";

    private boolean isSoftphone = true;
    private String applicationName = APPLICATION_NAME;
    private String osVersion;
    private String applicationVersion;
    private String terminalName;
    private String notificationProject;
    private String notificationConfigID;
    private String firebaseToken;
    /**
     * Evaluated when an instance is built; FirebaseApp.getInstance() throws if the default
     * Firebase app has not been initialised.
     */
    private String FirebaseProjectID = FirebaseApp.getInstance().getOptions().getProjectId();
    private boolean fbReady=false;

    private String[] imsiNumbers;
    private String[] mobilePLMNs;
    private String mobileAppName = MOBILE_APPNAME;

    public boolean support412onFMC = false;

    /**
     * apply() writes asynchronously, but later reads in this process already see the new value.
     */
    private static void savePhoneNumber(final Context context, final String phoneNumber) {
        context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PHONE_NUMBER_BY_USER, phoneNumber)
                .apply();
    }

    private static String getSavedPhoneNumber(final Context context) {
        return context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE).getString(KEY_PHONE_NUMBER_BY_USER, null);
    }

    /**
     * Clears the whole preferences file, including the login key, but only when a phone number is
     * stored.
     */
    private static void resetSavedPhoneNumber(final Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE);
        if(sp.contains(KEY_PHONE_NUMBER_BY_USER))
            sp.edit().clear().apply();
    }

    private static String version; //Defined when the first access by getApplicationVersion(context) happens in this class.
    /**
     * The format is versionName#versionCode, for example "2.1.0#210". A failed lookup caches
     * "N/A", so it is not retried.
     */
    public static String getApplicationVersion(Context context) {

        // Lazy instancing - executed only on the first call
        if(version == null)
        {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName + "#" + Integer.toString( pInfo.versionCode );
            } catch (PackageManager.NameNotFoundException gex) {
                version = "N/A";
                Logger.w(gex.getMessage());
            }
        }

        return version;
    }

    /**
     * True only for the two exact operator names; if there is no telephony service, the name stays
     * null and the result is false.
     */
    public static boolean isEmulator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = null;
        if(tm != null) {
            operatorName = tm.getNetworkOperatorName();
        }
        return "Android".equals(operatorName) || "TelKila".equals(operatorName);
    }

    public static void setPhoneNumber(final Context context, final String phnumber) {
        // A blank or whitespace-only value is stored as null, and other values are trimmed: "  123
        // " is saved as "123".
        savePhoneNumber(context, (phnumber != null && phnumber.trim().length() > 0) ? phnumber.trim() : null);
    }

    public static void setLogin(Context context, final String value) {
        // The comparison ignores case, so "User" replacing "user" keeps the saved number. Any
        // other change wipes the file first, and the new login is written afterwards, so it
        // survives.
        if(!value.equalsIgnoreCase(getLogin(context))) {
            resetSavedPhoneNumber(context);
        }
        context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LOGIN_BY_USER, value)
                .apply();
    }
    public static String getLogin(final Context context) {
        return context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE).getString(KEY_LOGIN_BY_USER, "");
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE + " SDK: " + android.os.Build.VERSION.SDK_INT;
    }

    /**
     * startsWith is case-sensitive. Manufacturer "abc" with model "Z 5" gives "Abc Z 5", while
     * model "abc Z5" gives "Abc Z5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter after the start or after whitespace, leaving the other
     * characters unchanged. A non-letter keeps the flag set, so "1abc de" becomes "1Abc De".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    private void getProperties(Context context) throws Exception {

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                telephonyManager.getPhoneType();
            }
        }

        // Always reset to an empty array, so the field is never null in the JSON.
        imsiNumbers = new String[0];

        //  detect emulator
        if (isEmulator(context)) {
            imsiNumbers = new String[]{};
            // Only emulator detection turns the softphone flag off.
            isSoftphone = false;
        }

        // A stored number becomes a one-element mobilePLMNs; without one, the field keeps its
        // earlier value, which is null on a new instance.
        final String plmn = getSavedPhoneNumber(context);
        if (plmn != null && plmn.length() > 0) {
            mobilePLMNs = new String[]{plmn};
        }
        // Only the release string is used here, without the SDK suffix that getOSVersion adds.
        osVersion = android.os.Build.VERSION.RELEASE;
        applicationVersion = getApplicationVersion(context);
        terminalName = getDeviceName();
        // Names of 31 or more characters are cut to their first 29; a name of exactly 30 is kept.
        if(terminalName.length()>30 )
            terminalName = terminalName.substring(0,29);

        Logger.i("Lookup device properties OK. Lookup FB Token.");
        // The push token the messaging service stored when Firebase handed it over. Without one
        // this throws, so getAsJson fails and nothing is serialized.
        this.firebaseToken = new PreferencesManagerImpl(context).getPnToken();
        if(this.firebaseToken ==null){
            Logger.w("No Firebase Token. That is unexpected!!");
            throw  new Exception("NO Firebase token");
        }
        Logger.out("Lookup device properties OK. FB Token OK.");
    }

    public String getAsJson(Context context) throws Exception {
       this.getProperties(context);
        // Gson writes every non-static field, private ones included, under its field name (for
        // example "FirebaseProjectID"), and leaves out null fields by default.
        return new Gson().toJson(this);
    }

}
