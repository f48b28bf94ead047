/*
 * Turns Telecom call endpoints and platform AudioManager devices into short log strings and writes
 * them under one tag. The object keeps no state, so its methods can be called in any order from
 * any caller. logSystemAudioDevices reads the current routing and device lists from AudioManager.
 * logCallAudioSnapshot logs endpoint data that the caller supplies for one call.
 * logAudioDeviceChooserState logs the same kind of data when the device chooser is shown, then
 * adds warnings for a missing call, an empty endpoint list, or no Bluetooth endpoint.
 */
package com.ixlalio.umc.telecom_stable

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import androidx.core.telecom.CallEndpointCompat
import com.ixlalio.umc.telecom_stable.model.TCallState

object TelecomAudioDiagnostics {
    /**
     * Every Log call in this object uses this tag, so filtering logcat by it collects all of this
     * output.
     */
    const val TAG = "TelecomStable_Audio"

    @JvmStatic
    fun formatEndpoint(endpoint: CallEndpointCompat): String {
        // The result has the form "<name> type=<TYPE> id=<identifier>", where the type comes from
        // formatEndpointType.
        return "${endpoint.name} type=${formatEndpointType(endpoint.type)} id=${endpoint.identifier}"
    }

    @JvmStatic
    fun formatEndpoints(endpoints: List<CallEndpointCompat>?): String {
        // A null list and an empty list both print as "[]", so the log cannot tell them apart.
        if (endpoints.isNullOrEmpty()) return "[]"
        // For example, two endpoints print as "[A type=EARPIECE id=…, B type=SPEAKER id=…]", using
        // the default ", " separator.
        return endpoints.joinToString(prefix = "[", postfix = "]", transform = ::formatEndpoint)
    }

    @JvmStatic
    fun formatEndpointType(type: Int): String {
        // A type that is not listed keeps its raw value, so 99 prints as "UNKNOWN(99)".
        return when (type) {
            CallEndpointCompat.TYPE_EARPIECE -> "EARPIECE"
            CallEndpointCompat.TYPE_SPEAKER -> "SPEAKER"
            CallEndpointCompat.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            CallEndpointCompat.TYPE_BLUETOOTH -> "BLUETOOTH"
            CallEndpointCompat.TYPE_STREAMING -> "STREAMING"
            else -> "UNKNOWN($type)"
        }
    }

    // Error codes as reported by androidx.core.telecom.CallException
    @JvmStatic
    fun formatCallException(errorCode: Int): String {
        // Codes that are not listed fall through to a generic label, so 5 prints as
        // "ERROR_CODE_5".
        return when (errorCode) {
            1 -> "ERROR_UNKNOWN"
            4 -> "ERROR_CALL_CANNOT_BE_SET_TO_ACTIVE"
            2 -> "ERROR_CANNOT_HOLD_CURRENT_ACTIVE_CALL"
            3 -> "ERROR_CALL_IS_NOT_BEING_TRACKED"
            6 -> "ERROR_OPERATION_TIMED_OUT"
            else -> "ERROR_CODE_$errorCode"
        }
    }

    @JvmStatic
    fun hasBluetoothEndpoint(endpoints: List<CallEndpointCompat>?): Boolean {
        // A null list makes the safe call yield null, and null == true is false, so null gives the
        // same answer as a list without Bluetooth.
        return endpoints?.any { it.type == CallEndpointCompat.TYPE_BLUETOOTH } == true
    }

    @JvmStatic
    fun logSystemAudioDevices(context: Context, reason: String) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // GET_DEVICES_ALL returns both input and output devices.
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL)
        Log.i(
            TAG,
            "SystemAudioDevices reason=$reason " +
                "mode=${audioManager.mode} " +
                "isBluetoothScoOn=${audioManager.isBluetoothScoOn} " +
                "isSpeakerphoneOn=${audioManager.isSpeakerphoneOn} " +
                "isMicrophoneMute=${audioManager.isMicrophoneMute}",
        )
        // The hearingAidOrBle flag is also true for classic SCO and A2DP devices, so it reports
        // any of these Bluetooth audio types, not only hearing aids.
        Log.i(
            TAG,
            "SystemAudioDevices connected=${formatDeviceList(devices.toList())} " +
                "hearingAidOrBleConnected=${hasHearingAidOrBleDevice(devices)} " +
                "bluetoothScoConnected=${hasDeviceType(devices, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)}",
        )
        // orEmpty turns a null platform result into an empty list, which then prints as "[]".
        val available = audioManager.availableCommunicationDevices.orEmpty()
        // This is null when no communication device is selected, and the log shows that as "null".
        val communication = audioManager.communicationDevice
        Log.i(
            TAG,
            "SystemAudioDevices availableCommunication=${formatDeviceList(available)} " +
                "currentCommunication=${communication?.let { formatDevice(it) } ?: "null"}",
        )
    }

    @JvmStatic
    fun logCallAudioSnapshot(
        callId: String,
        telecomState: TCallState?,
        availableEndpoints: List<CallEndpointCompat>?,
        currentEndpoint: CallEndpointCompat?,
        reason: String,
    ) {
        // A null list counts as zero endpoints.
        val endpointCount = availableEndpoints?.size ?: 0
        val hasBluetooth = hasBluetoothEndpoint(availableEndpoints)
        val current = currentEndpoint?.let { formatEndpoint(it) } ?: "null"
        val available = formatEndpoints(availableEndpoints)
        Log.i(
            TAG,
            "CallAudioSnapshot callId=$callId reason=$reason telecomState=$telecomState " +
                "endpointCount=$endpointCount hasBluetoothEndpoint=$hasBluetooth current=$current available=$available",
        )
    }

    @JvmStatic
    fun logAudioDeviceChooserState(
        callId: String?,
        telecomCallState: TCallState?,
        isCallActive: Boolean,
        availableEndpoints: List<CallEndpointCompat>?,
        currentEndpoint: CallEndpointCompat?,
        showChooser: Boolean,
        telecomEnabled: Boolean,
    ) {
        // Nothing is logged unless the chooser is being shown, so callers can call this on every
        // state change.
        if (!showChooser) return
        val endpointCount = availableEndpoints?.size ?: 0
        val hasBluetooth = hasBluetoothEndpoint(availableEndpoints)
        val current = currentEndpoint?.let { formatEndpoint(it) } ?: "null"
        val available = formatEndpoints(availableEndpoints)
        Log.i(
            TAG,
            "AudioDeviceChooser opened telecomEnabled=$telecomEnabled callId=$callId " +
                "telecomState=$telecomCallState isCallActive=$isCallActive " +
                "endpointCount=$endpointCount hasBluetoothEndpoint=$hasBluetooth " +
                "current=$current available=$available",
        )
        // With Telecom disabled, the summary line is still written, but the endpoint warnings
        // below are skipped.
        if (!telecomEnabled) {
            Log.i(TAG, "AudioDeviceChooser using legacy AudioManager device list (Telecom disabled)")
            return
        }
        // A missing callId only adds a warning and does not return, so the endpoint checks still
        // run.
        if (callId == null) {
            Log.w(TAG, "AudioDeviceChooser: no ACTIVE Telecom call in UI state — endpoints are only bound to isCallActive=true calls")
        }
        // The empty-list warning and the no-Bluetooth warning exclude each other, so at most one
        // of them is logged.
        if (availableEndpoints.isNullOrEmpty()) {
            Log.w(TAG, "AudioDeviceChooser: Telecom enabled but endpoint list is empty — hearing aids will not appear as selectable devices")
        } else if (!hasBluetoothEndpoint(availableEndpoints)) {
            Log.w(TAG, "AudioDeviceChooser: Telecom endpoints present but no BLUETOOTH type — hearing aids may not be exposed by the OS for this call")
        }
    }

    private fun formatDeviceList(devices: List<AudioDeviceInfo>): String {
        if (devices.isEmpty()) return "[]"
        return devices.joinToString(prefix = "[", postfix = "]", transform = ::formatDevice)
    }

    private fun formatDevice(device: AudioDeviceInfo): String {
        // This prints as "<productName> type=<TYPE> id=<id>", using the platform device id.
        return "${device.productName} type=${formatAudioDeviceType(device.type)} id=${device.id}"
    }

    private fun formatAudioDeviceType(type: Int): String {
        // Any unlisted type value n prints as "TYPE_n".
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
            AudioDeviceInfo.TYPE_HEARING_AID -> "HEARING_AID"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE_HEADSET"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE_SPEAKER"
            else -> "TYPE_$type"
        }
    }

    /**
     * The loop returns on the first matching device, and an empty array gives false.
     */
    private fun hasHearingAidOrBleDevice(devices: Array<AudioDeviceInfo>): Boolean {
        for (info in devices) {
            if (info.type == AudioDeviceInfo.TYPE_HEARING_AID ||
                info.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                info.type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
                info.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                info.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            ) {
                return true
            }
        }
        return false
    }

    /**
     * This is called only with TYPE_BLUETOOTH_SCO here, and it returns on the first device of that
     * type.
     */
    private fun hasDeviceType(devices: Array<AudioDeviceInfo>, type: Int): Boolean {
        for (info in devices) {
            if (info.type == type) {
                return true
            }
        }
        return false
    }
}
