/*
 * Stand-in for com.beldanix.amsip.VideoCamera2Preview, the camera preview view of the native SIP engine's video
 * (see AmsipTask). No media here: it is a plain TextureView.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoCamera2Preview extends TextureView
{
	public VideoCamera2Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
