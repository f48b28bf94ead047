package com.galvevik.vera.softphone.amsip;

/**
 * Receives the events that Softphone sends to its listeners (see Softphone.addListener).
 */
public interface ISoftphoneEvent
{
	void doOnSoftphoneEvent(Softphone.SoftphoneEvent event);
}
