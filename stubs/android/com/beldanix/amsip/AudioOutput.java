/*
 * Stand-in for com.beldanix.amsip.AudioOutput, the native SIP engine's audio playback (see AmsipTask). There is no
 * media here; only the switch the engine sets when received audio may be played is kept.
 */
package com.beldanix.amsip;

public class AudioOutput
{
	/** Set when the call's audio may be played (answered, early media), cleared when the engine stops. */
	public static boolean beready = false;
}
