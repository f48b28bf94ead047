/*
 * Stand-in for com.beldanix.amsip.MSH264AHDecoder, the native SIP engine's H.264 hardware decoder (see AmsipTask).
 * No media here; only the codec choice the engine makes is kept.
 */
package com.beldanix.amsip;

public class MSH264AHDecoder
{
	/** The hardware codec chosen by SoftphoneEngine, or null for none. */
	public static AmsipMediaCodecInfo mMediaCodecInfo;
}
