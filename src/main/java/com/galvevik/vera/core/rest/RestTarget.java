/*
 * Holds fixed client settings: server base addresses, legal and help page addresses, feature
 * switches, reserved and emergency numbers, and certificate pins per host. All members are static,
 * so values are set once when the class loads, and the public maps stay mutable and shared by
 * every caller.
 */
package com.galvevik.vera.core.rest;

import android.content.Context;

import com.galvevik.vera.R;

import java.util.HashMap;
import java.util.Locale;

public class RestTarget {

    public static final String CONTACT = "";
    public static final boolean ADD_ADDITIONAL_SIP_CONTACT_DATA = true;
    public static final Boolean IS_CONFERENCE_ENABLED = false;


    public static final String OPEN_SOURCE_LIBRARY = "https://wiki.provider.example/wiki/spaces/OSS/pages/852686/OSS+-+Mobile+for+Android";
    public static final String[] BASE_URL = new String[]{"https://api.test.provider.example","https://api.qa.provider.example","https://api.provider.example"};
    public static final boolean SEND_DTMF_SIP_INFO_MODE = true;
    /**
     * The language test runs once, at class initialization, so a later locale change keeps the
     * page already chosen. A German display language selects the German page; any other language
     * selects the English one.
     */
    public static final String EULA_URL = (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("Deutsch"))?"https://legal.provider.example/de/eula.html":"https://legal.provider.example/en/eula.html";
    public static final String PRIVACY_POLICY_URL = (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("Deutsch"))?"https://legal.provider.example/de/privacy.html":"https://legal.provider.example/en/privacy.html";
    public static final String TERMS_CONDITIONS_URL =(Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("Deutsch")) ? "https://legal.provider.example/de/eula.html":"https://legal.provider.example/en/eula.html";
    /**
     * %1$s is a positional format slot that String.format fills with one value.
     */
    public static final String HELP_URL ="https://help.provider.example/umc/1.00/Android/App/%1$s/index.html";
    public static final boolean ROOTED_DEVICE_DETECTION_PROD = true;
    public static final boolean ROOTED_DEVICE_DETECTION_TEST = false;

    public static final String[] EMERGENCIES_NUMBERS = {"112"};
    /**
     * Double-brace initialization: an anonymous HashMap subclass whose initializer block adds the
     * single entry.
     */
    static public  HashMap<String,String> RESERVED_NUMBERS =new HashMap<String,String>()
    {
        {
            put("voicemail", "1233");
        }
    };
    static public HashMap<String,String> ACTIVATION_CODES_LIST = new HashMap<>();
    static public HashMap<String, String[]> PIN_CERTIFICATES = new HashMap<>();
    static public boolean SERVER_SETTINGS_AVAILABLE = true;

    static public boolean RESET_PASSWORD_AVAILABLE = false;
    static public final boolean SOFTPHONE_UNREGISTER_AT_SIGN_OUT_ONLY = true;
    static public final boolean FEATURE_APPEAR_OFFLINE_AVAILABLE = true;
    static public final boolean USE_ACTIVATION_CODE = false;
    static {
        PIN_CERTIFICATES.put("api.provider.example", new String[]{
                "sha256/YzzKHfpTXgURpKGvgPhM8f2SR5sicsOIBwEwBZj9vpM=",
                "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="});
    }

    /**
     * Reads the address from string resources, not from HELP_URL.
     */
    public static String getHelpUrl(Context context){
        return context.getString(R.string.help_url);
    }

}
