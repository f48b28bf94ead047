package com.ixlalio.umc.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.galvevik.vera.R;
import com.ixlalio.umc.utils.common.Logger;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Class intended to contain string utility methods for the application
 */
public class Strings {
    /**
     * URL-encoded form of "##", since %23 encodes '#'.
     */
    private static final String HASH_HASH_URL_CODE = "%23%23";
    /**
     * Server error codes, matched exactly and case-sensitively in
     * getResourcesOnUpdatePasswordError.
     */
    private static final String INVALID_LEASTDIGIT = "LAL_130_132_IUser_password";
    private static final String INVALID_LEASTUPPER = "LAL_130_133_IUser_password";
    private static final String INVALID_LEASTSPECIALCHAR = "LAL_130_136_IUser_password";
    private static final String INVALID_LEASTLOWER = "LAL_130_134_IUser_password";
    private static final String INVALID_MINLENGTH = "LAL_130_131_IUser_password";
    private static final String INVALID_COMPLEXITY_REPETITION_FORBIDDEN = "LAL_130_139_IUser_password";
    private static final String INVALID_COMPLEXITY_SEQUENCE_FORBIDDEN = "LAL_130_135_IUser_password";

    public static final String CUSTOMCALLERID_CHOICE_ONPRESENCE = "FromPresenceState";
    public static final String CUSTOMCALLERID_CHOICE_MANUAL = "ManualSetting";

    /**
     * Compared and sent as exact strings. Any change in case or separators breaks the match.
     */
    public static final String PRESENCE_WORKING = "$professionalActivity$atDesk$working";
    public static final String PRESENCE_AVAILABLE = "$professionalActivity$atDesk$available";
    public static final String PRESENCE_LUNCH = "$professionalActivity$notAtDesk$lunch";
    public static final String PRESENCE_AWAY = "$personalActivity$away";
    public static final String PRESENCE_HOLIDAYS = "$personalActivity$holidays";
    public static final String PRESENCE_CUSTOMER_MEETING = "$professionalActivity$notAtDesk$meeting$customerMeeting";
    public static final String PRESENCE_COURSE_TRAINING = "$professionalActivity$notAtDesk$meeting$courseTraining";
    public static final String PRESENCE_TRAVELLING = "$professionalActivity$notAtDesk$travelling";
    public static final String PRESENCE_SICK = "$personalActivity$sick";
    public static final String PRESENCE_4_AVAILABLE = "$s4available";
    public static final String PRESENCE_4_DND = "$s4dnd";
    public static final String PRESENCE_4_INVISIBLE = "$s4invisible";
    public static final String PRESENCE_4_FOCUSSED = "$s4focussed";

    //Umca States
    public static final String UMCA_STATE_GREY = "state_grey";
    public static final String UMCA_STATE_ORANGE = "state_orange";
    public static final String UMCA_STATE_GREEN = "state_green";
    public static final String UMCA_STATE_RED = "state_red";
    public static final String VOICEMAIL = "voicemail";

    /**
     * ACD states
     */
    public static final String ACD_AGENT_UNREACHABLE = "UNREACHABLE";
    public static final String ACD_AGENT_LOGGED = "IDLE";
    public static final String ACD_AGENT_PAUSED = "PAUSE";
    public static final String ACD_AGENT_LOGOUT = "LOGOUT";



    /**
     * Call modes
     */
    public static final String CALL_MODE_SMART_MODE = "SmartMode";
    public static final String CALL_MODE_SOFTPHONE_ONLY = "SoftphoneOnly";
    public static final String CALL_MODE_SOFTPHONE_AND_FALLBACK = "SoftphoneAndFallback";
    public static final String CALL_MODE_GSM_ONLY = "GsmOnly";
    public static final String CALL_MODE_GSM_AND_FALLBACK = "GsmAndCallFallback";

    public enum PresenceState{
        UNKNOWN,
        AWAY,
        BUSY,
        AVAILABLE
    }

    /**
     * Returns the missed calls label
     *
     * @param missedCalls the value to display
     * @return the localized string
     */
    public static String getMissedCallsLabel(Context context, int missedCalls) {
        // Zero and negative counts share the "zero" label and 1 uses the singular. Anything above
        // 1 is passed as the format argument of the plural template, e.g. 5.
        if (missedCalls <= 0) {
            return context.getResources().getString(R.string.text_missed_calls_zero);
        }

        if (missedCalls == 1) {
            return context.getResources().getString(R.string.text_missed_calls_one);
        }

        return String.format(context.getResources().getString(R.string.text_missed_calls_many), missedCalls);
    }

    public static String resolveSwyxFormatDisplayName(String input) {
        if (input == null || input.isEmpty()) return "";
        return Arrays.stream(input.split(", "))
                .map(item -> {
                    int atIndex = item.indexOf("@");
                    return atIndex != -1 ? item.substring(0, atIndex) : item;
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * Extract String from Reader
     * @param reader
     * @return string
     */
    public static String getStringFromReader(Reader reader) {
        StringBuilder responseBuffer = new StringBuilder();
        BufferedReader in = null;
        // Line terminators are dropped, so "a\nb" returns "ab". On a read error the text read so
        // far is returned instead of throwing.
        try {
            in = new BufferedReader(reader);
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                responseBuffer.append(inputLine);
            }
        } catch (Exception e) {
            Logger.w("Unexpected error parsing Response [" + responseBuffer.toString() + "] " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    // Closing the BufferedReader also closes the wrapped reader, so the caller's
                    // reader is closed in every case.
                    in.close();
                } catch (Exception e) {
                    Logger.d("Unexpected error closing reader");
                }
            }
        }
        return responseBuffer.toString();
    }

    /**
     * Concat two strings arrays.
     * @param a
     * @param b
     * @return concated string[]
     */
    public static String[] stringArrayConcat(String[] a, String[] b) {
        // Both arrays must be non-null. The result holds a's elements then b's, e.g. {"x"} and
        // {"y","z"} give {"x","y","z"}.
        String[] c = new String[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Returns the resource code which helps to have a translation template for each technical error
     * @param code error received by server
     * @return the resource of the message which must be displayed in the dialog box.
     */
    public static int getResourcesOnUpdatePasswordError(String code){
        // Null, empty and unknown codes all map to the generic server error message.
        if(TextUtils.isEmpty(code)){
            return R.string.error_dialog_500;
        }
        switch (code){
            case INVALID_LEASTDIGIT:
                return R.string.settings_account_pwd_error_1digit;
            case INVALID_LEASTUPPER :
                return R.string.settings_account_pwd_error_upperCase;
            case INVALID_LEASTSPECIALCHAR:
                return R.string.settings_account_pwd_error_1special;
            case INVALID_LEASTLOWER:
                return R.string.settings_account_pwd_error_lowerCase;
            case INVALID_MINLENGTH :
                return R.string.settings_account_pwd_error_tooshort;
            case INVALID_COMPLEXITY_REPETITION_FORBIDDEN  :
                return R.string.settings_account_pwd_error_unicity;
            case INVALID_COMPLEXITY_SEQUENCE_FORBIDDEN  :
                return R.string.settings_account_pwd_error_toosimple;
            default:
                return R.string.error_dialog_500;
        }
    }

    /**
     * Checks whether the name or any String in a list of strings starts with a specified substring
     *
     * @param searchedTerm The string which contains the required substring
     * @param stringList List of strings to check
     * @param name single string to check
     * @return True if any string starts with substring, False otherwise
     */
    public static boolean checkIfAnyStringInListStartsWith(String searchedTerm ,List<String> stringList ,String name){
        // Any null argument yields false, and null list entries are skipped. The ROOT locale keeps
        // the case folding independent of the device language. An empty term matches every
        // non-null string.
        if (searchedTerm != null && stringList != null && name != null) {
            if(name.toLowerCase(Locale.ROOT).startsWith(searchedTerm.toLowerCase(Locale.ROOT)) ) {
                return true;
            }
            for (String toCheckTerm : stringList) {
                if(toCheckTerm != null){
                    if (toCheckTerm.toLowerCase(Locale.ROOT).startsWith(searchedTerm.toLowerCase(Locale.ROOT)) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the name or any String in a list of strings contains a specified substring
     *
     * @param searchedTerm The string which contains the required substring
     * @param stringList List of strings to check
     * @param name single string to check
     * @return True if any string contains the substring, False otherwise
     */
    public static boolean checkIfAnyStringContains(String searchedTerm, List<String> stringList, String name) {
        // Every argument and every list element must be non-null. Matching ignores case using the
        // device's default locale.
        if (name.toLowerCase().contains(searchedTerm.toLowerCase()) ) {
            return true;
        }
        for (String toCheckTerm : stringList){
            if (toCheckTerm.toLowerCase().contains(searchedTerm.toLowerCase()) ) {
                    return true;
            }
        }
        return false;
    }

    /**
     * @param target  string to check
     * @return true if the string matches {@link Patterns#EMAIL_ADDRESS}
     */
    public static boolean isEmailValid(CharSequence target) {
        // The whole sequence must match, not just a part of it. Null input throws.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isPhoneNumber(String number) {
        if (number == null) {
            return false;
        }

        String trimmed = number.trim();

        // Keep the international prefix and any letters (so text is not taken for a number);
        // remove separators such as spaces, dashes, dots, slashes and parentheses
        String cleaned = trimmed.replaceAll("[^+\\p{L}\\d]", "");

        // Match optional + followed by 6 to 15 digits (E.164 allows 15 max)
        String phonePattern = "^\\+?\\d{6,15}$";

        return cleaned.matches(phonePattern);
    }


    /**
     * Extracts the portion of the input string that appears before the first space
     *
     * @param input the input string to be processed
     * @return a substring containing all characters from the beginning of the input string
     * up to, but not including, the first space. If no space is found, the entire
     * input string is returned.
     */
    public static String getCharactersBeforeFirstSpace(String input) {
        // Input must be non-null. Only the space character splits, not tabs.
        int index = input.indexOf(" ");
        if (index == -1) {
            return input;
        }
        return input.substring(0, index);
    }

    /**
     * Extracts the portion of the input string that appears after the first space.
     *
     * @param input the input string to be processed
     * @return a substring containing all characters starting from the first space
     * to the end of the input string (including the space). If no space is found,
     * the entire input string is returned.
     */
    public static String getCharactersAfterFirstSpace(String input) {
        int index = input.indexOf(" ");
        if (index == -1) {
            return input;
        }
        // The result keeps the leading space: "John Smith" gives " Smith". With no space both this
        // and the "before" variant return the whole input, e.g. "John" from each.
        return input.substring(index);
    }

    /**
     * Replaces specified placeholders in the input text with corresponding string resources.
     *
     * @param input the input text containing placeholders (%ab%, %ao%, %ap%).
     * @param context the context to access string resources.
     * @return the modified text with placeholders replaced by their respective string values.
     */
    public static String replacePlaceholder(String input, Context context) {
        // Create a map of placeholders and their replacement texts
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%ab%", context.getString(R.string.busy));
        replacements.put("%ao%", context.getString(R.string.out_of_office));
        replacements.put("%ap%", context.getString(R.string.private_appointment));

        //replacing each placeholder in the input text with its corresponding text
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // HashMap iteration order is unspecified. The result does not depend on it as long as
            // no replacement text itself contains one of the placeholders.
            input = input.replace(entry.getKey(), entry.getValue());
        }
        return input;
    }

    /**
     * Checks if text contains URL-encoded ## (%23%23)
     * @param text text
     * @return true if text contain ##, otherwise false
     */
    public static boolean containsHashHash(String text) {
        return text.contains(HASH_HASH_URL_CODE);
    }

    /**
     * Capitalizes the first character of the input string if it is a lowercase letter.
     *
     * @param input the input string to be processed
     * @return the processed string with the first character capitalized if it was lowercase;
     * otherwise, the original string
     */
    public static String capitalizeFirstIfNeeded(String input) {
        if (input != null && !input.isEmpty()) {
            char firstChar = input.charAt(0);
            if (Character.isLowerCase(firstChar)) {
                // Only the first char changes, e.g. "élan" becomes "Élan". Strings starting with a
                // digit or uppercase letter come back unchanged.
                return Character.toUpperCase(firstChar) + input.substring(1);
            }
        }
        return input;
    }

    /**
     * Normalize phone number by keeping digits only
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return "";
        // The '+' is stripped too, so "+33 1 23" becomes "33123". Null gives an empty string.
        return phoneNumber.replaceAll("[^0-9]", "");
    }

}
