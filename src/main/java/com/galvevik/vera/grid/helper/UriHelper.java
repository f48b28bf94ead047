/*
 * Extracts the number or quoted display name from address strings of the form scheme:user@domain,
 * and builds addresses from a number and domain. When a string cannot be parsed, the input is
 * returned unchanged rather than null, except for null input.
 */
package com.galvevik.vera.grid.helper;

import android.util.Log;

public class UriHelper {

    public static final String TAG = "UriHelper";

    public static String parseNumberFromUri(String uri) {
        if (uri == null) {
            return null;
        }
        // If there is no colon, indexOf gives -1, so the position becomes 0 and the whole string
        // is scanned. For example, "sip:1001@host" gives "1001", and "1001@host" also gives
        // "1001".
        int position = uri.indexOf(":") +1;
        try {
            String tmp = uri.substring(position);
            int at_position = tmp.indexOf("@");
            // Without an "@", the method falls through and returns the original string with its
            // scheme intact, not the part after the colon.
            if (at_position != -1) {
                return tmp.substring(0, at_position);
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.e(TAG, "parseNumberFromUri() IndexOutOfBoundsException: ex = [" + ex.getLocalizedMessage() + "]", ex);
        }
        return uri;
    }

    public static String parseUsernameFromUri(String uri) {
        if (uri == null) {
            return null;
        }

        // Takes the text between the first pair of double quotes. For example, "\"Front Desk\"
        // <sip:1001@host>" gives "Front Desk". If the quote is unmatched or missing, the input is
        // returned unchanged.
        int position = uri.indexOf("\"") ;
        if (position != -1) {
            try {
                String tmp = uri.substring(position + 1);
                int end_position = tmp.indexOf("\"");
                if (end_position != -1) {
                    return tmp.substring(0, end_position);
                }
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, "parseUsernameFromUri() IndexOutOfBoundsException: ex = [" + ex.getLocalizedMessage() + "]", ex);
                return uri;
            }
        }
        Log.d(TAG, "parseUsernameFromUri() unable to parse with: uri = [" + uri + "]");
        return uri;
    }

    public static String parseUriFromNumber(String number, String domain) {
        // No validation is done; a null number or domain is concatenated as the text "null".
        return number + "@" + domain;
    }

    public static String parseUriFromUsername(String userName) {
        return userName;
    }
}
