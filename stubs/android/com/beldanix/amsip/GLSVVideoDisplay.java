/*
 * Stand-in for com.beldanix.amsip.GLSVVideoDisplay, the view that shows the remote video of the native SIP engine
 * (see AmsipTask). No media here: it is a plain view.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GLSVVideoDisplay extends View
{
	public GLSVVideoDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Stops showing video until it starts again. */
	public void onPauseVideoDisplay() {
		setVisibility(INVISIBLE);
	}
}
