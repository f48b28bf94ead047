/*
 * Stand-in for com.beldanix.amsip.AmsipMediaCodecInfo, a hardware codec entry of the native SIP engine's video
 * (see AmsipTask and AmsipMediaCodecFinder).
 */
package com.beldanix.amsip;

public class AmsipMediaCodecInfo
{
	private final String mName;
	/** MediaCodecInfo.CodecCapabilities color format the codec is used with. */
	public final int mColorFormat;

	public AmsipMediaCodecInfo(String name, int colorFormat) {
		mName = name;
		mColorFormat = colorFormat;
	}

	public String getName() { return mName; }
}
