/*
 * Stand-in for com.beldanix.amsip.AmsipTask, the Java side of the native SIP engine (a SIP stack with
 * audio/video media behind JNI), which can't be had here.
 *
 * It keeps registrations and calls in memory, sends nothing on the network and carries no media. Each request
 * of SoftphoneEngine, SoftphoneTerminal and AmSipCall is answered the way those callers consume it: an
 * android.os.Message is posted to the Handler given to start(), with what = the event type below and
 * obj = the event handle (a Long), which the callers read back through the ameventget... and ammessageget...
 * getters and free with ameventrelease. A message with what = -1 is the periodic tick the engine runs its
 * timers on.
 *
 * The far end is driven by the host (a test) through the static hooks at the bottom: ringIncoming (an incoming
 * call), answerFromRemote (the callee answers an outgoing call) and hangUpFromRemote (the far end ends a call).
 */
package com.beldanix.amsip;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AmsipTask
{
	private static final String TAG = "AmsipTask";

	// Event types, as SoftphoneEngine.onAmsipRegistrationEvent/onAmsipCallEvent dispatch them.
	public static final int EVT_TICK = -1;
	public static final int EVT_REGISTRATION_SUCCESS = 0;
	public static final int EVT_REGISTRATION_FAILURE = 1;
	public static final int EVT_CALL_INVITE = 2;
	public static final int EVT_CALL_PROCEEDING = 5;
	public static final int EVT_CALL_RINGING = 6;
	public static final int EVT_CALL_ANSWERED = 7;
	public static final int EVT_CALL_REQUESTFAILURE = 9;
	public static final int EVT_CALL_ACK = 12;
	public static final int EVT_CALL_MESSAGE_ANSWERED = 16;
	public static final int EVT_CALL_CLOSED = 21;
	public static final int EVT_CALL_RELEASED = 22;

	// Media directions as ammessageget...rtpdirection report them (see SoftphoneEngine.RTPDirectionFromAmSIPDirection).
	private static final int DIR_NONE = -1, DIR_INACTIVE = 0, DIR_RECVONLY = 1, DIR_SENDONLY = 2, DIR_SENDRECV = 3;

	private static final long TICK_MS = 1000;

	private static AmsipTask sInstance;

	/**
	 * The registrar's User-Agent, sent in its answers to REGISTER; the engine reads the server version from it.
	 * The host may set another one (an older server) before the app registers.
	 */
	public static volatile String registrarUserAgent = "Swyx IpPbxSrv/R15.10";

	/** True between start() and stop(); the engine handles events only while it is set. */
	public boolean thread_started = false;

	private Handler fHandler;
	private Handler fTicker;
	private final Runnable fTick = new Runnable() {
		@Override
		public void run() {
			Handler handler = fHandler;
			if (thread_started && handler != null) {
				handler.sendEmptyMessage(EVT_TICK);
				fTicker.postDelayed(this, TICK_MS);
			}
		}
	};

	private int fNextId = 1;
	private long fNextEvent = 1;
	private String fVersion = "stand-in";
	private boolean fNetworkStarted;
	private final Map<Integer, Registration> fRegistrations = new HashMap<>();
	private final Map<Integer, Call> fCalls = new HashMap<>();
	private final Map<Long, Event> fEvents = new HashMap<>();

	private static class Registration {
		String identity, registrar, proxy, pnToken;
		int expires;
	}

	private static class Call {
		int cid, did, inviteTid;
		boolean incoming, answered, held;
		String local, remote, callId;
		final StringBuilder dtmf = new StringBuilder();
	}

	private static class Event {
		int type, tid, did, cid, rid, status;
		String reason, method, requestUserName;
		int reqAudio = DIR_NONE, respAudio = DIR_NONE, reqVideo = DIR_NONE, respVideo = DIR_NONE;
		final Map<String, List<String>> requestHeaders = new HashMap<>();
		final Map<String, List<String>> responseHeaders = new HashMap<>();

		Event request(String name, String value) { add(requestHeaders, name, value); return this; }
		Event response(String name, String value) { add(responseHeaders, name, value); return this; }
		Event audio(int request, int response) { reqAudio = request; respAudio = response; return this; }
		Event method(String name) { method = name; return this; }

		private static void add(Map<String, List<String>> headers, String name, String value) {
			if (value == null) return;
			String key = name.toLowerCase(Locale.ROOT);
			List<String> values = headers.get(key);
			if (values == null) headers.put(key, values = new ArrayList<>());
			values.add(value);
		}
	}

	public static synchronized AmsipTask getAmsipTask() {
		if (sInstance == null) sInstance = new AmsipTask();
		return sInstance;
	}

	// ---- task life cycle

	public synchronized void start(Handler handler) {
		fHandler = handler;
		thread_started = handler != null;
		if (thread_started) {
			fTicker = new Handler(handler.getLooper());
			fTicker.postDelayed(fTick, TICK_MS);
		}
	}

	public synchronized void stop() {
		thread_started = false;
		if (fTicker != null) fTicker.removeCallbacks(fTick);
		fTicker = null;
		fHandler = null;
	}

	/** Events are posted straight to the handler, so there is nothing held back until a message is processed. */
	public void messageProcessed() { }

	public synchronized int aminit(int debugLevel) {
		Log.i(TAG, "aminit debug level " + debugLevel);
		return 0;
	}

	public synchronized int amquit() {
		fRegistrations.clear();
		fCalls.clear();
		fEvents.clear();
		fNetworkStarted = false;
		return 0;
	}

	public int registeraudio() { return 0; }

	public int registermsh264mediaencoder(int sdk) { return 0; }

	public int registermsh264mediadecoder(int sdk) { return 0; }

	public synchronized int amnetworkstart(String transport, int port) {
		fNetworkStarted = true;
		return 0;
	}

	/** The address of this device for the given family (2 = IPv4, 10 = IPv6, 0 = any), or null. */
	public String amnetworkguessip(int family) {
		try {
			String loopback = null;
			for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
				for (java.net.InetAddress address : java.util.Collections.list(nif.getInetAddresses())) {
					boolean v6 = address instanceof java.net.Inet6Address;
					if ((family == 2 && v6) || (family == 10 && !v6)) continue;
					String host = address.getHostAddress();
					if (host.indexOf('%') > 0) host = host.substring(0, host.indexOf('%'));
					if (address.isLoopbackAddress()) { if (loopback == null) loopback = host; }
					else if (!address.isLinkLocalAddress()) return host;
				}
			}
			return loopback;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- options: the stack's settings, kept for nothing here but accepted as a stack accepts them

	public int amoptionsetoptioninteger(int option, int value) { return 0; }
	public int amoptionsetoptionstring(int option, String value) { return 0; }
	public int amoptionsetpasswordforusername(String username, String realm, String login, String password) { return 0; }
	public int amoptionsetuseragent(String agent) { return 0; }
	public int amoptionsettlscertificate(String certificate, String key, String password, String ca, String ciphers, int flags, int verify) { return 0; }
	public int amoptionsetjittermode(int mode) { return 0; }
	public int amoptionvideosetjittermode(int mode) { return 0; }
	public int amoptionsetinitialaudioport(int port) { return 0; }
	public int amoptionsetaudiodscp(int dscp) { return 0; }
	public int amoptionsetallowedmethods(String methods) { return 0; }
	public int amoptionsetipv4forgateway(String address) { return 0; }
	public int amoptionsetvolumegain(float captureGain, float playbackGain) { return 0; }
	public int amoptionsetaudiooptioninteger(int option, int value) { return 0; }
	public int amoptionselectinsoundcard(int card) { return 0; }
	public int amoptionselectoutsoundcard(int card) { return 0; }
	public int amoptionenableechocanceller(int enable, int frameSize, int tailLength) { return 0; }
	public int amoptionenablesessiontimers(int seconds) { return 0; }
	public int amoptionenablewebrtcapm2(int enable, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9,
			int a10, int a11, int a12, int a13, double d1, int a14, int a15, int a16, int a17, int a18, int a19, double d2) { return 0; }
	public String amoptiongetversion() { return fVersion; }
	public int amcodecinfomodify(int index, int enable, String name, int mode, int vbr, int cng) { return 0; }
	public int amcodecattrmodify(int bandwidth, int ptime) { return 0; }
	public int amvideocodecinfomodify(int index, int enable, String name, int mode, int vbr, int cng) { return 0; }
	public int amvideocodecattrmodify(int uploadBandwidth, int downloadBandwidth) { return 0; }

	// ---- registrations

	public synchronized int amregisterstart(String identity, String registrar, String proxy, int expires) {
		if (!fNetworkStarted) return -10;
		Registration registration = new Registration();
		registration.identity = identity;
		registration.registrar = registrar;
		registration.proxy = proxy;
		registration.expires = expires;
		int rid = fNextId++;
		fRegistrations.put(rid, registration);
		postRegistration(rid, registration, expires);
		return rid;
	}

	public synchronized int amregisterstartwithparameterspn(String identity, String registrar, String proxy, int expires,
			String pnType, String appId, String pnToken, String instance) {
		int rid = amregisterstart(identity, registrar, proxy, expires);
		Registration registration = fRegistrations.get(rid);
		if (registration != null) registration.pnToken = pnToken;
		return rid;
	}

	public synchronized int amregisterrefresh(int rid, int expires) {
		Registration registration = fRegistrations.get(rid);
		if (registration == null) return -1;
		registration.expires = expires;
		postRegistration(rid, registration, expires);
		return 0;
	}

	/** Unregisters (a REGISTER with expires 0); the registration stays known until amregisterremove. */
	public synchronized int amregisterstop(int rid) {
		Registration registration = fRegistrations.get(rid);
		if (registration == null) return -1;
		registration.expires = 0;
		postRegistration(rid, registration, 0);
		return 0;
	}

	public synchronized int amregisterremove(int rid) {
		return fRegistrations.remove(rid) != null ? 0 : -1;
	}

	private void postRegistration(int rid, Registration registration, int expires) {
		if (expires > 0) registers++;
		Event event = new Event();
		event.type = EVT_REGISTRATION_SUCCESS;
		event.rid = rid;
		event.status = 200;
		event.reason = "OK";
		event.request("contact", registration.identity).request("expires", String.valueOf(expires));
		event.response("expires", String.valueOf(expires)).response("user-agent", registrarUserAgent);
		post(event);
	}

	// ---- calls placed and controlled by the app

	public synchronized int amsessionstart(String identity, String to, String proxy, String route) {
		if (!fNetworkStarted) return -1;
		Call call = newCall(false, identity, to);
		Event proceeding = callEvent(EVT_CALL_PROCEEDING, call, fNextId++, 100, "Trying");
		proceeding.did = 0;
		post(proceeding.request("from", identity).request("to", to));
		post(callEvent(EVT_CALL_RINGING, call, fNextId++, 180, "Ringing").request("from", identity).request("to", to));
		return call.cid;
	}

	public synchronized int amsessionstartwithvideo(String identity, String to, String proxy, String route) {
		return amsessionstart(identity, to, proxy, route);
	}

	/** Answers the INVITE of an incoming call: 1xx keeps it ringing, 2xx connects it, 3xx-6xx rejects it. */
	public synchronized int amsessionanswer(int tid, int did, int code, int enableAudio) {
		Call call = findByDid(did);
		if (call == null || !call.incoming || call.answered) return -1;
		if (code < 200) return 0;
		if (code < 300) {
			call.answered = true;
			// the caller's ACK confirms the dialog
			post(callEvent(EVT_CALL_ACK, call, call.inviteTid, 0, null).request("from", call.remote).audio(DIR_SENDRECV, DIR_SENDRECV));
		} else {
			fCalls.remove(call.cid);
			post(callEvent(EVT_CALL_RELEASED, call, call.inviteTid, code, null));
		}
		return 0;
	}

	public synchronized int amsessionanswerwithvideo(int tid, int did, int code, int enableAudio, int enableVideo) {
		return amsessionanswer(tid, did, code, enableAudio);
	}

	/** Answers a request the far end sent inside a dialog (REFER, NOTIFY...). */
	public synchronized int amsessionanswerrequest(int tid, int did, int code) {
		return findByDid(did) != null ? 0 : -1;
	}

	/** Ends a call: BYE for a connected call, CANCEL for an unanswered outgoing one, a final answer for a ringing incoming one. */
	public synchronized int amsessionstop(int cid, int did, int code) {
		Call call = fCalls.remove(cid);
		if (call == null) return -1;
		if (call.answered) {
			post(callEvent(EVT_CALL_MESSAGE_ANSWERED, call, fNextId++, 200, "OK").method("BYE"));
		} else if (call.incoming) {
			post(callEvent(EVT_CALL_RELEASED, call, call.inviteTid, code, null));
		} else {
			post(callEvent(EVT_CALL_REQUESTFAILURE, call, call.inviteTid, 487, "Request Terminated"));
			post(callEvent(EVT_CALL_RELEASED, call, call.inviteTid, 487, null));
		}
		return 0;
	}

	public synchronized int amsessionhold(int did, String holdMusic) { return reinvite(did, true, DIR_SENDONLY, DIR_RECVONLY); }

	public synchronized int amsessionoffhold(int did) { return reinvite(did, false, DIR_SENDRECV, DIR_SENDRECV); }

	public synchronized int amsessioninactive(int did) { return reinvite(did, true, DIR_INACTIVE, DIR_INACTIVE); }

	public synchronized int amsessionrefreshwithnewsdpid(int did) {
		Call call = findByDid(did);
		return call == null ? -1 : reinvite(did, call.held, call.held ? DIR_SENDONLY : DIR_SENDRECV, call.held ? DIR_RECVONLY : DIR_SENDRECV);
	}

	public synchronized int amsessionrefreshwithnewsdpidwithhold(int did, int hold) {
		return hold != 0 ? amsessionhold(did, "") : amsessionoffhold(did);
	}

	/** A re-INVITE of a connected call, answered 200 by the far end with the given media directions. */
	private int reinvite(int did, boolean held, int localDirection, int remoteDirection) {
		Call call = findByDid(did);
		if (call == null || !call.answered) return -1;
		call.held = held;
		post(callEvent(EVT_CALL_ANSWERED, call, fNextId++, 200, "OK").request("from", call.local).audio(localDirection, remoteDirection));
		return 0;
	}

	public synchronized int amsessionmute(int did) { return findByDid(did) != null ? 0 : -1; }

	public synchronized int amsessionunmute(int did) { return findByDid(did) != null ? 0 : -1; }

	/**
	 * Transfers a connected call: the far end accepts the REFER (202), calls the target and then ends this call.
	 * When the Refer-To replaces another of our calls (attended transfer), the party of that call ends it too.
	 */
	public synchronized int amsessionrefer(int did, String referTo, String referredBy) {
		Call call = findByDid(did);
		if (call == null || !call.answered) return -1;
		lastReferTo = referTo;
		post(callEvent(EVT_CALL_MESSAGE_ANSWERED, call, fNextId++, 202, "Accepted").method("REFER"));
		fCalls.remove(call.cid);
		post(callEvent(EVT_CALL_CLOSED, call, fNextId++, 0, null));
		for (Call replaced : new ArrayList<>(fCalls.values())) {
			if (referTo != null && referTo.contains("Replaces=" + replaced.callId)) {
				fCalls.remove(replaced.cid);
				post(callEvent(EVT_CALL_CLOSED, replaced, fNextId++, 0, null));
			}
		}
		return 0;
	}

	/** The Refer-To that makes another party replace the dialog did (attended transfer). */
	public synchronized String amsessiongetreferto(int did) {
		Call call = findByDid(did);
		if (call == null) return null;
		String uri = call.remote;
		if (uri.indexOf('<') >= 0 && uri.indexOf('>') > uri.indexOf('<')) uri = uri.substring(uri.indexOf('<') + 1, uri.indexOf('>'));
		return uri + "?Replaces=" + call.callId;
	}

	/** DTMF as SIP INFO, which the far end answers 200. */
	public synchronized int amsessionsenddtmfwithduration(int did, String dtmf, int duration) {
		Call call = findByDid(did);
		if (call == null || !call.answered) return -1;
		call.dtmf.append(dtmf);
		post(callEvent(EVT_CALL_MESSAGE_ANSWERED, call, fNextId++, 200, "OK").method("INFO"));
		return 0;
	}

	/** DTMF in the media stream (RFC 2833): no SIP transaction, so no event. */
	public synchronized int amsessionsendrtpdtmf(int did, String dtmf) {
		Call call = findByDid(did);
		if (call == null || !call.answered) return -1;
		call.dtmf.append(dtmf);
		return 0;
	}

	/** No video here: adding video fails, stopping or refusing it has nothing to do. */
	public int amsessionaddvideo(int did) { return -1; }
	public int amsessionstopvideo(int did) { return 0; }
	public int amsessionrejectvideo(int did, int reject) { return 0; }

	/** No media, so no RTP statistics. */
	public AmsipRtpStats amsessiongetaudiostats(int did) { return null; }

	// ---- events

	public synchronized int ameventgettid(long evt) { Event e = fEvents.get(evt); return e != null ? e.tid : 0; }
	public synchronized int ameventgetdid(long evt) { Event e = fEvents.get(evt); return e != null ? e.did : 0; }
	public synchronized int ameventgetcid(long evt) { Event e = fEvents.get(evt); return e != null ? e.cid : 0; }
	public synchronized int ameventgetrid(long evt) { Event e = fEvents.get(evt); return e != null ? e.rid : 0; }
	public synchronized int ameventgetstatuscode(long evt) { Event e = fEvents.get(evt); return e != null ? e.status : 0; }
	public synchronized String ameventgetreason(long evt) { Event e = fEvents.get(evt); return e != null ? e.reason : null; }
	public synchronized String ameventgetmethod(long evt) { Event e = fEvents.get(evt); return e != null && e.method != null ? e.method : ""; }
	public synchronized String ameventgetrequestusername(long evt) { Event e = fEvents.get(evt); return e != null ? e.requestUserName : null; }
	public synchronized String ameventgetrequestheader(long evt, String name, int index) { Event e = fEvents.get(evt); return e != null ? header(e.requestHeaders, name, index) : null; }
	public synchronized String ameventgetresponseheader(long evt, String name, int index) { Event e = fEvents.get(evt); return e != null ? header(e.responseHeaders, name, index) : null; }
	public synchronized int ammessagegetrequestaudiortpdirection(long evt) { Event e = fEvents.get(evt); return e != null ? e.reqAudio : DIR_NONE; }
	public synchronized int ammessagegetresponseaudiortpdirection(long evt) { Event e = fEvents.get(evt); return e != null ? e.respAudio : DIR_NONE; }
	public synchronized int ammessagegetrequestvideortpdirection(long evt) { Event e = fEvents.get(evt); return e != null ? e.reqVideo : DIR_NONE; }
	public synchronized int ammessagegetresponsevideortpdirection(long evt) { Event e = fEvents.get(evt); return e != null ? e.respVideo : DIR_NONE; }

	public synchronized void ameventrelease(long evt) { fEvents.remove(evt); }

	private static String header(Map<String, List<String>> headers, String name, int index) {
		List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
		return values != null && index >= 0 && index < values.size() ? values.get(index) : null;
	}

	// ---- helpers

	private Call newCall(boolean incoming, String local, String remote) {
		Call call = new Call();
		call.cid = fNextId++;
		call.did = fNextId++;
		call.inviteTid = fNextId++;
		call.incoming = incoming;
		call.local = local;
		call.remote = remote;
		call.callId = UUID.randomUUID().toString();
		fCalls.put(call.cid, call);
		return call;
	}

	private Call findByDid(int did) {
		for (Call call : fCalls.values()) if (call.did == did) return call;
		return null;
	}

	private Event callEvent(int type, Call call, int tid, int status, String reason) {
		Event event = new Event();
		event.type = type;
		event.cid = call.cid;
		event.did = call.did;
		event.tid = tid;
		event.status = status;
		event.reason = reason;
		return event;
	}

	private void post(Event event) {
		Handler handler = fHandler;
		if (!thread_started || handler == null) return;
		long handle = fNextEvent++;
		fEvents.put(handle, event);
		handler.sendMessage(Message.obtain(handler, event.type, Long.valueOf(handle)));
	}

	private static String userOf(String uri) {
		if (uri == null) return null;
		int start = uri.indexOf("sip:");
		start = start < 0 ? 0 : start + 4;
		int end = uri.indexOf('@', start);
		if (end < 0) end = uri.indexOf('>', start);
		return end < 0 ? uri.substring(start) : uri.substring(start, end);
	}

	// ---- the far end, driven by the host (tests)

	/**
	 * Rings the app: an INVITE from `from` (a number or a SIP URI, display name optional) to the first
	 * registration. Returns the call id (the amsip cid), or -1 when nothing is registered.
	 */
	public static int ringIncoming(String from, String displayName) {
		AmsipTask task = getAmsipTask();
		synchronized (task) {
			Registration registration = null;
			for (Registration r : task.fRegistrations.values()) if (r.expires > 0) { registration = r; break; }
			if (registration == null || !task.thread_started) return -1;
			String server = registration.registrar.startsWith("sip:") ? registration.registrar.substring(4) : registration.registrar;
			String fromUri = from.contains("<") ? from : (displayName != null ? "\"" + displayName + "\" " : "") + "<sip:" + from + "@" + server + ">";
			Call call = task.newCall(true, registration.identity, fromUri);
			Event invite = task.callEvent(EVT_CALL_INVITE, call, call.inviteTid, 0, null);
			invite.requestUserName = userOf(registration.identity);
			task.post(invite.request("from", fromUri).request("to", registration.identity).audio(DIR_SENDRECV, DIR_NONE));
			return call.cid;
		}
	}

	/** The callee answers the outgoing call cid (200 OK). */
	public static boolean answerFromRemote(int cid) {
		AmsipTask task = getAmsipTask();
		synchronized (task) {
			Call call = task.fCalls.get(cid);
			if (call == null || call.incoming || call.answered) return false;
			call.answered = true;
			task.post(task.callEvent(EVT_CALL_ANSWERED, call, call.inviteTid, 200, "OK").request("from", call.local).audio(DIR_SENDRECV, DIR_SENDRECV));
			return true;
		}
	}

	/**
	 * The far end ends the call cid: a BYE for a connected call, a CANCEL for a call still ringing the app,
	 * 486 Busy Here for an outgoing call not yet answered.
	 */
	public static boolean hangUpFromRemote(int cid) {
		AmsipTask task = getAmsipTask();
		synchronized (task) {
			Call call = task.fCalls.remove(cid);
			if (call == null) return false;
			if (call.answered || call.incoming) {
				task.post(task.callEvent(EVT_CALL_CLOSED, call, task.fNextId++, 0, null));
			} else {
				task.post(task.callEvent(EVT_CALL_REQUESTFAILURE, call, call.inviteTid, 486, "Busy Here"));
			}
			return true;
		}
	}

	/** The Refer-To of the last transfer the app asked for. */
	public static volatile String lastReferTo;

	/** How many REGISTER requests (not unregisters) the app has sent. */
	public static volatile int registers;

	/** The identities (From URIs) of the registrations in force. */
	public static List<String> registered() {
		AmsipTask task = getAmsipTask();
		synchronized (task) {
			List<String> identities = new ArrayList<>();
			for (Registration r : task.fRegistrations.values()) if (r.expires > 0) identities.add(r.identity);
			return identities;
		}
	}

	/** The cids of the calls in progress, oldest first. */
	public static int[] activeCalls() {
		AmsipTask task = getAmsipTask();
		synchronized (task) {
			List<Integer> ids = new ArrayList<>(task.fCalls.keySet());
			java.util.Collections.sort(ids);
			int[] result = new int[ids.size()];
			for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
			return result;
		}
	}

	/** The call cid as the far end sees it: "ringing", "connected", "held" (by the app), or null once it has ended. */
	public static String callState(int cid) {
		AmsipTask task = getAmsipTask();
		synchronized (task) {
			Call call = task.fCalls.get(cid);
			return call == null ? null : !call.answered ? "ringing" : call.held ? "held" : "connected";
		}
	}

	/** The far end of the call cid as the app gave it (the To of an outgoing call, the From of an incoming one), or null. */
	public static String remote(int cid) {
		AmsipTask task = getAmsipTask();
		synchronized (task) {
			Call call = task.fCalls.get(cid);
			return call != null ? call.remote : null;
		}
	}

	/** The DTMF digits the app sent on the call cid. */
	public static String dtmfSent(int cid) {
		AmsipTask task = getAmsipTask();
		synchronized (task) {
			Call call = task.fCalls.get(cid);
			return call != null ? call.dtmf.toString() : "";
		}
	}
}
