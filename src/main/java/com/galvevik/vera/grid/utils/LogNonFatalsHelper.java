/*
 * Writes errors to the Android error log, tagged with the simple name of the given class.
 */
package com.galvevik.vera.grid.utils;

import android.util.Log;

import com.galvevik.vera.grid.BuildConfigGridExtensions;

public class LogNonFatalsHelper {

    public static void log(Class clazz, String tag, Throwable t) {


        // This variant logs on every call, whatever the build type.
        Log.e(clazz.getSimpleName(), tag, t);



        if (BuildConfigGridExtensions.isRelease()) {

        }
    }

    public static void log(Class clazz, String tag, Throwable t, boolean clear) {

        // This variant logs only in debug builds, and it accepts a null Throwable by logging the
        // message alone.
        if (BuildConfigGridExtensions.isDebug()) {
            if (t == null) {
                Log.e(clazz.getSimpleName(), tag);
            } else {
                Log.e(clazz.getSimpleName(), tag, t);
            }
        }

        if (BuildConfigGridExtensions.isRelease()) {

        }

    }
}
