/*
 * Represents one phone call as a list of SIP sessions driven through an AmsipTask stack. It turns
 * stack events and user actions (answer, hold, mute, DTMF, video, transfer, merge) into session
 * states, which it reports to the owning SoftphoneTerminal through sendEvent. The outer AmSipCall
 * holds call-wide hold and mute flags and the session list. Each inner AmSipSession holds its
 * dialog ids (did, tid, cid), its hold, mute and video state, its RTP directions and a quality
 * score built from RTP statistics. Sessions join a call through addSession, which gives them the
 * stack task and the call's mute and hold state, and removing a call's last session frees that
 * call. Teardown has two phases: _Free stops the SIP session and starts a three-second timer that
 * needFree watches, and Free also emits eSession_Destroy and unlinks the session.
 */
package com.galvevik.vera.softphone.amsip;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipTask;

import java.util.ArrayList;
import java.util.List;

public class AmSipCall {

    /**
     * Length of the window, in milliseconds, during which getWaitingSwitchToGSM keeps returning
     * true after setWaitingSwitchToGSM(true).
     */
    private static final long 	sDelayWaitSwitchToGSM	= 20000; // 20sec
    /**
     * checkQuality needs more new incoming packets than this since its packet baseline before it
     * computes loss, timeout and discard percentages, so the divisor is never this small or
     * smaller.
     */
    private static final int    MIN_PACKETS_FOR_QUALITY_CHECK = 50;

    /**
     * The order of these constants is relied on. setSessionEvent stores only Create (from nil) and
     * the run from Destroy to Bridged as the session state, and hold and the Mute count treat any
     * state ordered after Destroy as a live session. Inserting or moving a constant changes both
     * rules.
     */
    public enum sSessionEvent {
        eSession_nil,
        eSession_LogIn,
        eSession_LogOut,
        eSession_LoginNot,
        eSession_Create,
        eSession_Destroy,
        eSession_Initiated,
        eSession_Active,
        eSession_Ringing,
        eSession_Alerting,
        eSession_Busy,
        eSession_Held,
        eSession_Mute,
        eSession_Bridged,
        eSession_Error,
        eSession_AddToConference,
        eSession_RemoveFromConference,
        eSession_RequestDoREFER,
        eSession_NetworkQualityChange,
        eSession_NetworkReconnecting,
        eSession_NoNetwork,
        eSession_NetworkEstablished,
        eSession_RTPDirectionChange,
        eSession_Update,
        eSession_VideoStop,
        eSession_VideoStart,
        eSession_VideoRun
    }

    /**
     * One SIP dialog inside a call. It reaches the call that created it through AmSipCall.this,
     * but it also keeps fAmSipCall, which addSession can point at a different call when sessions
     * are merged or split. So session logic uses fAmSipCall for the call it currently belongs to.
     */
    public class AmSipSession
    {
        /**
         * Sends one queued DTMF digit per run and reposts itself every 300 ms until the queue is
         * used up. Example with queue "12": the first run sends '1' and the index becomes 1, so it
         * reposts. The second run sends '2', the index reaches 2, which equals the length, so the
         * queue resets to "" and 0 and the chain ends. Exceptions from the stack are swallowed,
         * which also ends the chain.
         */
        private final Runnable		fRunnable = new Runnable() {
                    public void run() {
                        try {
                            boolean lfSipInfo = false;
                            // With no dialog id, or an index already past the end, the queue is
                            // dropped rather than kept for later.
                            if (fdid <= 0 || fDTMFIdx >= fDTMFToSend.length()) {
                                fDTMFToSend = "";
                                fDTMFIdx = 0;
                                return;
                            }
                            // The mode is read again for each digit, so a later sendDTMFs call
                            // switches the mode for the digits still queued.
                            lfSipInfo = fDTMFSIPInfoMode;

                            if (lfSipInfo) {
                                fAmSipTask.amsessionsenddtmfwithduration(fdid, String.valueOf(fDTMFToSend.charAt(fDTMFIdx)), 250);
                            } else {
                                fAmSipTask.amsessionsendrtpdtmf(fdid, String.valueOf(fDTMFToSend.charAt(fDTMFIdx)));
                            }
                            fDTMFIdx++;
                            if (fDTMFIdx >= fDTMFToSend.length()) {
                                fDTMFToSend = "";
                                fDTMFIdx = 0;
                            }
                            // An index of zero means the queue is empty. sendDTMFs uses the same
                            // test to decide whether to post, so only one chain of runs is active
                            // at a time.
                            if (fDTMFIdx != 0)
                                fHandler.postDelayed(this, 300);
                        } catch (Exception e) {
                            // DTMF send errors are ignored
                        }
                    }
        };
        /**
         * Statistics snapshot from the previous checkQuality call. It is the baseline for the
         * loss, timeout and discard deltas, and null means the counts are taken from zero.
         */
        private AmsipRtpStats fLastSipAudioBandWidthStatsQuality;
        /**
         * incoming_received value at the last packet baseline. checkQuality moves it forward only
         * after more than MIN_PACKETS_FOR_QUALITY_CHECK new packets.
         */
        private int fLastNbReceivedPacket;

        private AmsipTask	fAmSipTask;
        private boolean 	fWaitAnswer;
        private boolean 	fWantedHold;
        private int			fdid;
        private int			ftid;
        private int 		fcid;
        private boolean 	fHolded;
        private int		    fWaitHold;
        /**
         * DID of the session to refer to once this dialog's inactive request is answered. Zero
         * means no transfer is pending.
         */
        private int			fTransfertWith;
        /**
         * Number of failures counted by RequestFailure since the last reset.
         */
        private int			fRequestFailureCpt;
        private long        fTimeActiveStart;
        /**
         * Wall-clock time, two seconds after video last stopped, until which a local video start
         * is turned into a stop.
         */
        private long		fLastStopVideoTick;
        /**
         * Zero while the session is live. After _Free it holds the elapsedRealtime deadline that
         * needFree compares against.
         */
        private long		fInDestroy;
        private int			fErrorCode;
        private String  	fErrorStr;
        private String		fPeerName;
        private String		fServiceInfo;

        private AmSipCall	fAmSipCall;
        private sSessionEvent fSessionEventPrev = sSessionEvent.eSession_nil;
        private sSessionEvent fSessionEvent = sSessionEvent.eSession_nil;
        private sSessionEvent fSessionVideoEvent = sSessionEvent.eSession_VideoStop;
        private boolean fAutoRestartVideoAfterHold;
        private boolean fNeedRingBackTone = true;
        private boolean fMuted;
        private String	fReferRemoteURI;
        private String	fReferRemoteTerminalDst;
        private Handler fHandler;
        private int  	fDTMFIdx;
        private String	fDTMFToSend = "";
        private boolean fDTMFSIPInfoMode;
        private String  fCallLineID;

        /**
         * fQuality packs a level in its low byte, with higher numbers meaning better quality so
         * Math.min picks the worse side. The bits above the low byte mark which directions were
         * measured and whether the result is valid. Example: a valid, download-only, good result
         * is 4 | 0x4000000 | 0x10000000.
         */
        public static final int eQualityIsUnknown    = 0;
        public static final int eQualityNoData       = 1;
        public static final int eQualityIsPoor       = 2;
        public static final int eQualityIsMedium     = 3;
        public static final int eQualityIsGood       = 4;
        public static final int eQualityAudioMask    = 0xFF;
        public static final int eQualityHasDownload  = 0x4000000;
        public static final int eQualityHasUpdload   = 0x8000000;
        public static final int eQualityIsValid      = 0x10000000;

        private int fQuality;

        /**
         * Directions as converted by SoftphoneEngine. checkQuality reads bit 1 of the local audio
         * direction as "sends" and bit 2 as "receives". L fields describe this side and R fields
         * the peer.
         */
        private int fRTPDirectionAudioL;
        private int fRTPDirectionVideoL;
        private int fRTPDirectionAudioR;
        private int fRTPDirectionVideoR;
        private boolean fHaveRTCP;
        /**
         * elapsedRealtime deadline before the first quality check. The value -1 marks that the
         * delay has passed, so every later check runs at once.
         */
        private long fQualtyStartTimer;
        private boolean fReadyToSpeech = false;
        private boolean fInVideo;
        private boolean fInVideoStart = false;
        /**
         * Set when an outgoing INVITE already offered video. startVideoHard then skips its reject
         * and add-video requests and just marks video as running.
         */
        private boolean fVideoWantedByInvite = false;
        /**
         * Video state saved when the session goes on hold. It is either VideoRun (restart video on
         * resume) or VideoStop.
         */
        private sSessionEvent fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;

        public AmSipSession (AmSipCall amSipCall, int did, int tid, int cid, String lineID)
        {
            fdid = did;
            ftid = tid;
            fcid = cid;
            fHolded = false;
            fWaitHold = 0;     /** 0:none; 1:hold request; -1:offhold request */
            fRequestFailureCpt = 0;
            fLastStopVideoTick = 0;
            fInDestroy = 0;
            fErrorStr = "";
            // Mute starts as the terminal's current flag. The addSession call at the end then
            // applies the call's flag, which is a no-op when the two already agree.
            fMuted = amSipCall.fSoftphoneTerminal.getMute();
            fCallLineID = lineID;
            fQuality = eQualityIsUnknown;
            fRTPDirectionAudioL = 0;
            fRTPDirectionVideoL = 0;
            fRTPDirectionAudioR = 0;
            fRTPDirectionVideoR = 0;
            fHaveRTCP = false;
            Log.i("softphone", "HaveRTCP: " + (fHaveRTCP ? "TRUE" : "FALSE"));
            fQualtyStartTimer = 0;
            // Must come last: addSession sets fAmSipCall and fAmSipTask and emits Create, and
            // those steps read the fields set above. Before this call, fAmSipTask is still null.
            amSipCall.addSession(this);
        }

        /**
         * Updates the video state only when it actually changes. A stop records a two-second
         * window in which local starts are refused. When forceEvent is true the state changes
         * silently, and the caller must announce it later, as the Active branch of setSessionEvent
         * does.
         */
        private void setVideoEvent (sSessionEvent videoEvent, boolean forceEvent)
        {
            Log.i("softphone", "Video event :" + videoEvent);
            if (fSessionVideoEvent != videoEvent) {
                fSessionVideoEvent = videoEvent;
                if (fSessionVideoEvent == sSessionEvent.eSession_VideoStop) {
                    fLastStopVideoTick = System.currentTimeMillis() + 2000;
                    fInVideo = false;
                } else
                    fInVideo = true;
                if (!forceEvent)
                    setSessionEvent(fSessionVideoEvent);
            }
        }

        /**
         * Stops the SIP session the first time it is called. It uses status 200 when a dialog
         * exists and 487 when it does not. It then logs the final audio counters, clears the
         * quality baseline and stops video. Later calls skip this stop. When destroy is true it
         * also emits Destroy and leaves the call, which frees the call if this was its last
         * session.
         */
        private void _Free(boolean destroy)
        {
            int     lstatuscode;

            if (fInDestroy == 0) {
                // Set before stopping, so events that arrive during the stop already see the
                // session as being destroyed. getInDestroy and needFree depend on it.
                fInDestroy = _TimerStart(3);
                int fdid = this.fdid;
                AmsipTask amSipTask = this.fAmSipTask;
                if (fdid != 0) {
                    lstatuscode = 200;
                    amSipTask.amsessionstop(getCID(), fdid, lstatuscode);
                } else
                    amSipTask.amsessionstop(getCID(), 0, 487);
                if (fLastSipAudioBandWidthStatsQuality != null) {
                    Log.i("SIPAudio", "SIP Call Infos: incoming_received:" + fLastSipAudioBandWidthStatsQuality.incoming_received
                            + "; incoming_packetloss:" + fLastSipAudioBandWidthStatsQuality.incoming_packetloss
                            + "; incoming_outoftime:" + fLastSipAudioBandWidthStatsQuality.incoming_outoftime
                            + "; incoming_notplayed:" + fLastSipAudioBandWidthStatsQuality.incoming_notplayed
                            + "; incoming_discarded:" + fLastSipAudioBandWidthStatsQuality.incoming_discarded
                            + "; outgoing_sent:" + fLastSipAudioBandWidthStatsQuality.outgoing_sent);
                }
                fLastSipAudioBandWidthStatsQuality = null;
                fLastNbReceivedPacket = 0;
                // Emits VideoStop only if video was not already stopped.
                setVideoEvent(sSessionEvent.eSession_VideoStop, false);
            }
            if (destroy) {
                // Destroy is emitted before leaving the call. Once Destroy is stored,
                // setSessionEvent ignores all later events. Because fInDestroy is already set
                // here, removeSession does not send RemoveFromConference.
                setSessionEvent(sSessionEvent.eSession_Destroy);
                fAmSipCall.removeSession(this);
            }
        }

        /**
         * Deadline on the monotonic clock, so changes to the wall clock do not shorten or stretch
         * teardown and quality delays.
         */
        private long _TimerStart (int sec)
        {
            return SystemClock.elapsedRealtime() + sec * 1000;
        }

        private boolean	_TimerEnd (long timer)
        {
            return  timer <= SystemClock.elapsedRealtime();
        }

        /**
         * Central event sink. A repeat of the current event is dropped, except Alerting, which is
         * always forwarded. Once Destroy is stored, nothing more is sent. Only Create from nil and
         * events from Destroy to Bridged are stored as the state. Others, such as Error, Update,
         * RTPDirectionChange and the video events, are forwarded without changing it. Example:
         * after Active then Mute the state is Mute, and a later VideoRun is sent while the state
         * stays Mute.
         */
        protected void setSessionEvent (sSessionEvent event)
        {
            boolean resendVideoEvent = false;

            if (fSessionEvent != event || event == sSessionEvent.eSession_Alerting) {
                if (fSessionEvent != sSessionEvent.eSession_Destroy) {
                    // The duration clock starts at the first Active, Held or VideoStart and is
                    // reset to zero by Create.
                    if (fTimeActiveStart == 0 && (event == sSessionEvent.eSession_Active || event == sSessionEvent.eSession_Held || event == sSessionEvent.eSession_VideoStart))
                        fTimeActiveStart = System.currentTimeMillis();

                    // Only a transition into a stored event moves the current state into
                    // fSessionEventPrev. Forwarded-only events leave both fields alone.
                    if (fSessionEvent != event && (
                            (event == sSessionEvent.eSession_Create && fSessionEvent == sSessionEvent.eSession_nil) ||
                                    (event.ordinal() > sSessionEvent.eSession_Create.ordinal() &&
                                            event.ordinal() <= sSessionEvent.eSession_Bridged.ordinal()))) {
                        fSessionEventPrev = fSessionEvent;
                        fSessionEvent = event;
                    }
                    switch (event) {
                        case eSession_Create: {
                            fTimeActiveStart = 0;
                            fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
                            break;
                        }
                        case eSession_Active: {
                            fWaitAnswer = false;
                            // A pending merge takes priority when the session becomes active, and
                            // the flag is cleared so the merge runs only once. Video restore is
                            // skipped in that case.
                            if (fAmSipCall.fNeedMergeWith != 0) {
                                fAmSipCall.mergeWithCall(fAmSipCall.fNeedMergeWith);
                                fAmSipCall.fNeedMergeWith = 0;
                            } else if (fVideoStateBeforeHold == sSessionEvent.eSession_VideoRun) {
                                fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
                                if (fSessionVideoEvent == sSessionEvent.eSession_VideoStop)
                                    startVideo(false);
                            } else if (fInVideo) {
                                // re-announce the running video once the session event is sent
                                setVideoEvent(sSessionEvent.eSession_VideoRun, true);
                                // The running video is marked silently now and re-sent after the
                                // Active event, so the terminal receives Active before VideoRun.
                                resendVideoEvent = true;
                            }
                            break;
                        }
                        case eSession_Held: {
                            if (fAutoRestartVideoAfterHold && fSessionVideoEvent == sSessionEvent.eSession_VideoRun)
                                fVideoStateBeforeHold = sSessionEvent.eSession_VideoRun;
                            else
                                fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
                            break;
                        }
                        case eSession_Mute: {
                            // Counts live sessions, meaning those ordered after Destroy. lmute
                            // goes up for each muted session and down for each unmuted one.
                            // Example: three live sessions with two muted give lmute 1 and lcount
                            // 3, so the call flag is left as it is. Only when all are muted, or
                            // all unmuted, does the call flag follow. The call's mute then reaches
                            // each session, where it is a no-op if the flag already matches.
                            int lmute = 0, lcount = fAmSipCall.fSessionLst.size();
                            for (AmSipCall.AmSipSession s : fAmSipCall.fSessionLst) {
                                if (s.fSessionEvent.ordinal() > sSessionEvent.eSession_Destroy.ordinal()) {
                                    if (s.fMuted)
                                        lmute++;
                                    else
                                        lmute--;
                                } else
                                    lcount--;
                            }
                            if (lmute == lcount)
                                fAmSipCall.mute(true);
                            else if (-lmute == lcount)
                                fAmSipCall.mute(false);
                            break;
                        }
                        default:
                            break;
                    }
                    // Sent after the state fields are updated, so the terminal reads the new state
                    // through the getters.
                    fAmSipCall.getTerminalOwner().sendEvent(fAmSipCall, this, event);
                    // This recursion goes only one level deep, because a video event never reaches
                    // the Active branch.
                    if (resendVideoEvent)
                        setSessionEvent(fSessionVideoEvent);
                }
            }
        }

        public final void Free()
        {
            _Free(true);
        }

        public final void refresh() {
            int did = fdid;

            if (did != 0 && fAmSipTask != null)
                fAmSipTask.amsessionrefreshwithnewsdpid(did);
        }

        public final boolean getInDestroy()
        {
            return fInDestroy != 0;
        }

        /**
         * True once the three-second teardown timer from _Free has run out. It is false if Destroy
         * was already emitted, if teardown never started, or while the terminal waits for the
         * network.
         */
        public final boolean needFree() {

            if (fSessionEvent != sSessionEvent.eSession_Destroy &&
                    ! AmSipCall.this.fSoftphoneTerminal.getInWaitingNetwork() &&
                    fInDestroy != 0)
                return _TimerEnd(fInDestroy);
            return false;
        }

        public final boolean getInVideo()
        {
            return fInVideo;
        }

        public int getDID() {return fdid;}
        public int getCID() {return fcid;}
        public int getTID() {return ftid;}

        private void setTID(int i) {ftid = i;}
        private void setCID(int i) {fcid = i;}
        private void setDID(int i) {fdid = i;}

        /**
         * Applies a stack event to this session. It adopts the event's DID if the session has none
         * yet. While destroying, any 1xx provisional response triggers another stop. Otherwise,
         * for a response, it works out whether the request came from this terminal and updates the
         * local and remote RTP directions. It emits RTPDirectionChange when any of the four values
         * changes.
         */
        public void updateFromEvt (long evtPtr)
        {
            int did, scode;
            String sheader, sfrom;

            if (evtPtr != -1 && fAmSipTask != null) {
                did = fAmSipTask.ameventgetdid(evtPtr);
                // Only the first non-zero DID is adopted. A session that already has one keeps it.
                if (did > 0 && getDID() == 0)
                    setDID(did);
                scode= fAmSipTask.ameventgetstatuscode(evtPtr);
                // A stop issued before the dialog answered can miss. Repeating it on each
                // provisional response makes the dialog end once it exists.
                if (getInDestroy()) {
                    if (scode/100 == 1) { // trying code
                        int cid = fAmSipTask.ameventgetcid(evtPtr);
                        AmsipTask amSipTask = fAmSipTask;

                        if (did != 0)
                            amSipTask.amsessionstop(cid, did, 200);
                        else
                            amSipTask.amsessionstop(cid, 0, 487);
                    }
                } else if ((scode > 0) && (scode / 200 == 1)) {
                    // Extracts a display or user name from the From header. Example: "\"Bob\"
                    // <sip:bob@h>" gives the prefix "\"Bob\" " and then "Bob" after splitting on
                    // the quote. "<sip:bob@h>" has an empty prefix, so the text from ':' to '@'
                    // gives ":bob", and the colon split gives "bob".
                    sheader = fAmSipTask.ameventgetrequestheader(evtPtr, "from", 0);
                    if (sheader == null)
                        sfrom = "";
                    else
                        sfrom = sheader;
                    if (sfrom.contains("<")) {
                        sfrom = sheader.substring(0, sheader.indexOf("<"));
                        if (sfrom.length() == 0) {
                            if (sheader.contains("@"))
                                sfrom = sheader.substring(sheader.indexOf(":"), sheader.indexOf("@"));
                            else if (sheader.contains(">"))
                                sfrom = sheader.substring(sheader.indexOf(":"), sheader.indexOf(">"));
                        }
                        if (sfrom.indexOf("\"") == 0)
                            sfrom = sfrom.split("\"")[1];
                        if (sfrom.indexOf(":") == 0)
                            sfrom = sfrom.split(":")[1];
                    }

                    boolean isMine       = false;
                    boolean isChanged    = false;
                    int rq_audio_dir     = 0;
                    int resp_audio_dir   = 0;
                    int rq_video_dir     = 0;
                    int resp_video_dir   = 0;

                    // The request counts as this terminal's own when the parsed name matches the
                    // login followed by the community, ignoring case.
                    if (sfrom != null)
                        isMine = sfrom.equalsIgnoreCase(AmSipCall.this.fSoftphoneTerminal.getLogin() + AmSipCall.this.fSoftphoneTerminal.getCommunity());
                    // The stack reports request and response directions. When the peer sent the
                    // request, the two are swapped with the XOR swap below, so L always describes
                    // this side and R the peer.
                    rq_audio_dir   = SoftphoneEngine.RTPDirectionFromAmSIPDirection(fAmSipTask.ammessagegetrequestaudiortpdirection(evtPtr));
                    resp_audio_dir = SoftphoneEngine.RTPDirectionFromAmSIPDirection(fAmSipTask.ammessagegetresponseaudiortpdirection(evtPtr));
                    // Video directions are read only when at least one audio direction is known.
                    // When both audio directions are zero, nothing here changes.
                    if (rq_audio_dir != 0 || resp_audio_dir != 0) {
                        if (!isMine) {
                            rq_audio_dir    ^= resp_audio_dir;
                            resp_audio_dir  ^= rq_audio_dir;
                            rq_audio_dir    ^= resp_audio_dir;
                        }
                        if (fRTPDirectionAudioL != rq_audio_dir) {
                            Log.i("softphone", "RTPDirectionAudio Local change from " + SoftphoneEngine.RTPDirectionToStr(fRTPDirectionAudioL) + " to " + SoftphoneEngine.RTPDirectionToStr(rq_audio_dir));
                            fRTPDirectionAudioL = rq_audio_dir;
                            isChanged = true;
                        }
                        if (fRTPDirectionAudioR != resp_audio_dir) {
                            Log.i("softphone", "RTPDirectionAudio Remote change from " + SoftphoneEngine.RTPDirectionToStr(fRTPDirectionAudioR) + " to " + SoftphoneEngine.RTPDirectionToStr(resp_audio_dir));
                            fRTPDirectionAudioR = resp_audio_dir;
                            isChanged = true;
                        }
                        rq_video_dir   = SoftphoneEngine.RTPDirectionFromAmSIPDirection(fAmSipTask.ammessagegetrequestvideortpdirection(evtPtr));
                        resp_video_dir = SoftphoneEngine.RTPDirectionFromAmSIPDirection(fAmSipTask.ammessagegetresponsevideortpdirection(evtPtr));
                        if (!isMine) {
                            rq_video_dir    ^= resp_video_dir;
                            resp_video_dir  ^= rq_video_dir;
                            rq_video_dir    ^= resp_video_dir;
                        }
                        if (fRTPDirectionVideoL != rq_video_dir) {
                            Log.i("softphone", "RTPDirectionVideo Local change from " + SoftphoneEngine.RTPDirectionToStr(fRTPDirectionVideoL) + " to " + SoftphoneEngine.RTPDirectionToStr(rq_video_dir));
                            fRTPDirectionVideoL = rq_video_dir;
                            isChanged = true;
                        }
                        if (fRTPDirectionVideoR != resp_video_dir) {
                            Log.i("softphone", "RTPDirectionVideo Remote change from " + SoftphoneEngine.RTPDirectionToStr(fRTPDirectionVideoR) + " to " + SoftphoneEngine.RTPDirectionToStr(resp_video_dir));
                            fRTPDirectionVideoR = resp_video_dir;
                            isChanged = true;
                        }
                        // A single RTPDirectionChange is sent even when several of the four
                        // directions changed at once.
                        if (isChanged) {
                            Log.d(sSessionEvent.eSession_RTPDirectionChange.name(), "CODE " + scode);
                            Log.d(sSessionEvent.eSession_RTPDirectionChange.name(), "isMine " + isMine);
                            setSessionEvent(sSessionEvent.eSession_RTPDirectionChange);
                        }
                    }
                }
            }
        }
        public void updateEvt (long evt) {setSessionEvent(sSessionEvent.eSession_Update);}

        public String getCallLineID() {return fCallLineID != null ? fCallLineID : "";}
        public void setCallLineID(String callLineID) { this.fCallLineID = callLineID;}

        public AmSipCall getAmSipCall() {return fAmSipCall;}

        /**
         * With reset, it clears the counter and returns false. Otherwise it allows three failures:
         * the first three calls increment the counter and return false, and from the fourth call
         * on it returns true without counting further.
         */
        public boolean RequestFailure(boolean reset)
        {
            if (reset)
                fRequestFailureCpt = 0;
            else {
                if (fRequestFailureCpt >= 3)
                    return true;
                fRequestFailureCpt++;
            }
            return false;
        }

        /**
         * Completes whatever this session had pending. If it is being destroyed, it stops again.
         * If a hold or resume is pending, it applies the result and reports Held, or Active plus
         * Mute, and then replays the latest hold wish if it changed meanwhile. If a transfer is
         * pending, it sends the REFER. Otherwise it re-reports the current held or active state.
         */
        public void doOnCallAnswered() {
            if (getInDestroy()) {
                int did = fdid;
                AmsipTask amSipTask = fAmSipTask;

                if (did != 0)
                    amSipTask.amsessionstop(getCID(), did, 200);
                else
                    amSipTask.amsessionstop(getCID(), 0, 487);
            } else if (fWaitHold != 0) {
                // fWaitHold is 1 for a requested hold and -1 for a requested resume, so the
                // pending request decides the new held flag.
                fHolded = fWaitHold == 1;
                fWaitHold = 0;
                if (fHolded)
                    setSessionEvent(sSessionEvent.eSession_Held);
                else {
                    setSessionEvent(sSessionEvent.eSession_Active);
                    if (fMuted)
                        setSessionEvent(sSessionEvent.eSession_Mute);
                }
                // hold() records wishes but sends nothing while a request is pending. This replays
                // the most recent wish once the previous request has completed.
                if (fHolded != fWantedHold)
                    hold(fWantedHold);
            } else if (fTransfertWith > 0) {
                // The pending transfer is cleared before the REFER is sent, so it is attempted
                // only once, even if no session with that DID exists.
                int tid = fTransfertWith;
                AmSipCall amSipCall = fAmSipCall;
                fTransfertWith = 0;
                AmSipSession session = amSipCall.fSoftphoneTerminal.findSessionByDID(tid);
                if (session != null) {
                    String replaceStr = null, aor;

                    // The refer target comes from the stack for the other dialog. If that is
                    // empty, it falls back to the text between '<' and '>' (or up to the end) of
                    // that session's raw peer string. Example: "Bob <sip:b@h>" gives "sip:b@h".
                    replaceStr = fAmSipTask.amsessiongetreferto(tid);
                    if (replaceStr == null || replaceStr.length() == 0) {
                        aor = session.fPeerName;
                        if (aor != null)
                            replaceStr = aor.substring(aor.indexOf("<") + 1, aor.indexOf(">") >= 0 ? aor.indexOf(">") : aor.length());
                        else
                            replaceStr = "";
                    }

                    // Sends the REFER on this dialog, with the target wrapped in angle brackets
                    // and this terminal's identity.
                    fAmSipTask.amsessionrefer(fdid, "<" + replaceStr + ">", fAmSipCall.fSoftphoneTerminal.getIdentity());
                }
            } else {
                if (fHolded)
                    setSessionEvent(sSessionEvent.eSession_Held);
                else {
                    setSessionEvent(sSessionEvent.eSession_Active);
                    if (fMuted)
                        setSessionEvent(sSessionEvent.eSession_Mute);
                }
            }
        }

        public boolean getNeedRingBacktone()
        {
            return fNeedRingBackTone;
        }

        public void setNeedRingBackTone (boolean needRBT)
        {
            fNeedRingBackTone = needRBT;
        }

        public boolean getAutoRestartVideoAfterHold()
        {
            return fAutoRestartVideoAfterHold;
        }

        /**
         * Turning auto-restart off also forgets any video saved at hold time, so a later Active
         * does not restart video.
         */
        public void setAutoRestartVideoAfterHold (boolean fAutoRestartVideoAfterHold)
        {
            this.fAutoRestartVideoAfterHold = fAutoRestartVideoAfterHold;
            if (! fAutoRestartVideoAfterHold)
                fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
        }

        /**
         * Acts only on a session that is still waiting for an answer. It first holds every other
         * call on the terminal. Without video it stops any running video and answers with 200;
         * with video it uses the video answer. The session then reports Active.
         */
        public void answer(boolean needVideo)
        {
            if(fWaitAnswer) {
                for (int i = 0; i < fAmSipCall.fSoftphoneTerminal.size() ; i++)
                    if (fAmSipCall.fSoftphoneTerminal.get(i) != null && fAmSipCall.fSoftphoneTerminal.get(i) != fAmSipCall)
                        fAmSipCall.fSoftphoneTerminal.get(i).hold(true);
                if (!needVideo) {
                    if (fInVideo)
                        stopVideo();
                    fAmSipTask.amsessionanswer(ftid, fdid, 200, 1);
                } else
                    fAmSipTask.amsessionanswerwithvideo(ftid, fdid, 200, 1, 1);
                setSessionEvent(AmSipCall.sSessionEvent.eSession_Active);
                fWaitAnswer = false;
            }
        }

        /**
         * Stops the SIP session but leaves the session in its call and does not emit Destroy. It
         * does nothing while the terminal waits for the network.
         */
        public final void drop()
        {
            if (!AmSipCall.this.fSoftphoneTerminal.getInWaitingNetwork())
                _Free(false);
        }

        /**
         * Queues digits only for a dialog that has an id. The mode given here applies to every
         * digit still queued. The Handler is created lazily on the calling thread's Looper. A
         * chain of sends is started only if none is already running.
         */
        public void sendDTMFs(String text, boolean isSip) {
            if (fdid > 0) {
                fDTMFToSend += text;
                fDTMFSIPInfoMode = isSip;
                if (fHandler == null)
                    fHandler = new Handler ();
                if (fDTMFIdx == 0 && fDTMFToSend.length() != 0)
                    fHandler.post(fRunnable);
            }
        }
        /**
         * Rejects the incoming dialog with SIP 480 (Temporarily Unavailable) or 603 (Decline),
         * chosen by the terminal's sign-out setting.
         */
        public void sendNoAnwser() {
            if (fdid > 0) {
                if (AmSipCall.this.fSoftphoneTerminal.isUnregisterAtSignOutOnly())
                    fAmSipTask.amsessionanswer(ftid, fdid, 480, 0);
                else
                    fAmSipTask.amsessionanswer(ftid, fdid, 603, 0);
            }
        }

        /**
         * Has two modes. In SIP mode the stack mutes the dialog, and a negative result leaves the
         * session unmuted. Otherwise the session copies the terminal's own mute flag. Unmute
         * requests are ignored while the session is still in Create. After an unmute it reports
         * Held or Active, so the terminal sees the state it returns to.
         */
        public void mute(boolean mute)
        {
            if (fdid > 0) {
                if (mute != fMuted) {
                    if (mute) {
                        // In SIP mode the stack is not called once the session state is Destroy,
                        // so fMuted stays false there.
                        if (fAmSipCall.fSoftphoneTerminal.getMuteModeIsSIPMode()) {
                            if (fSessionEvent != sSessionEvent.eSession_Destroy) {
                                fMuted = fAmSipTask.amsessionmute(fdid) >= 0;
                            }
                        } else
                            fMuted = fAmSipCall.getTerminalOwner().getMute();
                        if (fMuted)
                            setSessionEvent(sSessionEvent.eSession_Mute);
                    } else if (fSessionEvent != sSessionEvent.eSession_Create) {
                        if (fAmSipCall.fSoftphoneTerminal.getMuteModeIsSIPMode()) {
                            fMuted = false;
                            if (fSessionEvent != sSessionEvent.eSession_Destroy) {
                                fAmSipTask.amsessionunmute(fdid);
                            }
                        } else
                            fMuted = fAmSipCall.fSoftphoneTerminal.getMute();
                        if (! fMuted)
                            if (fHolded)
                                setSessionEvent(sSessionEvent.eSession_Held);
                            else
                                setSessionEvent(sSessionEvent.eSession_Active);
                    }
                }
            }
        }

        /**
         * Only for a dialog with an id whose state is ordered after Destroy. The wish is always
         * recorded. A request goes to the stack only when none is pending and the wish differs
         * from the current state. The result is applied by doOnCallAnswered.
         */
        public void hold(boolean hold)
        {
            if (fdid > 0 && fSessionEvent.ordinal() > sSessionEvent.eSession_Destroy.ordinal()) {
                fWantedHold = hold;
                if (fWaitHold == 0 && fHolded != hold) {
                    if (hold) {
                        fWaitHold = 1;
                        fAmSipTask.amsessionhold(fdid, "");
                    } else {
                        fWaitHold = -1;
                        fAmSipTask.amsessionoffhold(fdid);
                    }
                }
            }
        }

        public boolean getHeld()	{
            return fHolded;
        }

        public final int getSessionID()
        {
            return fdid;
        }

        /**
         * Moves this session into another call. removeSession returns the session so it can be
         * passed straight to addSession, and it frees the old call if this was its last session.
         */
        public void mergeWithCall(AmSipCall call)
        {
            if (call != null && call != fAmSipCall)
                call.addSession(fAmSipCall.removeSession(this));
        }

        /**
         * Starts a two-step transfer. It records the target DID and asks the stack to make this
         * dialog inactive, and doOnCallAnswered sends the REFER later. It returns false if no
         * session on the terminal has that DID or if the inactive request returns a negative
         * value.
         */
        public boolean transfertTo(int tid)
        {
            AmSipSession session;

            session = fAmSipCall.fSoftphoneTerminal.findSessionByDID(tid);
            if (session != null && fAmSipTask.amsessioninactive(fdid) > -1) {
                fTransfertWith = tid;
                return true;
            }
            return false;
        }

        public void startVideo (boolean local_video){
            startVideoHard (local_video, false);
        }

        /**
         * For local video: inside the two-second window after a stop, the request becomes a stop.
         * Otherwise it announces VideoStart, or with forceState only sets fInVideo. For the remote
         * path: fInVideoStart blocks re-entry. Unless video was already in the INVITE, the stack
         * rejects and then adds video. A zero result from adding announces VideoRun, and any other
         * result stops video.
         */
        public void startVideoHard (boolean local_video, boolean forceState)
        {
            if (local_video && fLastStopVideoTick >= System.currentTimeMillis())
                stopVideo();
            else {
                if (local_video) {
                    if (fSessionVideoEvent != sSessionEvent.eSession_VideoRun) {
                        if (!forceState)
                            setVideoEvent(sSessionEvent.eSession_VideoStart, false);
                        else
                            fInVideo = true;
                    }
                } else if (! fInVideoStart)  {
                    fInVideoStart = true ;

                    if (!fVideoWantedByInvite)
                        fAmSipTask.amsessionrejectvideo(fdid, 0);

                    if (fVideoWantedByInvite || (fAmSipTask.amsessionaddvideo(fdid) == 0)) {
                        if (!forceState)
                            setVideoEvent(sSessionEvent.eSession_VideoRun, false);
                        else
                            fInVideo = true;
                    } else
                        stopVideo();
                    fInVideoStart = false ;
                }
            }
        }

        /**
         * Asks the stack to stop and reject video, then reports VideoStop unless video was already
         * stopped.
         */
        public void stopVideo () {

            fAmSipTask.amsessionstopvideo(fdid);
            fAmSipTask.amsessionrejectvideo(fdid,1);
            setVideoEvent(sSessionEvent.eSession_VideoStop, false);
        }

        public boolean getWaitAnswer() {
            return fWaitAnswer;
        }
        public void setWaitAnswer(boolean set) {
            if (fWaitAnswer != set)
                fWaitAnswer = set;
        }

        /**
         * Restarts quality tracking for the next media phase. It clears the RTCP flag and delays
         * the next quality check by five seconds.
         */
        public void setIsReadyToSpeech(boolean set) {
            fReadyToSpeech = set;
            setHaveRTCP(false);
            fQualtyStartTimer = _TimerStart(5);
        }
        public boolean getIsReadyToSpeech() {
            return fReadyToSpeech;
        }

        /**
         * Valid means the session has received at least Create and has not been destroyed.
         */
        public boolean isValid() {
            return	fSessionEvent != sSessionEvent.eSession_Destroy &&
                    fSessionEvent != sSessionEvent.eSession_nil;
        }

        public void NeedAnswer() {answer(false);}


        public String getReferURI () {return fReferRemoteURI != null ? fReferRemoteURI : "";}
        public String getReferTerminalDst () {return fReferRemoteTerminalDst != null ? fReferRemoteTerminalDst : "";}
        public void clearReferURI() {
            fReferRemoteURI = null;
            fReferRemoteTerminalDst = null;
        }
        /**
         * Redirects this session to a new target. It emits RequestDoREFER. For a non-empty target,
         * it starts a new INVITE through the proxy and, when the stack returns a positive cid,
         * rebinds the session to that cid with no DID yet. With no target, the call is marked
         * obsolete, so getCallId returns 0. In every case the old dialog is stopped with 486 and
         * the result is true.
         */
        public boolean wantReferTo(String remoteConnectString, String remoteTerminalDst) {
            Log.d ("wantReferTo", "remoteURI: " + remoteConnectString + ", termDst: " + remoteTerminalDst);
            // The old ids are captured first, because setCID and setDID below overwrite them
            // before the old dialog is stopped.
            int oldCid = fcid, oldDid = fdid;
            fReferRemoteURI = remoteConnectString;
            fReferRemoteTerminalDst = remoteTerminalDst;
            setSessionEvent(sSessionEvent.eSession_RequestDoREFER);
            if (fAmSipCall != null) {
                if (fAmSipCall.fSoftphoneTerminal != null && fReferRemoteURI != null && fReferRemoteURI.length() != 0) {
                    String  proxy, route;
                    int     cid;

                    proxy = fAmSipCall.fSoftphoneTerminal.getProxyFullAdd();

                    // A loose-route Route header pointing at the proxy, in the form "<proxy;lr>".
                    route  = "<" + proxy + ";lr>";
                    Log.d("AmSipCall", "Route -> " + route);
                    cid = fAmSipTask.amsessionstart(fAmSipCall.fSoftphoneTerminal.getIdentity(), remoteConnectString, proxy, route);
                    if (cid > 0) {
                        setCID(cid);
                        setDID(0);
                    }
                } else
                    fAmSipCall.setAsObsolete();
            }
            fReferRemoteURI = null;
            fReferRemoteTerminalDst = null;
            fAmSipTask.amsessionstop(oldCid, oldDid, 486);
            return true;
        }

        public sSessionEvent getSessionEvent () {return fSessionEvent;}
        public sSessionEvent getSessionEventPrev () {return fSessionEventPrev;}
        public sSessionEvent getSessionVideoEvent () {return fSessionVideoEvent;}

        public boolean hasDuration()
        {
            return fTimeActiveStart != 0;
        }

        /**
         * Formats the active time. Under a minute it gives "45s". Otherwise it gives hours:MM:SS,
         * with minutes padded to two digits. Example: 3725 s gives 1 h, 2 min and 5 s, then ":05",
         * then "2:05", then "02:05", and finally "1:02:05". 75 s gives "0:01:15". Before the call
         * is active it gives "0".
         */
        public String getDurationStr ()
        {
            String sDuration, sSec;
            int lDuration = 0;
            int lDurationDec = 0;
            int lDurationMn = 0;

            if (fTimeActiveStart != 0) {
                // Masking keeps the low 23 bits of the seconds value, so the cast to int is never
                // negative.
                lDuration = (int)((System.currentTimeMillis() - fTimeActiveStart) / 1000 & 0x7fffff);
                if (lDuration < 60)
                    sDuration = lDuration + "s";
                else {
                    lDurationDec = lDuration / 3600;
                    lDurationMn = lDuration / 60 - lDurationDec * 60;
                    lDuration = lDuration - lDurationDec * 3600 - lDurationMn * 60;
                    sSec = String.valueOf(lDuration);
                    if (sSec.length() == 1)
                        sSec = ":0" + sSec;
                    else
                        sSec = ":" + sSec;
                    sDuration = String.valueOf(lDurationMn) + sSec;
                    if (sDuration.length() == 4)
                        sDuration = "0" + sDuration;
                    sDuration = String.valueOf(lDurationDec) + ":" + sDuration;
                }
            } else
                sDuration = "0";
            return sDuration;
        }

        public long getStartTime()
        {
            return fTimeActiveStart;
        }

        /**
         * The same masked seconds count as getDurationStr, measured from fTimeActiveStart.
         */
        public int getDuration ()
        {
            return (int)((System.currentTimeMillis() - fTimeActiveStart) / 1000 & 0x7fffff);
        }

        /**
         * Takes the name from the raw peer string. A quoted display name is used only when a '<'
         * follows it. Otherwise it uses the text before '<', or, if that is empty, the bracketed
         * part, and then the user part between ':' and '@'. Examples: "\"Bob\" <sip:bob@h>" gives
         * "Bob", and "<sip:123@h>" gives "<sip:123@h", which becomes "123".
         */
        public String getPeerName()
        {
            String spname;
            int il = 0, ir = 0;

            spname = "";
            if (fPeerName != null) {
                il = fPeerName.indexOf("\"");
                if (il >= 0) {
                    ir = fPeerName.indexOf("\"", il + 1);
                    if (ir > 0 && fPeerName.indexOf("<", ir) > 0)
                    spname = fPeerName.substring(il + 1, ir);
                }
                if (spname.length() == 0) {
                    spname = fPeerName;
                    if (fPeerName.contains("<")) {
                        spname = spname.substring(0, spname.indexOf("<"));
                        if (spname.length() == 0) {
                            if (fPeerName.indexOf(">") > 1)
                                spname = fPeerName.substring(fPeerName.indexOf("<"), fPeerName.indexOf(">"));
                        }
                    }
                    if (spname.contains("@"))
                        spname = spname.substring(spname.indexOf(":")+1, spname.indexOf("@"));
                }
            }
            // If a '>' is still left, only the text after the first '>' is kept, trimmed.
            if (spname.contains(">"))
                spname = spname.split(">")[1].trim();
            return spname;
        }

        public void setPeerNameRaw(String name)
        {
            fPeerName = name;
        }

        public void setServiceInfoRaw(String servicerInfo)
        {
            fServiceInfo = servicerInfo;
        }

        /**
         * Takes the bracketed URI and then its user part. Example: "\"Bob\" <sip:123@h>" gives
         * "sip:123@h", which gives "123". A URI without ':' and '@' in that order is returned
         * whole, and a string without brackets gives "".
         */
        public String getPeerNumber(){
            if(fPeerName == null){
                return "";
            }
            String peer;
            peer = substringBetween(fPeerName,"<",">");
            if(peer == null){
                peer = "";
            }
            String userPart;
            userPart = substringBetween(peer,":","@");
            if(userPart != null)
            {
                peer = userPart;
            }

            return peer;
        }

        /**
         * Uses the first occurrence of each marker. It returns null when either marker is missing
         * or the closing marker is not after the opening one.
         */
        private String substringBetween(String  text , String before ,String after){

            int indexbefore = text.indexOf(before);
            int indexafter = text.indexOf(after);
            if(indexbefore == -1 || indexafter == -1 || indexbefore >= indexafter){
                return null;
            }
            return text.substring(indexbefore+before.length(),indexafter);
        }

        public String getServiceInfo()
        {
            // Strips the "Service-info: " prefix wherever it appears and returns "" when no info
            // was set.
            return fServiceInfo != null ? fServiceInfo.replace("Service-info: ", "") : "";
        }

        /**
         * With addCode, it gives the code plus the text, for example "486 Busy", or "" when the
         * code is 0. Without addCode, it gives the text alone.
         */
        public String getLastErrorStr(boolean addCode)
        {
            String lStr;
            if (addCode) {
                if (fErrorCode != 0) {
                    lStr = String.valueOf(fErrorCode);
                    if (fErrorStr != null && fErrorStr.length() != 0)
                        lStr += " " + fErrorStr;
                } else
                    lStr = "";
            }
            else
                lStr = fErrorStr != null ? fErrorStr : "";
            return lStr;
        }

        public int getLastErrorCode() {
            return fErrorCode;
        }

        public int getQuality () {
            return fQuality;
        }

        public int getRTPDirectionAudioLocal () {return fRTPDirectionAudioL;}
        public int getRTPDirectionVideoLocal () {return fRTPDirectionVideoL;}
        public int getRTPDirectionAudioRemote () {return fRTPDirectionAudioR;}
        public int getRTPDirectionVideoRemote () {return fRTPDirectionVideoR;}

        public boolean HaveRTCP () {return fHaveRTCP;}
        private void setHaveRTCP(boolean hasRTCP) {
            if (fHaveRTCP != hasRTCP)
                Log.i("softphone", "HaveRTCP: " + (hasRTCP ? "TRUE": "FALSE"));
            fHaveRTCP = hasRTCP;
        }

        /**
         * Rates audio quality. The check runs only for a live dialog with an id and only after the
         * start delay. Within five seconds of a network change, it reports both directions as good
         * and valid. Otherwise download quality comes from loss ratios, or from RTCP loss once
         * RTCP has been seen, and is then lowered for late and discarded packets. Upload quality
         * needs RTCP. The two are combined into fQuality with direction and validity bits.
         */
        public final void checkQuality()
        {
            AmsipRtpStats stats;
            int upQuality, downQuality;
            boolean hasup, hasdown, qualityres;

            int did = fdid;
            if (did != 0 && fInDestroy == 0) {
                // Once the delay has passed, the timer is pinned at -1, so later calls skip the
                // clock read until setIsReadyToSpeech resets it.
                if (fQualtyStartTimer == -1 || _TimerEnd(fQualtyStartTimer)) {
                    fQualtyStartTimer = -1;
                    stats = fAmSipTask.amsessiongetaudiostats(did);
                    if (stats != null) {
                        hasup = false;
                        // Right after a network change, statistics are assumed to be unreliable,
                        // so a valid good result is reported instead.
                        if (fAmSipCall.getTerminalOwner().getLastNetworkChangeTimestamp() + 5000 > SystemClock.elapsedRealtime()) {
                            upQuality = eQualityIsGood;
                            downQuality = eQualityIsGood;
                            hasup = true;
                            hasdown = true;
                            qualityres = true;
                        } else {
                            // The RTCP flag only turns on here. setIsReadyToSpeech is what clears
                            // it.
                            if (getRTPDirectionAudioRemote() != 0 && stats.rtcp_download_rate > 0)
                                setHaveRTCP(true);
                            // local side receives audio
                            if ((getRTPDirectionAudioLocal() & 2) != 0) {
                                // A download rate below 0.1 is reported as no data, and that
                                // result still counts as valid.
                                hasdown = true;
                                if (stats.download_rate < 0.1){
                                    downQuality = eQualityNoData;
                                    qualityres = true;
                                } else {
                                    // The loss, timeout and discard baselines come from the
                                    // snapshot stored by the previous check, which is stored at
                                    // every check. The packet baseline moves only when enough new
                                    // packets arrived.
                                    int lossAtStart = fLastSipAudioBandWidthStatsQuality != null ? fLastSipAudioBandWidthStatsQuality.incoming_packetloss : 0;
                                    int timeoutAtStart = fLastSipAudioBandWidthStatsQuality != null ? fLastSipAudioBandWidthStatsQuality.incoming_outoftime : 0;
                                    int discardedAtStart = fLastSipAudioBandWidthStatsQuality != null ? fLastSipAudioBandWidthStatsQuality.incoming_discarded : 0;
                                    int deltaNbPacket =  stats.incoming_received - fLastNbReceivedPacket;
                                    if (deltaNbPacket > MIN_PACKETS_FOR_QUALITY_CHECK) {
                                        fLastNbReceivedPacket = stats.incoming_received;
                                    }

                                    // Without RTCP, loss is measured locally as lost packets per
                                    // hundred received since the baseline. With few packets the
                                    // result is unknown and not valid.
                                    if (! HaveRTCP()) {
                                        if (deltaNbPacket <= MIN_PACKETS_FOR_QUALITY_CHECK) {
                                            downQuality = eQualityIsUnknown;
                                            qualityres = false;
                                        } else {
                                            // Integer percentage. Example: 3 lost over a delta of
                                            // 100 gives 3, which rates medium. Under 2 is good,
                                            // and 5 or more is poor.
                                            int pckLostRate = (stats.incoming_packetloss - lossAtStart) * 100 / deltaNbPacket;

                                            if (pckLostRate < 2)
                                                downQuality = eQualityIsGood;
                                            else if (pckLostRate >= 5)
                                                downQuality = eQualityIsPoor;
                                            else
                                                downQuality = eQualityIsMedium;
                                            qualityres = true;
                                        }
                                    } else {
                                        // With RTCP, the stack's current loss fraction is used:
                                        // under 0.02 is good, under 0.05 is medium, and above that
                                        // is poor.
                                        if (stats.cur_packet_loss_fraction < 0.02)
                                            downQuality = eQualityIsGood;
                                        else if (stats.cur_packet_loss_fraction < 0.05)
                                            downQuality = eQualityIsMedium;
                                        else
                                            downQuality = eQualityIsPoor;
                                        qualityres = true;
                                    }

                                    if (deltaNbPacket > MIN_PACKETS_FOR_QUALITY_CHECK) {
                                        if (downQuality != eQualityIsPoor) {
                                            // Late packets can only lower the level. 5 to 14 per
                                            // hundred make it medium and 15 or more make it poor.
                                            // A level that is already poor is left alone.
                                            int pckRate = (stats.incoming_outoftime - timeoutAtStart) * 100 / deltaNbPacket;
                                            if (pckRate >= 5) {
                                                if (pckRate < 15)
                                                    downQuality = eQualityIsMedium;
                                                else
                                                    downQuality = eQualityIsPoor;
                                            }
                                        }
                                        if (downQuality != eQualityIsPoor) {
                                            // Discarded packets lower the level the same way: 5 to
                                            // 9 per hundred make it medium and 10 or more make it
                                            // poor.
                                            int pckDiscardedRate = (stats.incoming_discarded - discardedAtStart) * 100 / deltaNbPacket;
                                            if (pckDiscardedRate >= 5) {
                                                if (pckDiscardedRate < 10)
                                                    downQuality = eQualityIsMedium;
                                                else
                                                    downQuality = eQualityIsPoor;
                                            }
                                        }
                                    } else {
                                        // With too few new packets, the level is set to good
                                        // whichever branch ran above. In the local-loss branch,
                                        // qualityres stays false, so the result is not marked
                                        // valid.
                                        downQuality = eQualityIsGood;
                                    }
                                }
                            } else {
                                // This side does not receive audio, so there is nothing to rate
                                // and download is treated as good.
                                hasdown = false;
                                downQuality = eQualityIsGood;
                                qualityres = true;
                            }
                            // local side sends audio
                            if ((getRTPDirectionAudioLocal() & 1) != 0) {
                                // Upload can only be rated from the peer's RTCP loss report.
                                // Otherwise it is no data or unknown, and hasup stays false.
                                if (stats.upload_rate < 0.1){
                                    upQuality = eQualityNoData;
                                } else if (HaveRTCP()){
                                    if (stats.remote_cur_packet_loss_fraction < 0.02)
                                        upQuality = eQualityIsGood;
                                    else if (stats.remote_cur_packet_loss_fraction < 0.05)
                                        upQuality = eQualityIsMedium;
                                    else
                                        upQuality = eQualityIsPoor;
                                    hasup = true;
                                } else
                                    upQuality = eQualityIsUnknown;
                            } else {
                                upQuality = eQualityIsUnknown;
                                if (!hasdown)
                                    downQuality = eQualityIsGood;
                            }
                        }

                        // When both directions are measured, the lower level wins. Example:
                        // download good (4) and upload medium (3) give 3 with both direction bits
                        // set. With no direction measured, the result is plain good without
                        // direction bits.
                        if (hasdown && hasup)
                            fQuality = Math.min(upQuality, downQuality) | AmSipSession.eQualityHasDownload | AmSipSession.eQualityHasUpdload;
                        else if (hasdown)
                            fQuality = downQuality | AmSipSession.eQualityHasDownload;
                        else if (hasup)
                            fQuality = upQuality | AmSipSession.eQualityHasUpdload;
                        else
                            fQuality = AmSipSession.eQualityIsGood;
                        if (qualityres)
                            fQuality |= AmSipSession.eQualityIsValid;

                        // This snapshot becomes the baseline for the next check's deltas.
                        fLastSipAudioBandWidthStatsQuality = stats;
                        logQualityStats(stats);
                    } else {
                        Log.d("RTP Stats", "No stats available");
                        // Without statistics, both baselines are dropped, so the next check
                        // measures from zero.
                        fLastSipAudioBandWidthStatsQuality = null;
                        fLastNbReceivedPacket = 0;
                    }
                }
            }

        }
        public void logQualityStats(AmsipRtpStats stats) {
            Log.d("RTP Stats", "RTP Call Infos: "
                    + "incoming_received: " + stats.incoming_received + "; "
                    + "incoming_expected: " + stats.incoming_expected + "; "
                    + "incoming_packetloss: " + stats.incoming_packetloss + "; "
                    + "incoming_timeout: " + stats.incoming_outoftime + "; "
                    + "incoming_notplayed: " + stats.incoming_notplayed + "; "
                    + "incoming_discarded: " + stats.incoming_discarded + "; "
                    + "outgoing_sent: " + stats.outgoing_sent + "; "
                    + "incoming_average_jitter: " + stats.incoming_average_jitter);
         }

        /**
         * Records the error once per error state. Error is sent unless the code is 200 without
         * freeing. With freeSession set, the session is then freed, which emits Destroy.
         */
        public void setSessionError (int errorCode, String errorStr, boolean freeSession)
        {
            if (fSessionEvent != sSessionEvent.eSession_Error) {
                fErrorCode = errorCode;
                fErrorStr = errorStr;
                if (errorCode != 200 || freeSession)
                    setSessionEvent(sSessionEvent.eSession_Error);
                if (freeSession)
                    Free();
            }
        }

    };

    /**
     * The owning terminal. It is also used as the indexed collection of all calls, through size
     * and get.
     */
    private final SoftphoneTerminal				fSoftphoneTerminal;
    private final List<AmSipSession>			fSessionLst;
    /**
     * Id drawn from the terminal's generator. getCallId reports it unless it is overridden or the
     * call is obsolete.
     */
    private final int							fInternalCallId;
    private boolean                             fIsObsolete = false;
    /**
     * Call-wide hold and mute wishes. addSession gives them to each session that joins.
     */
    private boolean								fHolded;
    private boolean								fMuted;
    private boolean 							fInDrop = false;
    private boolean 							fInFree = false;
    /**
     * Wall-clock deadline for the GSM-switch wait, where 0 means the call is not waiting.
     */
    private long								fWaitingSwitchToGSMTimeOut;
    /**
     * Id of the call to merge into when a session becomes active, where 0 means none. hold(false)
     * also compares it with its own internal id, so it does not hold a call that is waiting to
     * merge into it.
     */
    private int									fNeedMergeWith;
    /**
     * Id reported by getCallId in place of the internal id, when it is non-zero.
     */
    private int		            				fOverrideCallID;
    private final boolean                       fIsOutgoingCall;

    /**
     * Registers a new call on the terminal and emits Create for it with no session. The first
     * session is created only if some id is positive. Outgoing calls report Initiated, and calls
     * with video mark it silently first and announce VideoRun after Initiated. A negative cid
     * frees the call at once. All-zero ids give an empty call, as unmergeSession uses.
     */
    public AmSipCall(SoftphoneTerminal softphoneTerminal, int cid, int did, int tid, boolean isOutgoingCall, boolean holdAll, String peerName, String callLineID, boolean videoWanted) {
        AmSipSession session;

        fSessionLst = new ArrayList<> ();
        fSoftphoneTerminal = softphoneTerminal;
        fWaitingSwitchToGSMTimeOut = 0;
        fInternalCallId = fSoftphoneTerminal.GenerateCallId();
        fNeedMergeWith = 0;

        // A cid of 0 or holdAll puts every existing call on hold before this one is added, so the
        // new call is not held itself.
        if (cid == 0 || holdAll) { // hold current calls if new one or if forced
            for (int i=0; i < fSoftphoneTerminal.size(); i++)
                if (fSoftphoneTerminal.get(i) != null)
                    fSoftphoneTerminal.get(i).hold(true);
        }
        fSoftphoneTerminal.add(this);
        fIsOutgoingCall = isOutgoingCall;
        fSoftphoneTerminal.sendEvent(this, null, sSessionEvent.eSession_Create);
        if (tid > 0 || did > 0 || cid > 0) {
            session = new AmSipSession(this, did, tid, cid, callLineID);
            if (peerName != null && peerName.length() != 0)
                session.setPeerNameRaw(peerName);
            if (isOutgoingCall) {
                if (videoWanted) {
                    session.fVideoWantedByInvite = true;
                    // forceState only sets fInVideo, because the session is still in Create.
                    // fSessionVideoEvent stays VideoStop, so the setVideoEvent below does emit
                    // VideoRun.
                    session.startVideoHard(false, true);
                }
                session.setSessionEvent(sSessionEvent.eSession_Initiated);
                if (videoWanted) {
                    session.setVideoEvent(sSessionEvent.eSession_VideoRun, false);
                }
            }
        } else if (cid < 0)
            _Free(true);
    }

    /**
     * Does nothing once the terminal no longer holds this call. With sessions, destroy frees each
     * one, while a drop stops them but keeps them listed. With the list empty, it emits Destroy
     * once, guarded by fInFree, and unregisters the call.
     */
    private void _Free(boolean destroy)
    {
        if (fSoftphoneTerminal.contains(this)) {
            if (fSessionLst.size () != 0) {
                // Always frees index 0, because each Free removes its session from the list. When
                // the last one is removed, removeSession calls Free on this call again, which then
                // takes the empty-list branch.
                if (destroy)
                    while (fSessionLst.size()	!= 0)
                             fSessionLst.get(0).Free();
                else
                    for (AmSipSession fSessionReference : fSessionLst)
                        fSessionReference.drop();
            } else if (! fInFree) {
                fInFree = true;
                fSoftphoneTerminal.sendEvent(this, null, sSessionEvent.eSession_Destroy);
                fSoftphoneTerminal.removeAmSipCall(this);
            }
        }
    }

    /**
     * Decodes form-style URL text. Each %XX becomes one char, so "%20" becomes a space and
     * multi-byte UTF-8 sequences are not combined, and '+' becomes a space. A '%' without two hex
     * digits after it makes substring or parseInt throw.
     */
    private String URLToString(String url)
    {
        StringBuilder sb  = new StringBuilder();
        int			idx = 0;
        String		hex = "";

        if (url.length() > 0) {
            while ( idx < url.length ()){
                if (url.charAt(idx) == '%'){
                    hex = url.substring(idx + 1, idx + 3);
                    sb.append((char)(Integer.parseInt(hex, 16)));
                    idx += 2;
                }else{
                    if (url.charAt(idx) == '+')
                        sb.append(' ');
                    else
                      sb.append (url.charAt(idx));
                }
                idx++;
            }
        }
        return (sb.toString());
    }

    private void setAsObsolete() {
        fIsObsolete = true;
    }

    /**
     * Takes on another call's identity. It reports that call's id and copies the first session's
     * start time, so the shown duration continues. It also mirrors the other call's mute and hold.
     * Time, mute and hold are copied only when both calls have sessions.
     */
    protected void setOverrideCall(AmSipCall call) {
        fOverrideCallID = call.getCallId();
        if (getSessionsRAW().size() != 0 &&
                call.getSessionsRAW() != null && call.getSessionsRAW().size() != 0) {
            getSessionsRAW().get(0).fTimeActiveStart = call.getSessionsRAW().get(0).fTimeActiveStart;
            if (call.getMute())
                mute(true);
            if (call.getHold())
                hold(true);
        }
    }

    protected int getInternalCallID() {return fInternalCallId;}

    public final void Free()
    {
        _Free(true);
    }

    public SoftphoneTerminal getTerminalOwner()
    {
        return fSoftphoneTerminal;
    }

    /**
     * Searches from the last session to the first: by tid first, overwriting the match's DID with
     * the given one, then by cid, then by DID. A DID of 0 also matches any session that has no DID
     * yet. With create, a miss builds a new session, which registers itself with this call. The
     * peerName argument is passed in the constructor's line-id position.
     */
    public AmSipSession getSessionByDID(int did, int tid, int cid, boolean create, String peerName) {
        int i;
        AmSipSession found, candidate;

        candidate = null;
        found = null;
        if (tid != 0 && fSessionLst != null) {
            i = fSessionLst.size();
            // Walks the indices from size-1 down to 0. Ending at -1 means no session matched.
            while (--i != -1) {
                candidate = fSessionLst.get(i);
                if (candidate.getTID() == tid)
                    break;
            }
            if (i != -1) {
                found = candidate;
                found.fdid = did;
            } else
                found = null;
        }
        if (found == null && cid != 0) {
            if (fSessionLst != null) {
                i = fSessionLst.size();
                while (--i != -1) {
                    candidate = fSessionLst.get(i);
                    if (candidate.getCID() == cid)
                        break;
                }
                if (i == -1)
                    found = null;
                else
                    found = candidate;
            }
        }
        if (found == null) {
            if (fSessionLst != null) {
                i = fSessionLst.size();
                while (--i != -1) {
                    candidate = fSessionLst.get(i);
                    if (candidate.getDID()== did)
                        break;
                }
                if (i == -1)
                    found = null;
                else
                    found = candidate;
            }
        }
        if (found == null && create)
            found = new AmSipSession(this, did, tid, cid, peerName);
        return found;
    }

    /**
     * A copy of the list. Loops over it are not affected when mergeWithCall or Free change the
     * live list.
     */
    public AmSipSession[] getSessions ()
    {
        return fSessionLst.toArray(new AmSipSession[fSessionLst.size()]);
    }

    /**
     * The live list, which is not a copy. Callers see every later change and must not change it
     * while sessions are moving.
     */
    public final List<AmSipSession> getSessionsRAW()
    {
        return fSessionLst;
    }

    /**
     * Adopts a session, and does nothing if the session already belongs here. A session coming
     * from another call first leaves that call, which may free it, then picks up this terminal's
     * task and emits AddToConference. A new session emits Create instead. Either way it then takes
     * on this call's mute and hold.
     */
    protected void addSession(AmSipSession session)
    {
        if (session.fAmSipCall != this) {
            boolean transfert = false;

            if (session.fAmSipCall != null) {
                session.fAmSipCall.removeSession(session);
                transfert = true;
            }
            session.fAmSipCall = this;
            session.fAmSipTask = fSoftphoneTerminal.getAmSipTask();
            fSessionLst.add(session);           // do session list
            if (transfert) {
                session.setSessionEvent(sSessionEvent.eSession_AddToConference);
                session.setSessionEvent(session.fSessionEvent);
            } else
                session.setSessionEvent(sSessionEvent.eSession_Create);
            // mute and hold act only on a dialog with an id, so a session without one keeps its
            // own flags until later calls.
            session.mute(fMuted);
            session.hold(fHolded);
        }
    }

    /**
     * Works on the session's current call, which may not be this one. It emits
     * RemoveFromConference only if the session is not being destroyed, and frees that call when
     * its list becomes empty. It returns the session so it can be passed to addSession.
     */
    protected AmSipSession removeSession(AmSipSession session)
    {
        if (session.fInDestroy == 0)
            session.setSessionEvent(sSessionEvent.eSession_RemoveFromConference);
        session.fAmSipCall.fSessionLst.remove(session);
        if (session.fAmSipCall.fSessionLst.size() == 0)
            session.fAmSipCall.Free();
        return session;
    }

    /**
     * Records the call id to merge into the next time a session of this call becomes active.
     */
    public void NeedMergeWith(int cid) {
        fNeedMergeWith = cid;
    }

    public void setWaitingSwitchToGSM(boolean wait)
    {
        if (wait)
            fWaitingSwitchToGSMTimeOut = System.currentTimeMillis() + sDelayWaitSwitchToGSM;
        else
            fWaitingSwitchToGSMTimeOut = 0;
    }

    /**
     * Clears the wait as a side effect once the deadline has passed, so a caller sees true only
     * inside the twenty-second window.
     */
    public boolean getWaitingSwitchToGSM()
    {
        if (fWaitingSwitchToGSMTimeOut != 0) {
            if (System.currentTimeMillis() >= fWaitingSwitchToGSMTimeOut)
                setWaitingSwitchToGSM(false);
            if (fWaitingSwitchToGSMTimeOut != 0)
                return true;
        }
        return false;
    }

    /**
     * Holds every other call first, then answers each session. Sessions that are not waiting for
     * an answer ignore the request.
     */
    public void answer(boolean needVideo)
    {
        HoldOthers();
        for (int i = 0 ; i < fSessionLst.size(); i++) {
            fSessionLst.get(i).answer(needVideo);
        }
    }

    /**
     * Sets fInDrop before stopping the sessions, which stay listed. getInDrop reports it
     * afterwards.
     */
    public final void drop()
    {
        fInDrop = true;
        _Free(false);
    }

    public final boolean getInDrop ()
    {
        return fInDrop;
    }

    public final boolean iReadyToSpeech() {
        for (int i = 0; i < fSessionLst.size(); i++) {
            if (fSessionLst.get(i).getIsReadyToSpeech())
                return true;
        }
        return false;
    }

    /**
     * The same digits are queued on every session. Sessions without a dialog id ignore them.
     */
    public void sendDTMFs(String text, boolean isSip)
    {
        for (int i = 0; i < fSessionLst.size() ; i++){
            fSessionLst.get(i).sendDTMFs(text, isSip);
        }
    }

    /**
     * The call flag is set even if sessions refuse or change it, so sessions added later follow
     * the requested state.
     */
    public void mute(boolean mute)
    {
        fMuted = mute;
        for (AmSipSession session : fSessionLst)
            session.mute(fMuted);
    }

    public void sendNoAnswer() {
        for (AmSipSession session : fSessionLst)
            session.sendNoAnwser();
    }

    /**
     * Resuming a call holds every other call, except calls waiting to merge into this one, so only
     * one call is active. Holding does not touch other calls.
     */
    public void hold(boolean hold)
    {
        if (! hold) {
            for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
                AmSipCall otherCall = fSoftphoneTerminal.get(i);
                if (otherCall != this) {
                    if (otherCall.fNeedMergeWith != fInternalCallId)
                        fSoftphoneTerminal.get(i).hold(true);
                }
            }
        }
        fHolded = hold;
        for (int i = 0; i < fSessionLst.size(); i++)
            fSessionLst.get(i).hold(fHolded);
    }

    /**
     * Holds every call on the terminal except this one. The hold(true) calls skip the resume
     * branch, so they do not recurse.
     */
    public void HoldOthers()
    {
        for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
            if (fSoftphoneTerminal.get(i) != this)
                fSoftphoneTerminal.get(i).hold(true);
        }
    }

    public boolean getHold()
    {
        return fHolded;
    }

    /**
     * True if any session is still waiting for an answer.
     */
    public boolean getWaitAnswer()
    {
        boolean res = false;

        for (int i = 0; i < fSessionLst.size(); i++)
            if (res || fSessionLst.get(i).getWaitAnswer())
                res = true;
        return res;
    }

    public boolean getMute()
    {
        return fMuted;
    }

    public boolean isSecure()
    {
        return fSoftphoneTerminal.isSecureTLSSRTP();
    }

    public boolean isInCommingCall() {
        return !fIsOutgoingCall;
    }

    /**
     * With a null target it uses the terminal's active call. Each session of this call starts a
     * transfer to the DID of the target's first session, so the target must have at least one
     * session.
     */
    public void transfertCallTo(AmSipCall call)
    {
        if (call == null)
            call = fSoftphoneTerminal.getActiveCall();
        if (call != null) {
            AmSipSession[] sessionsTo = call.getSessions();
            for (AmSipSession sessionFrom : getSessions())
                sessionFrom.transfertTo(sessionsTo[0].getSessionID());
        }
    }

    /**
     * Resumes the target call, which holds the others, then moves each session into it. This call
     * frees itself when its last session leaves.
     */
    public void mergeWithCall(int cid)
    {
        AmSipCall targetCall = fSoftphoneTerminal.findCallByCallID(cid);
        if (targetCall != null) {
            targetCall.hold(false);
            for (AmSipSession session: getSessions())
                session.mergeWithCall(targetCall);
        }
    }

    /**
     * An obsolete call reports 0. Otherwise it reports the override id when one is set, and the
     * internal id when not.
     */
    public int getCallId()
    {
        if (! fIsObsolete && fOverrideCallID != 0)
            return fOverrideCallID;
        return fIsObsolete ? 0 : fInternalCallId;
    }

    /**
     * Joins the sessions' peer names with commas. The trailing comma is dropped, and an empty call
     * gives "".
     */
    public String getPeersName()
    {
        String peerNames = "";

        for (int i = 0; i < fSessionLst.size(); i++) {
            peerNames += fSessionLst.get(i).getPeerName() + ",";
        }
        if (peerNames.length() > 0)
            peerNames = peerNames.substring(0, peerNames.length() - 1);
        return peerNames;
    }

    /**
     * Lookup by DID alone, without creating a session.
     */
    protected final AmSipSession getSessionByDID(int did)
    {
        return getSessionByDID(did, 0, 0, false, "");
    }

    /**
     * Lookup by cid alone, without creating a session. A miss falls through to the DID search with
     * 0.
     */
    protected final AmSipSession getSessionByCID (int cid)
    {
        return getSessionByDID(0, 0, cid, false, "");
    }


    final public void muteSession(int did, boolean mute)
    {
        AmSipSession session;

        session = getSessionByDID(did);
        if (session != null)
            session.mute(mute);
    }

    final public void dropSession(int did)
    {
        AmSipSession session;

        session = getSessionByDID(did);
        if (session != null)
            session.drop();
    }

    /**
     * Acts only while the call is not held. The chosen session is resumed and every other session
     * of the call is held.
     */
    final public void isolateSession(int did)
    {
        AmSipSession session;

        if (! getHold()) {
            session = getSessionByDID(did);
            if (session != null) {
                for (AmSipCall.AmSipSession sessionReference : fSessionLst) {
                    sessionReference.hold(sessionReference != session);
                }
            }
        }
    }

    public final void startVideo() {
        for (AmSipCall.AmSipSession sessionReference : fSessionLst)
            sessionReference.startVideo(false);
    }

    public final void stopVideo()
    {
        for (AmSipCall.AmSipSession sessionReference : fSessionLst)
            sessionReference.stopVideo();
    }

    final public void holdSession(int did, boolean hold)
    {
        AmSipSession session;

        session = getSessionByDID(did);
        if (session != null)
            session.hold(hold);
    }

    /**
     * Splits a session off into a new, empty call. Creating that call with holdAll holds every
     * existing call, this one included, and then the session moves into it and is resumed.
     */
    final public void unmergeSession(int did)    {
        AmSipSession session;

        session = getSessionByDID(did);
        if (session != null) {
            new AmSipCall(getTerminalOwner(), 0, 0, 0, false, true, "", "", false).addSession(session);
            session.hold(false);
        }
    }

}
