/*
 * Stand-in for com.beldanix.amsip.AmsipRtpStats, the RTP statistics of a call in the native SIP engine (see
 * AmsipTask). The stand-in carries no media, so AmsipTask.amsessiongetaudiostats gives none.
 */
package com.beldanix.amsip;

public class AmsipRtpStats
{
	public int incoming_received;
	public int incoming_expected;
	public int incoming_packetloss;
	public int incoming_outoftime;
	public int incoming_notplayed;
	public int incoming_discarded;
	public int outgoing_sent;
	public float incoming_average_jitter;
	public float download_rate;
	public float upload_rate;
	public float rtcp_download_rate;
	public float cur_packet_loss_fraction;
	public float remote_cur_packet_loss_fraction;
}
