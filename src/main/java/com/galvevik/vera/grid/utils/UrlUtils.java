/*
 * Static helpers that pull a hostname out of a URL string and open a URL in a viewing activity.
 */
package com.galvevik.vera.grid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlUtils {

    private UrlUtils() {
    }

    public static String getHostname(String url) {
        if (url.contains("//")) {
            String[] urlParts = url.split("//");
            if (urlParts.length > 1) {
                String noProtocolUrls = urlParts[1].split("[/?#]", 2)[0];
                // Path, query and fragment are dropped above
                if (noProtocolUrls.contains(":")) {
                    String[] host = noProtocolUrls.split(":");
                    if (host.length > 0) {
                        return host[0];
                    }
                } else {
                    return noProtocolUrls;
                }
            }
        }
        return url;
    }

    public static void openLink(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
