/*
 * Stand-in for com.beldanix.amsip.AmsipWakeLock, the native SIP engine's wake lock (see AmsipTask): keeps the CPU
 * awake for a while around outgoing SIP requests with a timed partial wake lock.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.os.PowerManager;

public class AmsipWakeLock
{
	private static PowerManager.WakeLock sOutgoingWakeLock;

	/** Binds the wake lock to the application context; null releases it. */
	public static synchronized void configureAmsipWakeLock(Context context) {
		if (sOutgoingWakeLock != null && sOutgoingWakeLock.isHeld()) sOutgoingWakeLock.release();
		sOutgoingWakeLock = null;
		PowerManager powerManager = context != null ? (PowerManager) context.getSystemService(Context.POWER_SERVICE) : null;
		if (powerManager != null) {
			sOutgoingWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amsip:outgoing");
			sOutgoingWakeLock.setReferenceCounted(false);
		}
	}

	/** Keeps the CPU awake for timeoutMs. */
	public static synchronized void acquireOutgoingWakeLock(long timeoutMs) {
		if (sOutgoingWakeLock != null) sOutgoingWakeLock.acquire(timeoutMs);
	}
}
