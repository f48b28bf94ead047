/*
 * Stand-in for com.beldanix.amsip.AmsipLog, the native SIP engine's logger (see AmsipTask): writes to android.util.Log.
 */
package com.beldanix.amsip;

import android.util.Log;

public class AmsipLog
{
	public static void i(String tag, String message) { Log.i(tag, message); }

	public static void w(String tag, String message) { Log.w(tag, message); }

	public static void e(String tag, String message) { Log.e(tag, message); }
}
