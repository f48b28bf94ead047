/*
 * Normalizes phone numbers for dialing and display, using the area code and country id read from
 * the user's settings through the GridProvider connection manager. Entry points first clean the
 * raw string and then apply prefix rules. The main rules are: a leading plus is kept, 00 becomes a
 * plus, and a leading 0 is replaced by the country dialing prefix. Five digits or fewer stay as
 * extensions, more than seven count as already international, and six or seven get the prefix and
 * area code. When the connection manager or settings are missing, the number is mostly returned as
 * given.
 */
package com.galvevik.vera.grid.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.IConnectionManager;
import com.galvevik.vera.grid.R;
import com.galvevik.vera.grid.settings.CountryId;
import com.galvevik.vera.grid.settings.SettingsState;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonebookUtils {
    public static final String TAG = "PhonebookUtils";
    /**
     * Matched case-insensitively as substrings, so a caller id such as Unknown Caller or BLOCKED
     * counts as anonymous.
     */
    private static final String[] ANONYMOUS = {"blocked", "anonymous", "unavailable", "restricted", "unknown"};
    /**
     * Digit strings longer than this are taken to carry a country code already, and only get a
     * plus.
     */
    private static final int MAX_LOCAL_LENGTH = 7;
    /**
     * Digit strings of this length or shorter are treated as extensions and are left untouched by
     * the prefix rules.
     */
    private static final int MAX_EXT_LENGTH = 5;

    /**
     * Expects a JSON array of objects that each hold a number field; each number goes through
     * getE164Number with a plus.
     */
    public static ArrayList<String> getPhonesFromJson(String json, Context context) {
        // numbers are normalized
        if (json != null && !json.isEmpty()) {
            ArrayList<String> phones = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject contact = jsonArray.getJSONObject(i);

                    // always prepend plus
                    phones.add(getE164Number(contact.getString("number"), context, true));
                }
            } catch (JSONException je) {
                // A malformed array, or an element without number, stops the loop, and the numbers
                // gathered before it are still returned.
                je.printStackTrace();
                Log.e(TAG, "getPhonesFromJson() [ JSON PARSE ERROR ]", je);
            }
            return phones;
        }

        return new ArrayList<>();
    }

    /**
     * Builds the display form for call history. With user settings it delegates to
     * getAppropriatePhoneNumber, which also turns anonymous ids and *8 pickup codes into labels;
     * without settings it falls back to getE164Number.
     */
    public static String formatCallHistoryNumber(String number, Context context) {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(context).getConnectionManager();
        // user's area code
        String areaCode;
        // user's country id
        String idCode;

        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();

            if (settingsState != null) {
                areaCode = settingsState.getValue(SettingsState.AREA_CODE);
                idCode = settingsState.getValue(SettingsState.COUNTRY_ID);
                number = getAppropriatePhoneNumber(number, areaCode, idCode, context);
            } else {
                number = getE164Number(number, context, true);
            }
        } else {
            number = getE164Number(number, context, true);
        }
        return number;
    }

    /**
     * Returns the number unchanged unless both the connection manager and its settings exist; in
     * that case it returns the plus-less international form from getAppropriatePhoneNumberFull.
     */
    public static String getPrettyInternationalNumber(String number, Context context) {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(context).getConnectionManager();
        // user's area code
        String areaCode;
        // user's country id
        String idCode;

        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();

            if (settingsState != null) {
                areaCode = settingsState.getValue(SettingsState.AREA_CODE);
                idCode = settingsState.getValue(SettingsState.COUNTRY_ID);
                Log.d(TAG, "formatCallHistoryNumber: area - " + areaCode + " countryId - " + idCode);
                number = getAppropriatePhoneNumberFull(number, areaCode, idCode);
            }
        }
        return number;
    }

    public static String getE164Number(String number, Context context, boolean prependPlus) {
        // An all-letter value such as anonymous is not a number, so only its first letter is
        // capitalized, giving Anonymous.
        if (number.matches("[a-zA-Z]+")) {
            number = number.replace("+", "");
            number = number.substring(0, 1).toUpperCase() + number.substring(1);
        } else {
            IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(context).getConnectionManager();

            if (connectionManager != null) {
                SettingsState settingsState = connectionManager.getUserSettings();

                if (settingsState != null) {
                    String areaCode = settingsState.getValue(SettingsState.AREA_CODE);
                    String idCode = settingsState.getValue(SettingsState.COUNTRY_ID);

                    // Cleaning runs first so that toE164withPlus sees bare digits; without a
                    // connection manager or settings the input is returned raw.
                    number = toE164withPlus(context, cleanNumberForDial(number), areaCode, idCode, prependPlus);
                }
            }
        }
        return number;
    }

    /**
     * Follows getE164Number without the letter check and without a Context: obtain and
     * toE164withPlus both receive null, so anonymous ids are not replaced by the string resource.
     * Without settings the raw input is returned, with null mapped to an empty string.
     */
    public static String getE164NumberHacky(String number, boolean prependPlus) {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(null).getConnectionManager();

        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();

            if (settingsState != null) {
                String areaCode = settingsState.getValue(SettingsState.AREA_CODE);
                String idCode = settingsState.getValue(SettingsState.COUNTRY_ID);

                return toE164withPlus(null, cleanNumberForDial(number),
                        areaCode, idCode, prependPlus);
            }
        }

        if (number != null) {
            return number;
        } else {
            return "";
        }
    }

    /**
     * Formats a number as a full international number without plus, using the user's area code and country.
     */
    public static String getAppropriatePhoneNumberFull(String phone, String areaCode, String idCode) {
        // Null or empty input yields an empty string; a missing area code or an empty dialing
        // prefix returns the phone unchanged.
        if (TextUtils.isEmpty(phone))
            return "";

        // area code must not be null or empty
        if (!TextUtils.isEmpty(areaCode)) {
            CountryId countryId = CountryId.fromIdOrDefault(idCode);
            String internationalCode = countryId.getDialingPrefix();

            if (!TextUtils.isEmpty(internationalCode)) {
                // The lookbehind removes every plus except one in first position, so +44+20
                // becomes +4420.
                phone = phone.replaceAll("(?<!^)\\+", "");
                // remove star char "*"
                phone = phone.replace("*", "");
                if (TextUtils.isEmpty(phone)) {
                    return "";
                }

                // remove parentheses
                if (phone.charAt(0) == '(') {
                    // Parentheses are stripped only when the number opens with one, so (020)123
                    // becomes 020123; spaces are never removed here.
                    phone = phone.replace("(", "").replace(")", "");
                }

                // remove dots
                phone = phone.replace(".", "");
                // remove star char "*"
                phone = phone.replace("*", "");
                // remove question mark char "?"
                phone = phone.replace("?", "");
                if (TextUtils.isEmpty(phone)) {
                    return "";
                }

                // With dialing prefix 44 and area code 20: +4420123 gives 4420123, 004420123 gives
                // 4420123, 0123456 gives 44123456, 12345 stays 12345, and 5551234 gives
                // 44205551234. Unlike toE164withPlus, no length rule marks long numbers as already
                // international.
                if (phone.charAt(0) == '+') {
                    // always remove prepending plus
                    return phone.substring(1);
                } else if (phone.startsWith("00")) {
                    return phone.substring(2);
                } else if (phone.charAt(0) == '0') {
                    return internationalCode + phone.substring(1);
                } else if (phone.length() <= MAX_EXT_LENGTH) {
                    // extensions are kept as they are
                    return phone;
                } else {
                    return internationalCode + areaCode + phone;
                }
            }
        }

        return phone;
    }

    /**
     * Builds the display form. Empty or anonymous-looking ids become Anonymous, and a leading *8
     * becomes PICK_UP followed by the rest. Only digit strings with at most one leading plus are
     * rewritten, and only when an area code and a dialing prefix exist.
     */
    public static String getAppropriatePhoneNumber(String phone, String areaCode, String idCode, Context ctx) {

        if (isAnonymous(phone)) {
            return "Anonymous";
        } else if (phone.length() >= 2 && (phone.substring(0, 2).equals("*8"))) {
            return "PICK_UP ".concat(phone.substring(2));
        }

        String resultantPhone;

        if (Pattern.matches("^[+]{0,1}\\d+$", phone) && (!TextUtils.isEmpty(areaCode))) {
            CountryId countryId = CountryId.fromIdOrDefault(idCode);
            String internationalCode = countryId.getDialingPrefix();
            if (!TextUtils.isEmpty(internationalCode)) {

                resultantPhone = toE164(phone, areaCode, internationalCode);
                if (TextUtils.isEmpty(resultantPhone)) {
                    return "Anonymous";
                } else if (resultantPhone.charAt(0) == '+') {
                    // A result in the user's own country, which starts with a plus and the dialing
                    // prefix, is run through getE164Number again with the current settings; a
                    // foreign result is returned as is.
                    if (resultantPhone.substring(0, internationalCode.length() + 1).equals("+".concat(internationalCode))) {
                        return getE164Number(resultantPhone, ctx, true);
                    } else {
                        return resultantPhone;
                    }
                }
            }
        }
        // Also reached when toE164 leaves a short extension without a plus, so extensions come
        // back in their original form.
        return phone;
    }

    /**
     * Applies the prefix rules with a plus and without the anonymous check; input that is not
     * digits with an optional leading plus, or that is five characters or shorter, comes back
     * unchanged.
     */
    private static String toE164(String phone, String areaCode, String internationalCode) {

        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        if (Pattern.matches("^[+]{0,1}\\d+$", phone) && (phone.length() > MAX_EXT_LENGTH)) {

            if (phone.charAt(0) == '+') {
                return phone;
            } else if (phone.substring(0, 2).equals("00")) {
                return "+" + phone.substring(2);
            } else if (phone.charAt(0) == '0') {
                return "+" + internationalCode + phone.substring(1);
            } else if (phone.length() > MAX_LOCAL_LENGTH) {
                return "+" + phone;
            }

            // Reached only for six or seven digits; for example, 123456 with prefix 44 and area 20
            // gives +4420123456.
            phone = "+" + internationalCode + areaCode + phone;
        }

        return phone;
    }

    private static boolean isAnonymous(String number) {
        if (TextUtils.isEmpty(number)) {
            return true;
        }

        number = number.toLowerCase();
        for (String anonymous : ANONYMOUS) {
            if (number.toLowerCase()
                    .contains(anonymous)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Strips spaces, commas, dots and stars, plus parentheses when the number opens with one;
     * dashes and other characters stay, which later makes the digit pattern fail.
     */
    private static String cleanNumberForDial(String number) {

        if (TextUtils.isEmpty(number)) {
            return "";
        }

        // remove spaces
        number = number.replace(" ", "");
        // remove commas
        number = number.replace(",", "");
        // remove dots
        number = number.replace(".", "");
        // remove star char "*"
        number = number.replace("*", "");

        if (number.length() > 0) {
            // remove parentheses
            if (number.charAt(0) == '(') {
                number = number.replace("(", "")
                        .replace(")", "");
            }
        }

        if (TextUtils.isEmpty(number)) {
            return "";
        }

        // Strings longer than seven characters that don't start with a plus, 00, 0 or # get a
        // plus, so (212) 555.1234 becomes +2125551234. The length test comes first, so
        // substring(0, 2) always has two characters.
        if ((number.length() > MAX_LOCAL_LENGTH)
                && (number.charAt(0) != '+')
                && (!number.substring(0, 2)
                .equals("00"))
                && (number.charAt(0) != '0')
                && (number.charAt(0) != '#')) {
            return "+" + number;
        }

        return number;
    }

    /**
     * Central normalizer used by getE164Number and getE164NumberHacky; prependPlus chooses between
     * the plus-prefixed E.164 form and the same digits without the plus. Non-digit input other
     * than one leading plus is returned unchanged, and so is anything of five characters or fewer.
     */
    public static String toE164withPlus(Context context, String number, String areaCode, String countryIsoCode, boolean prependPlus) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        // The resource lookup needs a Context, so with null the anonymous check is skipped and the
        // text goes on to the digit rules.
        if (isAnonymous(number) && context != null) {
            return context.getResources()
                    .getString(R.string.anonymous);
        }

        if (Pattern.matches("^[+]{0,1}\\d+$", number)) {
            CountryId countryId = CountryId.fromIdOrDefault(countryIsoCode);
            String internationalCode = countryId.getDialingPrefix();

            // With prefix 44, area 20 and prependPlus true: 0044123456 gives +44123456, 0123456
            // gives +44123456, 123456789 gives +123456789, and 5551234 gives +44205551234.
            if (number.length() > MAX_EXT_LENGTH) {

                if (number.charAt(0) == '+') {
                    // A number that already starts with a plus is kept as is when prependPlus is
                    // true, and only loses the plus otherwise.
                    if (!prependPlus) {
                        return number.substring(1);
                    }
                } else if (number.substring(0, 2)
                        .equals("00")) {
                    number = number.substring(2);
                    number = (prependPlus ? "+" : "") + number;
                } else if (number.charAt(0) == '0') {
                    number = (prependPlus ? ("+" + internationalCode) :
                            internationalCode) + number.substring(1);
                } else if (number.length() > MAX_LOCAL_LENGTH) {
                    return (prependPlus ? "+" : "") + number;
                } else {
                    number = (prependPlus ? "+" : "") + internationalCode + areaCode + number;
                }
            }
        }

        return number;
    }
}
