package com.ixlalio.umc.grid.compose.viewmodel.recent

import com.galvevik.vera.grid.callhistory.CallLog

/**
 * equals, hashCode and copy include rawCallLog, so equality depends on CallLog's own equality, and
 * copy shares the same CallLog reference instead of duplicating it.
 */
data class CallLogData(
        /*
         Unique call log ID
        */
        val uuid: String? = null,
        /*
          Time when the call early media or ringing is happened
        */
        val startTime: String? = null,
        /*
          Break down of UUID, loses information on reconnect
        */
        val sessionId: String? = null,
        /*
          The identifier that is used in grid to determine whether call log belongs to a certain user
        */
        val remoteIdentity: String? = null,
        /*
          Time when the call RELEASE is happened
        */
        val endTime: String? = null,
        /*
          Time in seconds the call has been talking without early media, pre-ring
          and after-ring (including any time on hold)
        */
        val duration: String? = null,
        /*
          Call origination type. Can be outgoing, incoming, missed or unknown
        */
        val direction: String? = null,
        /*
          Identifier (uri) of the caller leg
        */
        val caller: String? = null,
        /*
          Identifier (uri) of the callee leg
        */
        val callee: String? = null,
        /*
          If true, the call caller has successfully requested anonymous service on his or
          her line, or both the caller and callee leg contains “anonymous” string.
        */
        val anonymous: String? = null,
        /*
          Caller name. If name is empty then fill using prefix and remote identity
        */
        val name: String? = null,
        /*
          Transformed national and international prefix. It recognizes specific prefix
          format and replaced with a plus sign (e.g. 7, 8, 805, 00, 011 -> +)
        */
        val prefix: String? = null,
        /*
          Call topic that is determined based on text analysis. Exists only if the
          ‘topic‘ product is enabled
        */
        val topic: String? = null,
        /*
          Rough call transcription. Exists only if the ‘transcription’ product is enabled.
          This value is not provided for the voice mailbox. User fetches the transcriptions
          from voicemail service using voice-messaging ID like "voicemail:xyf@example.com"
          or remote identity.
          remote identity will be "call type"_"called party sip URI".
          for example, for VOICEMAIL_user1@domain.example. "call type" will be "VOICEMAIL",
          "called party sip URI" will be "user1@domain.example"
        */
        val transcription: String? = null,
        /*
          ID of the voice message, can be also null if the call is not a voice mailbox
          related in order to manage call logs and voice mail together
        */
        val voicemailId: String? = null,
        /*
          Duration of the voice message. Can be null if the call is not a voice
          mailbox related
        */
        val voicemailDuration: String? = null,
        /*
          Has value true if call is recorded, otherwise false
        */
        val recording: String? = null,
        /*
          Identifier (extension) of the user who picked up call
        */
        val pickedUpExtension: String? = null,
        /*
          Identifier (caller name or uri) of the user who picked up call
        */
        val pickedUpCaller: String? = null,
        /*
          Indicate the user/group/queue who picks up this call
        */
        val pickedUpBy: String? = null,
        /*
          Skipped party info
        */
        val otherParty: String? = null,
        /*
          Whether mark this call as missed, only contained when it is missed call
        */
        val missed: String? = null,
        /*
          Whether this call is recording also yes/no transcription
        */
        val callRecording: String? = null,
        /*
          The type of the call: Internal, Internal new, Outgoing, Outgoing new,
          Incoming, Incoming new, Missed, Missed new
        */
        val cType: String? = null,
        /*
          Extension who answered the call
        */
        val answeredUser: String? = null,
        /*
          Indicating the reason for the final state of the call
        */
        val cause: String? = null,
        /*
          this parameter is set when call needs to be forwarded to other extension.
        */
        val forwardedTo: String? = null,
        /*
          Callee of the outgoing leg, kept when a forwarded call's legs are merged
        */
        val calleeName: String? = null,
        /* Internal (Raw) CallHistory Item */
        val rawCallLog: CallLog? = null
)
