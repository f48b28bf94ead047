package com.galvevik.vera.softphone.amsip;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Sends frames given by the app (Softphone.videoAdvSendImageFromReader) to the engine's internal video port on
 * this device, on the engine's video thread. Each frame's planes go out in datagrams of at most sMaxDatagram bytes.
 */
public class SoftphoneVideoImageSender
{
	public static final int sVideoPixelFormat = ImageFormat.YUV_420_888;
	private static final int sMaxDatagram = 60000;

	private final Handler fHandler;
	private final int fPort;
	private DatagramSocket fSocket;

	public SoftphoneVideoImageSender(Handler videoThreadHandler, int internalVideoPort)
	{
		fHandler = videoThreadHandler;
		fPort = internalVideoPort;
	}

	/**
	 * Takes the frame and closes it once sent. Returns false when the frame is not taken (no video thread or port,
	 * or privacy mode), in which case the caller closes it.
	 */
	public boolean sendImage(final Image frame, final int rotation, boolean privacyMode)
	{
		if (privacyMode || fHandler == null || fPort == 0) return false;
		return fHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (fSocket == null) fSocket = new DatagramSocket();
					InetAddress local = InetAddress.getLoopbackAddress();
					for (Image.Plane plane : frame.getPlanes()) {
						ByteBuffer buffer = plane.getBuffer();
						byte[] chunk = new byte[Math.min(sMaxDatagram, buffer.remaining())];
						while (buffer.hasRemaining()) {
							int length = Math.min(chunk.length, buffer.remaining());
							buffer.get(chunk, 0, length);
							fSocket.send(new DatagramPacket(chunk, length, local, fPort));
						}
					}
				} catch (Exception e) {
					Log.d("SoftphoneVideo", "frame not sent: " + e.getMessage());
				} finally {
					frame.close();
				}
			}
		});
	}

	public void destroy()
	{
		if (fSocket != null) fSocket.close();
		fSocket = null;
	}
}
