package com.galvevik.vera.softphone.amsip;

/**
 * Call states, hardware states, network events, call actions and video actions each use their own
 * hundreds, so those codes never collide with each other. Error types, phone statuses, quality
 * levels and RTP directions reuse small numbers and only mean something within their own group.
 */
public class SoftphoneConstants {

    /*************
     *  ERROR TYPES
     *************/
    public static final int ERROR_ERROR_NO = 0;
    // error with parameter
    public static final int TYPE_ERROR_PARAMETERS = 1;
    // server not found
    public static final int TYPE_ERROR_SERVER_NOT_FOUND = 2;
    // connection refused
    public static final int TYPE_ERRORCONNECTION_REFUSED = 3;
    // unknown error
    public static final int TYPE_UNKNOWN = 4;
    // internal error
    public static final int TYPE_ERROR_INTERNAL = 5;
    // login failed
    public static final int TYPE_ERROR_LOGIN_FAILED = 6;
    // end of error type
    public static final int TYPE_ERROR_END = 7;
    // stop because of protocol timeout
    public static final int TYPE_ERROR_PROTOCOL_TIMEOUT = 8;
    // no more memory error
    public static final int TYPE_NO_MEMORY = 9;

    /*************
     *  PHONE STATUS TYPES
     *************/
    // registered
    public static final int PHONE_STATUS_REGISTERED = 1;
    // unregistered
    public static final int PHONE_STATUS_UNREGISTERED = 2;
    // initialized
    public static final int PHONE_STATUS_INITIALIZED = 4;
    /**
     * The error status sits at 99, well apart from the 1, 2 and 4 used by the other phone
     * statuses, as CALL_STATE_ERROR sits at 199 at the top of the call state range.
     */
    public static final int PHONE_STATUS_ERROR = 99;

    /*************
     *  CALL STATUS TYPES
     *************/
    // call created
    public static final int CALL_STATE_CREATED = 101;
    // call destroyed
    public static final int CALL_STATE_DESTROYED = 102;
    // call dialing
    public static final int CALL_STATE_DIALING = 103;
    // got ringing event
    public static final int CALL_STATE_RINGING = 104;
    // alerting
    public static final int CALL_STATE_ALERTING = 105;
    // call talking
    public static final int CALL_STATE_TALKING = 110;
    // call held
    public static final int CALL_STATE_HELD = 111;
    // call security status has changed
    public static final int CALL_STATE_SECURECHANGE = 120;
    // call quality has changed
    public static final int CALL_STATE_QUALITYCHANGE = 121;
    // direction has changed
    public static final int CALL_STATE_RTP_DIRECTIONCHANGE = 122;
    // network reconnecting
    public static final int CALL_STATE_NETWORK_RECONNECTING = 123;
    // network established
    public static final int CALL_STATE_NETWORK_ESTABLISHED = 124;
    // no network to connect (no sip and no cellular data)
    public static final int CALL_STATE_NO_NETWORK = 125;
    // call reconnecting
    public static final int CALL_STATE_RECONNECTING = 126;
    // error
    public static final int CALL_STATE_ERROR = 199;
    // incoming video on call
    public static final int CALL_STATE_VIDEO_INCOMING = 130;
    // video running on call
    public static final int CALL_STATE_VIDEO_RUN = 131;
    // video stop on call
    public static final int CALL_STATE_VIDEO_STOP = 132;

    /**********************************
     *  AUDIO CALL STATISTIC TYPES
     **********************************/
    // no received data on call
    public static final int CALL_QUALITY_AUDIO_NO_DATA = 128;
    // unknown audio quality on call
    public static final int CALL_QUALITY_AUDIO_UNKNWON = 0;
    // good audio quality on call
    public static final int CALL_QUALITY_AUDIO_GOOD = 3;
    // Medium audio quality on call
    public static final int CALL_QUALITY_AUDIO_MEDIUM = 2;
    // Bad audio quality on call
    public static final int CALL_QUALITY_AUDIO_BAD = 1;

    /**********************************
     *  NETWORK STATISTIC TYPES
     **********************************/
    // NO data (upload or download) on call
    public static final int CALL_QUALITY_NET_NONE = 1;
    /**
     * Network quality is a bit set: upload is 2, download is 4, and both together is 6, their sum.
     * Unknown is 0 with no bits set, and none is 1, a bit of its own, so "no traffic" and "not
     * measured" stay distinct.
     */
    public static final int CALL_QUALITY_NET_UNKNOWN = 0;
    // download data
    public static final int CALL_QUALITY_NET_DOWNLOAD = 4;
    // upload data
    public static final int CALL_QUALITY_NET_UPLOAD = 2;
    // upload and download data
    public static final int CALL_QUALITY_NET_UP_AND_DOWN = 4 + 2;

    /**********************************
     *  RTP DIRECTION TYPES
     **********************************/
    // direction not set
    public static final int CALL_RTP_DIRECTION_UNSET = 0;
    // send data
    public static final int CALL_RTP_DIRECTION_SEND = 1;
    // receive data
    public static final int CALL_RTP_DIRECTION_RECV = 2;
    // send and receive data
    public static final int CALL_RTP_DIRECTION_SENDRECV = 3;
    // streaming created, but no send and no received data on call
    public static final int CALL_RTP_DIRECTION_INACTIVE = 4;
    // no rtp stream initialized
    public static final int CALL_RTP_DIRECTION_NONE = 0x8000;

    /**********************************
     *  CALL ACTION TYPES
     **********************************/
    // answer
    public static final int ANSWER = 402;
    // disconnect
    public static final int DISCONNECT = 401;
    // drop
    public static final int DROP = 403;
    // hold
    public static final int HOLD = 404;
    // unhold
    public static final int UNHOLD = 405;
    // redirect
    public static final int REDIRECT = 406;
    // dtmf
    public static final int DTMF = 407;
    // transfer
    public static final int TRANSFER = 408;
    // answer with video
    public static final int ANSWERVIDEO = 500;
    // add video to call
    public static final int ADDVIDEO = 501;
    // drop video from call
    public static final int DROPVIDEO = 502;
    // hold call and video
    public static final int HOLDVIDEO = 503;
    // unhold call and video
    public static final int UNHOLDVIDEO = 504;

    /*********************************
     * HARDWARE STATE
     * ******************************/
    public static final int MICROPHONE_MUTED = 301;
    /**
     * Microphone, headset, speaker and bluetooth stream states come in pairs of adjacent codes,
     * one for on and one for off.
     */
    public static final int MICROPHONE_ACTIF = 302;
    public static final int HEADSET_ON = 304;
    public static final int HEADSET_OFF = 305;
    public static final int SPEAKER_ON = 306;
    public static final int SPEAKER_OFF = 307;
    public static final int BLUETOOTH_STREAM_ON = 308;
    public static final int BLUETOOTH_STREAM_OFF = 309;
    /**
     * The button click is a single event with no matching off code.
     */
    public static final int BLUETOOTH_BUTTON_CLICK = 310;

    /*********************************
     * NETWORK STATE
     * ******************************/
    public static final int NETWORK_BACK = 350;
    /**
     * Network events use 350 and 359, above every hardware code and below the call actions at 401,
     * so one handler can tell them apart by value.
     */
    public static final int NETWORK_LOST = 359;
}
