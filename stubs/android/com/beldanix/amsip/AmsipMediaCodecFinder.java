/*
 * Stand-in for com.beldanix.amsip.AmsipMediaCodecFinder, which lists the device's hardware video codecs for the
 * native SIP engine (see AmsipTask). It asks android.media.MediaCodecList.
 */
package com.beldanix.amsip;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AmsipMediaCodecFinder
{
	public static final List<AmsipMediaCodecInfo> AvcEncoders = new CopyOnWriteArrayList<>();
	public static final List<AmsipMediaCodecInfo> AvcDecoders = new CopyOnWriteArrayList<>();
	public static volatile boolean codec_loaded = false;

	/** Fills AvcEncoders/AvcDecoders with the codecs of mimeType, one entry per usable color format. */
	public static void ListAllMediaCodec(String mimeType, int formatsPerCodec, boolean encoders, boolean decoders) {
		AvcEncoders.clear();
		AvcDecoders.clear();
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder() ? !encoders : !decoders) continue;
			for (String type : info.getSupportedTypes()) {
				if (!type.equalsIgnoreCase(mimeType)) continue;
				int[] formats = info.getCapabilitiesForType(type).colorFormats;
				for (int i = 0; i < formats.length && i < Math.max(formatsPerCodec, 1); i++) {
					(info.isEncoder() ? AvcEncoders : AvcDecoders).add(new AmsipMediaCodecInfo(info.getName(), formats[i]));
				}
			}
		}
		codec_loaded = true;
	}
}
