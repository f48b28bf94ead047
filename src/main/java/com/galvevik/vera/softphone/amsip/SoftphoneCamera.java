package com.galvevik.vera.softphone.amsip;

import android.app.Activity;
import android.view.View;

import com.beldanix.amsip.VideoCamera2Preview;

/**
 * The local camera of a video call, shown in the engine's camera preview view. It keeps which camera is used and
 * whether sending video is paused (privacy mode).
 */
public class SoftphoneCamera
{
	private VideoCamera2Preview fPreview;
	private boolean fPrivacyMode = false;
	private boolean fUseFrontFacingCamera = true;

	public SoftphoneCamera(SoftphoneEngine softphoneEngine, Activity activity)
	{
	}

	public void onViewCreated(VideoCamera2Preview preview)
	{
		fPreview = preview;
	}

	public void onResume(boolean useFrontFacing)
	{
		fUseFrontFacingCamera = useFrontFacing;
		if (fPreview != null) fPreview.setVisibility(fPrivacyMode ? View.INVISIBLE : View.VISIBLE);
	}

	public void onPause()
	{
		if (fPreview != null) fPreview.setVisibility(View.INVISIBLE);
	}

	public void onConfigurationChanged()
	{
		if (fPreview != null) fPreview.requestLayout();
	}

	public void setPrivacyMode(boolean privacyMode)
	{
		fPrivacyMode = privacyMode;
		if (fPreview != null) fPreview.setVisibility(fPrivacyMode ? View.INVISIBLE : View.VISIBLE);
	}

	public boolean getPrivacyMode()
	{
		return fPrivacyMode;
	}

	public boolean getUseFrontFacingCamera()
	{
		return fUseFrontFacingCamera;
	}
}
